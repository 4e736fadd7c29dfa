/*
 * STAND-IN: part of the profiler agent stand-in (see README). The agent itself can't be had here.
 * This is the stand-in's own reader and writer of the controller's wire format: an int packet
 * type, then big-endian ints, longs and booleans, and strings as a UTF-8 byte count (-1 for null)
 * followed by the bytes. Type 1 is the standard response, type 0 an error reply.
 */
package com.alvero.runtime;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

final class AgentWire {
  static final int ERROR = 0;
  static final int STANDARD_RESPONSE = 1;

  private final DataInputStream myIn;
  private final DataOutputStream myOut;
  private final long mySessionId;

  AgentWire(DataInputStream in, DataOutputStream out, long sessionId) {
    myIn = in;
    myOut = out;
    mySessionId = sessionId;
  }

  int readInt() throws IOException {
    return myIn.readInt();
  }

  long readLong() throws IOException {
    return myIn.readLong();
  }

  boolean readBoolean() throws IOException {
    return myIn.readBoolean();
  }

  String readString() throws IOException {
    int length = myIn.readInt();
    if (length < 0) {
      return null;
    }
    byte[] bytes = new byte[length];
    myIn.readFully(bytes);
    return new String(bytes, StandardCharsets.UTF_8);
  }

  byte[] readBytes(int length) throws IOException {
    byte[] bytes = new byte[length];
    myIn.readFully(bytes);
    return bytes;
  }

  /** The standard response: type 1 and this agent's session id; the payload follows. */
  AgentWire ok() throws IOException {
    myOut.writeInt(STANDARD_RESPONSE);
    myOut.writeLong(mySessionId);
    return this;
  }

  AgentWire error(String message) throws IOException {
    myOut.writeInt(ERROR);
    return string(message);
  }

  AgentWire integer(int value) throws IOException {
    myOut.writeInt(value);
    return this;
  }

  AgentWire longValue(long value) throws IOException {
    myOut.writeLong(value);
    return this;
  }

  AgentWire bool(boolean value) throws IOException {
    myOut.writeBoolean(value);
    return this;
  }

  AgentWire string(String s) throws IOException {
    if (s == null) {
      myOut.writeInt(-1);
      return this;
    }
    byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
    myOut.writeInt(bytes.length);
    myOut.write(bytes);
    return this;
  }

  AgentWire bytes(byte[] bytes, int length) throws IOException {
    myOut.write(bytes, 0, length);
    return this;
  }

  void flush() throws IOException {
    myOut.flush();
  }
}
