/*
 * Round-trips values through Packet's write and read helpers over one in-memory buffer, and checks
 * how the readers fail. Each test writes its whole packet first, then calls in() once and reads
 * the fields back in the same order, because reading consumes the stream in sequence. A bad header
 * surfaces as PresentableException and a malformed field as IOException.
 */
package com.alvero.runtime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

public class PacketTest {
  /**
   * JUnit creates a fresh instance for each test, so each test starts with an empty buffer.
   */
  private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
  private final DataOutputStream out = new DataOutputStream(bytes);

  private DataInputStream in() throws IOException {
    // Flushing first makes everything written so far part of the byte array that the reader is
    // built from.
    Packet.flush(out);
    return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
  }

  @Test
  public void roundTripOfEachType() throws IOException {
    Packet.writeHeader(out, 1);
    Packet.writeInt(out, -7);
    Packet.writeLong(out, Long.MIN_VALUE);
    Packet.writeBoolean(out, true);
    Packet.writeCount(out, 3);
    Packet.writeStringNotNull(out, "\u00e9t\u00e9");
    Packet.writeStringNullable(out, null);
    // writeByte is read back with the stream's own readByte, so it puts out one raw byte.
    Packet.writeByte(out, 1);
    // Only the first 2 of the 3 bytes are written, and the reader then returns 2, and -1 once
    // nothing is left.
    Packet.writeBytes(out, new byte[] {1, 2, 3}, 2);
    DataInputStream in = in();
    Packet.readHeaderWithStandardResponse(in);
    assertEquals(-7, Packet.readInt(in));
    assertEquals(Long.MIN_VALUE, Packet.readLong(in));
    assertTrue(Packet.readBoolean(in));
    assertEquals(3, Packet.readCount(in));
    assertEquals("\u00e9t\u00e9", Packet.readStringNotNull(in));
    assertNull(Packet.readStringNullable(in));
    assertEquals(1, in.readByte());
    byte[] buf = new byte[8];
    assertEquals(2, Packet.readBytes(in, buf));
    assertArrayEquals(new byte[] {1, 2}, java.util.Arrays.copyOf(buf, 2));
    assertEquals(-1, Packet.readBytes(in, buf));
  }

  @Test
  public void errorReplyCarriesThePeersMessage() throws IOException {
    // Header 0 followed by a text is treated as an error from the peer: the caller's message
    // becomes the exception message and the peer's text becomes its cause.
    Packet.writeHeader(out, 0);
    Packet.writeStringNotNull(out, "disk full");
    try {
      Packet.readHeader(in(), "Communication failed");
      fail();
    } catch (PresentableException e) {
      assertEquals("Communication failed", e.getMessage());
      assertEquals("disk full", e.getCause().getMessage());
    }
  }

  @Test
  public void badDataFailsTheRead() throws IOException {
    Packet.writeHeader(out, 5);
    // A negative count, and a null string read as a non-null one, are the bad data that the last
    // two reads must reject.
    Packet.writeCount(out, -1);
    Packet.writeStringNullable(out, null);
    DataInputStream in = in();
    // The rejected header leaves the stream just past it, so the next reads meet the count and
    // then the string in the order they were written.
    try {
      Packet.readHeaderWithStandardResponse(in);
      fail();
    } catch (PresentableException e) {
      assertEquals("Unexpected packet type: 5", e.getCause().getMessage());
    }
    assertFails(in, true);
    assertFails(in, false);
  }

  private static void assertFails(DataInputStream in, boolean count) {
    try {
      if (count) {
        Packet.readCount(in);
      } else {
        Packet.readStringNotNull(in);
      }
      fail();
    } catch (IOException expected) {
      assertFalse(expected.getMessage().isEmpty());
    }
  }
}
