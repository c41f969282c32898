/**
 * Text starts empty rather than null, so callers need no null check.
 */
class LineInfo {
	int chapter = -1; int difficulty = 0;		//loaded level (-1 none) and its difficulty
	int stagesOffset;							//stream position of the level's stage table
	int requiredSolves = 0;						//stages to solve before the level opens
	int namesOffset;							//stream position of the level's names
	String text = "";
	
}
