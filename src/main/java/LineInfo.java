class LineInfo {
	int start = -1; int length = 0;		//loaded level (-1 none) and its difficulty
	int width;							//stream position of the level's stage table
	int offset = 0;						//stages to solve before the level opens
	int height;							//stream position of the level's names
	String text = "";
	
}
