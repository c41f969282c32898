class PlayHeader {
  int offset;
  short length;
  byte kind;

  PlayHeader() {
  }
}
