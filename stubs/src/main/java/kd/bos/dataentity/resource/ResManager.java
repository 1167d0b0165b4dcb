// Stand-in for the host platform's resource manager: gives back the default text, as no other language is loaded.
package kd.bos.dataentity.resource;

public class ResManager {

    /** The app passes no format arguments here (it formats the text itself), so the text comes back as given. */
    public static String loadKDString(String text, String key, String project, Object... args) {
        return text;
    }
}
