/*
 * Determines the running Java major version once, at class load, from the java.version system
 * property. parseMajorVersion handles dotted forms, parseLeadingDigits is the fallback when that
 * parser returns -1, and 6 is the last default.
 */
package app.core;

public abstract class JavaVersion {

    public static final int MAJOR_VERSION;

    static {
        MAJOR_VERSION = readMajorVersion();
    }

    public static int parseLeadingDigits(String version) {
        try {
            StringBuilder digits = new StringBuilder();
            int index = 0;
            while (index < version.length() && Character.isDigit(version.charAt(index))) {
                digits.append(version.charAt(index));
                index++;
            }
            // With no leading digit the builder stays empty, parseInt throws and -1 is returned.
            return Integer.parseInt(digits.toString());
        } catch (NumberFormatException exception) {
            return -1;
        }
    }

    public static int parseJavaVersion(String version) {
        int majorVersion = parseMajorVersion(version);
        if (majorVersion == -1) {
            // Reached for strings like "17-ea", where parseInt fails on the first part; the
            // leading digits then give 17.
            majorVersion = parseLeadingDigits(version);
        }
        // When both parsers fail, for example on an empty string, the version defaults to 6.
        return majorVersion == -1 ? 6 : majorVersion;
    }

    public static boolean isAtLeastJava9() {
        return MAJOR_VERSION >= 9;
    }

    public static int parseMajorVersion(String version) {
        try {
            String[] parts = version.split("[._]");
            int major = Integer.parseInt(parts[0]);
            // For "1.8.0_292" the parts are 1, 8, 0 and 292, so the result is 8; "11.0.2" gives
            // 11.
            boolean hasMinorVersion = major == 1 && parts.length > 1;
            return hasMinorVersion ? Integer.parseInt(parts[1]) : major;
        } catch (NumberFormatException exception) {
            return -1;
        }
    }

    public static int readMajorVersion() {
        return parseJavaVersion(System.getProperty("java.version"));
    }

}
