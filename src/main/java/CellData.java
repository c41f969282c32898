/**
 * Plain mutable holder of a count, kind, state, timer and flag byte.
 */
class CellData {
    int count;
    byte kind;
    byte state;
    short timer;
    byte flags;
}
