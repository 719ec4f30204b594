package androidx.health.connect.client.records.metadata;

/**
 * Stand-in for the app a Health Connect record came from (see HealthConnectClient).
 */
public final class DataOrigin {
    private final String packageName;

    public DataOrigin(String packageName) {
        this.packageName = packageName;
    }

    public String getPackageName() {
        return packageName;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof DataOrigin && packageName.equals(((DataOrigin) other).packageName);
    }

    @Override
    public int hashCode() {
        return packageName.hashCode();
    }
}
