package unnamed;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Container for a parsed segment of a log.
 * 
 * 
 */
public class ParsedSegment {

	private List<Token> tokens;

	/** the {@link Section} that owns this segment. */
	private final Section owner;

	/** the raw log text. */
	private final String raw;

	/** the decoded text. */
	private final String decoded;

	/** starts at. */
	private final int startIndex;

	/** ends at. */
	private final int endIndex;

	/** list of {@link ParsedSegment} children. */
	private final List<ParsedSegment> children;

	/**
	 * creates a {@link ParsedSegment} with no {@link Section} owner or children.
	 * 
	 * @param raw
	 *            segment text
	 * @param decoded
	 *            decoded text
	 * @param startIndex
	 *            starting index in the log
	 * @param endIndex
	 *            ending index in the log
	 */
	public ParsedSegment(final String raw, final String decoded, final int startIndex, final int endIndex) {
		this(null, raw, decoded, startIndex, endIndex, Collections.<ParsedSegment> emptyList());
	}

	/**
	 * creates a {@link ParsedSegment} with no {@link Section} owner.
	 * 
	 * @param raw
	 *            segment text
	 * @param decoded
	 *            decoded text
	 * @param startIndex
	 *            starting index in the log
	 * @param endIndex
	 *            ending index in the log
	 * @param children
	 *            list of child {@link ParsedSegment ParsedSegments}
	 */
	public ParsedSegment(final String raw, final String decoded, final int startIndex, final int endIndex, final List<ParsedSegment> children) {
		this(null, raw, decoded, startIndex, endIndex, children);
	}

	/**
	 * base constructor.
	 * 
	 * @param owner
	 *            owning {@link Section}
	 * @param raw
	 *            segment text
	 * @param decoded
	 *            decoded text
	 * @param startIndex
	 *            starting index in the log
	 * @param endIndex
	 *            ending index in the log
	 * @param children
	 *            list of child {@link ParsedSegment ParsedSegments}
	 */
	public ParsedSegment(final Section owner, final String raw, final String decoded, final int startIndex, final int endIndex, final List<ParsedSegment> children) {
		this.owner = owner;
		this.raw = raw;
		this.decoded = decoded;
		this.startIndex = startIndex;
		this.endIndex = endIndex;
		this.children = children;
	}

	/**
	 * abbreviates a decoded {@link String}.
	 * 
	 * @param decoded
	 *            decoded {@link String} value
	 * @return an abbreviated {@link String} representation
	 */
	private String abbreviate(String decoded) {
		if (decoded.length() > 63) {
			decoded = decoded.substring(0, 56) + "..." + StringUtils.right(decoded, 4);
		}
		return decoded;
	}

	/**
	 * gets the raw segment text.
	 * 
	 * @return the {@link #raw} value
	 */
	public String getRaw() {
		return this.raw;
	}

	/**
	 * gets the starting index in the log.
	 * 
	 * @return {@link #startIndex}
	 */
	public int getStartIndex() {
		return this.startIndex;
	}

	/**
	 * gets the ending index in the log.
	 * 
	 * @return {@link #endIndex}
	 */
	public int getEndIndex() {
		return this.endIndex;
	}

	/**
	 * gets the text that should be displayed for this {@link ParsedSegment}.
	 * 
	 * @return the abbreviated {@link #decoded} if {@link #hasChildren()} otherwise {@link #decoded}
	 */
	public String getDisplayText() {
		return this.hasChildren() ? this.abbreviate(this.decoded) : this.decoded;
	}

	/**
	 * gets the decoded segment text.
	 * 
	 * @return the {@link #decoded} value
	 */
	public String getDecoded() {
		return this.decoded;
	}

	/**
	 * gets the list of child {@link ParsedSegment ParsedSegments}.
	 * 
	 * @return the {@link #children} value
	 */
	public List<ParsedSegment> getChildren() {
		return this.children;
	}

	/**
	 * indicates if this {@link ParsedSegment} has children.
	 * 
	 * @return true if {@link #children} is not null and has at least one instance
	 */
	public boolean hasChildren() {
		return this.children != null && !this.children.isEmpty();
	}

	/**
	 * gets the {@link Section} that owns this {@link ParsedSegment}.
	 * 
	 * @return the {@link #owner} value
	 */
	public Section getOwner() {
		return this.owner;
	}

	/**
	 * gets the {@link List} of {@link Token Tokens} for this segment.
	 * 
	 * @return the {@link #tokens} value
	 */
	public List<Token> getTokens() {
		return this.tokens;
	}

	/**
	 * sets the {@link List} of {@link Token Tokens} for this segment.
	 * 
	 * @param newTokens
	 *            the {@link List} of {@link Token Tokens} for this segment.
	 */
	public void setTokens(final List<Token> newTokens) {
		this.tokens = newTokens;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		return HashCodeBuilder.reflectionHashCode(this);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(final Object obj) {
		return EqualsBuilder.reflectionEquals(this, obj);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		String output = String.format("raw=[%s] decoded=[%s] indexes=[%d,%d]", this.raw, this.decoded, this.startIndex, this.endIndex);
		if (this.hasChildren()) {
			Iterator<ParsedSegment> iterator = this.children.iterator();
			while (iterator.hasNext()) {
				output += "\n" + iterator.next();
			}
		}
		return output;
	}

}
