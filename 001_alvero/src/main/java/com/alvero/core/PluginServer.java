/*
 * Runs a loopback TCP server that answers requests by calling into a PluginListener. start stores
 * the listener, binds a free port, starts a daemon thread that takes one request per connection,
 * and writes the port into a marker file so a client can find the server. handlePacket reads a
 * packet type and dispatches to a handler that reads the arguments, asks the listener and writes a
 * reply whose type is one above the request's, or type 0 with a message on error.
 */
package com.alvero.core;

import com.alvero.build.BuildInfo;
import com.alvero.runtime.Packet;
import com.alvero.support.Directories;
import com.alvero.util.Asserts;
import com.alvero.util.FileUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public final class PluginServer {
    public static final String pluginName = "Examplesoft Java Profiler 2018.04-b88 Plugin";

    /**
     * Set by start before the server thread starts, and read by the handlers on that thread.
     */
    private static PluginListener listener;

    /**
     * Stays -1 until start has bound the socket.
     */
    private static int port = -1;


    public static void start(final PluginListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }

        PluginServer.listener = listener;

        try {
            // Port 0 lets the system pick a free port, 50 is the backlog, and getByName(null)
            // yields the loopback address, so only local clients can connect.
            final ServerSocket serverSocket = new ServerSocket(0, 50, InetAddress.getByName(null));

            port = serverSocket.getLocalPort();

            if (port <= 0) {
                Asserts.fail();
            }

            Logger.log("using port " + port);
            
            // Start server's thread
            {
                final Thread serverThread = new Thread(new Runnable() {
                    public void run() {
                        // Each connection carries exactly one request and is then closed. A failed
                        // request ends only that connection, and the loop goes on to accept the
                        // next one.
                        while (true) {
                            try {
                                Socket socket = serverSocket.accept();
                                try {
                                    // A 30 second read timeout makes a silent client fail with an
                                    // exception rather than block the only server thread
                                    // indefinitely.
                                    socket.setSoTimeout(30000);
                                    DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
                                    try {
                                        DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                                        try {
                                            handlePacket(in, out);
                                        } finally {
                                            in.close();
                                        }
                                    } finally {
                                        out.close();
                                    }
                                } finally {
                                    socket.close();
                                }
                            } catch (IOException | RuntimeException ignored) {
                            }
                        }
                    }
                }, "YJP-Plugin-RequestListener");

                // As a daemon the thread does not keep the JVM alive once the other threads end.
                serverThread.setDaemon(true);

                // Lowest priority
                serverThread.setPriority(Thread.MIN_PRIORITY);

                serverThread.start();
            }

            // Create port file
            
            final File f = Directories.createMarkerFile(".yjp_ide", port);
            // The server thread is already running, so without a marker file only the file content
            // is skipped.
            if (f == null) {
                Logger.log("error: cannot create marker file in " + Directories.getMarkerDirectory());
                return;
            }
            
            try {
                // The marker content is the listener's class name, a space, the build version and
                // a newline; write errors are ignored.
                FileUtil.writeFileContentAsUtf8(f, listener.getClass().getName() + " "  + BuildInfo.getVersion() + "\n");
            } catch (Exception e) {
            }
            
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }


    private static void handlePacket(final DataInputStream in, final DataOutputStream out) throws IOException {
        final int packetType = Packet.readHeader(in, 
                "Communication with the plugin failed.\n" +
                "Possible reason: the plugin is incompatible with the current version of the profiler.\n" +
                "Re-run IDE integration wizard from the profiler Welcome screen to ensure the latest plugin is installed."
        );

        // Types 31000 and 31002 share one handler and both reply 31001, with 31002 also carrying a
        // result type and flags; 30000 is answered with just 30001.
        switch (packetType) {
            case 31000: handleMethodRequest(in, out, false); break;
            case 31002: handleMethodRequest(in, out, true); break;
            case 33000: handleLineBreakpoint(in, out); break;
            case 34000: handleSourceLookup(in, out); break;
            case 30000: sendAck(out); break;

            default: sendError(out, "Unknown packet type: " + packetType + ". Reason: plugin and profiler UI version mismatch"); break;
        }

        // Replies are buffered, so this flush is what sends them; sendError has already flushed
        // its own output.
        Packet.flush(out);
    }


    private static void sendAck(final DataOutputStream out) throws IOException {
        Packet.writeInt(out, 30001);
    }


    /**
     * Fields are read in a fixed wire order: class, method name and signature, then result type
     * and flags for the extended form only, then the parameter count.
     */
    private static void handleMethodRequest(final DataInputStream in, final DataOutputStream out, final boolean extendedLookup) throws IOException {
        final String className = Packet.readStringNullable(in);
        final String methodName = Packet.readStringNullable(in);
        final String methodSignature = Packet.readStringNullable(in);
        final String resultType;
        final int flags;
        if (extendedLookup) {
            resultType = Packet.readStringNullable(in);
            flags = Packet.readInt(in);
        } else {
            resultType = null;
            flags = 0;
        }
        final int parameterCount = Packet.readInt(in);

        // Errors go out before any parameter types are read; the unread bytes are dropped when the
        // connection closes after this single request.
        if (className == null) {
            sendError(out, "classname is null");
            return;
        }

        if (parameterCount < 0) {
            sendError(out, "parameterCount: " + parameterCount);
            return;
        }

        boolean found;

        // Without a signature the parameter types are not read at all and the lookup goes by name
        // only.
        if (methodSignature == null) {
            found = listener.lookupMethod(className, methodName);
        } else {
            String[] parameterTypes = new String[parameterCount];

            for (int i = 0; i < parameterCount; i++) {
                parameterTypes[i] = Packet.readStringNotNull(in);
            }

            found = listener.lookupMethod(className, methodSignature, parameterTypes, resultType, flags);
        }

        // Strips one "$" segment at a time and looks up each enclosing class with a null method
        // name until one is found: "a.B$C$1" tries "a.B$C" and then "a.B", and a name left ending
        // in "$", such as "a.B$" from "a.B$$1", is skipped.
        if (!found) {
            // Try the outer classes of an inner class
            String s = className;
            while (!found) {
                int index = s.lastIndexOf('$');
                if (index == -1) {
                    break;
                }
                s = s.substring(0, index);
                if (s.endsWith("$")) continue;

                found = listener.lookupMethod(s, null);
            }
        }

        // The reply is type 31001 followed by one byte, 1 if any of the lookups succeeded.
        Packet.writeInt(out, 31001);
        Packet.writeByte(out, found ? 1 : 0);
    }


    private static void handleLineBreakpoint(final DataInputStream in, final DataOutputStream out) throws IOException {
        final String className = Packet.readStringNullable(in);
        final int lineNumber = Packet.readInt(in);

        if (className == null) {
            sendError(out, "classname is null");
            return;
        }

        // Negative line numbers are rejected, while zero is passed on to the listener.
        if (lineNumber < 0) {
            sendError(out, "lineNumber: " + lineNumber);
            return;
        }

        boolean found = listener.setLineBreakpoint(className, lineNumber);

        Packet.writeInt(out, 33001);
        Packet.writeByte(out, found ? 1 : 0);
    }


    /**
     * The reply carries the listener's string, which may be null.
     */
    private static void handleSourceLookup(final DataInputStream in, final DataOutputStream out) throws IOException {
        final String classFileName = Packet.readStringNotNull(in);

        String s = listener.lookupSource(classFileName);

        Packet.writeInt(out, 34001);
        Packet.writeStringNullable(out, s);
    }

    private static void sendError(final DataOutputStream out, final String message) throws IOException {
        if (out == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }

        if (message == null) {
            throw new IllegalArgumentException("Parameter 2 must not be null");
        }

        // Type 0 marks an error reply, whatever the request type was.
        Packet.writeInt(out, 0);
        Packet.writeStringNotNull(out, message);
        Packet.flush(out);
    }

    public static int getPort() {
        return port;
    }
}
