package unnamed;

/** A section of a parsed log: the owner of its {@link ParsedSegment ParsedSegments}. */
public class Section {
}
