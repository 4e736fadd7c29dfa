/*
 * Unit tests for the StringUtils helpers, each pinning one input to its exact output. Refused
 * arguments are checked through assertFails, which expects the helper to throw an AssertionError
 * and fails the test on a normal return.
 */
package com.alvero.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class StringUtilsTest {
  @Test
  public void textHelpers() {
    assertEquals("a-b-c", StringUtils.replace("a.b.c", ".", "-"));
    assertEquals("FF", StringUtils.byteToHex((byte) -1));
    assertEquals("1F", StringUtils.longToHexStripped(31));
    // -1 read as an unsigned 64-bit value is 2^64 - 1, which gives the digits shown.
    assertEquals("18446744073709551615", StringUtils.unsignedLongToString(-1));
    assertEquals("Foo bar Visual", StringUtils.prettifyProductName("Foo Bar Visual"));
    assertEquals("a\\nb\\\"", StringUtils.escapeJavaString("a\nb\""));
    assertEquals("&lt;a&gt;<br/>", StringUtils.escapeHtml("<a>\n"));
    assertEquals("x,y", StringUtils.joinListWithPrefix("", Arrays.asList("x", "y"), ",", false));
    // Here the first two characters of the secret stay visible, and in the address only the last
    // two dotted parts do.
    assertEquals("ab***ef", StringUtils.maskSecret("abcdef"));
    assertEquals("***.***.3.4", StringUtils.maskAddress("1.2.3.4"));
    assertEquals(Integer.valueOf(12), StringUtils.parseIntOrNull("12"));
    assertNull(StringUtils.parseLongOrNull("x"));
    assertEquals("ac", StringUtils.removeBetween("a<b>c", "<", ">"));
  }

  @Test
  public void replaceReturnsTheSameInstanceWithoutMatch() {
    String s = "abc";
    // assertSame rather than assertEquals: with no match, replace must hand back the very instance
    // it was given.
    assertSame(s, StringUtils.replace(s, "x", "y"));
    assertEquals("", StringUtils.replace("", "", "y"));
  }

  @Test
  public void abbreviateKeepsStringsAtMostThreeLonger() {
    // A string at most three characters over the limit stays whole, since 5 + 3 = 8; at 9
    // characters it becomes the first 5 plus "...".
    assertEquals("12345678", StringUtils.abbreviate("12345678", 5));
    assertEquals("12345...", StringUtils.abbreviate("123456789", 5));
  }

  @Test
  public void refusedArgumentsFailTheAssertion() {
    // Each of these three calls must be refused, while a null value with a non-blank default
    // simply yields the default.
    assertFails(() -> StringUtils.abbreviate("abc", 0));
    assertFails(() -> StringUtils.defaultIfBlank("", ""));
    assertFails(() -> StringUtils.removeBetween("a", "<>", ">"));
    assertEquals("d", StringUtils.defaultIfBlank(null, "d"));
  }

  @Test
  public void tokensAndCase() {
    assertEquals("host", StringUtils.substringBefore("host:1", ':'));
    assertEquals("Name", StringUtils.substringAfterLast("a.b.Name", '.'));
    assertTrue(StringUtils.endsWithIgnoreCase("File.JAVA", ".java"));
    assertEquals(false, StringUtils.endsWithIgnoreCase("a", "longer"));
    // The space, newline and space between the words shrink to a single space, but the trailing
    // tab is kept.
    assertEquals("a b\t", StringUtils.collapseSpaces("a \n b\t"));
    assertEquals(false, StringUtils.isValidQualifiedName("a..b"));
  }

  /**
   * Only an AssertionError counts as a pass; any other exception propagates unchanged.
   */
  static void assertFails(Runnable runnable) {
    try {
      runnable.run();
    } catch (AssertionError expected) {
      return;
    }
    throw new AssertionError("the check did not fail");
  }
}
