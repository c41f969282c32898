/*
 * Keeps a packed grid of bits indexed by column, row and plane, with 32 columns to each int word.
 * setBit, isSet and clearRow share one word layout. readBits and writeBits stream every word in
 * storage order, so data round-trips only between grids built with the same dimensions.
 */
import java.io.DataOutputStream;
import java.io.IOException;

class BitGrid {
    private int rowWords;
    private int rows;
    private int planes;
    private int[] bits;

    BitGrid(int width, int rows, int planes) {
        // Rounds the width up to whole words: a width of 70 gives 3 words per row.
        this.rowWords = (width + 32 - 1) / 32;
        this.rows = rows;
        this.planes = planes;
        this.bits = new int[this.rowWords * this.rows * this.planes];
    }

    final void readBits(ByteBuffer source) {
        for(int index = 0; index < this.rowWords * this.rows * this.planes; ++index) {
            this.bits[index] = source.readInt();
        }

    }

    final void writeBits(DataOutputStream stream) throws IOException {
        for(int index = 0; index < this.rowWords * this.rows * this.planes; ++index) {
            stream.writeInt(this.bits[index]);
        }

    }

    // words are laid out by row, then plane, then 32-column word
    private int bitIndex(int column, int row, int plane) {
        return row * this.rowWords * this.planes + plane * this.rowWords + column / 32;
    }

    final void setBit(int column, int row, int plane) {
        // Example with 3 words per row and 2 planes: column 40, row 2, plane 1 sets bit 8 of word
        // 16.
        this.bits[this.bitIndex(column, row, plane)] |= 1 << column % 32;
    }

    final void clearRow(int row, int plane) {
        // This is the same base offset bitIndex gives for column 0; the loop then zeroes all
        // rowWords words of this row in one plane.
        int base = row * this.rowWords * this.planes + plane * this.rowWords;

        for(int word = 0; word < this.rowWords; ++word) {
            this.bits[base + word] = 0;
        }

    }

    final boolean isSet(int column, int row, int plane) {
        return (this.bits[this.bitIndex(column, row, plane)] & 1 << column % 32) != 0;
    }
}
