/*
 * Wraps a byte array with a cursor, position, that each read or write advances by the width of the
 * value, in the byte order fixed when the buffer is made. The array comes from allocate (new and
 * zero-filled, little-endian), wrap (the caller's array, in the order the caller chooses) or
 * fromResource (a classpath resource read whole by readAll, little-endian). No method checks
 * position against length, so running past the end of the array raises
 * ArrayIndexOutOfBoundsException.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

class ByteBuffer {
   byte[] data;
   int position;
   int length;
   /**
    * Set only by the constructor; allocate and fromResource pass true, so only wrap can yield a
    * big-endian buffer.
    */
   private boolean littleEndian = true;

   private ByteBuffer(boolean littleEndian) {
      this.littleEndian = littleEndian;
   }

   public static ByteBuffer allocate(int size) {
      ByteBuffer buffer = new ByteBuffer(true);
      buffer.data = new byte[size];
      buffer.position = 0;
      buffer.length = size;
      return buffer;
   }

   public static ByteBuffer wrap(byte[] bytes, boolean littleEndian) {
      ByteBuffer buffer = new ByteBuffer(littleEndian);
      buffer.data = bytes;
      buffer.position = 0;
      buffer.length = bytes.length;
      return buffer;
   }

   public static ByteBuffer fromResource(String path) {
      ByteBuffer buffer = new ByteBuffer(true);
      InputStream in = buffer.getClass().getResourceAsStream(path);

      try {
         buffer.data = readAll(in);
         buffer.position = 0;
         buffer.length = buffer.data.length;
      } catch (IOException e) {
      }

      return buffer;
   }

   // Reads the stream to its end (available() may tell less than all of it) and closes it.
   static byte[] readAll(InputStream in) throws IOException {
      try {
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         byte[] chunk = new byte[1024];
         int count;
         // read returns -1 at end of stream; the loop also stops on 0, which read returns only for
         // an empty array.
         while ((count = in.read(chunk)) > 0) {
            out.write(chunk, 0, count);
         }
         return out.toByteArray();
      } finally {
         // Closing in finally releases the stream even when a read throws.
         in.close();
      }
   }

   public final int readInt() {
      // Masking with 255 turns each signed byte into 0..255; without it a byte such as 0x80 would
      // sign-extend and corrupt the sum. Example: bytes 01 02 00 00 give 513 little-endian and
      // 0x01020000 big-endian.
      int b0 = this.data[this.position++] & 255;
      int b1 = this.data[this.position++] & 255;
      int b2 = this.data[this.position++] & 255;
      int b3 = this.data[this.position++] & 255;
      return this.littleEndian ? b0 + (b1 << 8) + (b2 << 16) + (b3 << 24) : (b0 << 24) + (b1 << 16) + (b2 << 8) + b3;
   }

   public final void writeInt(int value) {
      if (this.littleEndian) {
         // Each cast keeps only the low 8 bits, so >> and >>> write the same byte here.
         this.data[this.position++] = (byte) value;
         this.data[this.position++] = (byte) (value >> 8);
         this.data[this.position++] = (byte) (value >> 16);
         this.data[this.position++] = (byte) (value >>> 24);
      } else {
         this.data[this.position++] = (byte) (value >>> 24);
         this.data[this.position++] = (byte) (value >> 16);
         this.data[this.position++] = (byte) (value >> 8);
         this.data[this.position++] = (byte) value;
      }
   }

   public final int readUnsignedShort() {
      int b0 = this.data[this.position++] & 255;
      int b1 = this.data[this.position++] & 255;
      return this.littleEndian ? b0 + (b1 << 8) : (b0 << 8) + b1;
   }

   /**
    * Reads the same bytes as readUnsignedShort, but the cast keeps the sign: FF FF reads as -1
    * here and as 65535 there.
    */
   public final short readShort() {
      int b0 = this.data[this.position++] & 255;
      int b1 = this.data[this.position++] & 255;
      return this.littleEndian ? (short) (b0 + (b1 << 8)) : (short) ((b0 << 8) + b1);
   }

   /**
    * Only the low 16 bits of value are written.
    */
   public final void writeShort(int value) {
      if (this.littleEndian) {
         this.data[this.position++] = (byte) value;
         this.data[this.position++] = (byte) (value >> 8);
      } else {
         this.data[this.position++] = (byte) (value >> 8);
         this.data[this.position++] = (byte) value;
      }
   }

   public final int readUnsignedByte() {
      return this.data[this.position++] & 255;
   }

   public final void writeByte(byte value) {
      this.data[this.position++] = value;
   }

   /**
    * Passes count bytes from position to Util.decodeLatin1, then moves the cursor past all of them
    * whether or not they contain a zero byte.
    */
   public final String readString(int count) {
      String text = Util.decodeLatin1(this.data, this.position, count);
      this.position += count;
      return text;
   }
}
