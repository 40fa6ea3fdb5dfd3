/*
 * Builds outgoing protocol data into packets inside one reusable array of bufferSize bytes. Bytes
 * 0-1 get the packet length on flush, byte 4 holds the packet type, and payload starts at offset
 * 8, or 10 on continuation packets of type 6. Each write appends at position; when the array
 * fills, it marks bytes 8-9, sends the packet through flushPacket and opens a new header, so a
 * value may straddle packets. Integers go out as a count byte plus big-endian bytes. Long data
 * goes out as a -2 marker, length-prefixed chunks and a closing zero. endPacket or endPlainPacket
 * sends the last partial packet.
 */
package com.obvivio.jdbc.oracle.net8;

import com.obvivio.jdbc.oracle.ByteSource;
import com.obvivio.oracleutil.CharacterConverter;
import com.obvivio.oracleutil.NetException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

public class NetDataWriter {
   private static String footprint = "$Revision: #11 $";
   private NetSession session;
   public OutputStream out;
   private byte[] buffer;
   private int bufferSize;
   /**
    * Largest chunk written after one length prefix in the chunked form: 64 by default, 32767 after
    * useUnlimitedChunk.
    */
   private int chunkSize;
   /**
    * Next free index in buffer; on flush this value becomes the packet length in bytes 0-1.
    */
   private int position;
   private int packetType;
   private byte[][] lengthBuffers;
   /**
    * Scratch space for converter output, shared by writeChars and writeReader, grown on demand and
    * never shrunk.
    */
   private byte[] encodeBuffer = null;
   private char[] charBuffer = null;

   /**
    * Sizes the buffer from the session's sdu and writes the first header; packetType is still 0
    * here, so byte 4 stays 0 until setPacketType.
    */
   public NetDataWriter(NetSession session) {
      this.session = session;
      this.chunkSize = 64;

      try {
         this.out = this.session.socket.getOutputStream();
      } catch (IOException e) {
         ;
      }

      this.bufferSize = this.session.sdu;
      this.buffer = new byte[this.bufferSize];
      this.position = 0;
      this.writeHeader(true);
      // Scratch arrays for values written as a length byte followed by that many value bytes.
      this.lengthBuffers = new byte[9][];
      // Entry n has n + 1 bytes with n in byte 0, so the integer writers fill bytes 1..n and send
      // the whole entry with one writeRaw; entry 0 is never built because zero goes out through
      // writeZeroByte.
      this.lengthBuffers[1] = new byte[2];
      this.lengthBuffers[1][0] = 1;
      this.lengthBuffers[2] = new byte[3];
      this.lengthBuffers[2][0] = 2;
      this.lengthBuffers[3] = new byte[4];
      this.lengthBuffers[3][0] = 3;
      this.lengthBuffers[4] = new byte[5];
      this.lengthBuffers[4][0] = 4;
      this.lengthBuffers[5] = new byte[6];
      this.lengthBuffers[5][0] = 5;
      this.lengthBuffers[6] = new byte[7];
      this.lengthBuffers[6][0] = 6;
      this.lengthBuffers[7] = new byte[8];
      this.lengthBuffers[7][0] = 7;
      this.lengthBuffers[8] = new byte[9];
      this.lengthBuffers[8][0] = 8;
   }

   public void useUnlimitedChunk() {
      this.chunkSize = 32767;
   }

   /**
    * Replaces the array only when the size changes; the new array starts zeroed and position is
    * left as it was, so header bytes already written are not carried over.
    */
   public void setBufferSize(int size) {
      if(size != this.bufferSize) {
         this.bufferSize = size;
         this.buffer = new byte[this.bufferSize];
      }

   }

   /**
    * Clears header bytes 2-7 except the type in byte 4 and moves position to the payload start: 8
    * for the first packet of a message or any non-type-6 packet, 10 for later type 6 packets,
    * whose bytes 8-9 are zeroed first.
    */
   protected void writeHeader(boolean first) {
      this.buffer[2] = 0;
      this.buffer[3] = 0;
      this.buffer[4] = (byte)this.packetType;
      this.buffer[5] = 0;
      this.buffer[6] = 0;
      this.buffer[7] = 0;
      if (this.packetType == 6 && !first) {
         this.buffer[8] = 0;
         this.buffer[9] = 0;
         this.position = 10;
      } else {
         this.position = 8;
      }

   }

   /**
    * When more packets will follow, sets bytes 8-9 to 0 and 32; for the last packet it leaves them
    * as already written.
    */
   public final void writeExtraHeader(boolean last) {
      if (!last) {
         this.buffer[8] = 0;
         this.buffer[9] = 32;
      }

   }

   /**
    * Also patches byte 4 of the header already in the buffer, so the type can change after
    * writeHeader has run.
    */
   public void setPacketType(int type) {
      this.packetType = type;
      this.buffer[4] = (byte)this.packetType;
   }

   public void writeBoolean(boolean value) throws NetException {
      if(value) {
         this.writeByte((byte)1);
      } else {
         this.writeByte((byte)0);
      }

   }

   /**
    * Uses the same count-byte scheme as writeInt for two-byte values: 0 is one zero byte, 1..255
    * is 01 then the value, and larger values are 02 then the high and low bytes.
    */
   public void writeShort(short value) throws NetException {
      if(value == 0) {
         this.writeZeroByte();
      } else if(value < 256) {
         this.lengthBuffers[1][1] = (byte)value;
         this.writeRaw(this.lengthBuffers[1], 0, 2);
      } else {
         this.lengthBuffers[2][1] = (byte)(value >> 8);
         this.lengthBuffers[2][2] = (byte)value;
         this.writeRaw(this.lengthBuffers[2], 0, 3);
      }

   }

   /**
    * Sends the fewest bytes that hold the value, preceded by their count; 300 = 0x012C fails the <
    * 256 test, passes < 65536, and goes out as 02 01 2C.
    */
   public void writeInt(int value) throws NetException {
      if(value == 0) {
         this.writeZeroByte();
      } else if(value < 256) {
         this.lengthBuffers[1][1] = (byte)value;
         this.writeRaw(this.lengthBuffers[1], 0, 2);
      } else if(value < 65536) {
         this.lengthBuffers[2][1] = (byte)(value >> 8);
         this.lengthBuffers[2][2] = (byte)value;
         this.writeRaw(this.lengthBuffers[2], 0, 3);
      } else if(value < 16777216) {
         this.lengthBuffers[3][1] = (byte)(value >> 16);
         this.lengthBuffers[3][2] = (byte)(value >> 8);
         this.lengthBuffers[3][3] = (byte)value;
         this.writeRaw(this.lengthBuffers[3], 0, 4);
      } else {
         this.lengthBuffers[4][1] = (byte)(value >> 24);
         this.lengthBuffers[4][2] = (byte)(value >> 16);
         this.lengthBuffers[4][3] = (byte)(value >> 8);
         this.lengthBuffers[4][4] = (byte)value;
         this.writeRaw(this.lengthBuffers[4], 0, 5);
      }

   }

   /**
    * Below 2^32 this matches writeInt; larger values are handed to writeVariableLong, which uses
    * up to eight value bytes.
    */
   public void writeLong(long value) throws NetException {
      if(value == 0L) {
         this.writeZeroByte();
      } else if(value < 256L) {
         this.lengthBuffers[1][1] = (byte)value;
         this.writeRaw(this.lengthBuffers[1], 0, 2);
      } else if(value < 65536L) {
         this.lengthBuffers[2][1] = (byte)(value >> 8);
         this.lengthBuffers[2][2] = (byte)value;
         this.writeRaw(this.lengthBuffers[2], 0, 3);
      } else if(value < 16777216L) {
         this.lengthBuffers[3][1] = (byte)(value >> 16);
         this.lengthBuffers[3][2] = (byte)(value >> 8);
         this.lengthBuffers[3][3] = (byte)value;
         this.writeRaw(this.lengthBuffers[3], 0, 4);
      } else if(value < 4294967296L) {
         this.lengthBuffers[4][1] = (byte)(value >> 24);
         this.lengthBuffers[4][2] = (byte)(value >> 16);
         this.lengthBuffers[4][3] = (byte)(value >> 8);
         this.lengthBuffers[4][4] = (byte)value;
         this.writeRaw(this.lengthBuffers[4], 0, 5);
      } else {
         this.writeVariableLong(value);
      }

   }

   /**
    * Extends the same scheme to eight value bytes: 2^40 = 1099511627776 fails the < 2^40 test,
    * passes < 2^48, and goes out as 06 01 00 00 00 00 00.
    */
   public void writeVariableLong(long value) throws NetException {
      if(value == 0L) {
         this.writeZeroByte();
      } else if(value < 256L) {
         this.lengthBuffers[1][1] = (byte)value;
         this.writeRaw(this.lengthBuffers[1], 0, 2);
      } else if(value < 65536L) {
         this.lengthBuffers[2][1] = (byte)(value >> 8);
         this.lengthBuffers[2][2] = (byte)value;
         this.writeRaw(this.lengthBuffers[2], 0, 3);
      } else if(value < 16777216L) {
         this.lengthBuffers[3][1] = (byte)(value >> 16);
         this.lengthBuffers[3][2] = (byte)(value >> 8);
         this.lengthBuffers[3][3] = (byte)value;
         this.writeRaw(this.lengthBuffers[3], 0, 4);
      } else if(value < 4294967296L) {
         this.lengthBuffers[4][1] = (byte)(value >> 24);
         this.lengthBuffers[4][2] = (byte)(value >> 16);
         this.lengthBuffers[4][3] = (byte)(value >> 8);
         this.lengthBuffers[4][4] = (byte)value;
         this.writeRaw(this.lengthBuffers[4], 0, 5);
      } else if(value < 1099511627776L) {
         this.lengthBuffers[5][1] = (byte)(value >> 32);
         this.lengthBuffers[5][2] = (byte)(value >> 24);
         this.lengthBuffers[5][3] = (byte)(value >> 16);
         this.lengthBuffers[5][4] = (byte)(value >> 8);
         this.lengthBuffers[5][5] = (byte)value;
         this.writeRaw(this.lengthBuffers[5], 0, 6);
      } else if(value < 281474976710656L) {
         this.lengthBuffers[6][1] = (byte)(value >> 40);
         this.lengthBuffers[6][2] = (byte)(value >> 32);
         this.lengthBuffers[6][3] = (byte)(value >> 24);
         this.lengthBuffers[6][4] = (byte)(value >> 16);
         this.lengthBuffers[6][5] = (byte)(value >> 8);
         this.lengthBuffers[6][6] = (byte)value;
         this.writeRaw(this.lengthBuffers[6], 0, 7);
      } else if(value < 72057594037927936L) {
         this.lengthBuffers[7][1] = (byte)(value >> 48);
         this.lengthBuffers[7][2] = (byte)(value >> 40);
         this.lengthBuffers[7][3] = (byte)(value >> 32);
         this.lengthBuffers[7][4] = (byte)(value >> 24);
         this.lengthBuffers[7][5] = (byte)(value >> 16);
         this.lengthBuffers[7][6] = (byte)(value >> 8);
         this.lengthBuffers[7][7] = (byte)value;
         this.writeRaw(this.lengthBuffers[7], 0, 8);
      } else {
         this.lengthBuffers[8][1] = (byte)(value >> 56);
         this.lengthBuffers[8][2] = (byte)(value >> 48);
         this.lengthBuffers[8][3] = (byte)(value >> 40);
         this.lengthBuffers[8][4] = (byte)(value >> 32);
         this.lengthBuffers[8][5] = (byte)(value >> 24);
         this.lengthBuffers[8][6] = (byte)(value >> 16);
         this.lengthBuffers[8][7] = (byte)(value >> 8);
         this.lengthBuffers[8][8] = (byte)value;
         this.writeRaw(this.lengthBuffers[8], 0, 9);
      }

   }

   /**
    * Copies the stream in the chunked form and returns the number of payload bytes sent. The first
    * read happens before the -2 marker is written, so a failure on it leaves nothing in the
    * buffer. An empty stream still yields the marker and the closing zero.
    */
   public int writeStream(InputStream stream) throws NetException {
      int total = 0;

      try {
         byte[] chunk = new byte[this.chunkSize];
         int read = stream.read(chunk);
         this.writeByte((byte)(-2));

         // Each read becomes one chunk; its length prefix is a full writeInt on encrypted sessions
         // and a single byte otherwise.
         for(; read > 0; read = stream.read(chunk)) {
            if(this.session.encrypted) {
               this.writeInt(read);
            } else {
               this.writeByte((byte)read);
            }

            this.writeRaw(chunk, 0, read);
            total += read;
         }

         this.writeByte((byte)0);
         return total;
      } catch (IOException e) {
         // An IOException whose message contains "Object has been closed" becomes error 1017;
         // every other one becomes 1030.
         String message = e.getMessage();
         if(message != null && message.indexOf("Object has been closed") != -1) {
            throw new NetException(1017);
         } else {
            throw new NetException(1030);
         }
      }
   }

   /**
    * Encodes the characters in runs of up to chunkSize chars and sends each run's bytes in the
    * chunked form.
    */
   public void writeChars(char[] chars, int offset, int length, CharacterConverter converter) throws NetException {
      byte[] encoded = this.encodeBuffer;
      // encodeBuffer must hold the worst case for one run, chunkSize times the converter's maximum
      // bytes per char, so it is grown before any encoding starts.
      int required = this.chunkSize * converter.getMaxBytesPerChar();
      if(this.encodeBuffer == null || this.encodeBuffer.length < required) {
         this.encodeBuffer = new byte[required];
         encoded = this.encodeBuffer;
      }

      int done = 0;
      // The -2 marker is written only for non-empty input, but the closing zero is always written,
      // so zero chars produce a single 0 byte.
      if(length > 0) {
         this.writeByte((byte)(-2));
      }

      while(done == 0) {
         int count = length < this.chunkSize?length:this.chunkSize;
         if(count > 0) {
            int encodedLength = converter.encode(chars, offset, count, encoded, 0);
            // A run that encodes to more than chunkSize bytes is split: with chunkSize 64 and 64
            // three-byte characters, 192 bytes go out as three 64-byte chunks.
            if(encodedLength <= this.chunkSize) {
               if(this.session.encrypted) {
                  this.writeInt(encodedLength);
               } else {
                  this.writeByte((byte)encodedLength);
               }

               this.writeRaw(encoded, 0, encodedLength);
            } else {
               int piece;
               for(int written = 0; written < encodedLength; written += piece) {
                  piece = encodedLength - written > this.chunkSize?this.chunkSize:encodedLength - written;
                  if(this.session.encrypted) {
                     this.writeInt(piece);
                  } else {
                     this.writeByte((byte)piece);
                  }

                  this.writeRaw(encoded, written, piece);
               }
            }

            offset += count;
            length -= count;
         } else {
            done = 1;
         }
      }

      this.writeByte((byte)0);
   }

   /**
    * Uses the same chunking as writeChars, but fills charBuffer from the Reader until read returns
    * 0 or less. The marker is written only once data arrives, so an empty reader produces just the
    * closing zero.
    */
   public void writeReader(Reader reader, CharacterConverter converter) throws NetException {
      try {
         byte[] encoded = this.encodeBuffer;
         int required = this.chunkSize * converter.getMaxBytesPerChar();
         if(this.encodeBuffer == null || this.encodeBuffer.length < required) {
            this.encodeBuffer = new byte[required];
            encoded = this.encodeBuffer;
         }

         // charBuffer is sized with the chunkSize current at its first use and is reused
         // afterwards.
         if(this.charBuffer == null) {
            this.charBuffer = new char[this.chunkSize];
         }

         char[] chars = this.charBuffer;
         boolean done = false;
         boolean started = false;

         while(!done) {
            int read = reader.read(this.charBuffer);
            if(read > 0) {
               int encodedLength = converter.encode(chars, 0, read, encoded, 0);
               if(!started) {
                  this.writeByte((byte)(-2));
                  started = true;
               }

               if(encodedLength <= this.chunkSize) {
                  if(this.session.encrypted) {
                     this.writeInt(encodedLength);
                  } else {
                     this.writeByte((byte)encodedLength);
                  }

                  this.writeRaw(encoded, 0, encodedLength);
               } else {
                  int piece;
                  for(int written = 0; written < encodedLength; written += piece) {
                     piece = encodedLength - written > this.chunkSize?this.chunkSize:encodedLength - written;
                     if(this.session.encrypted) {
                        this.writeInt(piece);
                     } else {
                        this.writeByte((byte)piece);
                     }

                     this.writeRaw(encoded, written, piece);
                  }
               }
            } else {
               done = true;
            }
         }

         this.writeByte((byte)0);
      } catch (IOException e) {
         throw new NetException(1030);
      }
   }

   /**
    * Lengths up to 252, including 0, go out as one length byte followed by the data. Longer arrays
    * use the chunked form, so 300 bytes with chunkSize 64 become the marker, four 64-byte chunks,
    * one 44-byte chunk and a zero. Returns length in both cases.
    */
   public int writeBytes(byte[] bytes, int offset, int length) throws NetException {
      if(length <= 252) {
         this.writeByte((byte)length);
         this.writeRaw(bytes, offset, length);
      } else {
         int written = 0;
         this.writeByte((byte)(-2));

         do {
            int piece = length - written > this.chunkSize?this.chunkSize:length - written;
            if(this.session.encrypted) {
               this.writeInt(piece);
            } else {
               this.writeByte((byte)piece);
            }

            this.writeRaw(bytes, offset + written, piece);
            written += piece;
         } while(written < length);

         this.writeByte((byte)0);
      }

      return length;
   }

   /**
    * Writes both bytes directly when they fit; otherwise it goes byte by byte through writeByte,
    * so a packet break can fall between them.
    */
   public final void writeBigEndianShort(int value) throws NetException {
      if(this.position + 2 <= this.bufferSize) {
         this.buffer[this.position++] = (byte)(value >> 8);
         this.buffer[this.position++] = (byte)value;
      } else {
         this.writeByte((byte)(value >> 8));
         this.writeByte((byte)value);
      }

   }

   public final void writeLittleEndianShort(int value) throws NetException {
      if(this.position + 2 <= this.bufferSize) {
         this.buffer[this.position++] = (byte)value;
         this.buffer[this.position++] = (byte)(value >> 8);
      } else {
         this.writeByte((byte)value);
         this.writeByte((byte)(value >> 8));
      }

   }

   /**
    * Sends the string's Cp1252 bytes, or its platform-default bytes if that charset is
    * unavailable, with no length prefix or terminator.
    */
   public final void writeString(String value) throws NetException {
      byte[] bytes;
      try {
         bytes = value.getBytes("Cp1252");
      } catch (UnsupportedEncodingException e) {
         bytes = value.getBytes();
      }

      this.writeRaw(bytes, 0, bytes.length);
   }

   /**
    * When the packet is full, marks it as continued, sends it and opens the next header before
    * storing the byte, so no byte is lost at the boundary.
    */
   public final void writeByte(byte value) throws NetException {
      if(this.position < this.bufferSize) {
         this.buffer[this.position++] = value;
      } else {
         this.writeExtraHeader(false);
         this.flushPacket();
         this.writeHeader(false);
         this.buffer[this.position++] = value;
      }

   }

   /**
    * Copies with a plain loop for fewer than 15 bytes and with System.arraycopy otherwise. If the
    * data does not fit, it fills the remaining room, sends the packet and recurses on the rest,
    * once per packet. With bufferSize 100, position 90 and 25 bytes, 10 go into this packet and 15
    * into the next one after its header.
    */
   public final void writeRaw(byte[] bytes, int offset, int length) throws NetException {
      if(this.position + length <= this.bufferSize) {
         if(length < 15) {
            for(; length > 0; --length) {
               this.buffer[this.position++] = bytes[offset++];
            }
         } else {
            System.arraycopy(bytes, offset, this.buffer, this.position, length);
            this.position += length;
         }
      } else {
         int room = this.bufferSize - this.position;
         if(room < 15) {
            for(int remaining = room; remaining > 0; --remaining) {
               this.buffer[this.position++] = bytes[offset++];
            }
         } else {
            System.arraycopy(bytes, offset, this.buffer, this.position, room);
            this.position += room;
            offset += room;
         }

         this.writeExtraHeader(false);
         this.flushPacket();
         this.writeHeader(false);
         this.writeRaw(bytes, offset, length - room);
      }

   }

   /**
    * Splits data the same way as writeRaw, but pulls bytes from a ByteSource with copyTo, one
    * packet's remaining room per turn, then copies any remainder.
    */
   public void writeFrom(ByteSource source, int offset, int length) throws NetException {
      int count;
      for(; this.position + length > this.bufferSize; length -= count) {
         count = this.bufferSize - this.position;
         source.copyTo(offset, this.buffer, this.position, count);
         this.position += count;
         this.writeExtraHeader(false);
         this.flushPacket();
         this.writeHeader(false);
         offset += count;
      }

      if(length != 0) {
         source.copyTo(offset, this.buffer, this.position, length);
         this.position += length;
      }

   }

   public final void writeZeroByte() throws NetException {
      if(this.position < this.bufferSize) {
         this.buffer[this.position++] = 0;
      } else {
         this.writeExtraHeader(false);
         this.flushPacket();
         this.writeHeader(false);
         this.buffer[this.position++] = 0;
      }

   }

   /**
    * Pads with count zero bytes, splitting across packets the same way as writeRaw.
    */
   public final void writeZeros(int count) throws NetException {
      if(this.position + count <= this.bufferSize) {
         for(; count > 0; --count) {
            this.buffer[this.position++] = 0;
         }
      } else {
         int room = this.bufferSize - this.position;

         for(int remaining = room; remaining > 0; --remaining) {
            this.buffer[this.position++] = 0;
         }

         this.writeExtraHeader(false);
         this.flushPacket();
         this.writeHeader(false);
         this.writeZeros(count - room);
      }

   }

   /**
    * Lowers bufferSize by the trailer size that appendCryptoTrailer will add for the session's
    * checksum and encryption algorithms. The array keeps its length, so the trailer lands in the
    * bytes past bufferSize. Each call subtracts again, so repeat calls shrink packets further.
    */
   public void reserveCryptoOverhead() {
      byte checksumAlgorithm;
      if((checksumAlgorithm = this.session.checksumAlgorithm) != 0) {
         if(checksumAlgorithm == 1) {
            byte algorithm;
            if((algorithm = this.session.encryptionAlgorithm) == 0) {
               this.bufferSize -= 17;
            } else if(algorithm != 6 && algorithm != 10 && algorithm != 8 && algorithm != 1) {
               this.bufferSize -= 22;
            } else {
               this.bufferSize -= 18;
            }
         } else {
            byte algorithm;
            if((algorithm = this.session.encryptionAlgorithm) == 0) {
               this.bufferSize -= 21;
            } else if(algorithm != 6 && algorithm != 10 && algorithm != 8 && algorithm != 1) {
               this.bufferSize -= 26;
            } else {
               this.bufferSize -= 22;
            }
         }
      } else {
         byte algorithm;
         if((algorithm = this.session.encryptionAlgorithm) != 0) {
            if(algorithm != 6 && algorithm != 10 && algorithm != 8 && algorithm != 1) {
               this.bufferSize -= 6;
            } else {
               this.bufferSize -= 2;
            }
         }
      }

   }

   /**
    * Finishes a type 6 packet before it is sent. It first adds an optional checksum after the
    * payload, then optionally encrypts everything from offset 10, that checksum included.
    */
   final void appendCryptoTrailer() throws NetException {
      if(this.session.checksumAlgorithm != 0) {
         try {
            // The checksum cipher writes checksumLength bytes at position; the digest then covers
            // offset 10 through those bytes, and its first checksumLength bytes overwrite them.
            this.session.sendChecksumCipher.update(NetSession.ZERO_KEY, 0, this.session.checksumLength, this.buffer, this.position);
            this.session.sendDigest.update(this.buffer, 10, this.position - 10 + this.session.checksumLength);
            System.arraycopy(this.session.sendDigest.digest(), 0, this.buffer, this.position, this.session.checksumLength);
         } catch (Exception e) {
            String[] args = new String[]{e.getMessage()};
            throw new NetException(7087, args);
         }

         this.position += this.session.checksumLength;
      }

      if(this.session.encryptionAlgorithm != 0) {
         int end = this.position;
         int blockSize = this.session.encryptCipher.getBlockSize();
         if(blockSize > 0) {
            // The payload from offset 10 is zero-padded to a multiple of the block size: 13 bytes
            // with 8-byte blocks give 13 & 7 = 5, so 8 - 5 = 3 padding bytes, while an exact
            // multiple gives (8 - 0) & 7 = 0.
            int payloadLength = this.position - 10;
            byte padding;
            if(blockSize == 8) {
               padding = (byte)(8 - (payloadLength & 7) & 7);
            } else {
               padding = (byte)(16 - (payloadLength & 15) & 15);
            }

            int paddedEnd = end + padding;
            while(end < paddedEnd) {
               this.buffer[end++] = 0;
            }

            // Algorithms 12, 11 and 2 are encrypted 8 bytes at a time in the loop below; all
            // others are encrypted in place with one doFinal call.
            if(this.session.encryptionAlgorithm != 12 && this.session.encryptionAlgorithm != 11 && this.session.encryptionAlgorithm != 2) {
               try {
                  this.session.encryptCipher.doFinal(this.buffer, 10, end - 10, this.buffer, 10);
               } catch (Exception e) {
                  String[] args = new String[]{e.getMessage()};
                  throw new NetException(7089, args);
               }
            } else {
               // Blocks are chained by hand: each block is combined with the previous ciphertext before encryption.
               for(int block = 10; block < end; block += 8) {
                  for(int k = 0; k < 8; ++k) {
                     this.buffer[block + k] ^= this.session.chainingVector[k];
                  }

                  try {
                     this.session.encryptCipher.doFinal(this.buffer, block, 8, this.buffer, block);
                  } catch (Exception e) {
                     String[] args = new String[]{e.getMessage()};
                     throw new NetException(7089, args);
                  }

                  // The chaining vector lives in the session, so it carries over from one packet
                  // to the next, and packets are chained in the order they are sent.
                  for(int k = 0; k < 8; ++k) {
                     this.session.chainingVector[k] = this.buffer[block + k];
                  }
               }
            }

            // Appends padding + 1 and a zero byte after the ciphertext; 3 padding bytes give a
            // value of 4.
            this.buffer[end++] = (byte)(padding + 1);
            this.buffer[end] = 0;
            this.position = end + 1;
         } else {
            // A block size of 0 marks a stream cipher: update encrypts in place with no padding,
            // and two zero bytes follow.
            try {
               this.session.encryptCipher.update(this.buffer, 10, end - 10, this.buffer, 10);
            } catch (Exception e) {
               String[] args = new String[]{e.getMessage()};
               throw new NetException(7089, args);
            }

            this.buffer[end] = 0;
            this.buffer[end + 1] = 0;
            this.position = end + 2;
         }
      } else if(this.session.checksumAlgorithm != 0) {
         this.buffer[this.position++] = 0;
      }

   }

   /**
    * Sends the current packet. Only type 6 packets get the crypto trailer, after which the final
    * length, trailer included, goes into bytes 0-1 big-endian. position is left at 0, so
    * writeHeader has to follow before more data.
    */
   private final void flushPacket() throws NetException {
      try {
         this.session.closeSession();
      } catch (Exception e) {
         ;
      }

      if(this.packetType == 6) {
         this.appendCryptoTrailer();
      }

      this.buffer[0] = (byte)(this.position >> 8);
      this.buffer[1] = (byte)this.position;

      try {
         this.out.write(this.buffer, 0, this.position);
         this.out.flush();
      } catch (InterruptedIOException e) {
         // A timed-out or interrupted write is reported as 1018 carrying the text of message 1033;
         // other I/O failures become 1018 with their own message.
         String message = NetException.formatMessage(1033, (String) null);
         throw new NetException(1018, message);
      } catch (IOException e) {
         throw new NetException(1018, e.getMessage());
      }

      this.position = 0;
   }

   /**
    * Sends the buffer as it is, with no crypto trailer whatever the packet type.
    */
   private final void flushPacketPlain() throws NetException {
      this.buffer[0] = (byte)(this.position >> 8);
      this.buffer[1] = (byte)this.position;

      try {
         this.out.write(this.buffer, 0, this.position);
         this.out.flush();
      } catch (InterruptedIOException e) {
         String message = NetException.formatMessage(1033, (String) null);
         throw new NetException(1018, message);
      } catch (IOException e) {
         throw new NetException(1018, e.getMessage());
      }

      this.position = 0;
   }

   /**
    * Ends a message: it leaves bytes 8-9 as written, sends the packet and opens a fresh first
    * header, so the next message starts at offset 8.
    */
   public final void endPacket() throws NetException {
      this.writeExtraHeader(true);
      this.flushPacket();
      this.writeHeader(true);
   }

   /**
    * Same as endPacket, but the packet goes through flushPacketPlain and gets no crypto trailer.
    */
   public final void endPlainPacket() throws NetException {
      this.writeExtraHeader(true);
      this.flushPacketPlain();
      this.writeHeader(true);
   }

   public CharacterConverter getCharConverter() {
      return this.session.charConverter;
   }
}
