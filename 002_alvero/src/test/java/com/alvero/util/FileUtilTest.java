/*
 * Exercises FileUtil and Util on real files in a temporary folder: writing, copying, appending and
 * reading text, a post-order directory walk, tree deletion in the presence of symbolic links,
 * ASCII decoding, extension handling, stack trace text and null-aware comparison. The tree test
 * builds its files first, walks them before any link exists, and only then adds the links and
 * deletes the tree.
 */
package com.alvero.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUtilTest {
  /**
   * The rule gives each test a fresh folder and removes it afterwards.
   */
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void copyReadWriteVisitAndDeleteATree() throws Exception {
    File dir = folder.newFolder("tree");
    File sub = new File(dir, "sub");
    FileUtil.mkdirsSafe(sub);
    File a = new File(dir, "a.txt");
    FileUtil.writeTextFileContentAsUtf8(a, "one\ntwo");
    FileUtil.copy(a, new File(sub, "b.snapshot"));
    FileUtil.appendFileContentAsUtf8(new File(sub, "b.snapshot"), "\nthree");
    // readFile splits the appended copy into lines: "one" and "two" come from the copy and "three"
    // from the append.
    assertArrayEquals(new String[] {"one", "two", "three"}, FileUtil.readFile(new File(sub, "b.snapshot")));
    // The source keeps its own content after it is copied and the copy is appended to.
    assertEquals("one\ntwo", FileUtil.readTextFileContentAsUtf8(a));

    final List<String> visits = new ArrayList<String>();
    FileUtil.visitDirectory(dir, new FileUtil.DirectoryVisitorAdapter() {
      @Override
      public void visitFile(File file) {
        visits.add(file.getName());
      }

      @Override
      public void visitDirectoryAfterVisitingContent(File directory) {
        visits.add(directory.getName() + "/");
      }
    });
    // The file inside sub is reported before sub itself, so directories are visited after their
    // content.
    assertTrue(visits.indexOf("b.snapshot") < visits.indexOf("sub/"));
    // Three visits are expected (a.txt, b.snapshot and sub/), so the walked root itself is not
    // reported.
    assertEquals(3, visits.size());

    File outside = folder.newFolder("outside");
    FileUtil.writeTextFileContentAsUtf8(new File(outside, "kept.txt"), "");
    // One link points outside the tree and one back to its root, and deletion must remove the tree
    // without looping while leaving kept.txt in place.
    Files.createSymbolicLink(new File(sub, "link").toPath(), outside.toPath());
    Files.createSymbolicLink(new File(sub, "loop").toPath(), dir.toPath());
    FileUtil.deleteTreeSafe(dir);
    assertFalse(dir.exists());
    assertTrue(new File(outside, "kept.txt").exists());
  }

  @Test
  public void asciiReadTurnsHighBytesToNul() throws Exception {
    File file = folder.newFile();
    FileUtil.writeFileContent(file, new byte[] {'a', (byte) 0xE9});
    // The byte 0xE9 lies outside ASCII and is expected to come back as NUL.
    assertEquals("a\0", FileUtil.readFileContentAsASCII(file));
  }

  @Test
  public void extensions() {
    // The extension is only the part from the last dot, dot included, and a name without a dot
    // gives "".
    assertEquals(".gz", FileUtil.getExtension("a.tar.gz"));
    assertEquals("a.tar", FileUtil.getNameWithoutExtension("a.tar.gz"));
    assertEquals("", FileUtil.getExtension("noext"));
    // .bin is accepted as an HPROF snapshot extension.
    assertTrue(FileUtil.hasHPROFSnapshotExtension(new File("x.bin")));
    assertTrue(FileUtil.hasSnapshotExtension(new File("x.snapshot")));
  }

  @Test
  public void stackTraceTextCountsFramesInCommonWithTheCause() {
    Exception cause = new IllegalStateException("inner");
    Exception outer = new RuntimeException("outer", cause);
    String text = Util.getStackTrace(outer);
    // Lines are separated by "\n", and frames shared with the cause are folded into a "... more"
    // line.
    assertTrue(text.startsWith("java.lang.RuntimeException: outer\n\tat "));
    assertTrue(text.contains("Caused by: java.lang.IllegalStateException: inner\n"));
    assertTrue(text.contains(" more\n"));
  }

  @Test
  public void compareHelpers() {
    // A comparison by subtraction would overflow here, since MIN_VALUE minus MAX_VALUE wraps to 1,
    // yet -1 is expected.
    assertEquals(-1, Util.compare(Long.MIN_VALUE, Long.MAX_VALUE));
    // null sorts before any string.
    assertEquals(-1, Util.compareIgnoreCase(null, "a"));
    assertEquals(0, Util.compareIgnoreCase("A", "a"));
    assertTrue(Util.equalsNullable(null, null));
    assertFalse(Util.equalsNullable("a", null));
  }
}
