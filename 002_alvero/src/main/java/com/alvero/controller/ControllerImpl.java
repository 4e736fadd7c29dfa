/*
 * Talks to a profiler agent over TCP. Each operation wraps one request/reply exchange in a
 * StreamCommand, and execute opens a socket to host:port, runs the command over buffered data
 * streams and closes everything afterward; if the calling thread already holds streams from an
 * enclosing command, execute reuses them instead. Requests are a PacketIo command code plus
 * arguments, flushed with sendPacket, and replies go through readReply, which also compares the
 * agent's start timestamp with the handshake one to detect a restarted process. The constructor
 * runs the handshake and fills the final session fields, and initialize must follow to load
 * status, generation, event tables, version, triggers and threads, which getters then return from
 * cache. Listeners hear of status changes and disconnection, and failures leave execute as
 * ProfilerException.
 */
package com.alvero.controller;

import com.alvero.util.IntHolder;
import com.alvero.util.ResultHolder;
import com.alvero.util.ProfilerException;
import com.alvero.util.SystemSettings;
import com.alvero.util.StringHolder;
import com.alvero.util.StringUtils;
import com.alvero.util.NumberUtils;
import com.alvero.util.Diagnostics;
import com.alvero.util.LongHolder;
import com.alvero.util.Constants;
import com.alvero.api.ProbeActivityMode;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Client side of a connection to a profiler agent listening at host:port.
 */
public class ControllerImpl {
  /**
   * Timeout in milliseconds that initialize passes to fetchThreads; it is sent to the agent as an
   * argument and is not applied to the socket, whose timeouts come from connectTimeoutMs and
   * readTimeoutMs.
   */
  @SuppressWarnings("MagicNumber")
  public static final int DEFAULT_TIMEOUT_MS = 10000;

  /**
   * Notified in registration order by index; addListener reports a duplicate through Diagnostics
   * before adding, and removeListener drops the first equal entry.
   */
  @NotNull
  private final ArrayList<ControllerListener> listeners = new ArrayList<>();
  @NotNull
  protected final String host;
  protected final int port;
  @NotNull
  private final String sessionName;
  @NotNull
  private final String hostId;
  private final long startTime;
  @NotNull
  private final String sessionFile;
  /**
   * Bit set filled by the handshake and tested by hasCapability with a bitwise AND.
   */
  private final long capabilities;
  private final int pid;
  private final int protocolVersion;
  @NotNull
  private final String agentBuild;
  @NotNull
  private final String agentVersion;
  @NotNull
  public final String agentPlatform;
  /**
   * Free slots for callers; nothing in this class reads attachment, while a non-null displayName
   * replaces host:port in getDisplayName.
   */
  @Nullable
  public Object attachment;
  @Nullable
  public String displayName;
  /**
   * Cached trigger text: empty until getTriggers runs (initialize calls it), then replaced on each
   * getTriggers call; setTriggers does not touch it.
   */
  @NotNull
  private String triggers = "";
  /**
   * Streams of the connection the current thread is using inside execute; they are set while a
   * command runs and cleared afterward, so a command started from within another command's perform
   * on the same thread travels on that socket instead of opening a new one.
   */
  private final ThreadLocal<DataOutputStream> outputStreams = new ThreadLocal<>();
  private final ThreadLocal<DataInputStream> inputStreams = new ThreadLocal<>();
  /**
   * One past the highest event table id seen so far, starting at 32, the lowest valid id;
   * readEventTables sends it to the agent and raises it as ids arrive, e.g. receiving id 40 makes
   * it 41.
   */
  private int eventTableSize = 32;
  /**
   * Descriptions for table ids 32..127 stored at index id - 32, so the 96 slots cover exactly that
   * range; slots stay null for ids the agent never described.
   */
  @NotNull
  private final String[] eventTableDescriptions = new String[128 - 32];
  /**
   * Null until initialize calls fetchThreads; getThreadInfos returns an empty array meanwhile, and
   * nothing else here refreshes it.
   */
  private ThreadInfo[] threadInfos;

  /**
   * Both are fixed in the constructor from system settings; the connect value limits opening a
   * socket, and the read value becomes SO_TIMEOUT of each new connection.
   */
  private final int connectTimeoutMs;
  private final int readTimeoutMs;
  /**
   * Last status read by getStatus, starting at 0; updateStatus changes it and notifies listeners
   * only when the value differs.
   */
  private long status;
  private final ArrayList<Runnable> closeHooks = new ArrayList<>();
  /**
   * Set by checkStartTime when a reply carries a start time different from the handshake one;
   * nothing in this class resets it.
   */
  public boolean restarted;
  @Nullable
  public Boolean lastReachable;
  /**
   * Read once by initialize through readGeneration; advanceGeneration does not refresh it.
   */
  private int generation;
  private AgentVersion version;
  /**
   * True from the end of a successful constructor until disconnect; execute does not consult it,
   * so commands still open sockets after disconnect.
   */
  private boolean connected;

  @NotNull
  public static String formatAllocationOptions(int sizeLimit, int recordEach, boolean sampledStacks) {
    // Builds the option string that startAllocationRecording parses, e.g. (4096, 10, true) gives
    // "sizeLimit=4096,recordEach=10,sampledStacks"; with false the last item is omitted and the
    // parser keeps its default flags, the same as exactStacks.
    String r = "sizeLimit=" + sizeLimit + "," + "recordEach=" + recordEach + (sampledStacks ? ",sampledStacks" : "");
    if (r == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return r;
  }

  @NotNull
  public String getDisplayName() {
    // Falls back to host and port joined by a colon, e.g. host h and port 10001 give "h:10001".
    String n = displayName != null ? displayName : (host + ":" + port);
    if (n == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return n;
  }

  @NotNull
  public String getDisplayNameKey() {
    // Passes ':' to StringUtils.escape together with the display name, so colons in the name, such
    // as the one in the host:port fallback, go through that helper.
    String r = StringUtils.escape(getDisplayName(), ':');
    if (r == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return r;
  }

  /**
   * Validates arguments, reads timeouts, then runs the handshake over one connection and copies
   * its results into the final fields; a connection failure leaves execute as a ProfilerException,
   * so no instance is created for an unreachable agent.
   */
  public ControllerImpl(@NotNull String host, int port) {
    //noinspection ConstantConditions
    if (host == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    // Checked before any network activity, so port 0 or 70000 fails at once with a
    // ProfilerException.
    if (port < 1 || port > 65535) {
      throw new ProfilerException("Port number " + port + " is invalid. It must be in range 1-65535.");
    }
    this.host = host;
    this.port = port;

    {
      // A setting of 0 or less, including the 0 passed as default for an absent property, selects
      // the built-in 5000 ms connect timeout; the read timeout below falls back to 30000 ms the
      // same way.
      int tm = SystemSettings.getInt("yk.controller.connect.timeout.ms", 0);
      connectTimeoutMs = tm > 0 ? tm : 5000;
    }
    {
      int tm = SystemSettings.getInt("yk.controller.read.timeout.ms", 0);
      readTimeoutMs = tm > 0 ? tm : 30000;
    }

    // Holders let the handshake task, which runs inside a command callback, hand back values that
    // can be assigned to the final fields only after runInAgent returns.
    ResultHolder<String> sessionName = new ResultHolder<>();
    ResultHolder<String> sessionFile = new ResultHolder<>();
    ResultHolder<String> hostId = new ResultHolder<>();
    ResultHolder<String> agentBuild = new ResultHolder<>();
    ResultHolder<String> agentVersion = new ResultHolder<>();
    ResultHolder<String> agentPlatform = new ResultHolder<>();
    LongHolder capabilities = new LongHolder();
    LongHolder startTime = new LongHolder();
    IntHolder pid = new IntHolder();
    IntHolder protocolVersion = new IntHolder();

    // runInAgent opens one connection and runs the task between its begin and end packets; while
    // this runs startTime is still 0, so checkStartTime skips its comparison for the handshake
    // replies.
    runInAgent(new HandshakeTask(
      this, agentVersion, capabilities,
      sessionName, sessionFile, startTime, hostId, agentBuild, pid, protocolVersion, agentPlatform));

    // After these assignments every later reply's timestamp is compared with startTime by
    // checkStartTime, unless the handshake returned 0.
    this.sessionName = sessionName.get();
    this.sessionFile = sessionFile.get();
    this.hostId = hostId.get();
    this.capabilities = capabilities.get();
    this.startTime = startTime.get();
    this.pid = pid.get();
    this.protocolVersion = protocolVersion.get();
    this.agentBuild = agentBuild.get();
    this.agentVersion = agentVersion.get();
    this.agentPlatform = agentPlatform.get();
    // Set last, so a handshake failure never yields a connected instance.
    connected = true;
  }

  /**
   * Must run after the constructor before getVersion, getGeneration, getEventTableDescription or
   * getThreadInfos give real data; each step is a separate command on its own connection, and a
   * failure stops the remaining steps.
   */
  public final void initialize() {
    // Result ignored; the call fills the cached status and fires statusChanged if it differs from
    // the initial 0.
    getStatus();
    readGeneration();
    readEventTables();
    readVersion();
    getTriggers();
    // DEFAULT_TIMEOUT_MS travels to the agent as the command's argument.
    threadInfos = fetchThreads(DEFAULT_TIMEOUT_MS);
  }

  @NotNull
  public final String getAgentBuild() {
    String r = agentBuild;
    if (r == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return r;
  }

  /**
   * @return true if controller is in connected state and false if disconnected
   */
  public boolean isConnected() {
    return connected;
  }

  /**
   * Switch this controller to disconnected state.
   * NOP if controller is already in disconnected state.
   */
  public void disconnect() {
    // Later calls return here, and nothing in this class sets connected back to true, so listeners
    // hear disconnected at most once.
    if (!connected) {
      return;
    }
    this.connected = false;
    notifyDisconnected();
  }

  /**
   * The size is read once, so listeners added during notification are not called in this pass.
   */
  private void notifyDisconnected() {
    for (int i = 0, size = listeners.size(); i < size; i++) {
      ControllerListener l = listeners.get(i);
      l.disconnected(this);
    }
  }

  /**
   * One exchange: an implementation writes a command with PacketIo, sends it and reads the reply;
   * in nested use the next command reads from the same stream, so each perform reads its whole
   * reply.
   */
  interface StreamCommand {
    void perform(DataInputStream in, DataOutputStream out) throws IOException;
  }

  /**
   * Runs with the normal read timeout.
   */
  private void execute(@NotNull StreamCommand c) {
    //noinspection ConstantConditions
    if (c == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    executeWithLongTimeout(c, false);
  }

  /**
   * Opens a fresh socket per call unless this thread already has streams from an enclosing
   * command; with longTimeout the new socket's read timeout is four times readTimeoutMs, e.g.
   * 30000 becomes 120000 ms, capped at Integer.MAX_VALUE, while a reused connection keeps the
   * timeout it was opened with.
   */
  private void executeWithLongTimeout(@NotNull StreamCommand c, boolean longTimeout) {
    //noinspection ConstantConditions
    if (c == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    try {
      DataInputStream in = inputStreams.get();
      DataOutputStream out = outputStreams.get();
      // Null in either slot means no enclosing command on this thread.
      if (in == null || out == null) {
        Socket s = new Socket();
        s.connect(new InetSocketAddress(host, port), connectTimeoutMs);
        // Multiplying by 4L keeps readTimeoutMs * 4 from overflowing int before the cap applies.
        s.setSoTimeout(longTimeout ? NumberUtils.min(readTimeoutMs * 4L, Integer.MAX_VALUE) : readTimeoutMs);
        try {
          // The wrap hooks sit beneath the buffering, so an override sees raw socket bytes while
          // PacketIo reads and writes through the buffered data streams.
          out = new DataOutputStream(new BufferedOutputStream(wrapOutput(s.getOutputStream())));
          outputStreams.set(out);
          try {
            in = new DataInputStream(new BufferedInputStream(wrapInput(s.getInputStream())));
            inputStreams.set(in);
            try {
              c.perform(in, out);
            }
            finally {
              // Thread-locals are cleared in finally blocks before each close, so even a failed
              // command leaves this thread free to open a new connection next time; input closes
              // first, then output, then the socket.
              inputStreams.set(null);
              in.close();
            }
          }
          finally {
            outputStreams.set(null);
            out.close();
          }
        }
        finally {
          s.close();
        }
      }
      else {
        // Nested call: the command shares the enclosing connection and nothing is closed here,
        // since the outer call owns cleanup.
        c.perform(in, out);
      }
    }
    catch (Throwable e) {
      // Catches Throwable, so runtime exceptions and errors from a command also leave as
      // ProfilerException, on nested calls as well.
      throw toConnectionException(e);
    }
  }

  /**
   * Identity by default; subclasses can override wrapInput and wrapOutput to layer a stream over
   * the socket.
   */
  protected InputStream wrapInput(InputStream s) {
    return s;
  }

  protected OutputStream wrapOutput(OutputStream s) {
    return s;
  }

  /**
   * Maps a failure to a ProfilerException: an unknown host and a refused or reset connection get
   * short messages, an existing ProfilerException passes through unchanged, and anything else,
   * including ProcessRestartedException, gets the generic message with the original kept as the
   * cause.
   */
  @NotNull
  private ProfilerException toConnectionException(@NotNull Throwable e) {
    //noinspection ConstantConditions
    if (e == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (e instanceof UnknownHostException) {
      return new ProfilerException("Cannot connect to host " + host);
    }
    if (e instanceof ProfilerException) {
      ProfilerException r = (ProfilerException)e;
      if (r == null) {
        throw new IllegalStateException("Method must not return null");
      }
      return r;
    }
    if (e instanceof IOException) {
      String msg = e.getMessage();
      // Only these message prefixes count, so a read timeout or other IOException falls to the
      // generic message below.
      if (msg != null && (msg.startsWith("Connection refused") || msg.startsWith("Connection reset"))) {
        return new ProfilerException(
          "There's no application running at " + host + " with profiler agent configured to listen on port " + port);
      }
    }
    return new ProfilerException("There's no application running at " + host + " with profiler agent configured to listen on port " + port + "\n" +
                                 "or profiler agent is incompatible with current version of profiler", e);
  }

  @NotNull
  public final String getHost() {
    String r = host;
    if (r == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return r;
  }

  public final int getPort() {
    return port;
  }

  @NotNull
  public String getHostId() {
    String r = hostId;
    if (r == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return r;
  }

  /**
   * A duplicate is reported through Diagnostics.assertionFailed; if that call returns, the
   * listener is added again and gets each event twice.
   */
  public final void addListener(@NotNull ControllerListener listener) {
    //noinspection ConstantConditions
    if (listener == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (listeners.contains(listener)) {
      Diagnostics.assertionFailed();
    }
    listeners.add(listener);
  }

  public final void removeListener(@NotNull ControllerListener listener) {
    //noinspection ConstantConditions
    if (listener == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    listeners.remove(listener);
  }

  private void notifyStatusChanged(long oldStatus, long newStatus) {
    for (int i = 0, size = listeners.size(); i < size; i++) {
      ControllerListener l = listeners.get(i);
      l.statusChanged(this, oldStatus, newStatus);
    }
  }

  /**
   * Sends the status query, reads a long after the reply header and stores it through
   * updateStatus, so listeners fire inside the command while the connection is open; the method
   * then returns the field as updated.
   */
  public final long getStatus() {
    execute(new StreamCommand() {
      public void perform(@NotNull DataInputStream in, @NotNull DataOutputStream out) throws IOException {
        //noinspection ConstantConditions
        if (in == null) {
          throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        //noinspection ConstantConditions
        if (out == null) {
          throw new IllegalArgumentException("Parameter 2 must not be null");
        }
        PacketIo.writeCommand(out, 100000);
        PacketIo.sendPacket(out);
        readReply(in);
        long status = PacketIo.readLong(in);
        updateStatus(status);
      }
    });
    return status;
  }

  public final long getCachedStatus() {
    return this.status;
  }

  /**
   * Equal values return early, so listeners see only real transitions such as 0 to 5, never 5 to
   * 5.
   */
  private void updateStatus(long status) {
    long oldStatus = this.status;
    if (oldStatus == status) {
      return;
    }
    this.status = status;
    notifyStatusChanged(oldStatus, status);
  }

  public final long getStartTime() {
    return startTime;
  }

  @NotNull
  public final String getSessionName() {
    String r = sessionName;
    if (r == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return r;
  }

  @NotNull
  public final String getSessionFile() {
    String r = sessionFile;
    if (r == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return r;
  }

  /**
   * Accepts 4 with any mix of the 0x20000 and 0x40000 bits, plus exactly 12 and 4100; e.g. 131076
   * is 0x20004 and 131076 & ~0x60000 = 4, so it passes, while 12 & ~0x60000 = 12 needs its own
   * clause.
   */
  private static boolean isValidMode(long mode) {
    return (mode & ~0x60000L) == 4L ||
           mode == 12L ||
           mode == 4100L;
  }

  /**
   * The mode is checked before connecting, so an invalid value throws IllegalArgumentException
   * without contacting the agent; fileName goes out as a nullable string.
   */
  public final void startWithMode(final long mode, @Nullable final String fileName) {
    if (!isValidMode(mode)) {
      throw new IllegalArgumentException("Invalid mode: " + mode);
    }
    execute(new StreamCommand() {
      public void perform(@NotNull DataInputStream in, @NotNull DataOutputStream out) throws IOException {
        //noinspection ConstantConditions
        if (in == null) {
          throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        //noinspection ConstantConditions
        if (out == null) {
          throw new IllegalArgumentException("Parameter 2 must not be null");
        }
        PacketIo.writeCommand(out, 100301);
        PacketIo.writeLong(out, mode);
        PacketIo.writeNullableString(out, fileName);
        PacketIo.sendPacket(out);
        readReply(in);
      }
    });
  }

  public void startSampling(@Nullable String fileName) {
    startWithMode(4L, fileName);
  }

  /**
   * 131076 and 262148 here are 4 with bit 0x20000 or 0x40000 added, both accepted by isValidMode.
   */
  public void startAsyncSamplingCpu(@Nullable String fileName) {
    startWithMode(131076L, fileName);
  }

  public void startAsyncSamplingWall(@Nullable String fileName) {
    startWithMode(262148L, fileName);
  }

  public void startTracing(@Nullable String fileName) {
    startWithMode(12L, fileName);
  }

  public void startCallCounting() {
    startWithMode(4100L, null);
  }

  /**
   * The one method here that passes true to executeWithLongTimeout, so a fresh connection waits
   * four times readTimeoutMs for this reply.
   */
  @SuppressWarnings("UnusedDeclaration")
  public final void retransformClassesLoadedBeforeAgentAttached() {
    executeWithLongTimeout(new StreamCommand() {
      public void perform(@NotNull DataInputStream in, @NotNull DataOutputStream out) throws IOException {
        //noinspection ConstantConditions
        if (in == null) {
          throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        //noinspection ConstantConditions
        if (out == null) {
          throw new IllegalArgumentException("Parameter 2 must not be null");
        }
        PacketIo.writeCommand(out, 105203);
        PacketIo.sendPacket(out);
        readReply(in);
      }
    }, true);
  }

  /**
   * This and the nine methods after it share one shape: a bare command code, no arguments and only
   * the reply header read; they differ only in the code sent.
   */
  public void stopCpuProfiling() {
    execute(new StreamCommand() {
      public void perform(@NotNull DataInputStream in, @NotNull DataOutputStream out) throws IOException {
        //noinspection ConstantConditions
        if (in == null) {
          throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        //noinspection ConstantConditions
        if (out == null) {
          throw new IllegalArgumentException("Parameter 2 must not be null");
        }
        PacketIo.writeCommand(out, 100400);
        PacketIo.sendPacket(out);
        readReply(in);
      }
    });
  }

  public void clearCpuData() {
    execute(new StreamCommand() {
      public void perform(@NotNull DataInputStream in, @NotNull DataOutputStream out) throws IOException {
        //noinspection ConstantConditions
        if (in == null) {
          throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        //noinspection ConstantConditions
        if (out == null) {
          throw new IllegalArgumentException("Parameter 2 must not be null");
        }
        PacketIo.writeCommand(out, 103700);
        PacketIo.sendPacket(out);
        readReply(in);
      }
    });
  }

  public final void startMonitorProfiling() {
    execute(new StreamCommand() {
      public void perform(@NotNull DataInputStream in, @NotNull DataOutputStream out) throws IOException {
        //noinspection ConstantConditions
        if (in == null) {
          throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        //noinspection ConstantConditions
        if (out == null) {
          throw new IllegalArgumentException("Parameter 2 must not be null");
        }
        PacketIo.writeCommand(out, 102600);
        PacketIo.sendPacket(out);
        readReply(in);
      }
    });
  }

  public void stopMonitorProfiling() {
    execute(new StreamCommand() {
      public void perform(@NotNull DataInputStream in, @NotNull DataOutputStream out) throws IOException {
        //noinspection ConstantConditions
        if (in == null) {
          throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        //noinspection ConstantConditions
        if (out == null) {
          throw new IllegalArgumentException("Parameter 2 must not be null");
        }
        PacketIo.writeCommand(out, 102700);
        PacketIo.sendPacket(out);
        readReply(in);
      }
    });
  }

  public final void startStackTelemetry() {
    execute(new StreamCommand() {
      public void perform(@NotNull DataInputStream in, @NotNull DataOutputStream out) throws IOException {
        //noinspection ConstantConditions
        if (in == null) {
          throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        //noinspection ConstantConditions
        if (out == null) {
          throw new IllegalArgumentException("Parameter 2 must not be null");
        }
        PacketIo.writeCommand(out, 104300);
        PacketIo.sendPacket(out);
        readReply(in);
      }
    });
  }

  public void stopStackTelemetry() {
    execute(new StreamCommand() {
      public void perform(@NotNull DataInputStream in, @NotNull DataOutputStream out) throws IOException {
        //noinspection ConstantConditions
        if (in == null) {
          throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        //noinspection ConstantConditions
        if (out == null) {
          throw new IllegalArgumentException("Parameter 2 must not be null");
        }
        PacketIo.writeCommand(out, 104400);
        PacketIo.sendPacket(out);
        readReply(in);
      }
    });
  }

  public final void startExceptionProfiling() {
    execute(new StreamCommand() {
      public void perform(@NotNull DataInputStream in, @NotNull DataOutputStream out) throws IOException {
        //noinspection ConstantConditions
        if (in == null) {
          throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        //noinspection ConstantConditions
        if (out == null) {
          throw new IllegalArgumentException("Parameter 2 must not be null");
        }
        PacketIo.writeCommand(out, 104500);
        PacketIo.sendPacket(out);
        readReply(in);
      }
    });
  }

  public void stopExceptionProfiling() {
    execute(new StreamCommand() {
      public void perform(@NotNull DataInputStream in, @NotNull DataOutputStream out) throws IOException {
        //noinspection ConstantConditions
        if (in == null) {
          throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        //noinspection ConstantConditions
        if (out == null) {
          throw new IllegalArgumentException("Parameter 2 must not be null");
        }
        PacketIo.writeCommand(out, 104600);
        PacketIo.sendPacket(out);
        readReply(in);
      }
    });
  }

  public void clearMonitorData() {
    execute(new StreamCommand() {
      public void perform(@NotNull DataInputStream in, @NotNull DataOutputStream out) throws IOException {
        //noinspection ConstantConditions
        if (in == null) {
          throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        //noinspection ConstantConditions
        if (out == null) {
          throw new IllegalArgumentException("Parameter 2 must not be null");
        }
        PacketIo.writeCommand(out, 103800);
        PacketIo.sendPacket(out);
        readReply(in);
      }
    });
  }

  public void clearExceptions() {
    execute(new StreamCommand() {
      public void perform(@NotNull DataInputStream in, @NotNull DataOutputStream out) throws IOException {
        //noinspection ConstantConditions
        if (in == null) {
          throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        //noinspection ConstantConditions
        if (out == null) {
          throw new IllegalArgumentException("Parameter 2 must not be null");
        }
        PacketIo.writeCommand(out, 104200);
        PacketIo.sendPacket(out);
        readReply(in);
      }
    });
  }

  /**
   * Filters travel as one string built by StringUtils.join with a newline separator, and the join
   * runs before connecting.
   */
  public void setFilters(@NotNull List<? extends String> filters) {
    //noinspection ConstantConditions
    if (filters == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    final String filterText = StringUtils.join(filters, "\n", false);
    execute(new StreamCommand() {
      public void perform(@NotNull DataInputStream in, @NotNull DataOutputStream out) throws IOException {
        //noinspection ConstantConditions
        if (in == null) {
          throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        //noinspection ConstantConditions
        if (out == null) {
          throw new IllegalArgumentException("Parameter 2 must not be null");
        }
        PacketIo.writeCommand(out, 105800);
        PacketIo.write(out, filterText);
        PacketIo.sendPacket(out);
        readReply(in);
      }
    });
  }

  @NotNull
  public String[] listEntries() {
    final ResultHolder<String[]> e = new ResultHolder<>();
    execute(new StreamCommand() {
      public void perform(@NotNull DataInputStream in, @NotNull DataOutputStream out) throws IOException {
        //noinspection ConstantConditions
        if (in == null) {
          throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        //noinspection ConstantConditions
        if (out == null) {
          throw new IllegalArgumentException("Parameter 2 must not be null");
        }
        PacketIo.writeCommand(out, 105900);
        PacketIo.sendPacket(out);
        readReply(in);
        String all = PacketIo.readString(in);
        // An empty reply maps to the shared empty array, because "".split("\n") would yield one
        // empty element; otherwise each line is an entry, e.g. "a\nb" gives two.
        e.set(all.isEmpty() ? Constants.EMPTY_STRING_ARRAY : all.split("\n"));
      }
    });
    String[] r = e.get();
    if (r == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return r;
  }

  /**
   * Parses the options locally, then sends recordEach, sizeLimit and flags in that order; a bad
   * option throws IllegalArgumentException before any connection is made.
   */
  public void startAllocationRecording(@Nullable final String options) {
    final int recordEach;
    final int sizeLimit;
    final long flags;

    // Defaults used when options is null or omits a setting: recordEach 10, sizeLimit 4096 and the
    // same flags as exactStacks.
    int recordEach0 = 10;
    int sizeLimit0 = 4096;
    long flags0 = 2L;

    if (options != null) {
      // Splits on commas and newlines, e.g. "sampledStacks,, recordEach=5" yields "sampledStacks",
      // "" and " recordEach=5", which trimming and the empty check reduce to two options.
      String[] split = options.split("[\n,]");
      for (String s : split) {
        s = s.trim();
        if (s.isEmpty()) {
          continue;
        }
        // Each stack mode sets the whole flags value, so they override one another and the last
        // wins, e.g. "counting,exactStacks" ends with flags 2.
        if ("exactStacks".equals(s)) {
          flags0 = 2L;
        }
        else if ("sampledStacks".equals(s)) {
          flags0 = 8194L;
        }
        else if ("counting".equals(s)) {
          flags0 = 16386L;
        }
        else if (s.startsWith("sizeLimit=")) {
          String p = StringUtils.removePrefix(s, "sizeLimit=");
          Integer n = StringUtils.parseInteger(p);
          if (n == null) {
            throw new IllegalArgumentException("invalid 'sizeLimit': should be a number");
          }
          // sizeLimit only has to parse as an integer; recordEach must also be at least 0.
          sizeLimit0 = n;
        }
        else if (s.startsWith("recordEach=")) {
          String p = StringUtils.removePrefix(s, "recordEach=");
          Integer n = StringUtils.parseInteger(p);
          if (n == null || n < 0) {
            throw new IllegalArgumentException("invalid 'recordEach': should be a number >= 0");
          }
          recordEach0 = n;
        }
        else {
          throw new IllegalArgumentException("unexpected option '" + s + "'");
        }
      }
    }

    // Copied into finals so the anonymous command can capture them.
    recordEach = recordEach0;
    sizeLimit = sizeLimit0;
    flags = flags0;

    execute(new StreamCommand() {
      public void perform(@NotNull DataInputStream in, @NotNull DataOutputStream out) throws IOException {
        //noinspection ConstantConditions
        if (in == null) {
          throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        //noinspection ConstantConditions
        if (out == null) {
          throw new IllegalArgumentException("Parameter 2 must not be null");
        }
        PacketIo.writeCommand(out, 100106);
        PacketIo.write(out, recordEach);
        PacketIo.write(out, sizeLimit);
        PacketIo.writeLong(out, flags);
        PacketIo.sendPacket(out);
        readReply(in);
      }
    });
  }

  public void stopAllocationRecording() {
    execute(new StreamCommand() {
      public void perform(@NotNull DataInputStream in, @NotNull DataOutputStream out) throws IOException {
        //noinspection ConstantConditions
        if (in == null) {
          throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        //noinspection ConstantConditions
        if (out == null) {
          throw new IllegalArgumentException("Parameter 2 must not be null");
        }
        PacketIo.writeCommand(out, 100200);
        PacketIo.sendPacket(out);
        readReply(in);
      }
    });
  }

  public void clearAllocationData() {
    execute(new StreamCommand() {
      public void perform(@NotNull DataInputStream in, @NotNull DataOutputStream out) throws IOException {
        //noinspection ConstantConditions
        if (in == null) {
          throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        //noinspection ConstantConditions
        if (out == null) {
          throw new IllegalArgumentException("Parameter 2 must not be null");
        }
        PacketIo.writeCommand(out, 103900);
        PacketIo.sendPacket(out);
        readReply(in);
      }
    });
  }

  /**
   * Returns the two longs that follow the reply header, in reply order; if the command fails
   * execute throws, so a half-filled array is never returned.
   */
  @NotNull
  public final long[] forceGc() {
    final long[] r = new long[2];
    execute(new StreamCommand() {
      public void perform(@NotNull DataInputStream in, @NotNull DataOutputStream out) throws IOException {
        //noinspection ConstantConditions
        if (in == null) {
          throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        //noinspection ConstantConditions
        if (out == null) {
          throw new IllegalArgumentException("Parameter 2 must not be null");
        }
        PacketIo.writeCommand(out, 100500);
        PacketIo.sendPacket(out);
        readReply(in);
        r[0] = PacketIo.readLong(in);
        r[1] = PacketIo.readLong(in);
      }
    });
    if (r == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return r;
  }

  /**
   * All three strings are checked before connecting, then written in the order message, reason,
   * stackTrace.
   */
  public void message(@NotNull final String message, @NotNull final String reason, @NotNull final String stackTrace) {
    //noinspection ConstantConditions
    if (message == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    //noinspection ConstantConditions
    if (reason == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    //noinspection ConstantConditions
    if (stackTrace == null) {
      throw new IllegalArgumentException("Parameter 3 must not be null");
    }
    execute(new StreamCommand() {
      public void perform(@NotNull DataInputStream in, @NotNull DataOutputStream out) throws IOException {
        //noinspection ConstantConditions
        if (in == null) {
          throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        //noinspection ConstantConditions
        if (out == null) {
          throw new IllegalArgumentException("Parameter 2 must not be null");
        }
        PacketIo.writeCommand(out, 104800);
        PacketIo.write(out, message);
        PacketIo.write(out, reason);
        PacketIo.write(out, stackTrace);
        PacketIo.sendPacket(out);
        readReply(in);
      }
    });
  }

  public int getGeneration() {
    return generation;
  }

  @NotNull
  public ThreadInfo[] getThreadInfos() {
    // Empty array until initialize has fetched threads.
    ThreadInfo[] r = threadInfos != null ? threadInfos : ThreadInfo.EMPTY_ARRAY;
    if (r == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return r;
  }

  @SuppressWarnings("SameParameterValue")
  public boolean hasCapability(long cap) {
    return (capabilities & cap) != 0;
  }

  public boolean hasBasicCapability() {
    return hasCapability(1024L);
  }

  /**
   * The reply may be preceded by progress packets, so the header is read by hand: readPacketType,
   * then the start-time check readReply would do, then the result string.
   */
  @NotNull
  public final String requestWithProgress(final long type, @Nullable final String firstArg, @Nullable final String secondArg, @Nullable final ProgressListener progress) {
    final StringHolder result = new StringHolder();
    execute(new StreamCommand() {
      public void perform(@NotNull DataInputStream in, @NotNull DataOutputStream out) throws IOException {
        //noinspection ConstantConditions
        if (in == null) {
          throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        //noinspection ConstantConditions
        if (out == null) {
          throw new IllegalArgumentException("Parameter 2 must not be null");
        }
        PacketIo.writeCommand(out, 104006);
        PacketIo.writeLong(out, type);
        // Null arguments travel as empty strings, so the agent receives the same bytes for null
        // and "".
        PacketIo.write(out, firstArg != null ? firstArg : "");
        PacketIo.write(out, secondArg != null ? secondArg : "");
        PacketIo.sendPacket(out);

        int packetType;
        while (true) {
          packetType = PacketIo.readPacketType(in, "Communication with the profiled application failed.\n" +
                                                   "The profiled application has been started with profiler agent\n" +
                                                   "incompatible with the current version of the profiler.");
          // progress packets precede the final reply
          if (packetType != 100600) break;
          // Percent must be 0..99; e.g. two progress packets with 10 and 55, then type 1, call
          // progress.update(10) and update(55) before the result is read, while a percent of 100
          // fails the command.
          int percents = PacketIo.readInt(in);
          if (percents < 0 || percents > 99) {
            throw new ProfilerException("Communication with the profiled application failed.\n" +
                                        "The agent has returned incorrect data.", "Wrong percents: " + percents);
          }
          if (progress != null) progress.update(percents);
        }
        // Any type other than the progress code ends the loop, and anything but 1 fails here.
        if (packetType != 1) {
          throw new ProfilerException("Communication with the profiled application failed.\n" +
                                      "The agent has returned incorrect data.", "Unexpected packet type: " + packetType);
        }
        // The start time follows the type just as in readReply, so a restarted agent is caught
        // here too.
        checkStartTime(in);
        result.set(PacketIo.readString(in));
      }
    });
    String r = result.get();
    if (r == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return r;
  }

  /**
   * Receives file bytes as they are read; callers pass the same buffer for every chunk, so write
   * must consume or copy len bytes before returning, and totalLength comes with every call.
   */
  public interface FileSink {
    void write(long totalLength, byte[] buf, int len);

    File getFile();
  }

  /**
   * Picks the compressed or plain transfer; both read the total length first, require it to be
   * positive and stop once exactly that many bytes have reached the sink.
   */
  public final void retrieveFile(@NotNull String offsetCode, @NotNull FileSink sink, boolean compress) {
    //noinspection ConstantConditions
    if (offsetCode == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    //noinspection ConstantConditions
    if (sink == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    if (compress) {
      retrieveFileCompressed(offsetCode, sink);
    }
    else {
      retrieveFileUncompressed(offsetCode, sink);
    }
  }

  private void retrieveFileUncompressed(@NotNull final String offsetCode, @NotNull final FileSink sink) {
    //noinspection ConstantConditions
    if (offsetCode == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    //noinspection ConstantConditions
    if (sink == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    execute(new StreamCommand() {
      public void perform(@NotNull DataInputStream in, @NotNull DataOutputStream out) throws IOException {
        //noinspection ConstantConditions
        if (in == null) {
          throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        //noinspection ConstantConditions
        if (out == null) {
          throw new IllegalArgumentException("Parameter 2 must not be null");
        }
        PacketIo.writeCommand(out, 101000);
        PacketIo.write(out, offsetCode);
        PacketIo.sendPacket(out);
        readReply(in);
        long totalLen = PacketIo.readLong(in);
        if (totalLen <= 0) {
          throw new ProfilerException("Communication with the profiled application failed.\n" +
                                      "The agent has returned incorrect data.", "Wrong file length: " + totalLen);
        }
        long offset = 0;
        // Chunks of up to 64 KiB; readChunk returns -1 at the end marker.
        byte[] buf = new byte[65536];
        while (true) {
          int len = PacketIo.readChunk(in, buf);
          if (len == -1) {
            break;
          }
          // With totalLen 100000, chunks of 65536 and 34464 reach offset 100000 and end the loop;
          // a first chunk of 100001 fails as too long before the sink sees it.
          if (offset + len > totalLen) {
            throw new ProfilerException("Communication with the profiled application failed.\n" +
                                        "The agent has returned incorrect data.", "Too long stream");
          }
          offset += len;
          try {
            // FileSink.write declares no checked exceptions, but implementations may still throw IOException
            if (false) {
              throw (IOException)null;
            }
            sink.write(totalLen, buf, len);
          }
          catch (IOException e) {
            throw new ProfilerException("Error writing file " + sink.getFile().getAbsolutePath(), e);
          }
          // The transfer stops once exactly totalLen bytes have arrived, even if no -1 end marker
          // is sent; a -1 that comes earlier fails the transfer below.
          if (offset == totalLen) {
            break;
          }
        }
        // Reached only after a -1 marker, so a marker before totalLen bytes fails here.
        if (offset != totalLen) {
          throw new ProfilerException("Communication with the profiled application failed.\n" +
                                      "The agent has returned incorrect data.", "Too short stream");
        }
      }
    });
  }

  /**
   * Starts like the plain variant with its own command code, then reads blocks: each block is a
   * run of length-prefixed compressed chunks ended by a zero length, decoded from a freshly reset
   * inflater, and blocks repeat until totalLen bytes have been produced.
   */
  private void retrieveFileCompressed(@NotNull final String offsetCode, @NotNull final FileSink sink) {
    //noinspection ConstantConditions
    if (offsetCode == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    //noinspection ConstantConditions
    if (sink == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    execute(new StreamCommand() {
      public void perform(@NotNull DataInputStream in, @NotNull DataOutputStream out) throws IOException {
        //noinspection ConstantConditions
        if (in == null) {
          throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        //noinspection ConstantConditions
        if (out == null) {
          throw new IllegalArgumentException("Parameter 2 must not be null");
        }
        PacketIo.writeCommand(out, 101001);
        PacketIo.write(out, offsetCode);
        PacketIo.sendPacket(out);
        readReply(in);
        long totalLen = PacketIo.readLong(in);
        if (totalLen <= 0) {
          throw new ProfilerException("Communication with the profiled application failed.\n" +
                                      "The agent has returned incorrect data.", "Wrong file length: " + totalLen);
        }
        long offset = 0;
        // nowrap true means raw deflate data with no zlib header or checksum.
        Inflater decompressor = new Inflater(true);
        try {
          byte[] input = new byte[65536];
          // Output is twice the input size; the inner loop calls inflate repeatedly, so larger
          // output drains over several calls.
          byte[] output = new byte[input.length * 2];
          while (offset != totalLen) {
            // Reset per block, so each block must be a complete deflate stream on its own.
            decompressor.reset();
            while (true) {
              int compressedLen = PacketIo.readInt(in);
              if (compressedLen == 0) {
                break;
              }
              // compressedLen must be at most 65536, the input buffer size; readFully waits for
              // all of it.
              in.readFully(input, 0, compressedLen);
              decompressor.setInput(input, 0, compressedLen);
              while (true) {
                try {
                  int len = decompressor.inflate(output, 0, output.length);
                  // Zero output means the inflater needs more input or the block is done, so the
                  // next length prefix is read.
                  if (len == 0) {
                    break;
                  }
                  if (offset + len > totalLen) {
                    throw new ProfilerException("Communication with the profiled application failed.\n" +
                                                "The agent has returned incorrect data.", "Too long stream");
                  }
                  offset += len;
                  try {
                    // FileSink.write declares no checked exceptions, but implementations may still throw IOException
                    if (false) {
                      throw (IOException)null;
                    }
                    sink.write(totalLen, output, len);
                  }
                  catch (IOException e) {
                    throw new ProfilerException("Error writing file " + sink.getFile().getAbsolutePath(), e);
                  }
                }
                catch (DataFormatException e) {
                  throw new ProfilerException("Error reading compressed data stream", e);
                }
              }
            }
          }
        }
        finally {
          // end releases the inflater's native memory even when a read or write throws.
          decompressor.end();
        }
      }
    });
  }

  /**
   * Stores major and micro as an AgentVersion; until this runs, getVersion throws
   * IllegalStateException.
   */
  private void readVersion() {
    execute(new StreamCommand() {
      public void perform(@NotNull DataInputStream in, @NotNull DataOutputStream out) throws IOException {
        //noinspection ConstantConditions
        if (in == null) {
          throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        //noinspection ConstantConditions
        if (out == null) {
          throw new IllegalArgumentException("Parameter 2 must not be null");
        }
        PacketIo.writeCommand(out, 104103);
        PacketIo.sendPacket(out);
        readReply(in);
        int major = PacketIo.readInt(in);
        int micro = PacketIo.readInt(in);
        ControllerImpl.this.version = new AgentVersion(major, micro);
      }
    });
  }

  @NotNull
  public AgentVersion getVersion() {
    AgentVersion r = version;
    if (r == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return r;
  }

  /**
   * Fills configuration with a new array before reading any record, so if reading fails part way
   * the holder keeps a partly filled array; records are stored from the last index down, so the
   * first record on the wire lands at count - 1.
   */
  public void fetchClasses(final ResultHolder<ClassRecord[]> configuration) {
    execute(new StreamCommand() {
      public void perform(@NotNull DataInputStream in, @NotNull DataOutputStream out) throws IOException {
        //noinspection ConstantConditions
        if (in == null) {
          throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        //noinspection ConstantConditions
        if (out == null) {
          throw new IllegalArgumentException("Parameter 2 must not be null");
        }
        PacketIo.writeCommand(out, 101300);
        PacketIo.sendPacket(out);
        readReply(in);
        // A leading long is read and discarded to keep the stream aligned.
        PacketIo.readLong(in);
        int count = PacketIo.readSize(in);
        ClassRecord[] classes = new ClassRecord[count];
        configuration.set(classes);
        for (int k = count - 1; k >= 0; k--) {
          long id = PacketIo.readLong(in);
          String name = PacketIo.readString(in);
          String typeName = PacketIo.readNullableString(in);
          long spaceNodeId = PacketIo.readLong(in);
          int loaderId = PacketIo.readInt(in);
          boolean startFetching = PacketIo.readBoolean(in);
          // Each class carries its own field list: name, type, nullable type name and modifiers
          // per field.
          int fieldCount = PacketIo.readSize(in);
          FieldRecord[] fields = new FieldRecord[fieldCount];
          for (int i = 0; i < fieldCount; i++) {
            String fieldName = PacketIo.readString(in);
            String fieldType = PacketIo.readString(in);
            String fieldTypeName = PacketIo.readNullableString(in);
            int fieldModifiers = PacketIo.readInt(in);
            fields[i] = new FieldRecord(fieldName, fieldType, fieldTypeName, fieldModifiers);
          }
          classes[k] = new ClassRecord(id, name, typeName, spaceNodeId, loaderId, startFetching, fields);
        }
      }
    });
  }

  private void readGeneration() {
    execute(new StreamCommand() {
      public void perform(@NotNull DataInputStream in, @NotNull DataOutputStream out) throws IOException {
        //noinspection ConstantConditions
        if (in == null) {
          throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        //noinspection ConstantConditions
        if (out == null) {
          throw new IllegalArgumentException("Parameter 2 must not be null");
        }
        PacketIo.writeCommand(out, 101700);
        PacketIo.sendPacket(out);
        readReply(in);
        int count = PacketIo.readInt(in);
        generation = count;
      }
    });
  }

  /**
   * Sends the current eventTableSize and reads id/description pairs until id -1; each id must be
   * 32..127, and the size grows to cover the highest id, so a later call sends the larger value.
   */
  public void readEventTables() {
    execute(new StreamCommand() {
      public void perform(@NotNull DataInputStream in, @NotNull DataOutputStream out) throws IOException {
        //noinspection ConstantConditions
        if (in == null) {
          throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        //noinspection ConstantConditions
        if (out == null) {
          throw new IllegalArgumentException("Parameter 2 must not be null");
        }
        PacketIo.writeCommand(out, 104700);
        PacketIo.write(out, eventTableSize);
        PacketIo.sendPacket(out);

        readReply(in);
        while (true) {
          int id = PacketIo.readInt(in);
          if (id == -1) {
            break;
          }
          // An out-of-range id throws IOException, which execute turns into a ProfilerException;
          // pairs already read from the same reply stay stored.
          if (id < 32 || id >= 128) {
            throw new IOException("Invalid table index: " + id);
          }
          eventTableDescriptions[id - 32] = PacketIo.readString(in);
          eventTableSize = Math.max(eventTableSize, id + 1);
        }
      }
    });
  }

  /**
   * Same 32..127 range as the reader; returns null for an id the agent never described.
   */
  public String getEventTableDescription(int id) {
    if (id < 32 || id >= 128) throw new IllegalArgumentException("Invalid table index: " + id);
    return eventTableDescriptions[id - 32];
  }

  /**
   * Only sends the reason; the cached generation is not reread, so getGeneration keeps the value
   * from initialize.
   */
  @SuppressWarnings({"SameParameterValue", "UnusedDeclaration"})
  public void advanceGeneration(@NotNull final String reason) {
    //noinspection ConstantConditions
    if (reason == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    execute(new StreamCommand() {
      public void perform(@NotNull DataInputStream in, @NotNull DataOutputStream out) throws IOException {
        //noinspection ConstantConditions
        if (in == null) {
          throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        //noinspection ConstantConditions
        if (out == null) {
          throw new IllegalArgumentException("Parameter 2 must not be null");
        }
        PacketIo.writeCommand(out, 102301);
        PacketIo.write(out, reason);
        PacketIo.sendPacket(out);
        readReply(in);
      }
    });
  }

  /**
   * Brackets r with begin and end command packets on one connection without reading replies to
   * them; commands r issues on this thread through execute find the thread-local streams set and
   * travel on the same socket between the two packets.
   */
  public void runInAgent(@NotNull final Runnable r) {
    //noinspection ConstantConditions
    if (r == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    execute(new StreamCommand() {
      public void perform(DataInputStream in, @NotNull DataOutputStream out) throws IOException {
        //noinspection ConstantConditions
        if (out == null) {
          throw new IllegalArgumentException("Parameter 2 must not be null");
        }
        PacketIo.writeCommand(out, 103300);
        PacketIo.sendPacket(out);
        // r runs inside the command, so anything it throws goes through toConnectionException.
        r.run();
        PacketIo.writeCommand(out, 103400);
        PacketIo.sendPacket(out);
      }
    });
  }

  /**
   * threadFlags is written first, then one parameter per set bit from 0 to 31 in ascending order,
   * e.g. threadFlags 5 sends getParameter(0) then getParameter(2); after the header the selector
   * reads the rest of the reply itself.
   */
  public void setEventSelector(final int threadFlags, @NotNull final EventSelector protocol) {
    //noinspection ConstantConditions
    if (protocol == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    execute(new StreamCommand() {
      public void perform(@NotNull DataInputStream in, @NotNull DataOutputStream out) throws IOException {
        //noinspection ConstantConditions
        if (in == null) {
          throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        //noinspection ConstantConditions
        if (out == null) {
          throw new IllegalArgumentException("Parameter 2 must not be null");
        }
        PacketIo.writeCommand(out, 103501);
        PacketIo.write(out, threadFlags);
        for (int i = 0; i < 32; i++) {
          // 1 << 31 is negative, but the AND still tests bit 31.
          if ((threadFlags & (1 << i)) != 0) {
            PacketIo.write(out, protocol.getParameter(i));
          }
        }
        PacketIo.sendPacket(out);
        readReply(in);
        protocol.readResponse(in);
      }
    });
  }

  @NotNull
  public String getDatabaseStatistics() {
    final StringHolder r = new StringHolder();
    execute(new StreamCommand() {
      public void perform(@NotNull DataInputStream in, @NotNull DataOutputStream out) throws IOException {
        //noinspection ConstantConditions
        if (in == null) {
          throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        //noinspection ConstantConditions
        if (out == null) {
          throw new IllegalArgumentException("Parameter 2 must not be null");
        }
        PacketIo.writeCommand(out, 103600);
        PacketIo.sendPacket(out);
        readReply(in);
        r.set(PacketIo.readString(in));
      }
    });
    String r0 = r.get();
    if (r0 == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return r0;
  }

  /**
   * Reads name/value pairs until a null name; each value must match some ProbeActivityMode's
   * myValue or the command fails, and names in the listed built-in, youmonitor and triggers
   * packages are left out of the result.
   */
  @NotNull
  public HashMap<String, ProbeActivityMode> getProbeActivityModes() {
    final HashMap<String, ProbeActivityMode> modes = new HashMap<>();
    execute(new StreamCommand() {
      public void perform(@NotNull DataInputStream in, @NotNull DataOutputStream out) throws IOException {
        //noinspection ConstantConditions
        if (in == null) {
          throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        //noinspection ConstantConditions
        if (out == null) {
          throw new IllegalArgumentException("Parameter 2 must not be null");
        }
        PacketIo.writeCommand(out, 104900);
        PacketIo.sendPacket(out);
        readReply(in);
        while (true) {
          String name = PacketIo.readNullableString(in);
          if (name == null) {
            break;
          }
          // The value is read and checked even for names skipped below, which keeps the stream in
          // step for the next pair.
          int value = PacketIo.readInt(in);
          ProbeActivityMode mode = null;
          for (ProbeActivityMode m : ProbeActivityMode.values()) {
            if (m.myValue == value) {
              mode = m;
              break;
            }
          }
          if (mode == null) {
            throw new ProfilerException("Communication failed.\nThe response contains incorrect data.", "Unexpected probe activity mode: " + value);
          }
          // && binds tighter than ||, so the first test needs both the prefix and the Support
          // suffix; e.g. "com.alvero.probes.builtin.FooSupport" is skipped while
          // "com.alvero.probes.builtin.Foo" is kept.
          if (name.startsWith("com.alvero.probes.builtin.") && name.endsWith("Support") ||
              name.equals("com.alvero.probes.builtin.Messages") ||
              name.startsWith("com.alvero.probes.youmonitor.") ||
              name.startsWith("com.alvero.probes.triggers.")) {
            continue;
          }
          modes.put(name, mode);
        }
      }
    });
    if (modes == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return modes;
  }

  /**
   * Checks every entry for null before connecting, then sends the count and each name with its
   * myValue in the map's iteration order; a null map throws when entrySet is called.
   */
  public void setProbeActivityModes(HashMap<String, ProbeActivityMode> modes) {
    for (final Map.Entry<String, ProbeActivityMode> e : modes.entrySet()) {
      String p = e.getKey();
      ProbeActivityMode mode = e.getValue();
      if (p == null) {
        throw new IllegalArgumentException("the map contains null keys");
      }
      if (mode == null) {
        throw new IllegalArgumentException("the map contains null values");
      }
    }
    execute(new StreamCommand() {
      public void perform(@NotNull DataInputStream in, @NotNull DataOutputStream out) throws IOException {
        //noinspection ConstantConditions
        if (in == null) {
          throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        //noinspection ConstantConditions
        if (out == null) {
          throw new IllegalArgumentException("Parameter 2 must not be null");
        }
        PacketIo.writeCommand(out, 105000);
        PacketIo.writeSize(out, modes.size());
        for (Map.Entry<String, ProbeActivityMode> e : modes.entrySet()) {
          PacketIo.write(out, e.getKey());
          PacketIo.write(out, e.getValue().myValue);
        }
        PacketIo.sendPacket(out);
        readReply(in);
      }
    });
  }

  /**
   * Refreshes the triggers cache from the agent and returns it; getCachedTriggers returns the same
   * field without a round trip.
   */
  @NotNull
  public String getTriggers() {
    execute(new StreamCommand() {
      public void perform(@NotNull DataInputStream in, @NotNull DataOutputStream out) throws IOException {
        //noinspection ConstantConditions
        if (in == null) {
          throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        //noinspection ConstantConditions
        if (out == null) {
          throw new IllegalArgumentException("Parameter 2 must not be null");
        }
        PacketIo.writeCommand(out, 105400);
        PacketIo.sendPacket(out);
        readReply(in);
        triggers = PacketIo.readString(in);
      }
    });
    String r = triggers;
    if (r == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return r;
  }

  @NotNull
  public String getCachedTriggers() {
    String r = triggers;
    if (r == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return r;
  }

  /**
   * Sends the text and the enabled flag; the cached triggers keep their old value until
   * getTriggers runs again.
   */
  public void setTriggers(@NotNull final String triggers, final boolean enabled) {
    //noinspection ConstantConditions
    if (triggers == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    execute(new StreamCommand() {
      public void perform(@NotNull DataInputStream in, @NotNull DataOutputStream out) throws IOException {
        //noinspection ConstantConditions
        if (in == null) {
          throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        //noinspection ConstantConditions
        if (out == null) {
          throw new IllegalArgumentException("Parameter 2 must not be null");
        }
        PacketIo.writeCommand(out, 105500);
        PacketIo.write(out, triggers);
        PacketIo.writeBoolean(out, enabled);
        PacketIo.sendPacket(out);
        readReply(in);
      }
    });
  }

  /**
   * Sends the outer length, then each element as a size and its bytes; a null element goes out as
   * size 0 with no bytes, the same bytes as an empty array.
   */
  public void setRawData(@NotNull final byte[][] rawData) {
    //noinspection ConstantConditions
    if (rawData == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    execute(new StreamCommand() {
      public void perform(@NotNull DataInputStream in, @NotNull DataOutputStream out) throws IOException {
        //noinspection ConstantConditions
        if (in == null) {
          throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        //noinspection ConstantConditions
        if (out == null) {
          throw new IllegalArgumentException("Parameter 2 must not be null");
        }
        PacketIo.writeCommand(out, 105300);
        PacketIo.writeSize(out, rawData.length);
        for (byte[] e : rawData) {
          if (e == null) {
            PacketIo.writeSize(out, 0);
            continue;
          }
          PacketIo.writeSize(out, e.length);
          PacketIo.writeBytes(out, e, e.length);
        }
        PacketIo.sendPacket(out);
        readReply(in);
      }
    });
  }

  /**
   * Each record on the wire has four used values and one more long that is read and dropped.
   */
  @NotNull
  public final List<? extends SnapshotRecord> getTransferableSnapshots() {
    final ArrayList<SnapshotRecord> e = new ArrayList<>();
    execute(new StreamCommand() {
      public void perform(@NotNull DataInputStream in, @NotNull DataOutputStream out) throws IOException {
        //noinspection ConstantConditions
        if (in == null) {
          throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        //noinspection ConstantConditions
        if (out == null) {
          throw new IllegalArgumentException("Parameter 2 must not be null");
        }
        PacketIo.writeCommand(out, 105601);
        PacketIo.sendPacket(out);
        readReply(in);
        int count = PacketIo.readSize(in);
        for (int i = 0; i < count; i++) {
          String info = PacketIo.readString(in);
          int status = PacketIo.readInt(in);
          long dateMs = PacketIo.readLong(in);
          long id = PacketIo.readLong(in);
          PacketIo.readLong(in);
          e.add(new SnapshotRecord(info, status, dateMs, id));
        }
      }
    });
    if (e == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return e;
  }

  /**
   * timeoutMs is an argument for the agent, while the socket still uses readTimeoutMs; each thread
   * entry is two ints and a long, collected in reply order.
   */
  @NotNull
  public ThreadInfo[] fetchThreads(final long timeoutMs) {
    final ArrayList<ThreadInfo> threads = new ArrayList<>();
    execute(new StreamCommand() {
      public void perform(@NotNull DataInputStream in, @NotNull DataOutputStream out) throws IOException {
        //noinspection ConstantConditions
        if (in == null) {
          throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        //noinspection ConstantConditions
        if (out == null) {
          throw new IllegalArgumentException("Parameter 2 must not be null");
        }
        PacketIo.writeCommand(out, 105700);
        PacketIo.writeLong(out, timeoutMs);
        PacketIo.sendPacket(out);
        readReply(in);
        // The count is read with readInt here, where other list replies use readSize.
        int count = PacketIo.readInt(in);
        for (int i = 0; i < count; i++) {
          int oid = PacketIo.readInt(in);
          int sys = PacketIo.readInt(in);
          long cpuTimeMs = PacketIo.readLong(in);
          threads.add(new ThreadInfo(oid, sys, cpuTimeMs));
        }
      }
    });
    // toArray with the empty template allocates an array of the list's size.
    ThreadInfo[] result = threads.toArray(ThreadInfo.EMPTY_ARRAY);
    if (result == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return result;
  }

  /**
   * Goes through the generic string query and ignores its answer.
   */
  public final void clearCharts() {
    queryString("d_clear_charts");
  }

  @NotNull
  public final String getVmInfo() {
    String r = queryString("d_getVmInfo");
    if (r == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return r;
  }

  /**
   * StringUtils.parseLong gets 0 as its default for an answer that does not parse as a number.
   */
  public final long getTotalCreatedObjectCount() {
    return StringUtils.parseLong(queryString("d_get_total_created_object_count"), 0L);
  }

  public final long getTotalCreatedObjectSize() {
    return StringUtils.parseLong(queryString("d_get_total_created_object_size"), 0L);
  }

  /**
   * Sends a text id and returns the single string in the reply; the d_ ids used by the methods
   * above all share this one command code.
   */
  @NotNull
  final String queryString(@NotNull final String id) {
    //noinspection ConstantConditions
    if (id == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    final StringHolder h = new StringHolder();
    execute(new StreamCommand() {
      public void perform(@NotNull DataInputStream in, @NotNull DataOutputStream out) throws IOException {
        //noinspection ConstantConditions
        if (in == null) {
          throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        //noinspection ConstantConditions
        if (out == null) {
          throw new IllegalArgumentException("Parameter 2 must not be null");
        }
        PacketIo.writeCommand(out, 106000);
        PacketIo.write(out, id);
        PacketIo.sendPacket(out);
        readReply(in);
        String res = PacketIo.readString(in);
        h.set(res);
      }
    });
    String r = h.get();
    if (r == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return r;
  }

  @NotNull
  public String getAgentVersion() {
    String r = agentVersion;
    if (r == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return r;
  }

  public int getPid() {
    return pid;
  }

  public int getProtocolVersion() {
    return protocolVersion;
  }

  /**
   * Hooks are kept in insertion order with duplicates allowed; removeCloseHook drops the first
   * equal one.
   */
  public void addCloseHook(@NotNull Runnable hook) {
    //noinspection ConstantConditions
    if (hook == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    closeHooks.add(hook);
  }

  public void removeCloseHook(@NotNull Runnable hook) {
    //noinspection ConstantConditions
    if (hook == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    closeHooks.remove(hook);
  }

  /**
   * Runs hooks in the order added, then clears the list, so a second call runs nothing; if a hook
   * throws, later hooks are skipped and the list is kept. disconnect does not call this.
   */
  public void runCloseHooks() {
    for (Runnable hook : closeHooks) {
      hook.run();
    }
    closeHooks.clear();
  }

  /**
   * Every ordinary reply starts with the marker checked by PacketIo.readOk, followed by the
   * agent's start time.
   */
  private void readReply(@NotNull DataInputStream in) throws IOException {
    //noinspection ConstantConditions
    if (in == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    PacketIo.readOk(in);
    checkStartTime(in);
  }

  /**
   * The timestamp is always consumed, even when startTime is 0 during the handshake, so the reply
   * body that follows stays aligned.
   */
  private void checkStartTime(@NotNull DataInputStream in) throws IOException {
    //noinspection ConstantConditions
    if (in == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    long ts = PacketIo.readLong(in);
    if (startTime == 0) {
      return;
    }
    // restarted is set before throwing, so the flag survives even though execute rewraps the
    // exception as a ProfilerException with this one as its cause.
    if (ts != this.startTime) {
      restarted = true;
      throw new ProcessRestartedException();
    }
  }

  /**
   * Static package-level route to the private execute, for package code that holds a controller
   * and a StreamCommand.
   */
  static void access$000(ControllerImpl controller, StreamCommand command) {
    controller.execute(command);
  }

  /**
   * Thrown by checkStartTime; since it is an IOException and not a ProfilerException, callers
   * receive it wrapped by toConnectionException.
   */
  public static class ProcessRestartedException extends IOException {
    public ProcessRestartedException() {
      super("A different process is now listening at the same host:port. The profiled application likely restarted.");
    }
  }

  /**
   * details starts empty and is public so whoever throws the exception can fill it.
   */
  public static class IncompatibleAgentException extends IOException {
    @NotNull
    public String details = "";

    public IncompatibleAgentException() {
      super("The application has been started with incompatible profiler agent version");
    }
  }

  /**
   * Reads only fields and never contacts the agent.
   */
  @Override
  public String toString() {
    return "ControllerImpl@" + Integer.toHexString(hashCode()) + "{" + host + ":" + port + " pid=" + pid + " agent=" + agentVersion + "}";
  }
}
