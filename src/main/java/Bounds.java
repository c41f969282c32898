/**
 * Plain record of tries, wins, play and best times, fewest moves and best score.
 */
class Bounds {
    public short tries;
    public short wins;
    public int playTime;
    public int bestTime;
    public short fewestMoves;
    public short bestScore;

    public Bounds() {
    }
}
