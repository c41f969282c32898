/**
 * Coordinate pair narrowed to shorts; out-of-range ints wrap, so 40000 becomes -25536.
 */
class ShortPoint {
	short x;
	short y;

	ShortPoint(int x, int y) {
		this.x = (short) x;
		this.y = (short) y;
	}
}
