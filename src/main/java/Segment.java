// One counter of the stage-complete tally (LevelScreen): a value that steps from its start
// to its target while the bonus it earns grows from startX to endX.
class Segment {
	int widthFull;	// ms to wait before the row is revealed
	int interval;	// ms between the reveal and the first step
	int holdTime;	// ms to hold after the target is reached
	int delay;		// ms between two steps
	int step;		// change of value per step (negative counts down)
	int speed;		// bonus gained per step
	int value;		// current value
	int target;		// value where the counting stops
	int startX;		// bonus counted so far
	int endX;		// bonus when the target is reached
	int layer;		// row index of this counter in the list

	Segment() {
	}
}
