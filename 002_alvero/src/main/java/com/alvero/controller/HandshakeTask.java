/*
 * Runs the opening handshake with the profiling agent over the owner's stream and fills the
 * holders the caller passed in with what the agent reports. The exchange has a fixed order: send
 * an int, flush, read a status, then read the agent's compatibility int and version string. A
 * mismatch stops the handshake with a ProfilerException that wraps an IncompatibleAgentException.
 * On a match the remaining session fields are read in sequence, after which the owner is
 * initialized and asked for its platform string.
 */
package com.alvero.controller;

import com.alvero.util.IntHolder;
import com.alvero.util.LongHolder;
import com.alvero.util.ProfilerException;
import com.alvero.util.ResultHolder;
import com.alvero.util.StringUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;

class HandshakeTask implements Runnable {
  final ControllerImpl owner;
  /**
   * Output slots written by run and read back by whoever built the task; capabilities through
   * protocolVersion are set only when the agent's value matches.
   */
  final ResultHolder agentVersion;
  final LongHolder capabilities;
  final ResultHolder sessionName;
  final ResultHolder sessionFile;
  final LongHolder startTime;
  final ResultHolder hostId;
  final ResultHolder agentBuild;
  final IntHolder pid;
  final IntHolder protocolVersion;
  final ResultHolder platformHolder;

  HandshakeTask(final ControllerImpl owner, final ResultHolder agentVersion, final LongHolder capabilities, final ResultHolder sessionName, final ResultHolder sessionFile, final LongHolder startTime, final ResultHolder hostId, final ResultHolder agentBuild, final IntHolder pid, final IntHolder protocolVersion, final ResultHolder platformHolder) {
    this.owner = owner;
    this.agentVersion = agentVersion;
    this.capabilities = capabilities;
    this.sessionName = sessionName;
    this.sessionFile = sessionFile;
    this.startTime = startTime;
    this.hostId = hostId;
    this.agentBuild = agentBuild;
    this.pid = pid;
    this.protocolVersion = protocolVersion;
    this.platformHolder = platformHolder;
  }

  @Override
  public void run() {
    // protocol version the agent must report to be compatible with this client
    final int capability = 20190410;
    this.owner.execute(new ControllerImpl.StreamCommand() {

      @Override
      public void perform(@NotNull final DataInputStream in, @NotNull final DataOutputStream out) throws IOException {
        final int messageSize = 102400;
        // Flushing before the first read sends the request before this side blocks waiting for the
        // reply.
        PacketIo.writeInt(out, messageSize);
        PacketIo.flush(out);
        PacketIo.readStatus(in);
        final int agentCapability = PacketIo.readInt(in);
        // The version is stored before the comparison so the error message below can show it.
        HandshakeTask.this.agentVersion.set(PacketIo.readString(in));
        if (agentCapability != capability) {
          final ControllerImpl.IncompatibleAgentException e = new ControllerImpl.IncompatibleAgentException();

          try {
            // This follows the layout of the matching branch: the capabilities long is skipped, so
            // the next string, the session name, becomes the details, falling back to host:port.
            PacketIo.readLong(in);
            e.details = StringUtils.orDefault(PacketIo.readString(in), HandshakeTask.this.owner.host + ":" + HandshakeTask.this.owner.port);
          } catch (Throwable ee) {
            // details are optional; report the incompatibility without them
          }

          // The wrapped exception carries the optional details to the caller.
          throw new ProfilerException("Cannot connect to the profiled application.\nThe application has been started with incompatible profiler agent version:\n\nClient version: AlveRo Java Profiler 2020.7-b376\nAgent version:  " + HandshakeTask.this.agentVersion.get(), e);
        } else {
          // These reads must stay in the same order as the agent writes them, or every later field
          // is misread.
          HandshakeTask.this.capabilities.set(PacketIo.readLong(in));
          HandshakeTask.this.sessionName.set(StringUtils.orDefault(PacketIo.readString(in), HandshakeTask.this.owner.host + ":" + HandshakeTask.this.owner.port));
          // Falls back to a name pattern with placeholders when orDefault treats the agent's value
          // as absent.
          HandshakeTask.this.sessionFile.set(StringUtils.orDefault(PacketIo.readString(in), "{sessionname}-{date}"));
          HandshakeTask.this.startTime.set(PacketIo.readLong(in));
          HandshakeTask.this.hostId.set(PacketIo.readString(in));
          HandshakeTask.this.agentBuild.set(PacketIo.readString(in));
          HandshakeTask.this.pid.set(PacketIo.readInt(in));
          HandshakeTask.this.protocolVersion.set(PacketIo.readInt(in));
        }
      }
    });
    // Initialization and the platform query use the connection only after the handshake command
    // has run.
    this.owner.initialize();
    this.platformHolder.set(this.owner.queryString("d_get_platform"));
  }
}
