/*
 * Talks to the add-in's plug-in server over a loopback socket, using one connection per request
 * and Packet framing. It checks the replies to a ping, method and class lookups that open the
 * editor, a line breakpoint, source lookups, and malformed or unknown requests. Each request
 * writes a header with its type, then its fields. In the shown replies, 30000 gets 30001, both
 * lookup types get 31001, 33000 gets 33001 and 34000 gets 34001.
 */
package com.alvero.jdeveloper11g2Plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.alvero.core.PluginServer;
import com.alvero.runtime.Packet;
import com.alvero.runtime.PresentableException;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import org.junit.BeforeClass;
import org.junit.Test;

import oracle.ide.debugger.Breakpoints;
import oracle.ide.editor.EditorManager;

/** The profiler UI's requests to the IDE, over the plug-in server's socket. */
public class PluginServerSocketTest {
  /**
   * Writes one request's fields after the header.
   */
  interface Request {
    void write(DataOutputStream out) throws IOException;
  }

  @BeforeClass
  public static void loadAddin() throws Exception {
    AddinFixture.load();
  }

  /** Sends one request and reads the reply's type. */
  private static DataInputStream send(int type, Request request) throws IOException {
    // A new socket is opened for each call. The five-second timeout makes a missing reply fail the
    // test instead of hanging it.
    Socket socket = new Socket(InetAddress.getLoopbackAddress(), PluginServer.getPort());
    socket.setSoTimeout(5000);
    DataOutputStream out = new DataOutputStream(socket.getOutputStream());
    Packet.writeHeader(out, type);
    request.write(out);
    Packet.flush(out);
    DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
    // Reading the first int blocks until the reply arrives. mark and reset put those four bytes
    // back so the caller can still read the whole header.
    in.mark(4);
    in.readInt();
    in.reset();
    return in;
  }

  /**
   * Writes the class, method and signature, then the parameter count and types. The reply's byte
   * is 1 when the target was found and 0 when it was not.
   */
  private static int lookup(int type, String className, String method, String signature, String... parameters) throws IOException {
    DataInputStream in = send(type, out -> {
      Packet.writeStringNullable(out, className);
      Packet.writeStringNullable(out, method);
      Packet.writeStringNullable(out, signature);
      // Type 31002 also carries a result type and an int before the parameters, matching the
      // longer lookupMethod. 8 is sent as that int.
      if (type == 31002) {
        Packet.writeStringNullable(out, "long");
        Packet.writeInt(out, 8);
      }
      Packet.writeInt(out, parameters.length);
      for (String parameter : parameters) {
        Packet.writeStringNotNull(out, parameter);
      }
    });
    assertEquals(31001, Packet.readHeader(in, "failed"));
    return in.readByte();
  }

  private static String app() {
    return new File(AddinFixture.project.getSourcePath(), "demo/App.java").getAbsolutePath();
  }

  private static void assertOpened(int line) {
    assertEquals(app(), new File(EditorManager.getEditorManager().getOpenURL().getPath()).getAbsolutePath());
    assertEquals(line, EditorManager.getEditorManager().getLine());
  }

  @Test
  public void pingIsAcknowledged() throws IOException {
    assertEquals(30001, Packet.readHeader(send(30000, out -> { }), "failed"));
  }

  @Test
  public void methodsOpenInTheEditor() throws IOException {
    assertEquals(1, lookup(31000, "demo.App", "square", null));
    assertOpened(6);
    assertEquals(1, lookup(31002, "demo.App", "square", "square(JJ)J", "long", "long"));
    assertOpened(9);
    assertEquals(1, lookup(31000, "demo.App", null, null));
    assertOpened(2);
    // A class with no source file gives 0.
    assertEquals(0, lookup(31000, "demo.Missing", "square", null));
  }

  @Test
  public void innerClassFallsBackToTheOuterClass() throws IOException {
    EditorManager.getEditorManager().openEditor(new File(app()).toURI().toURL(), 99);
    // A found reply, with the editor on App's declaration, is expected even though App has no
    // method notThere.
    assertEquals(1, lookup(31000, "demo.App$Inner", "notThere", null));
    assertOpened(2);
  }

  @Test
  public void lineBreakpointAndSourceLookup() throws IOException {
    DataInputStream in = send(33000, out -> {
      Packet.writeStringNullable(out, "demo.App$Inner");
      Packet.writeInt(out, 12);
    });
    assertEquals(33001, Packet.readHeader(in, "failed"));
    assertEquals(1, in.readByte());
    assertEquals(new File(app()).toURI().toURL() + ":12", Breakpoints.getInstance().getLineBreakpoints().get(0));

    in = send(34000, out -> Packet.writeStringNotNull(out, "demo/App$Inner.class"));
    assertEquals(34001, Packet.readHeader(in, "failed"));
    assertEquals(app(), Packet.readStringNullable(in));
    in = send(34000, out -> Packet.writeStringNotNull(out, "demo/None.class"));
    assertEquals(34001, Packet.readHeader(in, "failed"));
    assertNull(Packet.readStringNullable(in));
  }

  /**
   * Expects readHeader to throw a PresentableException whose cause carries the server's error
   * message.
   */
  private static void assertError(String message, int type, Request request) throws IOException {
    try {
      Packet.readHeader(send(type, request), "Communication with the plugin failed.");
      fail();
    } catch (PresentableException e) {
      assertEquals(message, e.getCause().getMessage());
    }
  }

  @Test
  public void badRequestsGetAnErrorReply() throws IOException {
    // A null class name, a negative parameter count and a negative line number each get an error
    // reply naming the bad field. An unknown type gets one naming the type.
    assertError("classname is null", 31000, out -> {
      Packet.writeStringNullable(out, null);
      Packet.writeStringNullable(out, "m");
      Packet.writeStringNullable(out, null);
      Packet.writeInt(out, 0);
    });
    assertError("parameterCount: -1", 31000, out -> {
      Packet.writeStringNullable(out, "demo.App");
      Packet.writeStringNullable(out, "m");
      Packet.writeStringNullable(out, "m()");
      Packet.writeInt(out, -1);
    });
    assertError("lineNumber: -1", 33000, out -> {
      Packet.writeStringNullable(out, "demo.App");
      Packet.writeInt(out, -1);
    });
    assertError("Unknown packet type: 12345. Reason: plugin and profiler UI version mismatch", 12345, out -> { });
    try {
      // Sending type 0 as a request makes the server close the connection without a reply, which
      // shows up as an IOException.
      send(0, out -> Packet.writeStringNotNull(out, "an error sent as a request"));
      fail();
    } catch (IOException closedWithoutReply) {
    }
    // The server keeps answering normally after all these bad requests.
    pingIsAcknowledged();
    assertEquals(1, lookup(31000, "demo.App", "square", null));
  }
}
