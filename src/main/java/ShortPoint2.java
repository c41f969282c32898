/**
 * Plain pair of short coordinates, x and y.
 */
class ShortPoint2 {

	short x, y;

}
