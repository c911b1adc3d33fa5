package unnamed;

/** Takes whole log records. */
public interface LogSink {
    void log(LogRecord logRecord);
}
