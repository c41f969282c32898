/**
 * Scans all 94 codes for the largest glyph slot, then keeps a 160-bit set in five ints plus marked
 * and total counters, which reset clears.
 */
class SymbolTable {
    int base;
    int count;
    private int maxLength;
    int markedCount;
    int total;
    int[] bits;

    SymbolTable() {
        this.bits = new int[5];
    }

    final void initLengths(int first, int second) {
        this.base = 0;
        // Covers codes base to base + 93.
        this.count = 94;
        this.maxLength = 0;
        int code = 0;
        while (code < this.count) {
            KeySequencer sequencer = new KeySequencer();
            sequencer.lookup(code + this.base, false);
            int slot = GlyphCache.slotFor(sequencer.imageId);
            if (slot > this.maxLength) {
                this.maxLength = slot;
            }
            code++;
        }
        this.reset();
    }

    final void reset() {
        this.markedCount = 0;
        this.total = 0;
        int i = 0;
        while (i < 5) {
            this.bits[i] = 0;
            i++;
        }
    }

    final boolean isBitSet(int bit) {
        // The bit picks a word by division and a position by remainder; bit 37 checks word 1, mask
        // 1 << 5. Bits above 159 fall outside the array.
        if ((this.bits[(bit / 32)] & (1 << (bit % 32))) == 0) {
            return false;
        } else {
            return true;
        }
    }
}
