class Cell {

	public Cell(Object obj, int i, int j, BitmapFont bitmapfont, ColorSet colorset) {
		value = obj;
		row = i;
		column = j;
		brush = bitmapfont;
		style = new ColorSet(colorset);
	}

	public Object value;
	public int row;
	public int column;
	public BitmapFont brush;
	public ColorSet style;
}
