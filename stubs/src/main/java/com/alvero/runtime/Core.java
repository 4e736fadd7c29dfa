/*
 * STAND-IN for the profiler agent (see README). The real agent runs inside the profiled JVM and
 * can't be had here. This one serves the controller's requests from its own state and from the
 * JVM it runs in. It starts as a program (java -jar alvero-stubs.jar [port]), as a Java agent
 * (-javaagent:alvero-stubs.jar=port=N,dir=SNAPSHOT_DIR) or in-process (Core.start). It listens on
 * loopback only.
 */
package com.alvero.runtime;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public final class Core {
  /** The port the agent listens on, read by the controller API through the system class loader. */
  public static int ourPort = -1;

  /** The ports tried, in order, when none is given. */
  private static final int[] DEFAULT_PORTS = {10001, 10002, 10003, 10004, 10005, 10006, 10007, 10008, 10009, 10010};

  private static ServerSocket ourServerSocket;
  private static Thread ourThread;
  private static AgentSession ourSession;

  public static void main(String[] args) throws IOException, InterruptedException {
    start(args.length > 0 ? Integer.parseInt(args[0]) : -1, null);
    System.out.println("Profiler agent stand-in listening on port " + ourPort + ", snapshots in " + ourSession.getSnapshotDir());
    Thread.sleep(Long.MAX_VALUE);
  }

  /** Options: port=N (default: the first free of 10001-10010) and dir=SNAPSHOT_DIR, comma separated. */
  public static void premain(String options) throws IOException {
    int port = -1;
    File dir = null;
    for (String option : (options == null ? "" : options).split(",")) {
      if (option.startsWith("port=")) {
        port = Integer.parseInt(option.substring(5));
      } else if (option.startsWith("dir=")) {
        dir = new File(option.substring(4));
      }
    }
    start(port, dir);
    System.err.println("Profiler agent stand-in listening on port " + ourPort);
  }

  /**
   * Starts a new session: port -1 takes the first free default port, 0 any free one. The snapshot
   * directory is dir, else the alvero.snapshot.dir property, else ~/Snapshots.
   */
  public static synchronized AgentSession start(int port, File dir) throws IOException {
    ourServerSocket = port == -1 ? bindDefaultPort() : new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    ourPort = ourServerSocket.getLocalPort();
    if (dir == null) {
      dir = new File(System.getProperty("alvero.snapshot.dir", new File(System.getProperty("user.home"), "Snapshots").getPath()));
    }
    final ServerSocket serverSocket = ourServerSocket;
    final AgentSession session = new AgentSession(dir);
    ourSession = session;
    Thread thread = new Thread(new Runnable() {
      public void run() {
        while (!serverSocket.isClosed()) {
          try (Socket socket = serverSocket.accept()) {
            serve(session, socket);
          } catch (IOException ignored) {
          }
        }
      }
    }, "Profiler agent stand-in");
    thread.setDaemon(true);
    thread.start();
    ourThread = thread;
    return session;
  }

  /** Stops listening, once the port is free; a later start is a new session with a new session id. */
  public static synchronized void stop() throws IOException, InterruptedException {
    if (ourServerSocket != null) {
      ourServerSocket.close();
      ourThread.join();
    }
    ourPort = -1;
  }

  private static ServerSocket bindDefaultPort() throws IOException {
    for (int port : DEFAULT_PORTS) {
      try {
        return new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
      } catch (IOException ignored) {
      }
    }
    throw new IOException("None of the ports 10001-10010 is free");
  }

  /** One connection carries one request, or every request between a batch's start and end. */
  private static void serve(AgentSession session, Socket socket) throws IOException {
    DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
    DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
    AgentWire wire = new AgentWire(in, out, session.getSessionId());
    boolean batch = false;
    while (true) {
      int type;
      try {
        type = in.readInt();
      } catch (EOFException e) {
        return;
      }
      if (type == 103300) {
        batch = true;
        continue;
      }
      if (type == 103400) {
        return;
      }
      try {
        session.handle(type, wire);
      } catch (RuntimeException | IOException e) {
        wire.error(String.valueOf(e.getMessage()));
      }
      wire.flush();
      if (!batch) {
        return;
      }
    }
  }
}
