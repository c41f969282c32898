// The armadillo's move mode (Actor.behavior for kind 0): current mode, the mode
// it returns to, since when, and for how long (-1 = no limit).
class Record {
    byte mode;
    byte nextMode;
    int since;
    /**
     * A short, so at most 32767; -1 means no limit.
     */
    short duration;
}
