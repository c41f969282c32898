/**
 * Stores per-stage tries, wins, play time, best time, fewest moves and best score in Bounds
 * records sized from a LevelMap's sections, plus a total score and a level/stage cursor. Public
 * methods take a one-based level and stage and subtract one to index records. Unlocking compares
 * the stages solved across all levels with a per-level threshold from getStageLimit. stepStage
 * moves the cursor through the LevelMap's flat stage order.
 */
class StageProgress {
	/*
		Holds a snapshot of a player's progress in a particular set of levels.	
	*/

	private LevelMap source;		//level map asociated with this progress

	/**
	 * Indexed [level - 1][stage - 1].
	 */
	Bounds[/*level*/][/*stage*/] records;

	short levels;					//number of levels

	short /*level*/[] counts;	//count of stages per level

	/**
	 * The constructor sums only level index 0, so this equals counts[0].
	 */
	private short firstStageCount;			//number of stages in first level
	
	boolean allUnlocked;
	
	/**
	 * Chooses which threshold rule getStageLimit applies to levels after the first.
	 */
	private boolean cumulative;	

	//reference level ( level and stage are one-based )
	short currentLevel, currentStage;

	int totalScore;
		
	StageProgress( LevelMap source, boolean cumulative ) {
		
		this.source = source;
		levels = (short)this.source.sectionCount;
		this.cumulative = cumulative;
		
		this.firstStageCount =  0;
				
		counts = new short[levels];
		records = new Bounds[levels][];
		
		for ( int level = 0; level < levels; level++ ) {
				
			counts[level] = (short)this.source.getStageCount( level + 1 );
			
			if ( level < 1 ) {
				firstStageCount += counts [level];
			}
			
			records[level] = new Bounds[counts[level]];
	
			for ( int stage = 0; stage < counts[level]; stage++ ) {
				records[level][stage] = new Bounds();
			}
		}
		
		// Puts every record at its no-record values before first use.
		reset();
	}

	final void reset(){
	
		for ( int level = 0; level < levels; level++ ) {
			for ( int stage = 0; stage < counts[level]; stage++ ) {
				records[level][stage].tries = 0;
				records[level][stage].wins = 0;
				records[level][stage].playTime = 0;
				// 36000 and 1000 mark an empty time and move record; isEmpty and the format
				// methods treat only values up to 35999 and 999 as real.
				records[level][stage].bestTime = 36000;
				records[level][stage].fewestMoves = 1000;
				records[level][stage].bestScore = 0;
			}
		}
		
		totalScore = 0;
		allUnlocked = false;
		currentStage = currentLevel = 1;
	}

	/**
	 * Returns false at the first record that differs from its reset values; otherwise returns true
	 * only when totalScore is also 0.
	 */
	final boolean isEmpty() { 
		for ( int level = 0; level < levels; level++ ) {
			for ( int stage = 0; stage < counts[level]; stage++ ) {
				if ( records[level][stage].tries != 0 || records[level][stage].wins != 0 || records[level][stage].playTime != 0 
					|| records[level][stage].bestTime <= 35999 
					|| records[level][stage].fewestMoves <= 999 
					|| records[level][stage].bestScore != 0 ) { return false; }
			}
		}
		
		return totalScore == 0;
	}

	final int getTries( int level, int stage ) {
		return records[level - 1][stage - 1].tries;
	}

	final int getWins( int level, int stage ) {
		return records[level - 1][stage - 1].wins;
	}

	final int getPlayTime( int level, int stage ) {
		return records[level - 1][stage - 1].playTime;
	}

	private int getBestTime( int level, int stage ) {
		return records[level - 1][stage - 1].bestTime;
	}

	private int getFewestMoves( int level, int stage ) {
		return records[level - 1][stage - 1].fewestMoves;
	}

	final int getBestScore( int level, int stage ) {
		return records[level - 1][stage - 1].bestScore;
	}
		
	final void formatBestTime( int level, int stage, char buffer[ /*9*/ ] ) {

		int time = getBestTime( level, stage );
				
		if ( time <= 35999 ) {
			Util.formatTime( time, false, 1, buffer );				
		}
		else {
			// Placeholder written when the stored time is still above 35999, meaning no best time
			// exists.
			Util.copyString( buffer, 0, "-:--.-");			
		}

	}

	final void formatFewestMoves( int level, int stage, char buffer[] ) {

		int moves = getFewestMoves( level, stage );
		
		// For example, 42 is written as "42", while the reset value 1000 gives "--".
		if ( moves <= 999 ) {
							
			String s = String.valueOf( moves );

			Util.copyString( buffer, 0, s );
					
		}
		else
		{
			Util.copyString( buffer, 0, "--");			
		}

	}

	final int countTried( int level ) { 
		int k = 0;
		for ( int i = 1; i <= counts[level - 1]; i++ ) {
			if ( getTries( level, i ) > 0 ) {	k++; }
	    }
	    return k;
	}

	final int countAllTried() {
		int num = 0;
		for ( int i = 1; i <= levels; i++) {
			num += countTried( i );
		}
		return num;
	}

	final int countSolved( int level ) { 
		int k = 0;
		for ( int i = 1; i <= counts[level-1]; i++ ) {
			if ( getWins( level, i ) > 0 ) { k++; }
		}
		return k;
	}


	final int countAllSolved() {
		int num = 0;
		for ( int i = 1; i <= levels; i++ ) {
			num += countSolved( i );
		}
		return num;
	}


	final int getSectionScore( int level ) {
		int num = 0;
		for ( int i = 1; i <= counts[level - 1]; i++ ) {
			num += getBestScore( level, i );
		}
		return num;
	}

	/**
	 * Adds play time over every stage of every level.
	 */
	final int sumPlayTime() {
		int num = 0;
		for ( int lvl = 1; lvl <= levels; lvl++ ) {
			int tot = 0;
			for ( int i = 1; i <= counts[lvl-1]; i++ ) {
				tot += getPlayTime( lvl, i );
			}
			num += tot;
		}
		return num;
	}
	
	/**
	 * Minimum number of stages solved over all levels for this one-based level to open. In
	 * cumulative mode a later level needs the first level's stage count plus its own unlock count
	 * plus one, for example 10 + 5 + 1 = 16. Otherwise it is the map's unlock count, or 0 once
	 * allUnlocked is set.
	 */
	private int getStageLimit( int level ) {

		int limit = 0;
		
		if ( cumulative && level > 1 ) {
			limit = firstStageCount + source.getStagesToUnlock( level ) + 1;
		} else {
			limit = allUnlocked ? 0 : source.getStagesToUnlock( level );		
		}
		
		return limit;
	}

	/**
	 * For example, a limit of 16 with 12 stages solved gives 4; once the solved count reaches the
	 * limit, the result stays 0.
	 */
	final int getRemaining( int level ) {
	
		int played = countAllSolved();

		int limit = getStageLimit( level );

		return Math.max( limit - played, 0 );
	}

	final int getCurrentRemaining() {
		 return getRemaining( currentLevel );
	}


	/**
	 * Counts open levels and their stages from level 1 upwards, stopping at the first level whose
	 * limit exceeds the solved count. remaining then gets that level's shortfall, or 0 when every
	 * level is open, because the last limit did not exceed the solved count. Each output is a
	 * one-element array and may be null to skip it.
	 */
	final void countUnlocked( int openLevels[], int openStages[], int remaining[] ) {
	
		int limit = 0;

		int played = countAllSolved();

		if ( openLevels != null ) {
			openLevels[0] = 0;
		}
		if ( openStages != null ) {
			openStages[0] = 0;
		}

		for( int level = 1; level <= this.levels; level++ ) {

			limit = getStageLimit( level );

			if ( limit > played ) { break; }

			if ( openLevels != null ) openLevels[0]++;
			if ( openStages != null ) openStages[0] += counts[level - 1];

		}
		
		if ( remaining != null ) {
			remaining[0] = Math.max( limit - played, 0 );
		}
		
	}
	
	
	/**
	 * Uses strictly less than the stored best, so a tie is not a new record; any time below the
	 * reset value 36000 beats an empty record.
	 */
	final boolean beatsBestTime( int level, int stage, int time ) {

		if ( time < getBestTime(level, stage) ) {
			return true;	
		}

		return false;
	}

	final boolean beatsFewestMoves( int level, int stage, int moves ) {

		if ( moves < getFewestMoves(level, stage) ) {
			return true;
		}

		return false;
	}

	final boolean beatsBestScore( int level, int stage, int score ) {

		if ( score > getBestScore(level, stage) ) {
			return true;
		}

		return false;
	}
	
	/**
	 * Tries saturate at 999.
	 */
	final void incrementTries( int level, int stage ) {
		records[level - 1][stage - 1].tries++;
		if ( records[level - 1][stage - 1].tries > 999 ) {
				records[level - 1][stage - 1].tries = 999;
		}
	}
	
	/**
	 * The total is capped at 9999999.
	 */
	final void addScore( int score ) {
		totalScore += score;
		if ( totalScore > 9999999 ) { totalScore = 9999999; }			
	}
	
	final void setBestScore( int level, int stage, int score ) {
		// Stored through a short cast, so scores above 32767 wrap.
		records[level -1][stage -1].bestScore =  (short)score;
	}
	
	/**
	 * A step that leaves the level unchanged keeps the current stage; a real change resets the
	 * stage to 1.
	 */
	final void stepLevel( int steps, boolean wrap, boolean stage ) {
		int target;
		
		if ( (target = Util.wrapIndex( currentLevel, steps, 1, levels, wrap ) ) == currentLevel ) {
			return;
		}
		
		currentLevel = (short)target;
		currentStage = 1;
	}


	/**
	 * Converts the cursor to a flat index with getStageIndex, steps it with wrapIndex over 0 to
	 * entryCount, then subtracts each sectionSizes entry in turn to recover level and stage. For
	 * example, sizes {10, 8} with flat index 13 give level 2, stage 4. A flat index beyond all
	 * sections leaves the cursor at level 1, stage 1.
	 */
	final void stepStage( int steps, boolean wrap, boolean updateLevel, boolean clamp ) {
		int cell = 0, newcell = 0, i = 0;
		
		int[] pos = new int[2];

		cell = source.getStageIndex( currentLevel, currentStage );
		
		newcell = Util.wrapIndex( cell, steps, 0, source.entryCount, wrap );

		pos[0] = 1;
		pos[1] = 1;

		for( i = 0; i < source.sectionCount; i++ ) {
			if ( newcell < source.sectionSizes[i] ) {
				pos[0] = i + 1;
				pos[1] = newcell + 1;
				break;
			}

			newcell -= source.sectionSizes[i];
		}
		
		currentLevel = (short)pos[0];
		currentStage = (short)pos[1];
		
	}

}
