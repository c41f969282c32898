/**
 * Mutable integer x and y pair, both starting at zero.
 */
class IntPoint {

	int x = 0, y = 0;

}
