/*
 * Provides stateless string helpers for replacing, trimming, joining, hex formatting, escaping,
 * parsing and masking text, plus shared charset and symbol constants. Most methods build their
 * result in a StringBuilder. Several create that builder only when the first change is found, so
 * unchanged input comes back as the same String instance. The join and null-handling helpers
 * delegate to one another, so a change in joinListWithPrefix or defaultIfNull reaches every
 * wrapper above it. The one piece of shared state is a per-thread byte buffer that
 * unsignedLongToString reuses.
 */
package com.alvero.support;

import com.alvero.util.Asserts;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Utility methods for string manipulation, formatting, and conversion.
 */
public final class StringUtils {

  public static final Charset UTF8_CHARSET = Charset.forName("UTF-8");
  public static final Charset US_ASCII_CHARSET = Charset.forName("US-ASCII");

  public static final char LEFT_ARROW = '\u2190';
  public static final char RIGHT_ARROW = '\u2192';
  /**
   * The separator and symbol constants are built at class load by concatenating the char with
   * spaces, so their values depend on the symbol constants declared above them.
   */
  public static final String ARROW_SEPARATOR = " " + RIGHT_ARROW + " ";
  public static final char APPROX_EQUAL = '\u2248';
  public static final String APPROX_EQUAL_SEPARATOR = APPROX_EQUAL + " ";
  public static final char GREATER_OR_EQUAL = '\u2265';
  public static final String GREATER_OR_EQUAL_SEPARATOR = GREATER_OR_EQUAL + " ";
  public static final char LESS_OR_EQUAL = '\u2264';
  public static final char EM_DASH = '\u2014';
  public static final String EM_DASH_SEPARATOR = " " + EM_DASH + " ";
  public static final char EN_DASH = '\u2013';
  public static final String EN_DASH_SEPARATOR = " " + EN_DASH + " ";
  public static final char BULLET = '\u2022';

  /**
   * The first char is the micro sign, so the suffix reads as microseconds after a number.
   */
  public static final String MICROSECONDS_SUFFIX = "\u00B5s";

  /**
   * Both hex tables are indexed by a 4-bit nibble value from 0 to 15.
   */
  private static final char[] HEX_DIGITS_UPPER = "0123456789ABCDEF".toCharArray();
  private static final char[] HEX_DIGITS_LOWER = "0123456789abcdef".toCharArray();

  /**
   * Replaces all occurrences of a substring with another.
   */
  @NotNull
  public static String replace(@NotNull String s, @NotNull String what, @NotNull String with) {
    // If the pattern is longer than the input it cannot occur, so the original instance is
    // returned without scanning.
    if (s.length() < what.length()) {
      return s;
    }
    // The builder stays null until the first match, so an input with no match returns s itself at
    // the i == 0 check. After a match, ret is non-null whenever the tail is appended. Example:
    // replace("aXbX", "X", "-") appends "a-" and then "b-", and returns "a-b-".
    StringBuilder ret = null;
    int i = 0;
    while (i < s.length()) {
      int p = s.indexOf(what, i);
      if (p < 0) {
        if (i == 0) {
          return s;
        }
        ret.append(s.substring(i));
        break;
      }
      if (ret == null) {
        ret = new StringBuilder();
      }
      ret.append(s, i, p);
      ret.append(with);
      // Scanning resumes after the matched text, so matches never overlap: replace("aaa", "aa",
      // "b") gives "ba".
      i = p + what.length();
    }
    return ret != null ? ret.toString() : "";
  }


  @NotNull
  public static String replaceEach(@NotNull String s, @NotNull String... eachReplacement) {
    // The arguments are read as (what, with) pairs, so an odd count would leave a pattern without
    // a replacement.
    if (eachReplacement.length % 2 != 0) {
      throw new IllegalArgumentException("array length must be even");
    }
    String ret = s;
    for (int i = 0; i < eachReplacement.length; ) {
      String what = eachReplacement[i++];
      String with = eachReplacement[i++];
      // Pairs are applied one after another to the running result, so later pairs also see text
      // inserted by earlier ones: replaceEach("ab", "a", "b", "b", "c") gives "cc".
      ret = replace(ret, what, with);
    }
    return ret;
  }

  /**
   * Makes the user-visible view of some product look prettier
   */
  @NotNull
  public static String prettifyProductName(@NotNull String s) {
    StringBuilder buf = new StringBuilder(s.length());
    String sep = " ";
    // StringTokenizer skips empty tokens, so runs of spaces collapse to a single space and leading
    // or trailing spaces disappear.
    for (StringTokenizer tokenizer = new StringTokenizer(s, sep); tokenizer.hasMoreTokens(); ) {
      String token = tokenizer.nextToken();
      if (buf.length() == 0) {
        buf.append(token);
      } else {
        buf.append(' ');
        // These three words keep their capitalisation even when they are not the first word.
        if (token.equals("Microsoft") || token.equals("Visual") || token.equals("Studio")) {
          buf.append(token);
        } else {

          // Only words of two or more chars that start with an upper-case char followed by a
          // non-upper-case char are lowered. "Open Source Tool" becomes "Open source tool", while
          // an all-caps word like "IDE" is kept.
          if (token.length() >= 2 && Character.isUpperCase(token.charAt(0)) && !Character.isUpperCase(token.charAt(1))) {
            token = token.toLowerCase();
          }
          buf.append(token);
        }
      }
    }
    return buf.toString();
  }

  private static boolean matchesIgnoreCaseAt(@NotNull String s, @NotNull String substring, int pos) {
    int i = substring.length();
    // Compares chars one by one after lower-casing each side. The length check also keeps the
    // endsWith start position at zero or above.
    if (s.length() < i) {
      return false;
    }
    int j = pos;
    int k = 0;
    while (--i >= 0) {
      if (Character.toLowerCase(s.charAt(j++)) != Character.toLowerCase(substring.charAt(k++))) {
        return false;
      }
    }
    return true;
  }

  public static boolean startsWithIgnoreCase(@NotNull String s, @NotNull String prefix) {
    return matchesIgnoreCaseAt(s, prefix, 0);
  }

  public static boolean endsWithIgnoreCase(@NotNull String s, @NotNull String suffix) {
    // The suffix is compared against the last suffix.length() chars of s.
    return matchesIgnoreCaseAt(s, suffix, s.length() - suffix.length());
  }

  /**
   * Removes all sub-strings that start with specified <code>begin</code>
   * character sequence and end with specified <code>end</code>.
   */
  @NotNull
  public static String removeBetween(@NotNull String s, @NotNull String begin, @NotNull String end) {
    // An empty begin or end marker would match at every position, and a begin that ends with end
    // would close a section as soon as it opens, so these inputs are rejected.
    if (begin.isEmpty()) {
      Asserts.fail();
    }
    if (end.isEmpty()) {
      Asserts.fail();
    }
    if (begin.endsWith(end)) {
      Asserts.fail();
    }

    StringBuilder ret = new StringBuilder();

    boolean inside = false;
    for (int i = 0, n = s.length(); i < n; ) {
      if (!inside) {
        // Outside a section, chars are copied until begin appears. Inside, chars are dropped until
        // end appears. If end never follows, everything after begin is dropped. Example:
        // removeBetween("a[x]b", "[", "]") gives "ab".
        if (s.startsWith(begin, i)) {
          inside = true;
          i += begin.length();
        } else {
          ret.append(s.charAt(i));
          i++;
        }
      } else {
        if (s.startsWith(end, i)) {
          inside = false;
          i += end.length();
        } else {
          i++;
        }
      }
    }

    return ret.toString();
  }

  @NotNull
  public static String byteToHex(byte b) {
    // Each width covers the type's bit size in nibbles. Sign extension only fills nibbles beyond
    // that width, so byteToHex((byte) -1) gives "FF".
    return toHexPadded(b, 2);
  }

  @NotNull
  public static String charToHex(char c) {
    return toHexPadded(c, 4);
  }

  @NotNull
  public static String shortToHex(short s) {
    return toHexPadded(s, 4);
  }

  @NotNull
  public static String intToHex(int i) {
    return toHexPadded(i, 8);
  }

  @NotNull
  public static String longToHex(long l) {
    return toHexPadded(l, 16);
  }

  @NotNull
  public static String longToHexStripped(long l) {
    // Zero is handled separately because stripping every leading '0' from "0000000000000000" would
    // leave an empty string.
    if (l == 0) {
      return "0";
    } else {
      String s = longToHex(l);
      int i = 0;
      while (i < s.length()) {
        if (s.charAt(i) != '0') {
          break;
        }
        i++;
      }
      // Leading zero digits are cut from the 16-digit form, so 0xFF gives "FF".
      return s.substring(i);
    }
  }

  /**
   * Returns 'value' long converted to hex string, padded with 0's to cover 'digits' digits, in uppercase.
   */
  @NotNull
  public static String toHexPadded(long value, int digits) {
    char[] buf = new char[digits];
    long v = value;
    // Fills the buffer from the right, taking the low nibble each time and then shifting it away.
    // Example: value 0x1A, digits 4 produces "001A". The shift is arithmetic, so a negative value
    // pads extra digits with 'F'.
    for (int i = digits - 1; i >= 0; i--) {
      int hexIndex = (int) (v & 0xF);
      buf[i] = HEX_DIGITS_UPPER[hexIndex];
      v >>= 4;
    }
    return new String(buf);
  }

  /**
   * Returns 'value' long converted to hex string, padded with 0's to cover 'digits' digits, in lowercase.
   */
  @NotNull
  public static String toLowerHexPadded(long value, int digits) {
    char[] buf = new char[digits];
    long v = value;
    // Same nibble-by-nibble fill as toHexPadded, but using the lower-case digit table.
    for (int i = digits - 1; i >= 0; i--) {
      int hexIndex = (int) (v & 0xF);
      buf[i] = HEX_DIGITS_LOWER[hexIndex];
      v >>= 4;
    }
    return new String(buf);
  }

  @NotNull
  public static String unsignedLongToString(long l) {
    // Non-negative values print the same signed or unsigned, so only negative longs take the
    // BigInteger path.
    if (l >= 0) {
      return Long.toString(l);
    } else {
      byte[] bytesBigEndian = (byte[]) BYTE_BUFFER_HOLDER.get();
      long v = l;
      // The 8 bytes of l are written big-endian into the last 8 slots. The first slot stays zero,
      // so BigInteger reads the value as positive. Example: -1 becomes 00 FF FF FF FF FF FF FF FF,
      // which is 18446744073709551615.
      for (int i = 0; i < 8; i++) {
        bytesBigEndian[bytesBigEndian.length - i - 1] = (byte) v;
        v >>= 8;
      }
      return new BigInteger(bytesBigEndian).toString();
    }
  }

  // per-thread 9-byte buffer, zeroed on every get(); the leading zero byte keeps the BigInteger positive
  @NotNull
  private static final ThreadLocal BYTE_BUFFER_HOLDER = new ThreadLocal() {
    @NotNull
    protected byte[] newBuffer() {
      return new byte[9];
    }

    @NotNull
    public byte[] get() {
      // The buffer is cleared on every get so that bytes from an earlier call on the same thread
      // cannot leak into the next result.
      byte[] result = (byte[]) super.get();
      Arrays.fill(result, (byte) 0);
      return result;
    }

    @NotNull
    protected Object initialValue() {
      return newBuffer();
    }
  };

  //----------- byte[]

  @NotNull
  public static byte[] getUtf8Bytes(@NotNull String s) {
    return s.getBytes(UTF8_CHARSET);
  }

  @NotNull
  public static String fromUtf8Bytes(@NotNull byte[] bytes) {
    return new String(bytes, UTF8_CHARSET);
  }

  @NotNull
  public static String nullToEmpty(@Nullable String s) {
    // A null string maps to "" and any other value is returned unchanged.
    return defaultIfNull(s, "");
  }


  @NotNull
  public static String defaultIfNull(@Nullable String text, @NotNull String defaultIfNull) {
    return text != null ? text : defaultIfNull;
  }

  @Nullable
  public static String emptyToNull(@Nullable String text) {
    // Only a zero-length string becomes null. Whitespace-only text is returned as is.
    if (text != null && text.isEmpty()) {
      return null;
    } else {
      return text;
    }
  }

  public static boolean isNullOrEmpty(@Nullable String s) {
    return s == null || s.isEmpty();
  }

  @NotNull
  public static String defaultIfBlank(@Nullable String text, @NotNull String defaultIfBlank) {
    // A blank default is refused, because the caller would then receive blank text anyway.
    if (defaultIfBlank.isEmpty()) {
      Asserts.fail();
    }
    text = nullToEmpty(text);
    // Blankness is tested on a trimmed copy, but a non-blank result is the original untrimmed
    // text. A null text yields the default.
    return text.trim().isEmpty() ? defaultIfBlank : text;
  }

  /**
   * Returns the specified string if it is at most 3 characters longer than <code>maxLength</code>,
   * otherwise returns its first <code>maxLength</code> characters followed by 3 dots.
   *
   * @param maxLength must be positive
   */
  @NotNull
  public static String abbreviate(@NotNull String s, int maxLength) {
    if (maxLength <= 0) {
      Asserts.fail();
    }
    // Example: with maxLength 5, "abcdefgh" (3 over) is returned whole, while "abcdefghi" becomes
    // "abcde...". Cutting text only 1 to 3 chars over the limit would not save any length, because
    // the dots themselves take 3 chars.
    return s.length() - maxLength <= 3 ? s : s.substring(0, maxLength) + "...";
  }

  /**
   * Replaces each run of spaces and line feeds with a single space.
   */
  @NotNull
  public static String collapseSpaces(@NotNull String s) {
    int len = s.length();
    StringBuilder ret = new StringBuilder(len);
    boolean spaceAppended = false;
    for (int i = 0; i < len; i++) {
      char c = s.charAt(i);
      // Only ' ' and '\n' count as spaces here; tabs and '\r' are copied unchanged. Example: "a \n
      // b" gives "a b".
      if (c != '\n' && c != ' ') {
        ret.append(c);
        spaceAppended = false;
      } else if (!spaceAppended) {
        ret.append(' ');
        spaceAppended = true;
      }
    }
    return ret.toString();
  }

  /**
   * Remove leading and trailing empty lines. Collapse consecutive empty lines into one. Keep non-empty lines "as is".
   */
  @NotNull
  public static String squeezeBlankLines(@NotNull String s) {
    // Trimming first removes the leading and trailing blank lines, as well as whitespace at the
    // start of the first line and the end of the last line.
    s = s.trim();
    if (s.indexOf('\n') == -1) {
      return s;
    }
    StringBuilder ret = new StringBuilder();
    boolean blankLinePrinted = false;
    // Each kept line gets a trailing "\n" and each run of blank lines adds one "\n". Example:
    // "a\n\n\n b" gives "a\n\n b\n". A single-line input returns earlier with no newline.
    String[] lines = s.split("\n");
    for (String line : lines) {
      if (line.trim().isEmpty()) {
        if (!blankLinePrinted) {
          ret.append('\n');
          blankLinePrinted = true;
        }
      } else {
        ret.append(line);
        ret.append("\n");
        blankLinePrinted = false;
      }
    }
    return ret.toString();
  }

  @NotNull
  public static String normalizeLineEndings(@NotNull String s) {
    // Only CRLF pairs are rewritten. A lone '\r' is kept.
    return replace(s, "\r\n", "\n");
  }

  @NotNull
  public static String joinArrayWithPrefix(@NotNull String prefix, @NotNull String[] items, @NotNull String sep, boolean lastSepExpected) {
    return joinListWithPrefix(prefix, Arrays.asList(items), sep, lastSepExpected);
  }

  @NotNull
  public static String joinListWithPrefix(@NotNull String prefix, @NotNull List<String> items, @NotNull String sep, boolean lastSepExpected) {
    StringBuilder ret = new StringBuilder();
    int size = items.size();
    for (int i = 0; i < size; i++) {
      String s = items.get(i);
      ret.append(prefix);
      ret.append(s);
      // When lastSepExpected is true the separator follows every item, including the last.
      // Example: prefix "- ", items a and b, sep ";" give "- a;- b;" when true and "- a;- b" when
      // false.
      if (lastSepExpected || i < size - 1) {
        ret.append(sep);
      }
    }
    return ret.toString();
  }

  @NotNull
  public static String joinLines(@NotNull String[] lines) {
    // Every line, including the last, ends with "\n". An empty array gives "".
    return joinArrayWithPrefix("", lines, "\n", true);
  }

  @NotNull
  public static String joinLines(@NotNull List<String> lines) {
    return joinListWithPrefix("", lines, "\n", true);
  }

  @NotNull
  public static String joinWithNewlines(@NotNull String prefix, @NotNull String[] lines) {
    return joinArrayWithPrefix(prefix, lines, "\n", true);
  }

  @NotNull
  public static String joinWithNewlines(@NotNull String prefix, @NotNull List<String> lines) {
    return joinListWithPrefix(prefix, lines, "\n", true);
  }

  @NotNull
  public static String joinNonBlankLines(@NotNull String text) {
    StringBuilder sb = new StringBuilder();
    // Each line is trimmed and blank lines are skipped. The rest are joined with an em dash
    // separator: "a\n\n b " gives "a — b".
    for (String line : text.split("\n")) {
      line = line.trim();
      if (!line.isEmpty()) {
        if (sb.length() > 0) {
          sb.append(EM_DASH_SEPARATOR);
        }
        sb.append(line);
      }
    }
    return sb.toString();
  }

  @NotNull
  public static String joinWithSeparator(@NotNull String[] items, @NotNull String separator) {
    // lastSepExpected is true here, so the separator also follows the last item: items a and b
    // with "," give "a,b,".
    return joinArrayWithPrefix("", items, separator, true);
  }

  @NotNull
  public static String substringBeforeAnyChar(@NotNull String s, @NotNull String anyCharOf) {
    if (!s.isEmpty() && !anyCharOf.isEmpty()) {
      int len = anyCharOf.length();
      // Cuts at the first position in s that holds any of the given chars. If no such char occurs,
      // s is returned whole.
      for (int i = 0, n = s.length(); i < n; i++) {
        char c = s.charAt(i);
        for (int k = 0; k < len; k++) {
          if (c == anyCharOf.charAt(k)) {
            return s.substring(0, i);
          }
        }
      }
    }
    return s;
  }

  @NotNull
  public static String substringBefore(@NotNull String s, char ch) {
    if (s.isEmpty()) {
      return s;
    }
    int idx = s.indexOf(ch);
    return idx < 0 ? s : s.substring(0, idx);
  }

  @NotNull
  public static String substringAfterLastAnyChar(@NotNull String s, @NotNull String anyCharOf) {
    if (!s.isEmpty() && !anyCharOf.isEmpty()) {
      int len = anyCharOf.length();
      // Scans from the end, so the cut is after the last occurrence of any listed char. Example:
      // "a/b\\c" with "/\\" gives "c".
      for (int i = s.length() - 1; i >= 0; i--) {
        char c = s.charAt(i);
        for (int k = 0; k < len; k++) {
          if (c == anyCharOf.charAt(k)) {
            return s.substring(i + 1);
          }
        }
      }
    }
    return s;
  }

  @NotNull
  public static String substringAfterLast(@NotNull String s, char ch) {
    if (s.isEmpty()) {
      return s;
    }
    int idx = s.lastIndexOf(ch);
    // If the char is absent, the whole string is returned rather than an empty one.
    return idx < 0 ? s : s.substring(idx + 1);
  }

  @NotNull
  public static String removePrefix(@NotNull String s, @NotNull String prefixToRemove) {
    // The prefix is removed only once: removePrefix("aab", "a") gives "ab".
    return s.startsWith(prefixToRemove) ? s.substring(prefixToRemove.length()) : s;
  }

  @NotNull
  public static String removeSuffix(@NotNull String s, @NotNull String suffixToRemove) {
    return s.endsWith(suffixToRemove) ? s.substring(0, s.length() - suffixToRemove.length()) : s;
  }

  @NotNull
  public static String repeat(char c, int times) {
    // A zero or negative count gives "". This is what lets padRight leave text that is already
    // wide enough unchanged.
    if (times <= 0) {
      return "";
    }
    char[] chars = new char[times];
    Arrays.fill(chars, c);
    return new String(chars);
  }

  @NotNull
  public static String padRight(@NotNull String text, int width, char paddingChar) {
    // Text at or beyond the width is returned unpadded, never truncated.
    return text + repeat(paddingChar, width - text.length());
  }

  @NotNull
  public static String padRightWithSpaces(@NotNull String text, int width) {
    return padRight(text, width, ' ');
  }

  /**
   * Removes trailing characters whose code is not greater than that of the space character.
   */
  @NotNull
  public static String stripTrailingWhitespace(@NotNull String text) {
    int len = text.length();
    // Every char at or below ' ' counts as whitespace here, including control chars such as '\r'
    // and '\t'.
    while (len > 0 && text.charAt(len - 1) <= ' ') {
      len--;
    }
    return text.substring(0, len);
  }

  /**
   * @return substring with all occurrences of the given character removed from both ends
   */
  public static String stripChar(@NotNull String s, char ch) {
    int start = 0;
    int end = s.length();
    // Strips from the front first. The shared start < end bound keeps the two loops from crossing,
    // so a string made only of ch becomes "".
    while (start < end && s.charAt(start) == ch) {
      start++;
    }
    while (start < end && s.charAt(end - 1) == ch) {
      end--;
    }
    return s.substring(start, end);
  }

  @NotNull
  public static String formatCount(long count, @NotNull String unit) {
    // Only a count of exactly 1 stays singular, so 0 gives "0 items" and -1 gives "-1 items".
    return count + " " + unit + (count == 1 ? "" : "s");
  }

  @NotNull
  public static String formatCountChoice(long count, @NotNull String unitSingular, @NotNull String unitMultiple) {
    return count + " " + (count == 1 ? unitSingular : unitMultiple);
  }

  @NotNull
  public static String quoteDouble(@NotNull String s) {
    return "\"" + s + "\"";
  }

  @NotNull
  public static String quoteSingle(@NotNull String s) {
    return "'" + s + "'";
  }

  @NotNull
  public static String quoteIfContainsSpace(@NotNull String s) {
    // Only a plain space triggers quoting. Tabs do not, and quotes inside s are not escaped.
    return s.contains(" ") ? quoteDouble(s) : s;
  }

  // "a\b\fc\nd\re\tf\\g\"h" -> "a\\b\\fc\\nd\\re\\tf\\\\g\\\"h"
  @NotNull
  public static String escapeJavaString(@NotNull String value) {
    StringBuilder ret = null;
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      // A value of 0 means the char needs no escape. Escape letters are stored as int so one
      // variable can hold both the sentinel and the letter.
      int replacement = 0;
      switch (c) {
        case '\b':
          replacement = 'b';
          break;
        case '\f':
          replacement = 'f';
          break;
        case '\n':
          replacement = 'n';
          break;
        case '\r':
          replacement = 'r';
          break;
        case '\t':
          replacement = 't';
          break;
        case '\"':
          replacement = '\"';
          break;
        case '\\':
          replacement = '\\';
          break;
      }
      if (replacement != 0) {
        // On the first escape, the untouched prefix value[0, i) is copied once. From then on every
        // char goes through the builder.
        if (ret == null) {
          ret = new StringBuilder();
          ret.append(value, 0, i);
        }
        ret.append('\\');
        ret.append((char) replacement);
      } else {
        if (ret != null) {
          ret.append(c);
        }
      }
    }
    return ret != null ? ret.toString() : value;
  }

  /**
   * @return XML-escaped string
   */
  @NotNull
  public static String escapeXml(@NotNull String value) {
    return escapeMarkup(value, false);
  }

  @NotNull
  public static String escapeHtml(@NotNull String value) {
    return escapeMarkup(value, true);
  }

  @NotNull
  private static String escapeMarkup(@NotNull String value, boolean html) {
    StringBuilder ret = null;
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      String replacement = null;
      switch (c) {
        case '<':
          replacement = "&lt;";
          break;
        case '>':
          replacement = "&gt;";
          break;
        case '&':
          replacement = "&amp;";
          break;
        case '\"':
          replacement = "&quot;";
          break;
        case '\'':
          replacement = "&apos;";
          break;
        default:
          // In HTML mode a newline becomes a line break tag. XML mode keeps '\n' as it is.
          if (html && c == '\n') {
            replacement = "<br/>";
          } else if (c < ' ' && c != '\t' && c != '\n' && c != '\r') {
            replacement = " ";
          }
      }
      if (replacement != null) {
        if (ret == null) {
          ret = new StringBuilder();
          // As in escapeJavaString, the builder is created at the first replacement, so input with
          // nothing to escape comes back as the same instance. Example: "a<b" gives "a&lt;b".
          ret.append(value, 0, i);
        }
        ret.append(replacement);
      } else {
        if (ret != null) {
          ret.append(c);
        }
      }
    }
    return ret != null ? ret.toString() : value;
  }

  /**
   * Only letters and digits
   */
  public static boolean isAlphanumeric(@NotNull String s) {
    for (int i = 0, n = s.length(); i < n; i++) {
      char c = s.charAt(i);
      // An empty string has no chars to reject, so it counts as alphanumeric.
      if (!Character.isLetterOrDigit(c)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Is a meaningful qualified name, for example, a class name or package name
   */
  public static boolean isValidQualifiedName(@NotNull String name) {
    // These checks rule out empty segments, so charAt(0) below is always inside a non-empty part.
    if (name.isEmpty() || name.startsWith(".") || name.endsWith(".") || name.contains("..")) {
      return false;
    }

    String[] parts = name.split("\\.");
    for (String part : parts) {

      // Each dot-separated segment must be a Java identifier: "a.b1" passes, "a.1b" fails.
      if (!Character.isJavaIdentifierStart(part.charAt(0))) {
        return false;
      }
      for (int i = 1; i < part.length(); i++) {
        if (!Character.isJavaIdentifierPart(part.charAt(i))) {
          return false;
        }
      }
    }
    return true;
  }

  @Nullable
  public static Integer parseIntOrNull(@NotNull String s) {
    try {
      // Any text Integer.parseInt rejects, including values out of int range, yields null instead
      // of an exception.
      return Integer.parseInt(s);
    } catch (NumberFormatException e) {
      return null;
    }
  }

  public static boolean isInteger(@NotNull String s) {
    return parseIntOrNull(s) != null;
  }

  @Nullable
  public static Long parseLongOrNull(@NotNull String s) {
    try {
      return Long.parseLong(s);
    } catch (NumberFormatException e) {
      return null;
    }
  }

  @Nullable
  public static Double parseDoubleOrNull(@NotNull String s) {
    try {
      return Double.parseDouble(s);
    } catch (NumberFormatException e) {
      return null;
    }
  }

  @Nullable
  public static Number parseNumberOrNull(@NotNull String s) {
    // Integers are tried as long first so they keep exact precision. "42" gives a Long, while
    // "4.2", "1e3" or a number too large for long falls back to a Double.
    Long l = parseLongOrNull(s);
    if (l != null) {
      return l;
    }
    return parseDoubleOrNull(s);
  }

  public static void appendIfNotEmpty(@NotNull StringBuilder sb, char c) {
    // The separator goes in only when something is already in the builder, so the first item gets
    // no leading separator.
    if (sb.length() > 0) {
      sb.append(c);
    }
  }

  public static void appendWithSeparator(@NotNull StringBuilder result, @NotNull CharSequence text, char separator) {
    appendIfNotEmpty(result, separator);
    result.append(text);
  }

  public static void appendWithSeparator(@NotNull StringBuilder result, @NotNull CharSequence text, @NotNull CharSequence separator) {
    if (result.length() > 0) {
      result.append(separator);
    }
    result.append(text);
  }

  public static void appendWithComma(@NotNull StringBuilder result, @NotNull CharSequence text) {
    appendWithSeparator(result, text, ',');
  }

  /**
   * Joins the two strings with a comma, skipping a null or empty one.
   */
  @NotNull
  public static String joinNonEmptyWithComma(@Nullable String s1, @Nullable String s2) {
    s1 = nullToEmpty(s1);
    s2 = nullToEmpty(s2);
    // Null and empty are treated the same. The comma appears only when both parts are non-empty.
    if (s1.isEmpty()) {
      return s2;
    } else if (s2.isEmpty()) {
      return s1;
    } else {
      return s1 + ',' + s2;
    }
  }

  public static boolean isIntAtLeast(@NotNull String number, int min) {
    Integer n = parseIntOrNull(number);
    // Unparseable or out-of-range text gives false rather than throwing.
    return n != null && n >= min;
  }

  public static String maskSecret(String s) {
    int len = s.length();
    String ret;
    // Longer values keep two chars at each end: "abcdef" becomes "ab***ef". Lengths 3 and 4 keep
    // one char at each end, so "abcd" becomes "a***d". Length 2 keeps only the first char, and
    // lengths 0 and 1 are returned unmasked.
    if (len > 4) {
      ret = s.substring(0, 2) + "***" + s.substring(len - 2);
    } else if (len == 4 || len == 3) {
      ret = s.substring(0, 1) + "***" + s.substring(len - 1);
    } else if (len == 2) {
      ret = s.substring(0, 1) + "***";
    } else {
      ret = s;
    }
    return ret;
  }

  public static String maskAddress(String publicAddress) {
    String[] ipv4Components = publicAddress.split("\\.");
    // Exactly four dot-separated parts are masked as IPv4, so "a.b.c.d" becomes "***.***.c.d".
    if (ipv4Components.length == 4) {
      return "***.***." + ipv4Components[2] + "." + ipv4Components[3];
    }
    String[] ipv6Components = publicAddress.split(":");
    // More than two colon-separated parts are treated as IPv6 and only the last two groups are
    // shown.
    if (ipv6Components.length > 2) {
      return "***:" + ipv6Components[ipv6Components.length - 2] + ":" + ipv6Components[ipv6Components.length - 1];
    }
    int len = publicAddress.length();
    // Any other value longer than 5 chars keeps only its last 5 chars. Shorter values are returned
    // unchanged.
    if (len > 5) {
      return "***" + publicAddress.substring(len - 5);
    }
    return publicAddress;
  }
}
