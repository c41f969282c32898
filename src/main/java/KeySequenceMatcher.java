import java.util.Vector;

class KeySequenceMatcher {
    IntList history = new IntList();
    private Vector codes = new Vector();     // List<NamedScreen>

    KeySequenceMatcher() {
        clear();
    }

    /** Clear history and remove all registered codes. */
    final void clear() {
        history.size = 0;
        codes.removeAllElements();
    }

    /**
     * Feed a key event into the history buffer and check for matches.
     *
     * When the history buffer is full (16 entries), the oldest entry
     * shifts out and size stays at 16.
     *
     * Returns true if a code was matched and activated.
     */
    final boolean feedKey(int key) {
        boolean matched = false;
        // push key code into history (cap at 16 entries)
        if (history.size < 16) {
            history.values[history.size] = key;
            history.size++;
        } else {
            // Shifts out the oldest key so the last 16 stay in order; a code longer than 16
            // characters can therefore never match.
            System.arraycopy(history.values, 1, history.values, 0, 15);
            history.values[15] = key;
            history.size = 16;
        }
        // check every registered code against the end of the history
        for (int i = 0; i < codes.size(); i++) {
            NamedScreen entry = (NamedScreen) codes.elementAt(i);
            boolean allMatch;
            check: {
                if (entry == null) {
                    allMatch = false;
                } else {
                    String name = entry.name;
                    if (name == null) {
                        allMatch = false;
                    } else {
                        // An empty code passes the length test with nothing to compare, so it
                        // matches after any key.
                        int codeLen = name.length();
                        if (codeLen <= history.size) {
                            for (int j = 0; j < codeLen; j++) {
                                // 'L' → 3, 'R' → 4, any other character keeps its own code
                                int c = name.charAt(j);
                                int mapped;
                                if (c == 76) {
                                    mapped = 3; // 'L' → left
                                } else if (c == 82) {
                                    mapped = 4; // 'R' → right
                                } else {
                                    mapped = c;
                                }
                                // Compares with the newest codeLen keys, e.g. size 10 and a
                                // 3-character code check slots 7, 8 and 9.
                                if (mapped != history.values[history.size - codeLen + j]) {
                                    allMatch = false;
                                    break check;
                                }
                            }
                            allMatch = true;
                        } else {
                            allMatch = false;
                        }
                    }
                }
            }
            if (allMatch) {
                entry.screen.onMessage(entry.name);
                // Emptying history stops the same keys from firing again, so the next code must be
                // typed in full.
                history.size = 0;
                matched = true;
                // The earliest registered matching code wins; later ones are not checked.
                break; // stop at first match
            }
        }
        return matched;
    }

    // Register a code: appends a new NamedScreen to the codes list.
    final void register(String code, BaseComponent screen) {
        // Duplicates are kept, but only the first copy can ever fire.
        NamedScreen nc = new NamedScreen(code, screen);
        codes.addElement(nc);
    }
}
