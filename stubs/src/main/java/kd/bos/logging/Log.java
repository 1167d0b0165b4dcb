// Stand-in for the host platform's log: plain messages at info and error level.
package kd.bos.logging;

public interface Log {

    void info(String message);

    /** Each "{}" in the message takes the next argument. */
    void info(String message, Object... args);

    void info(String message, Throwable error);

    void error(String message);

    void error(Throwable error);

    void error(String message, Throwable error);
}
