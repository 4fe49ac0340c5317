package kd.bos.instance;

/**
 * Stand-in for the platform's instance description, read from settings: bos.cluster.name
 * (default "cluster"), bos.app.split (default false) and bos.app.ids (comma separated).
 */
public class Instance {

    public static String getClusterName() {
        return System.getProperty("bos.cluster.name", "cluster");
    }

    public static boolean isAppSplit() {
        return Boolean.getBoolean("bos.app.split");
    }

    public static String[] getAppIds() {
        String ids = System.getProperty("bos.app.ids");
        return ids == null ? null : ids.split(",");
    }
}
