/**
 * Holds one list entry: a value object, an offset and length, its font, and a ColorSet built from
 * the given colors.
 */
class Cell {

	public Cell(Object text, int offset, int length, BitmapFont font, ColorSet colors) {
		this.value = text;
		this.offset = offset;
		this.length = length;
		this.font = font;
		this.style = new ColorSet(colors);
	}

	public Object value;
	public int offset;
	public int length;
	public BitmapFont font;
	public ColorSet style;
}
