/*
 * Client side of a socket protocol that drives a profiler agent inside another JVM. Each public
 * operation writes a request packet, sends it, checks the standard response header and session id,
 * and decodes the reply. All traffic goes through makeRequest, which opens a fresh connection per
 * call unless the calling thread already has streams bound in the thread-local slots, so calls
 * nested inside runBatch share one connection. The constructor performs a handshake inside such a
 * batch, rejecting a wrong protocol version, then fills the immutable session fields and primes
 * the cached statuses. Cached values are refreshed only by their update or get calls, and status
 * changes and disconnection are pushed to registered ControllerListener instances.
 */
package com.alvero.api;

import com.alvero.Constants;
import com.alvero.flags.ProfilerFlags;
import com.alvero.runtime.FrozenThreadInfo;
import com.alvero.runtime.Packet;
import com.alvero.runtime.PresentableException;
import com.alvero.runtime.StackTraceElementRes;
import com.alvero.runtime.ThreadInfoRes;
import com.alvero.runtime.TransferableSnapshotInfo;
import com.alvero.support.StringUtils;
import com.alvero.util.ArrayUtil;
import com.alvero.util.Asserts;
import com.alvero.util.IntRef;
import com.alvero.util.LongRef;
import com.alvero.util.ObjectRef;
import com.alvero.util.StringRef;
import com.alvero.util.Util;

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

public class ControllerImpl {
  /**
   * Carried as the cause of the PresentableException thrown when the constructor's handshake sees
   * a protocol version mismatch; mySessionName is filled on a best-effort basis from the agent's
   * reply, falling back to host:port when the reported name is blank.
   */
  public static class AgentVersionMismatchException extends IOException {
    @NotNull
    public String mySessionName = "";

    public AgentVersionMismatchException() {
      super("The application has been started with incompatible profiler agent version");
    }
  }

  /**
   * Thrown by readAndValidateSessionId when a reply carries a session id other than the one
   * recorded at connect time; the controller's myRestarted flag is set just before it is thrown.
   */
  public static class DifferentProfiledProcessRespondedException extends IOException {
    public DifferentProfiledProcessRespondedException() {
      super("A different process is now listening at the same host:port. The profiled application likely restarted.");
    }
  }

  /**
   * Receives a snapshot file as it streams in. Each call gets the total expected file length, a
   * buffer and the count of valid bytes at its start. The same buffer instance is passed on every
   * call and overwritten by the next read, so an implementation must consume or copy the bytes
   * before returning. An IOException from it is reported together with getTargetFile's absolute
   * path.
   */
  public static interface ChunkProcessor {
    void processNextChunk(long fileLength, byte[] chunk, int chunkSize) throws IOException;

    File getTargetFile();
  }

  /**
   * One request/response exchange on an already open connection; makeRequest supplies the streams
   * and converts anything thrown into a PresentableException.
   */
  private static interface Communication {
    void perform(DataInputStream input, DataOutputStream output) throws Exception;
  }

  /**
   * Builds a settings string in the comma-separated option syntax that startAllocationRecording
   * parses; for example (4096, 10, true) yields "sizeLimit=4096,recordEach=10,sampledStacks", and
   * with false the last option is left out.
   */
  @NotNull
  public static String composeAllocationRecordingSettings(int sizeLimit, int recordEach,
                                                          boolean sampledAllocationRecording) {
    return "sizeLimit=" + sizeLimit + ",recordEach=" + recordEach + (sampledAllocationRecording ? ",sampledStacks" : "");
  }

  /**
   * Frame maturity threshold passed to getFrozenThreads when cacheStatuses refreshes the
   * frozen-thread cache.
   */
  public static final int DEADLOCK_DETECTOR_FRAME_MATURITY_THRESHOLD_MS = 10000;

  /**
   * Read by index in the fire methods; addListener reports duplicates through Asserts.fail.
   */
  @NotNull
  private final ArrayList<ControllerListener> myListeners = new ArrayList<ControllerListener>();

  @NotNull
  protected final String myHost;

  protected final int myPort;

  @NotNull
  private final String myHostId;

  private final int myPid;

  @NotNull
  private final String mySessionName;

  private final long mySessionId;

  @NotNull
  private final String mySnapshotNameFormat;

  /**
   * Bit mask received during the handshake; hasCapabilities tests it against the requested bits.
   */
  private final long myCapabilities;

  @NotNull
  public String getActualHostAndPort() {
    // myRemoteHostAndPort, when non-null, overrides the configured address; otherwise the result
    // is the configured host, a colon and the port.
    return myRemoteHostAndPort != null ? myRemoteHostAndPort : (myHost + ":" + myPort);
  }

  @NotNull
  public String getActualHost() {
    // Takes the part before the colon of getActualHostAndPort, so a value of the form name:port
    // yields name.
    return StringUtils.substringBefore(getActualHostAndPort(), ':');
  }

  private final int myTelemetryLimit;

  @NotNull
  private final String myPossibleSnapshotDir;

  @NotNull
  private final String myAgentVersion;

  @Nullable
  public Object myProxy;

  @Nullable
  public String myRemoteHostAndPort;

  public boolean myRestarted;

  @Nullable
  public Boolean myIsLocalCached;

  @NotNull
  public final String myPlatform;

  /**
   * The cached fields below are written by update or get methods that cacheStatuses invokes during
   * construction; the getters named ...Cached return them without any network traffic.
   */
  private int myOomeDumperStatusCached;

  private AllocationRecordingSettings myAllocationRecordingSettingsCached;

  private PeriodicSnapshotTriggerStatus myPeriodicSnapshotTriggerStatusCached;

  @NotNull
  private String myTriggersCached = "";

  /**
   * Becomes true only after the constructor's whole handshake batch succeeds, and false through
   * setDisconnected.
   */
  private boolean myConnected;

  /**
   * Output stream of the connection currently open for this thread. makeRequest stores it only for
   * the duration of one top-level exchange; a nested makeRequest on the same thread finds it set
   * and reuses the connection instead of opening another.
   */
  private final ThreadLocal<DataOutputStream> myOutStream = new ThreadLocal<DataOutputStream>();

  /**
   * Input counterpart of myOutStream, bound and cleared together with it.
   */
  private final ThreadLocal<DataInputStream> myInStream = new ThreadLocal<DataInputStream>();

  // user event tables occupy indices 32..127
  private int myNextEventTableIndex = Constants.FIRST_USER_TABLE;

  /**
   * Description for each user event table, indexed by table index minus FIRST_USER_TABLE; a slot
   * stays null until updateEventTableInfo receives that table.
   */
  @NotNull
  private final String[] myEventTableDescriptions = new String[Constants.MAX_TABLE_COUNT - Constants.FIRST_USER_TABLE];

  /**
   * Null until cacheStatuses runs; getFrozenThreadsCached substitutes FrozenThreadInfo.EMPTY for
   * null.
   */
  private FrozenThreadInfo[] myFrozenThreadsCached;

  /**
   * Connect to the application that is being profiled. The application should be started with correct profiler agent
   * option with the 'port=<port>' parameter.
   *
   * @param host the host name (typically "localhost")
   * @param port a local port number specified in profiler agent startup parameters
   */

  public ControllerImpl(@NotNull String host, int port) throws PresentableException {
    // Host and port are stored before the range check, and a port outside 1..65535 aborts
    // construction before any connection attempt.
    myHost = host;
    myPort = port;

    if (port < 1 || port > 65535) {
      throw new PresentableException("Port number " + port + " is invalid. It must be in range 1-65535.");
    }

    // Timeouts come from system properties; a missing, unparseable, zero or negative value falls
    // back to 5000 ms for connecting and 30000 ms for reading. For example, a read property of
    // "-1" gives 30000. Both must be set before the first makeRequest below, which applies them to
    // the socket.
    Integer timeout = StringUtils.parseIntOrNull(System.getProperty("yk.controller.connect.timeout.ms", ""));
    myConnectTimeoutMs = timeout != null && timeout.intValue() > 0 ? timeout.intValue() : 5000;
    timeout = StringUtils.parseIntOrNull(System.getProperty("yk.controller.read.timeout.ms", ""));
    myReadTimeoutMs = timeout != null && timeout.intValue() > 0 ? timeout.intValue() : 30000;

    // Holders collect the handshake results from inside the anonymous classes, since the final
    // fields can only be assigned in the constructor body once the batch has completed.
    final ObjectRef<String> sessionName = new ObjectRef<String>();
    final ObjectRef<String> snapshotNameFormat = new ObjectRef<String>();
    final ObjectRef<String> hostId = new ObjectRef<String>();
    final ObjectRef<String> possibleSnapshotDir = new ObjectRef<String>();
    final ObjectRef<String> agentVersion = new ObjectRef<String>();
    final ObjectRef<String> platform = new ObjectRef<String>();
    final LongRef capabilities = new LongRef();
    final LongRef sessionId = new LongRef();
    final IntRef pid = new IntRef();
    final IntRef telemetryLimit = new IntRef();
    // Handshake, status priming and the platform query all run in one batch, so they share a
    // single connection. While it runs mySessionId is still 0, so readAndValidateSessionId skips
    // the session check for every one of these replies.
    runBatch(new Runnable() {
      public void run() {
        makeRequest(new Communication() {
          public void perform(@NotNull DataInputStream in, @NotNull DataOutputStream out) throws Exception {
            // The handshake reply is read in a fixed order: protocol version, agent version
            // string, then, only when the version matches, capabilities, session name, snapshot
            // name format, session id, host id, snapshot directory, pid and telemetry limit.
            Packet.writeHeader(out, 102400);
            Packet.flush(out);
            Packet.readHeaderWithStandardResponse(in);
            int version = Packet.readInt(in);
            agentVersion.setRef(Packet.readStringNotNull(in));
            if (version != 20190410) {
              // On mismatch the remaining layout is not relied upon: the code tries to skip one
              // long and read a session name for the exception, and any failure there is swallowed
              // so that the version error below is always what gets thrown.
              AgentVersionMismatchException exception = new AgentVersionMismatchException();
              try {
                Packet.readLong(in);
                exception.mySessionName = StringUtils.defaultIfBlank(Packet.readStringNotNull(in), myHost + ":" + myPort);
              } catch (Throwable t) {
                //might be incompatible completely
              }
              // Thrown directly as a PresentableException, which transformException passes through
              // unchanged, with the mismatch exception kept as its cause.
              throw new PresentableException(
                  "Cannot connect to the profiled application.\n" + "The application has been started with incompatible profiler agent version:\n\n"
                      + "Client version: AlveRo Java Profiler 2019.8-b126\n"
                      + "Agent version:  " + agentVersion.getRefNotNull(), exception);
            }
            capabilities.set(Packet.readLong(in));
            // Blank values are replaced by defaults: the session name by host:port and the
            // snapshot name format by a pattern with session-name and date placeholders.
            sessionName.setRef(StringUtils.defaultIfBlank(Packet.readStringNotNull(in), myHost + ":" + myPort));
            snapshotNameFormat.setRef(StringUtils.defaultIfBlank(Packet.readStringNotNull(in), "{sessionname}-{date}"));
            sessionId.set(Packet.readLong(in));
            hostId.setRef(Packet.readStringNotNull(in));
            possibleSnapshotDir.setRef(Packet.readStringNotNull(in));
            pid.set(Packet.readInt(in));
            telemetryLimit.set(Packet.readInt(in));
          }
        });
        // Runs on the same thread inside the batch, so every request made by cacheStatuses and
        // dispatchCommand reuses the handshake connection.
        cacheStatuses();
        platform.setRef(dispatchCommand("d_get_platform"));
      }
    });
    {
      // The batch has completed without an exception here, so every holder has been set and
      // getRefNotNull is expected to succeed.
      mySessionName = sessionName.getRefNotNull();
      mySnapshotNameFormat = snapshotNameFormat.getRefNotNull();
      myHostId = hostId.getRefNotNull();
      myCapabilities = capabilities.get();
      mySessionId = sessionId.get();
      myPid = pid.get();
      myTelemetryLimit = telemetryLimit.get();
      myPossibleSnapshotDir = possibleSnapshotDir.getRefNotNull();
      myAgentVersion = agentVersion.getRefNotNull();
      myPlatform = platform.getRefNotNull();
    }
    // Set last, so a controller whose construction threw is never marked connected.
    myConnected = true;
  }

  public final void cacheStatuses() {
    // Requests are issued one after another, each through makeRequest; outside a batch each one
    // opens its own connection. getStatus fires statusChanged to listeners when the value differs
    // from the previous cache.
    getStatus(); // cache
    updateOomeDumperStatus();
    updateEventTableInfo();
    updateAllocationRecordingSettings();
    getTriggers(); // cache
    updatePeriodicSnapshotTriggerStatus();
    myFrozenThreadsCached = getFrozenThreads(DEADLOCK_DETECTOR_FRAME_MATURITY_THRESHOLD_MS);
  }

  @NotNull
  public final String getPossibleSnapshotDir() {
    return myPossibleSnapshotDir;
  }

  /**
   * Non blocking method to check if profiled application is still connected
   *
   * @return true if application is connected and profiler agent is listening
   */
  public boolean isConnected() {
    return myConnected;
  }

  public void setDisconnected() {
    // Only the first call after connecting flips the flag and notifies listeners; later calls
    // return at once.
    if (!myConnected) return;
    myConnected = false;
    fireAgentDisconnected();
  }

  private void fireAgentDisconnected() {
    // Size is captured once before the loop, so listeners added during notification are not called
    // in this round.
    for (int i = 0, k = myListeners.size(); i < k; i++) {
      ControllerListener listener = myListeners.get(i);
      listener.agentDisconnected(this);
    }
  }

  private void makeRequest(@NotNull Communication communication) throws PresentableException {
    makeRequest(communication, false);
  }

  /**
   * If this thread already has both streams bound, communication runs on them unchanged. Otherwise
   * a socket is opened, its streams are wrapped, buffered and bound to the thread, communication
   * runs, and the streams are unbound and closed in nested finally blocks before the socket
   * closes. Every Throwable, including ones from communication, leaves as a PresentableException
   * via transformException.
   */
  private void makeRequest(@NotNull Communication communication, boolean longerReadTimeout) throws PresentableException {
    try {
      DataInputStream in = myInStream.get();
      DataOutputStream out = myOutStream.get();
      boolean openNew = in == null || out == null;
      if (openNew) {
        final Socket socket = new Socket();
        socket.connect(new InetSocketAddress(myHost, myPort), myConnectTimeoutMs);
        // The longer read timeout is four times the normal one, computed in long so the product
        // cannot overflow and then capped at Integer.MAX_VALUE; with the default 30000 ms that
        // gives 120000 ms. On a reused connection the timeout already set on the socket stays in
        // effect, so the flag changes nothing inside a batch.
        socket.setSoTimeout(longerReadTimeout ? Util.minInt((long)myReadTimeoutMs * 4, Integer.MAX_VALUE) : myReadTimeoutMs);
        try {
          out = new DataOutputStream(new BufferedOutputStream(wrapOutputStream(socket.getOutputStream())));
          // Binding the stream before communication runs is what lets nested makeRequest calls,
          // such as those inside runBatch, reuse this connection.
          myOutStream.set(out);
          try {
            in = new DataInputStream(new BufferedInputStream(wrapInputStream(socket.getInputStream())));
            myInStream.set(in);
            try {
              communication.perform(in, out);
            } finally {
              // Unbinding before closing makes a later request on this thread open a fresh
              // connection instead of finding closed streams.
              myInStream.set(null);
              in.close();
            }
          } finally {
            myOutStream.set(null);
            out.close();
          }
        } finally {
          socket.close();
        }
      } else {
        communication.perform(in, out);
      }
    } catch (Throwable exc) {
      throw transformException(exc);
    }
  }

  /**
   * Extension point applied to the raw socket stream below the buffering layer; the base
   * implementation returns the stream as is.
   */
  protected InputStream wrapInputStream(InputStream inputStream) {
    return inputStream;
  }

  protected OutputStream wrapOutputStream(OutputStream outputStream) {
    return outputStream;
  }

  @NotNull
  private PresentableException transformException(@NotNull Throwable exc) {
    // Mapping: an unknown host gets a host message; a PresentableException passes through
    // unchanged; an IOException whose message starts with "Connection refused" or "Connection
    // reset" gets the no-application message without a cause; anything else gets the same message
    // plus an incompatibility note, keeping the original as cause.
    if (exc instanceof UnknownHostException) {
      return new PresentableException("Cannot connect to host " + myHost);
    }
    if (exc instanceof PresentableException) {
      return (PresentableException) exc;
    }
    if (exc instanceof IOException) {
      String message = exc.getMessage();
      if (message != null && (message.startsWith("Connection refused") || message.startsWith("Connection reset"))) {
        return new PresentableException(
            "There's no application running at " + myHost + " with profiler agent configured to listen on port " + myPort);
      }
    }
    return new PresentableException("There's no application running at " + myHost + " with profiler agent configured to listen on port "
        + myPort + "\nor profiler agent is incompatible with current version of profiler", exc);
  }

  @NotNull
  public final String getHost() {
    return myHost;
  }

  public final int getPort() {
    return myPort;
  }

  /**
   * Get id of host where the profiled application is currently running.
   */
  @NotNull
  public String getHostId() {
    return myHostId;
  }

  public final void addListener(@NotNull ControllerListener l) {
    // A listener that is already registered is reported through Asserts.fail.
    if (myListeners.contains(l)) {
      Asserts.fail();
    }
    myListeners.add(l);
  }

  public final void removeListener(@NotNull ControllerListener l) {
    myListeners.remove(l);
  }

  private void fireAgentStatusChanged(long oldStatus, long newStatus) {
    for (int i = 0, k = myListeners.size(); i < k; i++) {
      ControllerListener listener = myListeners.get(i);
      listener.statusChanged(this, oldStatus, newStatus);
    }
  }

  /**
   * Perform a low level request to retrieve current status bits of profiled application. This method is not needed
   * by regular users of this class, instead use the high level methods provided.
   *
   * @return the status bits of type long
   */
  public final long getStatus() throws PresentableException {
    // Sends a bare request and stores the returned long through setStatusCached, which notifies
    // listeners only on a change; the value returned is that cache.
    makeRequest(new Communication() {
      public void perform(@NotNull DataInputStream in, @NotNull DataOutputStream out) throws IOException {
        Packet.writeHeader(out, 100000);
        Packet.flush(out);
        readHeaderWithStandardResponse(in);
        setStatusCached(Packet.readLong(in));
      }
    });
    return myStatusCached;
  }

  public final long getStatusCached() {
    return myStatusCached;
  }

  private void setStatusCached(long status) {
    // No event fires when the new status equals the cached one. The cache starts at 0, so the
    // first fetch notifies only if the agent reports a non-zero status.
    if (myStatusCached == status) return;
    long oldStatus = myStatusCached;
    myStatusCached = status;
    fireAgentStatusChanged(oldStatus, status);
  }

  /**
   * @return id of profiled application session
   */
  public final long getSessionId() {
    return mySessionId;
  }

  /**
   * @return name of profiled application session
   */
  @NotNull
  public final String getSessionName() {
    return mySessionName;
  }

  @NotNull
  public final String getSnapshotNameFormat() {
    return mySnapshotNameFormat;
  }

  private static boolean isValidCpuProfilingMode(long mode) {
    // sampling may be combined with the asynchronous sampling flags
    return (mode & ~0x60000L) == ProfilingModes.CPU_SAMPLING ||
           mode == ProfilingModes.CPU_TRACING || mode == ProfilerFlags.cpuCallCountingAndProfiling;
  }

  /**
   * A common method called by high level methods like {@link #startSampling(String)}. Typically you don't need to
   * call this one.
   *
   * @param mode     profiling mode
   * @param settings optional profiling settings
   */
  public final void startCpuProfiling(long mode, @Nullable String settings) {
    // Validation happens locally first, so an invalid mode throws IllegalArgumentException without
    // contacting the agent; settings may be null and is written as a nullable string.
    if (!isValidCpuProfilingMode(mode)) throw new IllegalArgumentException("Invalid mode: " + mode);
    makeRequest(new Communication() {
      public void perform(@NotNull DataInputStream in, @NotNull DataOutputStream out) throws IOException {
        Packet.writeHeader(out, 100301);
        Packet.writeLong(out, mode);
        Packet.writeStringNullable(out, settings);
        Packet.flush(out);
        readHeaderWithStandardResponse(in);
      }
    });
  }

  /**
   * Start CPU sampling.
   *
   * @param settings optional settings
   */
  public void startSampling(@Nullable String settings) {
    startCpuProfiling(ProfilingModes.CPU_SAMPLING, settings);
  }

  /**
   * Start asynchronous CPU sampling.
   *
   * @param settings optional settings
   */
  public void startAsyncSamplingCpu(@Nullable String settings) {
    // This literal mode must pass isValidCpuProfilingMode, or startCpuProfiling throws
    // IllegalArgumentException before any request.
    startCpuProfiling(131076L, settings);
  }

  /**
   * Start periodic asynchronous CPU sampling.
   *
   * @param settings optional settings
   */
  public void startAsyncSamplingPeriodic(@Nullable String settings) {
    // Same rule as above: the literal must pass isValidCpuProfilingMode, which masks the
    // asynchronous bits off and compares the rest with CPU_SAMPLING.
    startCpuProfiling(262148L, settings);
  }

  /**
   * Start tracing.
   *
   * @param settings optional settings
   */
  public void startTracing(@Nullable String settings) {
    startCpuProfiling(ProfilingModes.CPU_TRACING, settings);
  }

  /**
   * Start method call counting.
   */
  public void startCallCounting() {
    startCpuProfiling(ProfilerFlags.cpuCallCountingAndProfiling, null);
  }

  /**
   * Force re-instrumentation of methods in those classes that are already loaded and also have been loaded
   * before the profiler agent was attached to the application.
   */
  public final void retransformClassesLoadedBeforeAgentAttached() {
    // This is the only request in the class that passes true for the longer read timeout, which
    // applies when it opens its own connection.
    makeRequest(new Communication() {
      public void perform(@NotNull DataInputStream in, @NotNull DataOutputStream out) throws IOException {
        Packet.writeHeader(out, 105203);
        Packet.flush(out);
        readHeaderWithStandardResponse(in);
      }
    }, true);
  }

  /**
   * Stop CPU profiling.
   */
  public void stopCpuProfiling() {
    // Like the other parameterless commands, it sends just a header and succeeds when the standard
    // response and the session id check both pass; anything thrown while reading surfaces as a
    // PresentableException from makeRequest.
    makeRequest(new Communication() {
      public void perform(@NotNull DataInputStream in, @NotNull DataOutputStream out) throws IOException {
        Packet.writeHeader(out, 100400);
        Packet.flush(out);
        readHeaderWithStandardResponse(in);
      }
    });
  }

  /**
   * Clear results of previous CPU profiling/sampling measurements.
   */
  public void clearCpuData() {
    makeRequest(new Communication() {
      public void perform(@NotNull DataInputStream in, @NotNull DataOutputStream out) throws IOException {
        Packet.writeHeader(out, 103700);
        Packet.flush(out);
        readHeaderWithStandardResponse(in);
      }
    });
  }

  /**
   * Start collection of thread monitor uses statistics.
   */
  public final void startMonitorProfiling() {
    makeRequest(new Communication() {
      public void perform(@NotNull DataInputStream in, @NotNull DataOutputStream out) throws IOException {
        Packet.writeHeader(out, 102600);
        Packet.flush(out);
        readHeaderWithStandardResponse(in);
      }
    });
  }

  /**
   * Stop collection of thread monitor uses statistics.
   */
  public void stopMonitorProfiling() {
    makeRequest(new Communication() {
      public void perform(@NotNull DataInputStream in, @NotNull DataOutputStream out) throws IOException {
        Packet.writeHeader(out, 102700);
        Packet.flush(out);
        readHeaderWithStandardResponse(in);
      }
    });
  }

  /**
   * Start recording stack telemetry data.
   */
  public final void startStackTelemetry() {
    makeRequest(new Communication() {
      public void perform(@NotNull DataInputStream in, @NotNull DataOutputStream out) throws IOException {
        Packet.writeHeader(out, 104300);
        Packet.flush(out);
        readHeaderWithStandardResponse(in);
      }
    });
  }

  /**
   * Stop recording stack telemetry data.
   *
   */
  public void stopStackTelemetry() {
    makeRequest(new Communication() {
      public void perform(@NotNull DataInputStream in, @NotNull DataOutputStream out) throws IOException {
        Packet.writeHeader(out, 104400);
        Packet.flush(out);
        readHeaderWithStandardResponse(in);
      }
    });
  }

  /**
   * Start profiling of exceptions thrown.
   */
  public final void startExceptionProfiling() {
    makeRequest(new Communication() {
      public void perform(@NotNull DataInputStream in, @NotNull DataOutputStream out) throws IOException {
        Packet.writeHeader(out, 104500);
        Packet.flush(out);
        readHeaderWithStandardResponse(in);
      }
    });
  }

  /**
   * Stop profiling of exceptions thrown.
   */
  public void stopExceptionProfiling() {
    makeRequest(new Communication() {
      public void perform(@NotNull DataInputStream in, @NotNull DataOutputStream out) throws IOException {
        Packet.writeHeader(out, 104600);
        Packet.flush(out);
        readHeaderWithStandardResponse(in);
      }
    });
  }

  /**
   * Clear results to date of monitor usage monitoring.
   */
  public void clearMonitorData() {
    makeRequest(new Communication() {
      public void perform(@NotNull DataInputStream in, @NotNull DataOutputStream out) throws IOException {
        Packet.writeHeader(out, 103800);
        Packet.flush(out);
        readHeaderWithStandardResponse(in);
      }
    });
  }

  /**
   * Clear results to date of exception profiling.
   */
  public void clearExceptions() {
    makeRequest(new Communication() {
      public void perform(@NotNull DataInputStream in, @NotNull DataOutputStream out) throws IOException {
        Packet.writeHeader(out, 104200);
        Packet.flush(out);
        readHeaderWithStandardResponse(in);
      }
    });
  }

  /**
   * Clear the specified event tables.
   */
  public void clearEventTables(@NotNull List<? extends String> tableNames) {
    // Names are copied into a new list and joined into one string with a newline separator, the
    // same separator getTopEventTableNames splits on.
    final String namesList = StringUtils.joinListWithPrefix("", new ArrayList<String>(tableNames), "\n", false);

    makeRequest(new Communication() {
      public void perform(@NotNull DataInputStream in, @NotNull DataOutputStream out) throws IOException {
        Packet.writeHeader(out, 105800);
        Packet.writeStringNotNull(out, namesList);
        Packet.flush(out);
        readHeaderWithStandardResponse(in);
      }
    });
  }

  @NotNull
  public String[] getTopEventTableNames() {
    final ObjectRef<String[]> topTableNames = new ObjectRef<String[]>();
    makeRequest(new Communication() {
      public void perform(@NotNull DataInputStream in, @NotNull DataOutputStream out) throws IOException {
        Packet.writeHeader(out, 105900);
        Packet.flush(out);
        readHeaderWithStandardResponse(in);
        String list = Packet.readStringNotNull(in);
        // An empty string maps explicitly to an empty array, because String.split on "" would
        // yield a one-element array holding "".
        topTableNames.setRef(list.isEmpty() ? ArrayUtil.EMPTY_STRING_ARRAY : list.split("\n"));
      }
    });
    return topTableNames.getRefNotNull();
  }

  public void startAllocationRecording(@Nullable String settings) {
    // Defaults apply when settings is null or leaves an option out: recordEach 10, sizeLimit 4096,
    // exact-stack mode. Options are split on commas or newlines, trimmed, and blanks are skipped;
    // a later mode option overrides an earlier one. For example "sampledStacks, sizeLimit=1024"
    // gives sampled mode, sizeLimit 1024 and recordEach 10. An unknown option or a bad number
    // throws IllegalArgumentException before anything is sent.
    int recordEach = 10;
    int sizeLimit = 4096;
    long mode = ProfilingModes.ALLOCATION_RECORDING;
    if (settings != null) {
      for (String optionRaw : settings.split("[\n,]")) {
        String option = optionRaw.trim();
        if (option.isEmpty()) continue;
        if ("exactStacks".equals(option)) {
          mode = ProfilingModes.ALLOCATION_RECORDING;
        } else if ("sampledStacks".equals(option)) {
          mode = ProfilerFlags.allocationSampled;
        } else if ("counting".equals(option)) {
          mode = ProfilerFlags.allocationObjectCountingRecording;
        } else if (option.startsWith("sizeLimit=")) {
          Integer value = StringUtils.parseIntOrNull(StringUtils.removePrefix(option, "sizeLimit="));
          // sizeLimit accepts any parsable int, negative values included; only recordEach is
          // range-checked.
          if (value == null) throw new IllegalArgumentException("invalid 'sizeLimit': should be a number");
          sizeLimit = value;
        } else if (option.startsWith("recordEach=")) {
          Integer value = StringUtils.parseIntOrNull(StringUtils.removePrefix(option, "recordEach="));
          if (value == null || value < 0) {
            throw new IllegalArgumentException("invalid 'recordEach': should be a number >= 0");
          }
          recordEach = value;
        } else {
          throw new IllegalArgumentException("unexpected option '" + option + "'");
        }
      }
    }
    // Final copies for the anonymous class; the wire order is recordEach, then sizeLimit, then
    // mode.
    final int finalRecordEach = recordEach;
    final int finalSizeLimit = sizeLimit;
    final long finalMode = mode;
    makeRequest(new Communication() {
      public void perform(@NotNull DataInputStream in, @NotNull DataOutputStream out) throws IOException {
        Packet.writeHeader(out, 100106);
        Packet.writeInt(out, finalRecordEach);
        Packet.writeInt(out, finalSizeLimit);
        Packet.writeLong(out, finalMode);
        Packet.flush(out);
        readHeaderWithStandardResponse(in);
      }
    });
  }

  public void stopAllocationRecording() {
    makeRequest(new Communication() {
      public void perform(@NotNull DataInputStream in, @NotNull DataOutputStream out) throws IOException {
        Packet.writeHeader(out, 100200);
        Packet.flush(out);
        readHeaderWithStandardResponse(in);
      }
    });
  }

  public void clearAllocationData() {
    makeRequest(new Communication() {
      public void perform(@NotNull DataInputStream in, @NotNull DataOutputStream out) throws IOException {
        Packet.writeHeader(out, 103900);
        Packet.flush(out);
        readHeaderWithStandardResponse(in);
      }
    });
  }

  /**
   * Request garbage collection synchronously.
   *
   * @return v[0] - number of garbage collected objects, 0 if not available
   * v[1] - amount of collected data, bytes, 0 if not available
   */
  @NotNull
  public final long[] forceGc() {
    // Filled in place by the communication, with both values read in order from the reply.
    final long[] result = new long[2];
    makeRequest(new Communication() {
      public void perform(@NotNull DataInputStream in, @NotNull DataOutputStream out) throws IOException {
        Packet.writeHeader(out, 100500);
        Packet.flush(out);
        readHeaderWithStandardResponse(in);
        result[0] = Packet.readLong(in);
        result[1] = Packet.readLong(in);
      }
    });
    return result;
  }

  /**
   * Send a message with the given category, text and detail to the profiled application.
   */
  public void message(@NotNull String category, @NotNull String messageText, @NotNull String detail) {
    makeRequest(new Communication() {
      public void perform(@NotNull DataInputStream in, @NotNull DataOutputStream out) throws IOException {
        Packet.writeHeader(out, 104800);
        Packet.writeStringNotNull(out, category);
        Packet.writeStringNotNull(out, messageText);
        Packet.writeStringNotNull(out, detail);
        Packet.flush(out);
        readHeaderWithStandardResponse(in);
      }
    });
  }

  /**
   * @return state of out of memory exception heap dumper
   */
  public int getOomeDumperStatusCached() {
    return myOomeDumperStatusCached;
  }

  @NotNull
  public FrozenThreadInfo[] getFrozenThreadsCached() {
    // Never returns null: the empty constant stands in until cacheStatuses has run.
    return myFrozenThreadsCached != null ? myFrozenThreadsCached : FrozenThreadInfo.EMPTY;
  }

  /**
   * @param capabilities capability mask
   * @return true if profiled application supports any of the specified capabilities
   */
  public boolean hasCapabilities(long capabilities) {
    // True when at least one requested bit is present; with capabilities 0b0110,
    // hasCapabilities(0b0011) is true and hasCapabilities(0b1001) is false.
    return (myCapabilities & capabilities) != 0;
  }

  public boolean isAttachMode() {
    return hasCapabilities(1024L);
  }

  /**
   * Capture a snapshot in the profiled application.
   *
   * @return full path of created snapshot
   */
  @NotNull
  public final String captureSnapshot(final long snapshotFlags,
                                      @Nullable final String remotePath,
                                      @Nullable final String remoteSnapshotFormat,
                                      @Nullable final ProgressListener progress) {
    // Null remotePath and format are sent as empty strings. The reply may start with any number of
    // progress packets, each carrying a percentage in 0..99 that is forwarded to progress when one
    // is given; the first non-progress packet must be of type 1 and is followed by the session id
    // and the path of the created snapshot.
    final StringRef result = new StringRef();
    makeRequest(new Communication() {
      public void perform(@NotNull DataInputStream in, @NotNull DataOutputStream out) throws IOException {
        Packet.writeHeader(out, 104006);
        Packet.writeLong(out, snapshotFlags);
        Packet.writeStringNotNull(out, remotePath != null ? remotePath : "");
        Packet.writeStringNotNull(out, remoteSnapshotFormat != null ? remoteSnapshotFormat : "");
        Packet.flush(out);

        int packetType;
        while (true) {
          // readHeader is used here instead of readHeaderWithStandardResponse because the packet
          // type must be inspected to tell progress packets from the final response.
          packetType =
              Packet.readHeader(in, "Communication with the profiled application failed.\nThe profiled application has been started with profiler agent\nincompatible with the current version of the profiler.");
          // progress packets precede the final response
          if (packetType != 100600) {
            break;
          }

          int percents = Packet.readInt(in);
          // 100 is not accepted; any value outside 0..99 aborts the capture with a
          // PresentableException.
          if (percents < 0 || percents > 99) {
            throw new PresentableException(
                "Communication with the profiled application failed.\nThe agent has returned incorrect data.",
                "Wrong percents: " + percents);
          }

          if (progress != null) {
            progress.update(percents);
          }
        }

        if (packetType != 1) {
          throw new PresentableException(
              "Communication with the profiled application failed.\nThe agent has returned incorrect data.",
              "Unexpected packet type: " + packetType);
        }

        // The session id is checked only once, on the final packet after the progress stream.
        readAndValidateSessionId(in);
        result.setRef(Packet.readStringNotNull(in));
      }
    });

    return result.getRefNotNull();
  }

  /**
   * Transfer snapshot data via network.
   *
   * @param remoteSnapshotPath a full remote path of snapshot file to transfer
   * @param chunkProcessor     handler for transferred data
   * @param compress           enable stream compression
   */
  public final void transferSnapshot(@NotNull String remoteSnapshotPath,
                                     @NotNull ChunkProcessor chunkProcessor,
                                     boolean compress) {
    // Both paths send the remote path, read the standard response and a positive file length, then
    // feed the file to chunkProcessor; they differ in packet type and in whether the payload is
    // inflated.
    if (compress) {
      transferSnapshotCompressed(remoteSnapshotPath, chunkProcessor);
    } else {
      transferSnapshotUncompressed(remoteSnapshotPath, chunkProcessor);
    }
  }

  private void transferSnapshotUncompressed(@NotNull final String remoteSnapshotPath,
                                            @NotNull final ChunkProcessor chunkProcessor) {
    makeRequest(new Communication() {
      public void perform(@NotNull DataInputStream in, @NotNull DataOutputStream out) throws IOException {
        Packet.writeHeader(out, 101000);
        Packet.writeStringNotNull(out, remoteSnapshotPath);
        Packet.flush(out);

        readHeaderWithStandardResponse(in);

        // A length of zero or less is rejected, so an empty file cannot be transferred this way.
        long fileLength = Packet.readLong(in);
        if (fileLength <= 0) {
          throw new PresentableException(
              "Communication with the profiled application failed.\nThe agent has returned incorrect data.",
              "Wrong file length: " + fileLength);
        }
        // Example: for a 100000 byte file where each read fills the 65536 byte buffer, chunks of
        // 65536 and then 34464 bytes arrive, bytesReceived reaches 100000 and the loop breaks
        // without waiting for the end of the stream.
        long bytesReceived = 0;

        // Reused for every chunk, so chunkProcessor receives the same array on each call.
        byte[] buf = new byte[65536];
        int count;

        // Reading stops at end of stream or once exactly fileLength bytes have arrived; any excess
        // fails the transfer, and so does an end of stream before fileLength bytes.
        while ((count = Packet.readBytes(in, buf)) != -1) {
          if (bytesReceived + count > fileLength) {
            throw new PresentableException(
                "Communication with the profiled application failed.\nThe agent has returned incorrect data.",
                "Too long stream");
          }
          bytesReceived += count;

          try {
            chunkProcessor.processNextChunk(fileLength, buf, count);
          } catch (IOException e) {
            throw new PresentableException("Error writing file " + chunkProcessor.getTargetFile().getAbsolutePath(), e);
          }

          // Stops as soon as the announced length is reached instead of reading on until the
          // stream ends.
          if (bytesReceived == fileLength) {
            break;
          }
        }
        if (bytesReceived != fileLength) {
          throw new PresentableException(
              "Communication with the profiled application failed.\nThe agent has returned incorrect data.",
              "Too short stream");
        }
      }
    });
  }

  private void transferSnapshotCompressed(@NotNull final String remoteSnapshotPath,
                                          @NotNull final ChunkProcessor chunkProcessor) {
    makeRequest(new Communication() {
      public void perform(@NotNull DataInputStream in, @NotNull DataOutputStream out) throws IOException {
        Packet.writeHeader(out, 101001);
        Packet.writeStringNotNull(out, remoteSnapshotPath);
        Packet.flush(out);

        readHeaderWithStandardResponse(in);

        long fileLength = Packet.readLong(in);
        if (fileLength <= 0) {
          throw new PresentableException(
              "Communication with the profiled application failed.\nThe agent has returned incorrect data.",
              "Wrong file length: " + fileLength);
        }
        long bytesReceived = 0;

        // Inflater(true) expects raw deflate data without a zlib header or checksum; end() in the
        // finally block releases its native resources on every path.
        Inflater decompresser = new Inflater(true);
        try {
          byte[] rawBuf = new byte[65536];
          // The output buffer is twice the raw input size, and inflate is called repeatedly until
          // it returns 0, so a chunk that expands further is drained over several rounds.
          byte[] buf = new byte[2 * rawBuf.length];

          // Each outer iteration handles one compressed block and resets the inflater first, so
          // every block is decoded as an independent deflate stream. The transfer ends when the
          // inflated byte count equals fileLength exactly; overshooting throws.
          while (bytesReceived != fileLength) {
            decompresser.reset();
            int count;

            // each block is a sequence of compressed chunks terminated by a zero length
            while ((count = Packet.readInt(in)) != 0) {
              // Each chunk is preceded by its length as an int; readFully waits for all count
              // bytes or throws at end of stream.
              in.readFully(rawBuf, 0, count);

              decompresser.setInput(rawBuf, 0, count);
              try {
                while ((count = decompresser.inflate(buf, 0, buf.length)) != 0) {
                  if (bytesReceived + count > fileLength) {
                    throw new PresentableException(
                        "Communication with the profiled application failed.\nThe agent has returned incorrect data.",
                        "Too long stream");
                  }
                  bytesReceived += count;

                  try {
                    chunkProcessor.processNextChunk(fileLength, buf, count);
                  } catch (IOException e) {
                    throw new PresentableException(
                        "Error writing file " + chunkProcessor.getTargetFile().getAbsolutePath(), e);
                  }
                }
              } catch (DataFormatException e) {
                throw new PresentableException("Error reading compressed data stream", e);
              }
            }
          }
        } finally {
          decompresser.end();
        }
      }
    });
  }

  /**
   * The reply carries recordEach then sizeLimit, the same order startAllocationRecording sends
   * them; the recording mode is not part of the cached settings.
   */
  private void updateAllocationRecordingSettings() {
    makeRequest(new Communication() {
      public void perform(@NotNull DataInputStream in, @NotNull DataOutputStream out) throws IOException {
        Packet.writeHeader(out, 104103);
        Packet.flush(out);
        readHeaderWithStandardResponse(in);
        int recordEach = Packet.readInt(in);
        int sizeLimit = Packet.readInt(in);
        myAllocationRecordingSettingsCached = new AllocationRecordingSettings(recordEach, sizeLimit);
      }
    });
  }

  @NotNull
  public AllocationRecordingSettings getAllocationRecordingSettingsCached() {
    // Assigned only by updateAllocationRecordingSettings, which cacheStatuses calls during
    // construction.
    return myAllocationRecordingSettingsCached;
  }

  public void getJvmThreadDump(final ObjectRef<ThreadInfoRes[]> threadDump) {
    makeRequest(new Communication() {
      public void perform(@NotNull DataInputStream in, @NotNull DataOutputStream out) throws IOException {
        Packet.writeHeader(out, 101300);
        Packet.flush(out);
        readHeaderWithStandardResponse(in);

        // The leading long of the reply is read and discarded.
        Packet.readLong(in);

        int infoCount = Packet.readCount(in);
        // The array is handed to threadDump before it is filled. Threads are stored from the last
        // index down, so for three threads A, B, C in the reply the array ends up as C, B, A;
        // frames within each stack keep reply order.
        ThreadInfoRes[] result = new ThreadInfoRes[infoCount];
        threadDump.setRef(result);

        for (int i = infoCount - 1; i >= 0; i--) {
          long threadId = Packet.readLong(in);
          String threadName = Packet.readStringNotNull(in);
          String lockName = Packet.readStringNullable(in);
          long lockOwnerId = Packet.readLong(in);
          int threadState = Packet.readInt(in);
          boolean inNative = Packet.readBoolean(in);
          int stackTraceElementCount = Packet.readCount(in);

          StackTraceElementRes[] stack = new StackTraceElementRes[stackTraceElementCount];
          for (int j = 0; j < stackTraceElementCount; j++) {
            String className = Packet.readStringNotNull(in);
            String methodName = Packet.readStringNotNull(in);
            String sourceFileName = Packet.readStringNullable(in);
            int sourceLine = Packet.readInt(in);
            stack[j] = new StackTraceElementRes(className, methodName, sourceFileName, sourceLine);
          }
          result[i] = new ThreadInfoRes(threadId, threadName, lockName, lockOwnerId, threadState, inNative, stack);
        }
      }
    });
  }

  /**
   * Retrieve current state of out of memory exception heap dumper and cache it.
   */
  private void updateOomeDumperStatus() {
    makeRequest(new Communication() {
      public void perform(@NotNull DataInputStream in, @NotNull DataOutputStream out) throws IOException {
        Packet.writeHeader(out, 101700);
        Packet.flush(out);
        readHeaderWithStandardResponse(in);
        // Stored as the raw int from the reply; getOomeDumperStatusCached returns it unchanged.
        myOomeDumperStatusCached = Packet.readInt(in);
      }
    });
  }

  /**
   * The request carries myNextEventTableIndex, one past the highest table index received so far.
   * The reply is index/description pairs terminated by -1, and an index outside the user range
   * throws IOException, which makeRequest converts. Example: starting from FIRST_USER_TABLE,
   * receiving FIRST_USER_TABLE + 3 and then -1 stores that description in slot 3 and moves the
   * next index to FIRST_USER_TABLE + 4.
   */
  public void updateEventTableInfo() {
    makeRequest(new Communication() {
      public void perform(@NotNull DataInputStream in, @NotNull DataOutputStream out) throws IOException {
        Packet.writeHeader(out, 104700);
        Packet.writeInt(out, myNextEventTableIndex);
        Packet.flush(out);

        readHeaderWithStandardResponse(in);

        while (true) {
          int index = Packet.readInt(in);
          if (index == -1) {
            break;
          }
          if (index < Constants.FIRST_USER_TABLE || index >= Constants.MAX_TABLE_COUNT) {
            throw new IOException("Invalid table index: " + index);
          }
          myEventTableDescriptions[index - Constants.FIRST_USER_TABLE] = Packet.readStringNotNull(in);
          // Math.max keeps the index from moving backwards when tables arrive out of order or
          // repeat.
          myNextEventTableIndex = Math.max(myNextEventTableIndex, index + 1);
        }
      }
    });
  }

  public String getEventTableDescription(int index) {
    // Same range check as updateEventTableInfo; a valid index that has not been received yet
    // returns null.
    if (index < Constants.FIRST_USER_TABLE || index >= Constants.MAX_TABLE_COUNT) {
      throw new IllegalArgumentException("Invalid table index: " + index);
    }
    return myEventTableDescriptions[index - Constants.FIRST_USER_TABLE];
  }

  /**
   * Mark start of new generation.
   */
  public void advanceGeneration(@NotNull final String description) {
    makeRequest(new Communication() {
      public void perform(@NotNull DataInputStream in, @NotNull DataOutputStream out) throws IOException {
        Packet.writeHeader(out, 102301);
        Packet.writeStringNotNull(out, description);
        Packet.flush(out);

        readHeaderWithStandardResponse(in);
      }
    });
  }

  /**
   * Sends a batch-start header, runs runnable on this thread while the connection is bound, then
   * sends a batch-end header; no response is read for either header here. Each makeRequest called
   * by runnable on the same thread reuses this connection, while calls from other threads open
   * their own. If runnable throws, the end header is not sent and makeRequest closes the
   * connection.
   */
  public void runBatch(@NotNull final Runnable runnable) {
    makeRequest(new Communication() {
      public void perform(DataInputStream in, @NotNull DataOutputStream out) throws Exception {
        Packet.writeHeader(out, 103300);
        Packet.flush(out);

        runnable.run();

        Packet.writeHeader(out, 103400);
        Packet.flush(out);
      }
    });
  }

  /**
   * For each bit set in tableMask, from bit 0 up to 31, the updater's modification stamp for that
   * table follows the mask; for mask 0b101 the request carries the mask, the stamp for table 0 and
   * then the stamp for table 2. Decoding the reply is left entirely to updater.updateTables.
   */
  public void updateDatabaseTables(final int tableMask, @NotNull final TableUpdater updater) {
    makeRequest(new Communication() {
      public void perform(@NotNull DataInputStream in, @NotNull DataOutputStream out) throws Exception {
        Packet.writeHeader(out, 103501);
        Packet.writeInt(out, tableMask);
        for (int b = 0; b < 32; b++) {
          // For b = 31, 1 << b is Integer.MIN_VALUE, which still isolates the sign bit, so all 32
          // bits are covered.
          if ((tableMask & 1 << b) != 0) {
            Packet.writeInt(out, updater.getModificationStamp(b));
          }
        }
        Packet.flush(out);

        readHeaderWithStandardResponse(in);
        updater.updateTables(in);
      }
    });
  }

  /**
   * Collect the statistics about database tables.
   */
  @NotNull
  public String getDatabaseStatistics() {
    final StringRef result = new StringRef();
    makeRequest(new Communication() {
      public void perform(DataInputStream in, @NotNull DataOutputStream out) throws Exception {
        Packet.writeHeader(out, 103600);
        Packet.flush(out);

        readHeaderWithStandardResponse(in);
        result.setRef(Packet.readStringNotNull(in));
      }
    });
    return result.getRefNotNull();
  }

  /**
   * Obtain state and activity mode of all profiling probes.
   */
  @NotNull
  public HashMap<String, ProbeActivityMode> getProbes() {
    // The reply is class-name/mode pairs ended by a null name; each raw mode must equal the
    // myValue of some ProbeActivityMode, or the whole call fails.
    final HashMap<String, ProbeActivityMode> result = new HashMap<String, ProbeActivityMode>();
    makeRequest(new Communication() {
      public void perform(@NotNull DataInputStream in, @NotNull DataOutputStream out) throws IOException {
        Packet.writeHeader(out, 104900);
        Packet.flush(out);
        readHeaderWithStandardResponse(in);
        while (true) {
          String className = Packet.readStringNullable(in);
          if (className == null) {
            break;
          }
          int rawMode = Packet.readInt(in);
          ProbeActivityMode mode = null;
          for (ProbeActivityMode m : ProbeActivityMode.values()) {
            if (m.myValue == rawMode) {
              mode = m;
              break;
            }
          }
          if (mode == null) {
            throw new PresentableException(
                "Communication failed.\n" + "The response contains incorrect data.", "Unexpected probe activity mode: " + rawMode);
          }
          // Internal probes are left out of the result: builtin-package classes whose names end in
          // "Support", the builtin Messages class, and everything in the two further probe
          // packages named here. A builtin class whose name does not end in "Support" is kept.
          if ((!className.startsWith("com.alvero.probes.builtin.") || !className.endsWith("Support"))
              && !className.equals("com.alvero.probes.builtin.Messages") && !className.startsWith("com.alvero.probes.youmonitor.")
              && !className.startsWith("com.alvero.probes.triggers.")) {
            result.put(className, mode);
          }
        }
      }
    });
    return result;
  }

  public void setProbes(final HashMap<String, ProbeActivityMode> probeClassName2mode) {
    // Null keys and values are rejected before any request, so an invalid map sends nothing to the
    // agent.
    for (Map.Entry<String, ProbeActivityMode> entry : probeClassName2mode.entrySet()) {
      String cls = entry.getKey();
      ProbeActivityMode activityMode = entry.getValue();
      if (cls == null) throw new IllegalArgumentException("the map contains null keys");
      if (activityMode == null) throw new IllegalArgumentException("the map contains null values");
    }

    makeRequest(new Communication() {
      public void perform(@NotNull DataInputStream in, @NotNull DataOutputStream out) throws IOException {
        Packet.writeHeader(out, 105000);
        // Sent as a count followed by name and mode-value pairs, in the map's iteration order.
        Packet.writeCount(out, probeClassName2mode.size());
        for (Map.Entry<String, ProbeActivityMode> entry : probeClassName2mode.entrySet()) {
          Packet.writeStringNotNull(out, entry.getKey());
          Packet.writeInt(out, entry.getValue().myValue);
        }
        Packet.flush(out);
        readHeaderWithStandardResponse(in);
      }
    });
  }

  @NotNull
  public String getTriggers() {
    makeRequest(new Communication() {
      public void perform(@NotNull DataInputStream in, @NotNull DataOutputStream out) throws IOException {
        Packet.writeHeader(out, 105400);
        Packet.flush(out);
        readHeaderWithStandardResponse(in);
        // The fetched description replaces the cache, which getTriggersCached then returns without
        // a request.
        myTriggersCached = Packet.readStringNotNull(in);
      }
    });

    return myTriggersCached;
  }

  @NotNull
  public String getTriggersCached() {
    return myTriggersCached;
  }

  public void setTriggers(@NotNull final String triggersDescription, final boolean append) {
    // This method does not refresh myTriggersCached, so getTriggersCached keeps the old value
    // until getTriggers is called again.
    makeRequest(new Communication() {
      public void perform(@NotNull DataInputStream in, @NotNull DataOutputStream out) throws IOException {
        Packet.writeHeader(out, 105500);
        Packet.writeStringNotNull(out, triggersDescription);
        Packet.writeBoolean(out, append);
        Packet.flush(out);
        readHeaderWithStandardResponse(in);
      }
    });
  }

  /**
   * Capture a snapshot with the given flags every periodSec seconds; 0 turns the trigger off.
   */
  public void setPeriodicSnapshotTrigger(final int periodSec, final long snapshotFlags) {
    makeRequest(new Communication() {
      public void perform(@NotNull DataInputStream in, @NotNull DataOutputStream out) throws IOException {
        Packet.writeHeader(out, 106100);
        Packet.writeInt(out, periodSec);
        Packet.writeLong(out, snapshotFlags);
        Packet.flush(out);
        readHeaderWithStandardResponse(in);
      }
    });
  }

  private void updatePeriodicSnapshotTriggerStatus() {
    makeRequest(new Communication() {
      public void perform(@NotNull DataInputStream in, @NotNull DataOutputStream out) throws IOException {
        Packet.writeHeader(out, 106200);
        Packet.flush(out);
        readHeaderWithStandardResponse(in);
        // Cached as the pair of period in seconds and snapshot flags, the same two values
        // setPeriodicSnapshotTrigger sends.
        int periodSec = Packet.readInt(in);
        long snapshotFlags = Packet.readLong(in);
        myPeriodicSnapshotTriggerStatusCached = new PeriodicSnapshotTriggerStatus(periodSec, snapshotFlags);
      }
    });
  }

  @NotNull
  public PeriodicSnapshotTriggerStatus getPeriodicSnapshotTriggerStatusCached() {
    // Assigned through cacheStatuses; setPeriodicSnapshotTrigger does not update it, so it
    // reflects a change only after updatePeriodicSnapshotTriggerStatus runs again.
    return myPeriodicSnapshotTriggerStatusCached;
  }

  /**
   * Capture a memory snapshot when the used heap reaches the given percent; 0 turns it off.
   */
  public void setUsedMemoryThreshold(final int usedHeapPercent) {
    makeRequest(new Communication() {
      public void perform(@NotNull DataInputStream in, @NotNull DataOutputStream out) throws IOException {
        Packet.writeHeader(out, 106300);
        Packet.writeInt(out, usedHeapPercent);
        Packet.flush(out);
        readHeaderWithStandardResponse(in);
      }
    });
  }

  public int getUsedMemoryThreshold() {
    // Fetched from the agent on every call; nothing is cached for this value.
    final IntRef result = new IntRef();
    makeRequest(new Communication() {
      public void perform(@NotNull DataInputStream in, @NotNull DataOutputStream out) throws IOException {
        Packet.writeHeader(out, 106400);
        Packet.flush(out);
        readHeaderWithStandardResponse(in);
        result.set(Packet.readInt(in));
      }
    });
    return result.get();
  }

  public void registerAndLoadProbesByBytecode(@NotNull final byte[][] probesBytecode) {
    makeRequest(new Communication() {
      public void perform(@NotNull DataInputStream in, @NotNull DataOutputStream out) throws IOException {
        Packet.writeHeader(out, 105300);
        // Each bytecode array is sent as its length and bytes; a null entry becomes a zero length
        // with no payload, so the count still matches the array length.
        Packet.writeCount(out, probesBytecode.length);
        for (byte[] b : probesBytecode) {
          if (b == null) {
            Packet.writeCount(out, 0);
          } else {
            Packet.writeCount(out, b.length);
            Packet.writeBytes(out, b, b.length);
          }
        }
        Packet.flush(out);
        readHeaderWithStandardResponse(in);
      }
    });
  }

  @NotNull
  public final List<? extends TransferableSnapshotInfo> getTransferableSnapshots() {
    final ArrayList<TransferableSnapshotInfo> result = new ArrayList<TransferableSnapshotInfo>();
    makeRequest(new Communication() {
      public void perform(@NotNull DataInputStream in, @NotNull DataOutputStream out) throws IOException {
        Packet.writeHeader(out, 105601);
        Packet.flush(out);
        readHeaderWithStandardResponse(in);

        // Each entry carries path, flags, size, a timestamp and one more long that is read and
        // discarded only to stay aligned with the next entry.
        int count = Packet.readCount(in);
        for (int i = 0; i < count; i++) {
          String localPath = Packet.readStringNotNull(in);
          int flags = Packet.readInt(in);
          long fileSize = Packet.readLong(in);
          long uiTimestamp = Packet.readLong(in);
          Packet.readLong(in);
          result.add(new TransferableSnapshotInfo(localPath, flags, fileSize, uiTimestamp));
        }
      }
    });
    return result;
  }

  @NotNull
  public FrozenThreadInfo[] getFrozenThreads(long frameMaturityThresholdMs) {
    final ArrayList<FrozenThreadInfo> result = new ArrayList<FrozenThreadInfo>();
    makeRequest(new Communication() {
      public void perform(@NotNull DataInputStream in, @NotNull DataOutputStream out) throws IOException {
        Packet.writeHeader(out, 105700);
        Packet.writeLong(out, frameMaturityThresholdMs);
        Packet.flush(out);
        readHeaderWithStandardResponse(in);

        // The entry count here is read as a plain int rather than through readCount; each entry
        // then holds two ints and an uptime value in nanoseconds.
        int count = Packet.readInt(in);
        for (int i = 0; i < count; i++) {
          int trn = Packet.readInt(in);
          int frame = Packet.readInt(in);
          long lastChangeUptimeNs = Packet.readLong(in);
          result.add(new FrozenThreadInfo(trn, frame, lastChangeUptimeNs));
        }
      }
    });
    return result.toArray(FrozenThreadInfo.EMPTY);
  }

  public final void clearCharts() {
    dispatchCommand("d_clear_charts");
  }

  @NotNull
  public final String getVmInfo() {
    return dispatchCommand("d_getVmInfo");
  }

  public final long getTotalCreatedObjectCount() {
    // An unparseable reply yields 0 instead of an exception.
    Long count = StringUtils.parseLongOrNull(dispatchCommand("d_get_total_created_object_count"));
    return count != null ? count : 0;
  }

  public final long getTotalCreatedObjectSize() {
    Long size = StringUtils.parseLongOrNull(dispatchCommand("d_get_total_created_object_size"));
    return size != null ? size : 0;
  }

  @NotNull
  private String dispatchCommand(@NotNull final String command) {
    final StringRef value = new StringRef();
    makeRequest(new Communication() {
      public void perform(@NotNull DataInputStream in, @NotNull DataOutputStream out) throws IOException {
        Packet.writeHeader(out, 106000);
        Packet.writeStringNotNull(out, command);
        Packet.flush(out);
        readHeaderWithStandardResponse(in);
        value.setRef(Packet.readStringNotNull(in));
      }
    });
    return value.getRefNotNull();
  }

  @NotNull
  public String getAgentVersion() {
    return myAgentVersion;
  }

  public int getPid() {
    return myPid;
  }

  public int getTelemetryLimit() {
    return myTelemetryLimit;
  }

  /**
   * Hooks are stored here and run only by executeOnCloseHooks.
   */
  private final ArrayList<Runnable> myOnCloseHooks = new ArrayList<Runnable>();

  public void addOnCloseHook(@NotNull Runnable runnable) {
    myOnCloseHooks.add(runnable);
  }

  public void removeOnCloseHook(@NotNull Runnable runnable) {
    myOnCloseHooks.remove(runnable);
  }

  public void executeOnCloseHooks() {
    // Hooks run in the order they were added, and the list is then emptied, so a second call runs
    // nothing. If a hook throws, the later hooks are skipped and the list is not cleared.
    for (Runnable runnable : myOnCloseHooks) {
      runnable.run();
    }
    myOnCloseHooks.clear();
  }

  private void readHeaderWithStandardResponse(@NotNull DataInputStream in) throws IOException {
    // Every standard reply is followed by the agent's session id, so both must be read, in this
    // order, before any payload.
    Packet.readHeaderWithStandardResponse(in);
    readAndValidateSessionId(in);
  }

  private void readAndValidateSessionId(@NotNull DataInputStream in) throws IOException {
    long sessionId = Packet.readLong(in);
    // The id is always read so the stream stays aligned, but a recorded id of 0 disables the
    // comparison; that is the case throughout the constructor's handshake batch because
    // mySessionId is assigned only afterwards.
    if (mySessionId == 0) {
      return;
    }
    if (sessionId != mySessionId) {
      // Set before throwing, so callers can later see that a different process answered at this
      // address.
      myRestarted = true;
      throw new DifferentProfiledProcessRespondedException();
    }
  }

  @Override
  public String toString() {
    // Combines the identity hash, configured host and port, and the pid and agent version received
    // in the handshake.
    return "ControllerImpl@" + Integer.toHexString(hashCode()) + "{" + myHost + ":" + myPort + " pid=" + myPid + " agent=" + myAgentVersion
        + "}";
  }

  /**
   * Derived once in the constructor from a system property, with its fallback default applied
   * there.
   */
  private final int myConnectTimeoutMs;

  private final int myReadTimeoutMs;

  /**
   * Starts at 0 and changes only through setStatusCached.
   */
  private long myStatusCached;

}
