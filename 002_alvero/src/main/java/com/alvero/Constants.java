/*
 * Holds process-wide settings fixed once at class load: feature switches read from system
 * properties, the OS and Java version, file locations under the user's home, product names for
 * dialog titles, and the bit and code values used by the snapshot, marker and table APIs. All
 * fields are static and are initialized in declaration order, so a field may only build on those
 * declared above it: CONFIG_DIR builds on SYSTEM_HOME, which builds on USER_HOME. The two build
 * fields are not final and are set in the static block. Creating the File objects only names paths
 * and touches no disk.
 */
package com.alvero;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class Constants {
  /**
   * A switch is on only when the property is exactly the lowercase string "true". "TRUE", "yes" or
   * an unset property all give false, and the same holds for IS_EAP and DEMO.
   */
  public static final boolean IS_DOT_NET = "true".equals(System.getProperty("alvero.dot.net", ""));

  public static final boolean IS_EAP = "true".equals(System.getProperty("alvero.eap", ""));

  public static final String SNAPSHOT_FILE_EXTENSION = ".snapshot";
  public static final String HPROF_SNAPSHOT_FILE_EXTENSION = ".hprof";
  public static final String SNAPSHOT_INDEX_POSTFIX = ".index";

  public static final File USER_HOME = new File(System.getProperty("user.home"));
  public static final File SNAPSHOT_DIR = new File(USER_HOME, "Snapshots");

  public static final File SYSTEM_HOME = new File(USER_HOME, ".yjp");
  public static final File LICENSE_FILE = new File(SYSTEM_HOME, "yjp.license");
  public static final File CONFIG_DIR = new File(SYSTEM_HOME, "config");

  /**
   * Each agent file is CONFIG_DIR joined with a fixed name. Nothing here checks that the file
   * exists.
   */
  public static final File FILTERS_FOR_AGENT_FILE = new File(CONFIG_DIR, ".filters");
  public static final File WALLTIMESPEC_FOR_AGENT_FILE = new File(CONFIG_DIR, ".walltime");
  public static final File PREFERRED_SNAPSHOT_DIR_FILE = new File(CONFIG_DIR, ".snapshotdir");
  public static final File IGNORE_LIST_FOR_AGENT_FILE = new File(CONFIG_DIR, ".ignore2");
  public static final File STARTUP_OPTIONS_FOR_AGENT_FILE = new File(CONFIG_DIR, "startup-options.ini");

  /**
   * os.name is read once. Each OS flag lowercases it and tests a prefix, and no prefix starts
   * another, so at most one flag is true.
   */
  public static final String OS = System.getProperty("os.name"); //$NON-NLS-1$
  public static final boolean OS_WINDOWS = OS.toLowerCase().startsWith("windows"); //$NON-NLS-1$
  public static final boolean OS_LINUX = OS.toLowerCase().startsWith("linux"); //$NON-NLS-1$
  public static final boolean OS_SOLARIS = OS.toLowerCase().startsWith("sunos"); //$NON-NLS-1$
  public static final boolean OS_MAC = OS.toLowerCase().startsWith("mac os x"); //$NON-NLS-1$
  public static final boolean OS_FREEBSD = OS.toLowerCase().startsWith("freebsd"); //$NON-NLS-1$
  public static final boolean OS_HPUX = OS.toLowerCase().startsWith("hp-ux"); //$NON-NLS-1$

  public static final String JAVA_VERSION = System.getProperty("java.version"); //$NON-NLS-1$

  /**
   * This is a lexicographic string comparison, not a numeric one. "1.6.0_20" compared with "1.6"
   * is positive, so the flag is true, while "1.5.0" gives false.
   */
  public static final boolean JAVA_VERSION_6_OR_NEWER = JAVA_VERSION.compareTo("1.6") >= 0;
  /**
   * True for any version string that begins with "1.7", such as "1.7.0".
   */
  public static final boolean JAVA_VERSION_7 = JAVA_VERSION.startsWith("1.7");

  /**
   * The CRLF-or-LF fallback applies only when line.separator is unset.
   */
  public static final String LINE_SEPARATOR = System.getProperty("line.separator", OS_WINDOWS ? "\r\n" : "\n");

  public static final String PROP_JAVA_VERSION = "java.version";
  public static final String PROP_JAVA_VENDOR = "java.vendor";
  public static final String PROP_AGENT_VERSION = "yjp.agent.version";

  public static final boolean DEMO = "true".equals(System.getProperty("yjp.demo"));

  public static final String APP_SHORT_NAME = "AlveRo Java Profiler";
  /**
   * In demo mode the full name drops the version suffix. The three dialog titles below are built
   * from APP_FULL_NAME after this line, so they follow the same choice.
   */
  public static final String APP_FULL_NAME = DEMO ? APP_SHORT_NAME : APP_SHORT_NAME + " 9.0.8";
  public static final String APP_CODE = "J90";
  public static final String MESSAGE_DLG_TITLE = APP_FULL_NAME;
  public static final String ERROR_DLG_TITLE = "Error - " + APP_FULL_NAME; //$NON-NLS-1$
  public static final String WARNING_DLG_TITLE = "Warning - " + APP_FULL_NAME; //$NON-NLS-1$
  public static final String INTERNAL_ERROR_DLG_TITLE = "Internal Error - " + APP_FULL_NAME; //$NON-NLS-1$

  /**
   * Ten consecutive ports, starting at 10001.
   */
  public static final int[] DEFAULT_PORTS = {
      10001, 10002, 10003, 10004, 10005, 10006, 10007, 10008, 10009, 10010
  };

  /**
   * Left non-final so that the static block can assign these fields in both the try path and the
   * catch path.
   */
  public static int BUILD_NUMBER;
  public static Date BUILD_TIME_STAMP;
  static {
    // Each value is parsed from a fixed string. On any parse failure the field falls back to 0 or
    // to new Date(0) instead of failing class initialization.
    try { BUILD_NUMBER = Integer.parseInt("9072"); } catch (Exception e) { BUILD_NUMBER = 0; }
    // The pattern reads year, month, day, hour (kk, 1–24) and minute with no separators, in the
    // default time zone.
    try { BUILD_TIME_STAMP = new SimpleDateFormat("yyyyMMddkkmm", Locale.US).parse("201009021919"); } catch (Exception e) { BUILD_TIME_STAMP = new Date(0); }
  }

  public static final String PROP_JVM_NAME = "java.vm.name";
  public static final String PROP_JVM_VERSION = "java.vm.version";
  public static final String PROP_JVM_VENDOR = "java.vm.vendor";
  public static final String PROP_JVM_INPUT_ARGUMENTS = "yjp.input.arguments";
  public static final String PROP_JVM_CLASS_PATH = "java.class.path";
  public static final String PROP_JVM_LIBRARY_PATH = "java.library.path";
  public static final String PROP_JVM_BOOT_CLASS_PATH = "yjp.boot.class.path";
  public static final String PROP_CLR_VERSION = "yjp.clr.version";
  public static final String PROP_SILVERLIGHT_VERSION = "yjp.silverlight.version";
  public static final String PROP_CLR_COMMAND_LINE = "yjp.clr.command.line";
  public static final String PROP_OS_NAME = "os.name";
  public static final String PROP_OS_ARCH = "os.arch";
  public static final String PROP_OS_VERSION = "os.version";
  public static final String PROP_START_TIME_MS = "yjp.vm.starttime";
  public static final String PROP_COLLECTOR_NAME_PREFIX = "collector.name.";
  public static final String PROP_MEM_POOL_NAME_PREFIX = "mem.pool.name.";
  public static final String PROP_MEM_POOL_TYPE_PREFIX = "mem.pool.type.";
  public static final String PROP_MEM_POOL_COUNT = "mem.pool.count";
  public static final String PROP_MEM_POOL_TELE_USED_PREFIX = "tele.mem.pool.used.";
  public static final String PROP_MEM_POOL_TELE_COMMITED_PREFIX = "tele.mem.pool.commited.";
  public static final String PROP_MEM_POOL_TELEC_INIT_PREFIX = "telec.mem.pool.init.";
  public static final String PROP_MEM_POOL_TELEC_MAX_PREFIX = "telec.mem.pool.max.";

  public static final String PROP_CLOCK_TIME_SEC = "tele.clock_sec";

  public static final int AGENT_PROTOCOL_VERSION = 20100518;
  public static final int UI_PROTOCOL_VERSION = 20071015;

  /**
   * Each snapshot flag is its own bit of a long, so flags can be OR-ed together. For example,
   * SNAPSHOT_WITH_HEAP | SNAPSHOT_HPROF is 1 | 16 = 17, one of the three values Controller
   * accepts.
   */
  public static final long SNAPSHOT_WITH_HEAP = 1L << 0;
  public static final long SNAPSHOT_WITH_COUNTS = 1L << 3;
  public static final long SNAPSHOT_HPROF = 1L << 4;
  public static final long SNAPSHOT_CAUSE_SHUTDOWN = 1L << 5;
  public static final long SNAPSHOT_CAUSE_PERIODIC = 1L << 6;
  public static final long SNAPSHOT_CAUSE_ON_MEMORY_USAGE = 1L << 7;
  public static final long SNAPSHOT_CAUSE_OOME = 1L << 8;
  public static final long SNAPSHOT_OIDS_ARE_INDICES = 1L << 9;
  public static final long SNAPSHOT_SUPPRESS_PROGRESS = 1L << 11;

  /**
   * Marker types are separate bits 0 through 6 of an int, so one value can carry several of them.
   */
  public static final int MARKER_TYPE_BIT_AGENT = 1 << 0;
  public static final int MARKER_TYPE_BIT_VS_PLUGIN = 1 << 1;
  public static final int MARKER_TYPE_BIT_NO_AGENT_CLR_V1 = 1 << 2;
  public static final int MARKER_TYPE_BIT_NO_AGENT_CLR_V2 = 1 << 3;
  public static final int MARKER_TYPE_BIT_NO_AGENT_CLR_V4_32BIT = 1 << 4;
  public static final int MARKER_TYPE_BIT_NO_AGENT_CLR_V4_64BIT = 1 << 5;
  public static final int MARKER_TYPE_BIT_IGNORED = 1 << 6;

  /**
   * Column types are plain codes 0 to 3, not bits, so they are compared for equality rather than
   * masked.
   */
  public static final int COLUMN_TYPE_INT = 0;
  public static final int COLUMN_TYPE_LONG = 1;
  public static final int COLUMN_TYPE_STRING = 2;
  public static final int COLUMN_TYPE_FOREIGN_KEY = 3;

  /**
   * Each ".end" name is its base name with ".end" appended, for example "uptime_ns.end".
   */
  public static final String USER_TABLE_PREDEFINED_COLUMN_UPTIME_NS = "uptime_ns";
  public static final String USER_TABLE_PREDEFINED_COLUMN_UPTIME_NS_END = USER_TABLE_PREDEFINED_COLUMN_UPTIME_NS + ".end";
  public static final String USER_TABLE_PREDEFINED_COLUMN_SPENT_CPU_TIME_NS = "spent_cpu_ns";
  public static final String USER_TABLE_PREDEFINED_COLUMN_THREAD = "thread";
  public static final String USER_TABLE_PREDEFINED_COLUMN_THREAD_END = USER_TABLE_PREDEFINED_COLUMN_THREAD + ".end";
  public static final String USER_TABLE_PREDEFINED_COLUMN_STACKTRACE = "frame";
  public static final String USER_TABLE_PREDEFINED_COLUMN_STACKTRACE_END = USER_TABLE_PREDEFINED_COLUMN_STACKTRACE + ".end";

  public static final int MAX_TABLE_COUNT = 128;
  public static final int CORE_TABLE_COUNT = 19;
  public static final int FIRST_USER_TABLE = 32;
}
