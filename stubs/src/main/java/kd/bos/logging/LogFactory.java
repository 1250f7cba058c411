// Stand-in for the form platform: loggers that print to standard error.
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> owner) {
        return new Log() {
            @Override
            public void info(String message) {
                System.err.println("INFO " + owner.getSimpleName() + ": " + message);
            }

            @Override
            public void info(String message, Throwable e) {
                // Only the throwable's toString is printed after the message, with no stack trace,
                // unlike a usual logger given a throwable.
                info(message + " " + e);
            }

            @Override
            public void error(String message, Throwable e) {
                System.err.println("ERROR " + owner.getSimpleName() + ": " + message + " " + e);
            }
        };
    }
}
