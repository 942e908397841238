/* Stand-in for the platform's ResManager: resource texts; the stand-in has one language, the one written in the code. */
package kd.bos.dataentity.resource;

public final class ResManager {

    private ResManager() {
    }

    /** The text itself; key, project and arguments only matter for translations. */
    public static String loadKDString(String text, String key, String project, Object... args) {
        return text;
    }
}
