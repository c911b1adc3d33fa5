package unnamed;

import com.pnsol.sdk.miura.logging.LogsEnum;

/** One entry of the PED command log: its kind and its text. */
public class LogEntry {
    private final LogsEnum type;
    private final String message;

    public LogEntry(LogsEnum type, String message) {
        this.type = type;
        this.message = message;
    }

    public LogsEnum getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }
}
