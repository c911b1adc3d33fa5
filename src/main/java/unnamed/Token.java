package unnamed;

/** A token of a {@link ParsedSegment}. */
public class Token {
}
