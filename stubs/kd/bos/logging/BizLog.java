/* Stand-in for the platform's business log: one line to stderr. */
package kd.bos.logging;

public class BizLog {

    public static void log(String msg) {
        LogFactory.write(1, "BIZ", "BizLog", msg, null);
    }
}
