package com.obvivio.jdbc.oracle.net8;

import java.io.IOException;
import java.io.InputStream;

public class StreamDataReader implements NetStream {
   public static String footprint = "$Revision: #2 $";
   public InputStream input;
   byte[] intBuffer = new byte[4];

   public StreamDataReader(InputStream in) {
      this.input = in;
   }

   public byte readByte() {
      byte value = 0;

      try {
         value = (byte)this.input.read();
      } catch (IOException e) {
         ;
      }

      return value;
   }

   public int readInt() {
      try {
         this.input.read(this.intBuffer, 0, 4);
      } catch (IOException e) {
         ;
      }

      return this.intBuffer[0] << 24 | (255 & this.intBuffer[1]) << 16 | (255 & this.intBuffer[2]) << 8 | 255 & this.intBuffer[3];
   }

   public void readBytes(byte[] b, int offset, int len) {
      try {
         this.input.read(b, offset, len);
      } catch (IOException e) {
         ;
      }

   }

   // Peeks at the next byte without consuming it.
   public boolean readBoolean() {
      byte value = 0;
      this.input.mark(0);

      try {
         value = (byte)this.input.read();
         this.input.reset();
      } catch (IOException e) {
         ;
      }

      return value == -3;
   }

   public int readLength() {
      byte value = 0;

      try {
         value = (byte)this.input.read();
      } catch (IOException e) {
         ;
      }

      if(value == -1) {
         return -1;
      } else {
         return value == -2?this.readInt():255 & value;
      }
   }

   public void flush() {
      this.skip(this.readByte());
   }

   public void skip(int count) {
      try {
         this.input.skip(count);
      } catch (IOException e) {
         ;
      }

   }
}
