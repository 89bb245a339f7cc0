// Stand-in for ru.digipeople.logger.LoggerFactory (no package holds it): a Logger per class.
package ru.digipeople.logger;

public final class LoggerFactory {
    private LoggerFactory() {
    }

    public static Logger getLogger(Class<?> cls) {
        return new Logger();
    }
}
