package unnamed;

/** Marks a class whose calls are logged. */
public interface LogAppender {
}
