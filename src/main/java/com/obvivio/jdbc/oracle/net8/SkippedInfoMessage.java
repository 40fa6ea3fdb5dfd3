/*
 * Consumes message type 23 only to move past it. read takes a subtype byte and walks that
 * subtype's layout of counts, fixed-width fields and length-prefixed values without storing
 * anything. Each handled subtype returns from its case, and any other subtype raises error 7002
 * with SQLState 08001 through the connection's exception factory.
 */
package com.obvivio.jdbc.oracle.net8;

import com.obvivio.jdbc.oracle.OracleImplConnection;
import com.obvivio.oracleutil.NetException;

import java.sql.SQLException;

public class SkippedInfoMessage extends NetMessage {
   private static String footprint = "$Revision: #2 $";
   protected OracleImplConnection connection;

   /**
    * In this class the connection is used only to build the exception for an unknown subtype.
    */
   public SkippedInfoMessage(OracleImplConnection connection) {
      this.connection = connection;
      super.messageType = 23;
   }

   @Override
   public void read(PacketReader reader) throws NetException, SQLException {
      // The payload layout depends on the leading subtype byte; its content is consumed and discarded.
      switch(reader.readByte()) {
      case 1:
         // Subtype 1 has count outer entries. Each holds a list of fixed records counted by a
         // two-byte value, a second list counted by a four-byte value, and a trailing four-byte
         // field.
         int count = reader.readUB2();
         reader.readByte();

         for(int i = 0; i < count; ++i) {
            reader.readB4();
            int innerCount = reader.readUB2();
            reader.readByte();
            if(innerCount > 0) {
               for(int j = 0; j < innerCount; ++j) {
                  reader.readS8();
                  reader.readB4();
                  reader.readB4();
                  reader.readUB2();
               }
            }

            int entryCount = reader.readB4();
            if(entryCount > 0) {
               for(int j = 0; j < entryCount; ++j) {
                  reader.readS8();
                  reader.readB4();
                  reader.readB4();
                  reader.readUB2();
               }
            }

            reader.readB4();
         }

         return;
      case 2:
         // Subtype 2 is a two-byte length and a byte, followed by that many bytes, which are
         // skipped outright.
         int length = reader.readUB2();
         reader.readByte();
         reader.skipBytes(length);
         return;
      case 4:
         reader.readUB2();
         reader.readByte();
         int pairCount = reader.readUB2();
         if(pairCount > 0) {
            reader.readByte();

            for(int i = 0; i < pairCount; ++i) {
               // A nonzero two-byte value announces a length-prefixed run, which skipLengthBytes
               // passes over; zero means none follows.
               if(reader.readUB2() != 0) {
                  reader.skipLengthBytes();
               }

               if(reader.readUB2() != 0) {
                  reader.skipLengthBytes();
               }

               reader.readUB2();
            }
         }

         reader.readB4();
         reader.readB4();
         reader.readUB2();
         return;
      case 5:
         reader.readUB2();
         reader.readByte();
         // Unlike subtype 4, subtype 5 counts its entries with four bytes, and the byte after the
         // count is read even when the count is zero.
         int entries = reader.readB4();
         reader.readByte();
         if(entries > 0) {
            for(int i = 0; i < entries; ++i) {
               if(reader.readUB2() != 0) {
                  reader.skipLengthBytes();
               }

               if(reader.readUB2() != 0) {
                  reader.skipLengthBytes();
               }

               reader.readUB2();
            }
         }

         reader.readB4();
         return;
      case 7:
         // Subtypes 7 and 8 both end with a four-byte value that, when nonzero, precedes a
         // length-prefixed run.
         if(reader.readB4() != 0L) {
            reader.skipLengthBytes();
         }

         return;
      case 8:
         reader.readUB2();
         reader.readByte();
         reader.readB4();
         reader.readB4();
         reader.readByte();
         if(reader.readB4() != 0L) {
            reader.skipLengthBytes();
         }

         return;
      case 9:
         reader.readUB2();
         reader.readByte();
         return;
      }

      throw this.connection.exceptions.createException(7002, "08001");
   }

   @Override
   public void write(NetDataWriter writer) throws NetException {
   }

   @Override
   public void skipResults(BufferedPacketReader reader) throws NetException, SQLException {
      // Reads the subtype, a two-byte count and one more byte; after that, only subtype 2 consumes
      // further input, one byte per count.
      byte subtype = reader.readByte();
      short count = reader.readB2();
      reader.readByte();
      if(subtype == 1) {
         for(int i = 0; i < count; ++i) {
            ;
         }
      } else if(subtype == 2) {
         for(int i = 0; i < count; ++i) {
            reader.skipByte();
         }
      } else if(subtype != 3 && subtype != 4 && subtype != 5 && subtype == 6) {
         for(int i = 0; i < count; ++i) {
            ;
         }
      }

   }
}
