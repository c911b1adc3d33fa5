package unnamed;

/** Logs the entry to and the exit from an SDK method. */
public interface CallLogger {
    void logEntry(StackTraceElement stackTrace, String m, String paramType, String param);

    void logExit(StackTraceElement stackTrace, String m, String paramType, String param);
}
