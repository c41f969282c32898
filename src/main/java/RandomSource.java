/*
 * Wraps java.util.Random to return 0..max-1, or 0 when max is at most 1.
 */
import java.util.Random;

class RandomSource {
	
	private Random random;
	
	public RandomSource() {
		random = new Random();
	}
	
	public final int nextInt(int max) {
		return max > 1 ? Math.abs( random.nextInt() % max ) : 0;
	}
	
	
}
