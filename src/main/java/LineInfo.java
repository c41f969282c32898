class LineInfo {
	int start = -1; int length = 0;		//substring start index and length
	int width;							//length in pixels
	int offset = 0;
	int height;
	String text = "";
	
}
