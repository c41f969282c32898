/**
 * Plain record of an int offset, a short length and byte flags.
 */
class PlayHeader {
  int offset;
  short length;
  byte flags;

  PlayHeader() {
  }
}
