/* Stand-in for the platform's logger: messages go to stderr (see LogFactory). */
package kd.bos.logging;

public interface Log {

    /** "{}" placeholders take the arguments in order; a trailing Throwable prints its stack trace. */
    void debug(String msg, Object... args);

    void info(String msg);

    void info(String msg, Object... args);

    void warn(String msg);

    void warn(String msg, Throwable t);

    void warn(String msg, Object... args);

    void error(String msg);

    void error(String msg, Throwable t);

    void error(String msg, Object... args);
}
