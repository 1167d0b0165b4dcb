// Stand-in for the host platform's app metadata cache: apps are known by number, and an app's id is its number.
package kd.bos.entity;

public class AppMetadataCache {

    /** The cloud that every app of this project belongs to. */
    private static final String TAX_CLOUD = "taxc";

    public static AppInfo getAppInfo(String appNumber) {
        if (appNumber == null || appNumber.trim().isEmpty()) {
            return null;
        }
        return new AppInfo(appNumber, TAX_CLOUD);
    }
}
