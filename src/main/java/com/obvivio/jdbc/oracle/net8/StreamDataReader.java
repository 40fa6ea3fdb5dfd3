/*
 * Reads protocol values straight from an InputStream with no packet framing: single bytes,
 * four-byte big-endian ints, exact-length runs and length prefixes. Every IOException, and a
 * stream that ends during readBytes, becomes error 1001.
 */
package com.obvivio.jdbc.oracle.net8;

import com.obvivio.oracleutil.NetException;

import java.io.IOException;
import java.io.InputStream;

public class StreamDataReader implements NetStream {
   public static String footprint = "$Revision: #2 $";
   public InputStream input;
   byte[] intBuffer = new byte[4];

   public StreamDataReader(InputStream in) {
      this.input = in;
   }

   /**
    * End of stream comes back as -1 cast to a byte, which looks the same as a real 0xFF byte.
    */
   public byte readByte() throws NetException {
      byte value = 0;

      try {
         value = (byte)this.input.read();
      } catch (IOException e) {
         throw new NetException(1001);
      }

      return value;
   }

   public int readInt() throws NetException {
      this.readBytes(this.intBuffer, 0, 4);
      // Reads big-endian; only the top byte keeps its sign, so bytes 80 00 00 01 give -2147483647.
      return this.intBuffer[0] << 24 | (255 & this.intBuffer[1]) << 16 | (255 & this.intBuffer[2]) << 8 | 255 & this.intBuffer[3];
   }

   // Reads until len bytes are in; a stream that ends first is an error.
   public void readBytes(byte[] b, int offset, int len) throws NetException {
      try {
         for(int n = 0; len > 0; offset += n, len -= n) {
            n = this.input.read(b, offset, len);
            if(n < 0) {
               throw new NetException(1001);
            }
         }
      } catch (IOException e) {
         throw new NetException(1001);
      }

   }

   // Peeks at the next byte without consuming it.
   public boolean readBoolean() throws NetException {
      byte value = 0;
      // Requires a stream that supports mark; the result is true only when the next byte is -3
      // (0xFD).
      this.input.mark(1);

      try {
         value = (byte)this.input.read();
         this.input.reset();
      } catch (IOException e) {
         throw new NetException(1001);
      }

      return value == -3;
   }

   public int readLength() throws NetException {
      byte value = 0;

      try {
         value = (byte)this.input.read();
      } catch (IOException e) {
         throw new NetException(1001);
      }

      // A -1 byte is returned as -1, and a -2 byte means a four-byte length follows through
      // readInt. Any other byte is read unsigned, so 0xC8 gives 200.
      if(value == -1) {
         return -1;
      } else {
         return value == -2?this.readInt():255 & value;
      }
   }

   public void flush() throws NetException {
      // Discards a block whose length is the next byte, read unsigned.
      this.skip(255 & this.readByte());
   }

   public void skip(int count) throws NetException {
      try {
         this.input.skip(count);
      } catch (IOException e) {
         throw new NetException(1001);
      }

   }
}
