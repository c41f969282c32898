class Cell {

	public Cell(Object text, int offset, int length, BitmapFont font, ColorSet colors) {
		this.value = text;
		this.row = offset;
		this.column = length;
		this.brush = font;
		this.style = new ColorSet(colors);
	}

	public Object value;
	public int row;
	public int column;
	public BitmapFont brush;
	public ColorSet style;
}
