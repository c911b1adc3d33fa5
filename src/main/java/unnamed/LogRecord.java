/*
 * Holds the fields of one application log entry. It has setters only, so the values are read back
 * by Gson in GsonLayout, which serialises fields by reflection and skips null ones by default.
 */
package unnamed;

/**
 * This value object is of the application log.
 */
public class LogRecord {

    private String level;
    private String tag;
    private String fileName;
    private String methodName;
    /**
     * extra and data accept any object; Gson serialises whatever is stored in them.
     */
    private Object extra;
    private String threadName;
    private String message;
    private Object data;

    public void setLevel(String level) {
        this.level = level;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public void setExtra(Object extra) {
        this.extra = extra;
    }

    public void setThreadName(String threadName) {
        this.threadName = threadName;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
