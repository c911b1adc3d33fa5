/*
 * Serialises each log4j event's message with Gson and ends it with a newline. The message must be
 * a LogRecord, otherwise the cast in format throws ClassCastException.
 */
package unnamed;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.apache.log4j.Layout;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Formats each log record as one line of JSON.
 */
public class GsonLayout extends Layout {

    private final Gson gson = new GsonBuilder().create();

    @Override
    public boolean ignoresThrowable() {
        return true;
    }

    @Override
    public String format(LoggingEvent event) {
        LogRecord retValue = (LogRecord) event.getMessage();
        return gson.toJson(retValue) + "\n";
    }

    @Override
    public void activateOptions() {

    }
}
