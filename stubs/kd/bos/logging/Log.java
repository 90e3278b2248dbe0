// Stand-in for the platform's Log.
package kd.bos.logging;

public interface Log {

    void info(String format, Object... args);

    void warn(String message, Throwable t);

    void error(String message, Throwable t);
}
