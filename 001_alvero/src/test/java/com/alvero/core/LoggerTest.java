/*
 * Checks Logger against a temporary data directory. Messages and exceptions are appended to
 * log/ide-plugin.log under IdeConfig.dataDir. Console mode prints to standard output and creates
 * no log folder. A null text is refused.
 */
package com.alvero.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alvero.IdeConfig;
import com.alvero.util.FileUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LoggerTest {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void appendsToTheLogFile() throws Exception {
    // dataDir is a static field, so each test points it at the fresh folder before logging.
    IdeConfig.dataDir = folder.getRoot();
    Logger.log("where", "first");
    Logger.log(new IllegalStateException("second"));
    String[] lines = FileUtil.readFileContentAsUtf8(new File(folder.getRoot(), "log/ide-plugin.log")).split("\n");
    // Each line ends with the calling class's name, then the bracketed location when one is given,
    // then the text.
    assertTrue(lines[0].endsWith("com.alvero.core.LoggerTest: [where]: first"));
    assertTrue(lines[1].endsWith("com.alvero.core.LoggerTest: java.lang.IllegalStateException: second"));
    // The exception's stack trace follows on tab-indented lines, starting with the frame that
    // logged it.
    assertTrue(lines[2].startsWith("\tat com.alvero.core.LoggerTest.appendsToTheLogFile"));
  }

  @Test
  public void consoleWritesNoFile() {
    IdeConfig.dataDir = folder.getRoot();
    PrintStream out = System.out;
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buffer, true));
    Logger.console = true;
    try {
      Logger.log("to console");
    } finally {
      Logger.console = false;
      System.setOut(out);
    }
    assertTrue(buffer.toString().contains("LoggerTest: to console"));
    assertFalse(new File(folder.getRoot(), "log").exists());
  }

  @Test(expected = IllegalArgumentException.class)
  public void nullTextIsRefused() {
    // The cast selects the two-string overload, so a null text reaches the check that refuses it.
    Logger.log("where", (String) null);
  }
}
