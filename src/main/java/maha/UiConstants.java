package maha;

/** The style of a message bar: every message the handlers show is an error, under three names. */
public class UiConstants {
    public static final int ERROR = 1;
    public static final int STYLE_ERROR = ERROR;
    public static final int Id = ERROR;
}
