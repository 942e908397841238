/* Stand-in for the platform's ResManager: resource texts; the stand-in has one language, the one written in the code. */
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

public final class ResManager {

    private ResManager() {
    }

    /** The text itself, with {0}-style arguments filled in; key and project only matter for translations. */
    public static String loadKDString(String text, String key, String project, Object... args) {
        return args == null || args.length == 0 ? text : MessageFormat.format(text, args);
    }
}
