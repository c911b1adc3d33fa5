package unnamed;

/** A method-call logger set up for one class. */
public interface AppLogger extends CallLogger {
    void configure(Class classForLogger);

    String getLogTag();
}
