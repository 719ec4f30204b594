package androidx.health.connect.client.records.metadata;

/**
 * Stand-in for the device that recorded a Health Connect record (see HealthConnectClient).
 */
public final class Device {
    private final String manufacturer;
    private final String model;

    public Device(String manufacturer, String model) {
        this.manufacturer = manufacturer;
        this.model = model;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getModel() {
        return model;
    }
}
