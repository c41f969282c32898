/**
 * Marks a slice of a char array; toString builds a String from length chars starting at offset.
 */
class CharSpan {

	int startIndex;
	int endIndex;
	int offset;
	int length;
	char chars[];

	CharSpan() {
		startIndex = 0;
		endIndex = 0;
		offset = 0;
		length = 0;
		chars = null;
	}

	public final String toString() {
		return new String(chars, offset, length);
	}
}
