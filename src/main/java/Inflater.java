/**
 * Decompresses a zlib-wrapped DEFLATE stream into a caller-supplied array. All decoder state lives
 * in static fields, so calls must not overlap. inflate skips the two header bytes and then loops
 * over blocks: stored blocks are copied straight across, while fixed and dynamic Huffman blocks
 * build decoding trees with buildHuffmanTable and pass them to inflateBlock. readBits and
 * decodeSymbol share one bit cursor (input, inPos, bitBuffer, bitCount), so fixed-width fields and
 * Huffman codes can be interleaved in any order. When the last block is done, the state is cleared
 * and the same output array is returned.
 */
class Inflater {


    private static byte[] input;
    private static int inPos;
    /**
     * bitBuffer holds the current input byte, and bitCount is how many of its low bits are already
     * consumed (0 to 7). When bitCount is 0, the next read loads a fresh byte from inPos.
     */
    private static int bitBuffer;
    private static int bitCount;
    private static byte[] output;
    /**
     * Next write index in output; back-references copy from bytes already written behind it.
     */
    private static int outPos;

    /**
     * Indexed by length symbol minus 257: the match length is the base plus the value of that many
     * extra bits.
     */
    private static byte[] lengthExtraBits;
    private static short[] lengthBase;
    /**
     * Indexed by the decoded distance symbol: the distance is the base plus the value of that many
     * extra bits.
     */
    private static byte[] distExtraBits;
    private static short[] distBase;

    /**
     * Order in which a dynamic block header lists the 3-bit lengths of the code-length alphabet.
     */
    private static byte[] codeLengthOrder;

    /**
     * out must be large enough for the whole decompressed result; it is filled from index 0 and is
     * itself the return value.
     */
    public static byte[] inflate(byte[] data, byte[] out) {
        input = data;
        //跳过两字节的zlib头
        readBits(8);
        readBits(8);
        output = out;
        // The tables are rebuilt on every call because the cleanup at the end sets them to null.
        lengthExtraBits = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 0, 99, 99};
        lengthBase = new short[]{3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 15, 17, 19, 23, 27, 31, 35, 43, 51, 59, 67, 83, 99, 115, 131, 163, 195, 227, 258, 0, 0};
        distExtraBits = new byte[]{0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13, 13};
        distBase = new short[]{1, 2, 3, 4, 5, 7, 9, 13, 17, 25, 33, 49, 65, 97, 129, 193, 257, 385, 513, 769, 1025, 1537, 2049, 3073, 4097, 6145, 8193, 12289, 16385, 24577};
        codeLengthOrder = new byte[]{16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15};

        int lastBlock;
        do {
            // Each block header starts with the final-block flag, followed by a 2-bit block type.
            lastBlock = readBits(1);
            int blockType;
            if ((blockType = readBits(2)) == 0) {
                //未压缩块
                bitCount = 0;
                int length = readBits(16);
                readBits(16);
                System.arraycopy(input, inPos, output, outPos, length);
                inPos += length;
                outPos += length;
            } else if (blockType == 1) {
                //固定哈夫曼编码
                byte[] litLengths = new byte[288];
                // Fixed literal/length code lengths: symbols 0-143 get 8 bits, 144-255 get 9,
                // 256-279 get 7, and 280-287 get 8.
                for (int i = 0; i < 144; i++) {
                    litLengths[i] = 8;
                }
                for (int i = 144; i < 256; i++) {
                    litLengths[i] = 9;
                }
                for (int i = 256; i < 280; i++) {
                    litLengths[i] = 7;
                }
                for (int i = 280; i < 288; i++) {
                    litLengths[i] = 8;
                }
                int[] litTable = buildHuffmanTable(litLengths, 287);
                // Every fixed distance code is 5 bits long.
                byte[] distLengths = new byte[32];
                for (int i = 0; i < distLengths.length; i++) {
                    distLengths[i] = 5;
                }
                inflateBlock(litTable, buildHuffmanTable(distLengths, 31));
            } else if (blockType == 2) {
                //动态哈夫曼编码
                int litCount = readBits(5) + 257;
                int distCount = readBits(5) + 1;
                int codeLengthCount = readBits(4) + 4;
                byte[] codeLengths = new byte[19];
                // Entries not listed keep length 0 and get no code.
                for (int i = 0; i < codeLengthCount; i++) {
                    codeLengths[codeLengthOrder[i]] = (byte) readBits(3);
                }
                // 18 is the largest symbol of the code-length alphabet.
                int[] codeLengthTable = buildHuffmanTable(codeLengths, 18);
                //两组码长是一个序列,重复码可以跨过两组的边界
                byte[] allLengths = readCodeLengths(codeLengthTable, litCount + distCount);
                byte[] litLengths = new byte[litCount];
                byte[] distLengths = new byte[distCount];
                // The combined sequence is split at litCount into the literal/length lengths and
                // the distance lengths.
                System.arraycopy(allLengths, 0, litLengths, 0, litCount);
                System.arraycopy(allLengths, litCount, distLengths, 0, distCount);
                inflateBlock(buildHuffmanTable(litLengths, litCount - 1), buildHuffmanTable(distLengths, distCount - 1));
            }
        } while (lastBlock == 0);

        // Resetting the cursor and output position lets the next call start from scratch.
        byte[] result = output;
        outPos = 0;
        bitCount = 0;
        bitBuffer = 0;
        inPos = 0;
        codeLengthOrder = null;
        distExtraBits = null;
        lengthExtraBits = null;
        output = null;
        input = null;
        distBase = null;
        lengthBase = null;
        return result;
    }

    /**
     * Decodes symbols until end-of-block (256): smaller values are literal bytes, larger ones
     * start a length/distance pair.
     */
    private static void inflateBlock(int[] litTable, int[] distTable) {
        int symbol;
        while ((symbol = decodeSymbol(litTable)) != 256) {
            if (symbol > 256) {
                // Example: symbol 265 gives index 8, base 11 and 1 extra bit, so the length is 11
                // or 12.
                int lengthIndex = symbol - 257;
                int length = lengthBase[lengthIndex];
                byte extra;
                if ((extra = lengthExtraBits[lengthIndex]) > 0) {
                    length += readBits(extra);
                }

                int distSymbol = decodeSymbol(distTable);
                int distance = distBase[distSymbol];
                byte distExtra;
                if ((distExtra = distExtraBits[distSymbol]) > 0) {
                    distance += readBits(distExtra);
                }

                // Copying one byte at a time lets a match overlap its own output; distance 1 with
                // length 4 repeats the last byte four times.
                int start = outPos - distance;
                for (int i = 0; i < length; i++) {
                    output[outPos++] = output[start + i];
                }
                continue;
            }
            output[outPos++] = (byte) symbol;
        }
    }

    //按低位优先读取count位
    private static int readBits(int count) {
        // Takes the unread high bits of the current byte and appends whole bytes above them until
        // count bits are gathered. Example: with bitCount 5 and count 6, three bits come from the
        // old byte and the next byte is shifted left by 3.
        int value = bitCount == 0 ? (bitBuffer = input[inPos++] & 255) : bitBuffer >> bitCount;
        for (int shift = 8 - bitCount; shift < count; shift += 8) {
            bitBuffer = input[inPos++] & 255;
            value |= bitBuffer << shift;
        }
        // Parsed as (bitCount + count) & 7. When the sum is a multiple of 8, the last byte was
        // fully used, so the next read loads a new one.
        bitCount = bitCount + count & 7;
        return value & (1 << count) - 1;
    }

    //节点高16位为0分支,低16位为1分支,负数为叶子
    private static int decodeSymbol(int[] table) {
        // The root is index 0, and the walk goes on while the node is non-negative. Leaves carry
        // the sign bit, so they stop the loop.
        int node = table[0];
        while (node >= 0) {
            if (bitCount == 0) {
                bitBuffer = input[inPos++] & 255;
            }
            // Consumes one bit per step from the low end of the byte, the order in which DEFLATE
            // packs Huffman code bits.
            node = (bitBuffer & 1 << bitCount) == 0 ? table[node >> 16] : table[node & 0xffff];
            bitCount = bitCount + 1 & 7;
        }
        // Drops the sign bit set in buildHuffmanTable to recover the symbol.
        return node & 0xffff;
    }

    /**
     * Builds a canonical Huffman tree for symbols 0..maxSymbol as a flat int array, in the node
     * format decodeSymbol walks.
     */
    private static int[] buildHuffmanTable(byte[] lengths, int maxSymbol) {
        int[] lengthCounts = new int[17];
        for (int i = 0; i < lengths.length; i++) {
            lengthCounts[lengths[i]]++;
        }

        int code = 0;
        // Length 0 marks an unused symbol, so it must not shift the codes of real ones.
        lengthCounts[0] = 0;
        int[] nextCode = new int[17];
        for (int bits = 1; bits <= 16; bits++) {
            // Parsed as (code + count) << 1. For lengths {2,1,3,3}, nextCode[1..3] become 0, 2 and
            // 6, giving codes 10, 0, 110 and 111.
            nextCode[bits] = code = code + lengthCounts[bits - 1] << 1;
        }

        // A tree with maxSymbol+1 leaves needs at most 2*maxSymbol+1 nodes, and the array leaves
        // room beyond that.
        int[] table = new int[(maxSymbol << 1) + 16];
        // Index 0 is the root and is never anyone's child, so a child field of 0 means the branch
        // is not created yet.
        int nextFree = 1;
        for (int symbol = 0; symbol <= maxSymbol; symbol++) {
            byte length;
            if ((length = lengths[symbol]) != 0) {
                int symbolCode = nextCode[length]++;
                int node = 0;
                // Walks the code from its most significant bit, creating missing branches along
                // the way.
                for (int bit = length - 1; bit >= 0; bit--) {
                    if ((symbolCode & 1 << bit) == 0) {
                        int child;
                        if ((child = table[node] >> 16) == 0) {
                            table[node] |= nextFree << 16;
                            node = nextFree++;
                        } else {
                            node = child;
                        }
                    } else {
                        int child;
                        if ((child = table[node] & 0xffff) == 0) {
                            table[node] |= nextFree;
                            node = nextFree++;
                        } else {
                            node = child;
                        }
                    }
                }
                // Integer.MIN_VALUE makes the leaf negative, so decodeSymbol knows to stop.
                table[node] = symbol | Integer.MIN_VALUE;
            }
        }

        return table;
    }

    /**
     * Expands the run-length-coded length sequence for both alphabets at once, so repeats may
     * cross from literal lengths into distance lengths.
     */
    private static byte[] readCodeLengths(int[] table, int count) {
        byte[] lengths = new byte[count];
        int pos = 0;
        int previous = 0;
        while (pos < count) {
            int symbol;
            // 16 repeats the previous length 3-6 times, 17 writes 3-10 zeros, and 18 writes 11-138
            // zeros.
            if ((symbol = decodeSymbol(table)) >= 16) {
                int repeat;
                if (symbol == 16) {
                    repeat = 3 + readBits(2);
                    symbol = previous;
                } else {
                    if (symbol == 17) {
                        repeat = 3 + readBits(3);
                    } else {
                        repeat = 11 + readBits(7);
                    }
                    symbol = 0;
                }
                while (repeat-- > 0) {
                    lengths[pos++] = (byte) symbol;
                }
            } else if (symbol != 0) {
                lengths[pos++] = (byte) symbol;
            } else {
                // The array starts zeroed, so a zero length only needs pos advanced.
                pos++;
            }
            // After 17 or 18 this is 0 and after 16 it is the repeated length, so a following 16
            // repeats the right value.
            previous = symbol;
        }

        return lengths;
    }
}
