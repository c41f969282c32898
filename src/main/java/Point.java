/**
 * Mutable width and height pair with no behaviour.
 */
class Point {
    int width;
    int height;

    Point() {
    }
}
