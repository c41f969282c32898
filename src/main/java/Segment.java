// One counter of the stage-complete tally (LevelScreen): a value that steps from its start
// to its target while the bonus it earns grows to finalBonus.
class Segment {
	int revealDelay;	// ms to wait before the row is revealed
	int interval;	// ms between the reveal and the first step
	int holdTime;	// ms to hold after the target is reached
	int delay;		// ms between two steps
	int step;		// change of value per step (negative counts down)
	int bonusPerStep;	// bonus gained per step
	int value;		// current value
	int target;		// value where the counting stops
	int bonus;		// bonus counted so far
	int finalBonus;	// bonus when the target is reached
	int row;		// row index of this counter in the list

	/**
	 * Fields start at zero; with step left at 0 the value never changes.
	 */
	Segment() {
	}
}
