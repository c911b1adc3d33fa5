package maha;

/** The style of a message bar: every message the handlers show is an error. */
public class UiConstants {
    public static final int ERROR = 1;
}
