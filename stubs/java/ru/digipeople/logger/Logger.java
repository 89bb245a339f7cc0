// Stand-in for ru.digipeople.logger.Logger (no package holds it). The app only creates one
// (LoggerFactory.getLogger) and calls none of its methods, so it has none.
package ru.digipeople.logger;

public final class Logger {
    Logger() {
    }
}
