package com.alvero.runtime;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The wire codec shared by the controller, the agent and the plug-in server. A packet starts with
 * its type as an int; type 1 is the standard response and type 0 an error reply followed by its
 * message. Strings travel as a byte count (-1 for null) and their UTF-8 bytes.
 */
public final class Packet {
  private static final int ERROR = 0;
  private static final int STANDARD_RESPONSE = 1;

  public static void writeHeader(@NotNull DataOutputStream out, int type) throws IOException {
    // The type goes out as a 4-byte big-endian int, the form that readHeader reads.
    out.writeInt(type);
  }

  /**
   * Returns the packet type. An error reply is thrown as a PresentableException with the given
   * message, the peer's text being its cause.
   */
  public static int readHeader(@NotNull DataInputStream in, @NotNull String message) throws IOException {
    // An error reply is turned into an exception here, so callers only ever see non-error types.
    int type = in.readInt();
    if (type == ERROR) {
      throw new PresentableException(message, readStringNotNull(in));
    }
    return type;
  }

  public static void readHeaderWithStandardResponse(@NotNull DataInputStream in) throws IOException {
    int type = readHeader(in, "Communication with the profiled application failed.");
    // A type other than 1 means the reply does not match the request, so the exchange cannot go
    // on.
    if (type != STANDARD_RESPONSE) {
      throw new PresentableException(
          "Communication with the profiled application failed.\nThe agent has returned incorrect data.",
          "Unexpected packet type: " + type);
    }
  }

  public static void flush(@NotNull DataOutputStream out) throws IOException {
    out.flush();
  }

  public static void writeByte(@NotNull DataOutputStream out, int value) throws IOException {
    out.writeByte(value);
  }

  public static void writeInt(@NotNull DataOutputStream out, int value) throws IOException {
    out.writeInt(value);
  }

  public static int readInt(@NotNull DataInputStream in) throws IOException {
    return in.readInt();
  }

  public static void writeLong(@NotNull DataOutputStream out, long value) throws IOException {
    out.writeLong(value);
  }

  public static long readLong(@NotNull DataInputStream in) throws IOException {
    return in.readLong();
  }

  public static void writeBoolean(@NotNull DataOutputStream out, boolean value) throws IOException {
    out.writeBoolean(value);
  }

  public static boolean readBoolean(@NotNull DataInputStream in) throws IOException {
    return in.readBoolean();
  }

  public static void writeCount(@NotNull DataOutputStream out, int count) throws IOException {
    out.writeInt(count);
  }

  /**
   * A negative count can only come from a broken stream, so it fails the read.
   */
  public static int readCount(@NotNull DataInputStream in) throws IOException {
    int count = in.readInt();
    if (count < 0) {
      throw new IOException("Negative count: " + count);
    }
    return count;
  }

  public static void writeStringNotNull(@NotNull DataOutputStream out, @NotNull String s) throws IOException {
    writeStringNullable(out, s);
  }

  public static void writeStringNullable(@NotNull DataOutputStream out, @Nullable String s) throws IOException {
    if (s == null) {
      // -1 marks null; an empty string writes a count of 0, so the two stay distinct.
      out.writeInt(-1);
      return;
    }
    // The count is in UTF-8 bytes, not chars: "é" writes a count of 2.
    byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
    out.writeInt(bytes.length);
    out.write(bytes);
  }

  @NotNull
  public static String readStringNotNull(@NotNull DataInputStream in) throws IOException {
    String s = readStringNullable(in);
    if (s == null) {
      throw new IOException("Unexpected null string");
    }
    return s;
  }

  @Nullable
  public static String readStringNullable(@NotNull DataInputStream in) throws IOException {
    int length = in.readInt();
    // -1 is taken as null before the range check; every other negative fails the read.
    if (length == -1) {
      return null;
    }
    if (length < 0) {
      throw new IOException("Invalid string length: " + length);
    }
    byte[] bytes = new byte[length];
    // readFully throws EOFException if the stream ends before length bytes have arrived.
    in.readFully(bytes);
    return new String(bytes, StandardCharsets.UTF_8);
  }

  public static void writeBytes(@NotNull DataOutputStream out, @NotNull byte[] bytes, int length) throws IOException {
    // Only the first length bytes are sent, so a reused buffer may be larger.
    out.write(bytes, 0, length);
  }

  /**
   * Reads what has arrived, up to the buffer's size; -1 at the end of the stream.
   */
  public static int readBytes(@NotNull DataInputStream in, @NotNull byte[] buf) throws IOException {
    // This may return fewer bytes than buf.length, so callers must use the returned count.
    return in.read(buf, 0, buf.length);
  }
}
