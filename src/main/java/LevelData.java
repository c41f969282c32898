class LevelData {
	ShortPoint tiles[];
	short width;
	short height;
	short depth;
	short flags;
	int seed;
	byte colorIndex;
	byte shadeIndex;
	byte toneIndex;
	byte paletteIndex;
	short count;
	int timeLimit;
	int scoreGoal;
	int extra;

	LevelData() {
	}
}
