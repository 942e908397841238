/* Stand-in for the platform's log factory: every logger writes one line per message to stderr. */
package kd.bos.logging;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LogFactory {

    /** Lowest level printed, from system property "kd.log.level" (DEBUG, INFO, WARN, ERROR); INFO by default. */
    private static final int MIN_LEVEL = level(System.getProperty("kd.log.level", "INFO"));

    public static Log getLog(Class<?> clazz) {
        return new StderrLog(clazz.getName());
    }

    private static int level(String name) {
        switch (name.toUpperCase()) {
            case "DEBUG":
                return 0;
            case "WARN":
                return 2;
            case "ERROR":
                return 3;
            default:
                return 1;
        }
    }

    static void write(int level, String label, String name, String msg, Throwable t) {
        if (level < MIN_LEVEL) {
            return;
        }
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
        synchronized (System.err) {
            System.err.println(time + " " + label + " [" + Thread.currentThread().getName() + "] " + name
                + " - " + msg);
            if (t != null) {
                t.printStackTrace(System.err);
            }
        }
    }

    /** Replaces each "{}" by the next argument; a Throwable left over as the last argument is returned in out[0]. */
    private static String format(String msg, Object[] args, Throwable[] out) {
        if (args == null || args.length == 0) {
            return msg;
        }
        int used = 0;
        StringBuilder sb = new StringBuilder();
        String text = String.valueOf(msg);
        int from = 0;
        int at;
        while (used < args.length && (at = text.indexOf("{}", from)) >= 0) {
            sb.append(text, from, at).append(args[used++]);
            from = at + 2;
        }
        sb.append(text.substring(from));
        if (used < args.length && args[args.length - 1] instanceof Throwable) {
            out[0] = (Throwable) args[args.length - 1];
        }
        return sb.toString();
    }

    private static final class StderrLog implements Log {
        private final String name;

        StderrLog(String name) {
            this.name = name;
        }

        private void log(int level, String label, String msg, Object[] args) {
            Throwable[] t = new Throwable[1];
            write(level, label, name, format(msg, args, t), t[0]);
        }

        @Override
        public void debug(String msg, Object... args) {
            log(0, "DEBUG", msg, args);
        }

        @Override
        public void info(String msg) {
            write(1, "INFO", name, msg, null);
        }

        @Override
        public void info(String msg, Object... args) {
            log(1, "INFO", msg, args);
        }

        @Override
        public void warn(String msg) {
            write(2, "WARN", name, msg, null);
        }

        @Override
        public void warn(String msg, Throwable t) {
            write(2, "WARN", name, msg, t);
        }

        @Override
        public void warn(String msg, Object... args) {
            log(2, "WARN", msg, args);
        }

        @Override
        public void error(String msg) {
            write(3, "ERROR", name, msg, null);
        }

        @Override
        public void error(String msg, Throwable t) {
            write(3, "ERROR", name, msg, t);
        }

        @Override
        public void error(String msg, Object... args) {
            log(3, "ERROR", msg, args);
        }
    }
}
