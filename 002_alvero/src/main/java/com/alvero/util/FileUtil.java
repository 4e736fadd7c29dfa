/*
 * Static helpers for files: copying streams, comparing and naming paths, reading and writing whole
 * files as bytes, UTF-8 or ASCII text, and walking a directory tree through the DirectoryVisitor
 * callbacks. Several helpers branch on Constants.OS_WINDOWS, which makes name matching
 * case-insensitive and converts line endings to CRLF on write and back to LF on read. The tree
 * walk in visitDirectory is shared by the timing wrapper and by deleteTreeSafe, which uses its
 * post-order callback so that a directory is removed only after its entries. Byte reads go through
 * readFileContent, and text reads and writes layer their charset and line-ending conversions on
 * top of it.
 */
package com.alvero.util;

import com.alvero.Constants;
import com.alvero.support.StringUtils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

public final class FileUtil {

    /**
     * Callbacks for visitDirectory. Each directory gets one call before its content and one after
     * it, and each plain file, or symbolic link, gets one visitFile call.
     */
    public interface DirectoryVisitor {
        void visitFile(File file) throws IOException;

        void visitDirectoryBeforeVisitingContent(File file) throws IOException;

        void visitDirectoryAfterVisitingContent(File directory) throws IOException;
    }

    /**
     * No-op implementation of every callback, so a subclass overrides only the ones it needs, as
     * deleteTreeSafe does with two of the three.
     */
    public static class DirectoryVisitorAdapter implements DirectoryVisitor {
        @Override
        public void visitFile(File file) throws IOException {
        }

        @Override
        public void visitDirectoryBeforeVisitingContent(File directory) throws IOException {
        }

        @Override
        public void visitDirectoryAfterVisitingContent(File directory) throws IOException {
        }
    }

    public static void copy(@NotNull File src, @NotNull File dest) throws IOException {
        // The nested try blocks make sure the input is closed even when opening or writing the
        // output throws.
        FileInputStream in = new FileInputStream(src);
        try {
            FileOutputStream out = new FileOutputStream(dest);
            try {
                copy(in, out);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * Copies in 4096-byte chunks until read returns -1; neither stream is closed here, so the
     * caller keeps ownership of both.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[4096];
        int len;
        while ((len = in.read(buf)) != -1) {
            out.write(buf, 0, len);
        }
    }

    @NotNull
    public static String normalize(@NotNull File file) {
        try {
            // The canonical path resolves "." and ".." and links; if that fails, the absolute path
            // is used, and on Windows it is lowercased so that names differing only in case still
            // compare alike.
            return file.getCanonicalPath();
        } catch (IOException e) {
            String normalizedPath = file.getAbsolutePath();
            if (Constants.OS_WINDOWS) {
                normalizedPath = normalizedPath.toLowerCase();
            }
            return normalizedPath;
        }
    }

    public static boolean equals(@NotNull File file1, @NotNull File file2) {
        if (Constants.OS_WINDOWS) {
            return normalize(file1).equalsIgnoreCase(normalize(file2));
        } else {
            return normalize(file1).equals(normalize(file2));
        }
    }

    public static boolean hasExtension(@NotNull File file, @NotNull String extensionWithDotSeparator) {
        String fileName = file.getName();
        if (Constants.OS_WINDOWS) {
            // Only the file name is lowercased, so on Windows the extension argument matches only
            // when it is given in lowercase, such as ".hprof"; the same holds for prefix in
            // nameStartsWith.
            return fileName.toLowerCase().endsWith(extensionWithDotSeparator);
        } else {
            return fileName.endsWith(extensionWithDotSeparator);
        }
    }

    public static boolean nameStartsWith(@NotNull File file, @NotNull String prefix) {
        String fileName = file.getName();
        if (Constants.OS_WINDOWS) {
            return fileName.toLowerCase().startsWith(prefix);
        } else {
            return fileName.startsWith(prefix);
        }
    }

    public static String getNameWithoutExtension(@NotNull String filePath) {
        // The last dot wins, so "a.tar.gz" gives "a.tar" here and ".gz", dot included, from
        // getExtension; a path with no dot is returned whole, or gives "" from getExtension.
        int extStart = filePath.lastIndexOf('.');
        return (extStart == -1) ? filePath : filePath.substring(0, extStart);
    }

    public static String getExtension(@NotNull String filePath) {
        int extStart = filePath.lastIndexOf('.');
        return (extStart == -1) ? "" : filePath.substring(extStart);
    }

    public static void setExecutableAttributeAsync(@NotNull File file) {
        if (Constants.OS_WINDOWS) {
            Asserts.fail();
        }
        try {
            // chmod runs in the file's parent directory on the bare name, and exec returns without
            // waiting for the process to finish; any failure to start it is silently ignored.
            Runtime.getRuntime().exec(new String[] {"chmod", "ugoa+x", file.getName()}, null, file.getParentFile());
        } catch (Exception ignored) {
        }
    }

    public static boolean hasHPROFSnapshotExtension(File file) {
        return hasExtension(file, Constants.HPROF_SNAPSHOT_FILE_EXTENSION) || hasExtension(file, ".bin");
    }

    public static boolean hasSnapshotExtension(File file) {
        return hasExtension(file, Constants.SNAPSHOT_FILE_EXTENSION);
    }

    public static String getOwnJavaExecutablePath() {
        // Builds the path to the java launcher inside the running JVM's java.home, adding the .exe
        // suffix on Windows.
        return new File(System.getProperty("java.home"), Constants.OS_WINDOWS ? "bin\\java.exe" : "bin/java").getAbsolutePath();
    }

    /**
     * The starting directory itself gets no callbacks. A null listing, for a non-directory or an
     * unreadable one, ends that branch silently. A symbolic link is not followed.
     */
    public static void visitDirectory(File directory, DirectoryVisitor visitor) throws IOException {
        File[] content = directory.listFiles();
        if (content == null) {
            return;
        }
        for (File file : content) {
            // A directory that is a symbolic link goes to visitFile instead of being entered,
            // which keeps the walk inside the tree and lets deleteTreeSafe remove the link rather
            // than its target's content.
            if (file.isDirectory() && !Files.isSymbolicLink(file.toPath())) {
                visitor.visitDirectoryBeforeVisitingContent(file);
                visitDirectory(file, visitor);
                visitor.visitDirectoryAfterVisitingContent(file);
            } else {
                visitor.visitFile(file);
            }
        }
    }

    public static void visitDirectoryAndPrintElapsedTime(File directory, DirectoryVisitor visitor) throws IOException {
        long start = System.currentTimeMillis();
        visitDirectory(directory, visitor);
        long stop = System.currentTimeMillis();
        String cn = visitor.getClass().getName();
        cn = StringUtils.substringAfterLast(cn, '.');
        cn = StringUtils.substringBefore(cn, '$');
        // Integer division truncates the elapsed time, so a 1999 ms walk prints as 1 second.
        System.out.println(cn + ": elapsed " + (stop - start) / 1000 + " seconds");
    }

    @NotNull
    public static byte[] readFileContent(File file) throws IOException {
        long length = file.length();
        // The check is needed because the array length is an int; larger files are refused before
        // the cast.
        if (length > Integer.MAX_VALUE) {
            throw new IOException("File is too big: " + file.getAbsolutePath());
        }
        return readFileContent(file, (int) length);
    }

    @NotNull
    public static byte[] readFileContent(@NotNull File file, int length) throws IOException {
        byte[] rc = new byte[length];
        DataInputStream stream = new DataInputStream(new FileInputStream(file));
        try {
            // readFully fills the whole array, throwing EOFException if the file holds fewer than
            // length bytes; if it holds more, only the first length bytes are read.
            stream.readFully(rc);
        } finally {
            stream.close();
        }
        return rc;
    }

    @NotNull
    public static String readFileContentAsUtf8(File file) throws IOException {
        byte[] content = FileUtil.readFileContent(file);
        return new String(content, "utf-8");
    }

    @NotNull
    public static String readTextFileContentAsUtf8(File file) throws IOException {
        String content = readFileContentAsUtf8(file);
        if (Constants.OS_WINDOWS) {
            // On Windows each CRLF becomes LF, the reverse of writeTextFileContentAsUtf8, so
            // callers see LF-only text on every platform.
            content = StringUtils.replace(content, "\r\n", "\n");
        }
        return content;
    }

    @NotNull
    public static String readFileContentAsASCII(File file) throws IOException {
        byte[] content = FileUtil.readFileContent(file);
        StringBuilder sb = new StringBuilder(content.length);
        for (byte b : content) {
            // Every byte above 0x7f becomes the NUL character, so 0xC3 (195) maps to char 0 while
            // 0x41 stays 'A'.
            byte ch = (byte) (0x7f < (b & 0xff) ? 0 : b);
            sb.append((char) ch);
        }
        return sb.toString();
    }

    public static void writeFileContent(File file, byte[] content) throws IOException {
        // FileOutputStream truncates an existing file, so its previous content is replaced in
        // full.
        BufferedOutputStream stream = new BufferedOutputStream(new FileOutputStream(file));
        try {
            stream.write(content);
        } finally {
            stream.close();
        }
    }

    public static void writeFileContentAsUtf8(File file, String content) throws IOException {
        writeFileContent(file, StringUtils.getUtf8Bytes(content));
    }

    /**
     * Adds the text at the end of the file, which is created when missing.
     */
    public static void appendFileContentAsUtf8(File file, String content) throws IOException {
        FileOutputStream stream = new FileOutputStream(file, true);
        try {
            stream.write(StringUtils.getUtf8Bytes(content));
        } finally {
            stream.close();
        }
    }

    public static void writeTextFileContentAsUtf8(File file, String content) throws IOException {
        if (Constants.OS_WINDOWS) {
            // Each LF becomes CRLF on Windows; text that already holds CRLF would end up with a
            // doubled CR.
            content = StringUtils.replace(content, "\n", "\r\n");
        }
        writeFileContentAsUtf8(file, content);
    }

    public static String[] readFile(File file) throws IOException {
        ArrayList<String> result = new ArrayList<String>();
        // FileReader decodes with the platform default charset, unlike the UTF-8 readers above,
        // and readLine strips the line terminators.
        BufferedReader reader = new BufferedReader(new FileReader(file));
        try {
            while (true) {
                String s = reader.readLine();
                if (s == null) {
                    break;
                }
                result.add(s);
            }
        } finally {
            reader.close();
        }
        return result.toArray(new String[result.size()]);
    }

    public static void mkdirsSafe(@NotNull File dir) {
        // The boolean result of mkdirs is ignored, so failure is not reported; deleteSafe likewise
        // ignores the result of delete.
        dir.mkdirs();
    }

    public static void deleteSafe(@NotNull File file) {
        file.delete();
    }

    public static void deleteTreeSafe(@NotNull File dir) throws IOException {
        try {
            // Files and links are deleted as they are visited and each directory only after its
            // content, since a non-empty directory cannot be deleted.
            visitDirectory(dir, new DirectoryVisitorAdapter() {
                @Override
                public void visitFile(File file) {
                    deleteSafe(file);
                }

                @Override
                public void visitDirectoryAfterVisitingContent(File directory) {
                    deleteSafe(directory);
                }
            });
        } catch (IOException e) {
            // Any IOException from the walk is rethrown unchecked, and the starting directory,
            // which visitDirectory never hands to a callback, is deleted last.
            throw new RuntimeException(e);
        }
        deleteSafe(dir);
    }
}
