// Stand-in for the form platform: a logger.
package kd.bos.logging;

public interface Log {
    void info(String message);

    void info(String message, Throwable e);

    void error(String message, Throwable e);
}
