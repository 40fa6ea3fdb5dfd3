/*
 * Holds a bit vector carried by message type 7. setBitCount sizes the byte array, and read or
 * skipResults then drops a two-byte value and fills the array, so setBitCount must run before
 * either.
 */
package com.obvivio.jdbc.oracle.net8;

import com.obvivio.oracleutil.NetException;

import java.sql.SQLException;

public class BitVectorMessage extends NetMessage {
   private static String footprint = "$Revision: #1 $";
   private byte[] bits;

   public BitVectorMessage() {
      super.messageType = 7;
   }

   public void setBitCount(int bitCount) {
      // Rounds up to whole bytes: 10 bits gives 1 + 1 = 2 bytes, while 16 bits gives exactly 2.
      int byteCount = bitCount / 8 + (bitCount % 8 == 0?0:1);
      if(this.bits == null || this.bits.length != byteCount) {
         this.bits = new byte[byteCount];
      }

   }

   @Override
   public void write(NetDataWriter writer) throws NetException, SQLException {
   }

   @Override
   public void read(PacketReader reader) throws NetException, SQLException {
      reader.readB2();
      reader.readBytesAcrossPackets(this.bits, 0, this.bits.length);
   }

   @Override
   public void skipResults(BufferedPacketReader reader) throws NetException, SQLException {
      reader.readB2();
      reader.readBytes(this.bits, 0, this.bits.length);
   }

   public byte[] getBits() {
      return this.bits;
   }
}
