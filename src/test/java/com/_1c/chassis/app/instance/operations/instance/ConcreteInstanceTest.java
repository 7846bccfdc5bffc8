/*
 * Exercises ConcreteInstance on real directories under a temporary folder, through its whole life
 * cycle. It creates an instance directory with its dumps folder and refuses paths that are files
 * or are not empty. It copies only the template entries out of a jar and converts CRLF endings in
 * files matched by a regex for each folder. It deletes both strictly and silently. Jars are
 * written on the fly with JarOutputStream through the add helper. The last test needs chattr and
 * the right to set the immutable flag, and it is skipped when chattr fails.
 */
package com._1c.chassis.app.instance.operations.instance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com._1c.chassis.app.instance.operations.ChassisAppInstanceOperationException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConcreteInstanceTest {

    @TempDir
    Path tmp;

    @Test
    void makesInstanceDirWithDumps() {
        // The parent folder a does not exist yet, so creation also makes any missing parents.
        Path dir = tmp.resolve("a/instance");
        new ConcreteInstance(dir).validateAndMakeDir();
        assertTrue(Files.isDirectory(dir.resolve(ConcreteInstance.DUMPS_FOLDER)));
    }

    @Test
    void refusesNonEmptyDirAndFile() throws IOException {
        // A directory that already holds a dumps folder is refused as not empty. The check looks
        // at the content, not at whether dumps is missing.
        Files.createDirectories(tmp.resolve("full/dumps"));
        ChassisAppInstanceOperationException notEmpty = assertThrows(ChassisAppInstanceOperationException.class,
                () -> new ConcreteInstance(tmp.resolve("full")).validateAndMakeDir());
        assertTrue(notEmpty.getMessage().contains("is not empty"), notEmpty.getMessage());

        Path file = Files.createFile(tmp.resolve("file"));
        ChassisAppInstanceOperationException isFile = assertThrows(ChassisAppInstanceOperationException.class,
                () -> new ConcreteInstance(file).validateAndMakeDir());
        // The message names the path, and it must match exactly.
        assertEquals("The dir with path " + file + " must exist, but found file with same name.", isFile.getMessage());

        // Here the directory holds a regular file named dumps, and validation refuses it as well.
        Path dumpsFile = tmp.resolve("withDumpsFile/dumps");
        Files.createDirectories(dumpsFile.getParent());
        Files.createFile(dumpsFile);
        assertThrows(ChassisAppInstanceOperationException.class,
                () -> new ConcreteInstance(dumpsFile.getParent()).validateAndMakeDir());
    }

    @Test
    void copiesOnlyTemplatesOutOfJar() throws IOException {
        Path jar = tmp.resolve("module.jar");
        // The jar holds an entry under META-INF/templates/instance, directory entries for the
        // template root and its conf folder, one template file, and an entry outside every
        // template path.
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            add(out, "META-INF/templates/instance/x.txt", "meta");
            add(out, ConcreteInstance.JAR_TEMPLATES_PATH, null);
            add(out, ConcreteInstance.JAR_TEMPLATES_PATH + "conf/", null);
            add(out, ConcreteInstance.JAR_TEMPLATES_PATH + "conf/app.cfg", "key=value");
            add(out, "other/b.txt", "other");
        }
        Path dir = tmp.resolve("instance");
        ConcreteInstance instance = new ConcreteInstance(dir);
        instance.validateAndMakeDir();

        // Entries are copied relative to the prefix, so the prefix plus conf/app.cfg lands at
        // dir/conf/app.cfg.
        instance.copyTemplatesFromJar(jar, ConcreteInstance.JAR_TEMPLATES_PATH);

        assertEquals("key=value", Files.readString(dir.resolve("conf/app.cfg")));
        assertFalse(Files.exists(dir.resolve("x.txt")));
        // Nothing outside the prefix is written, neither x.txt nor the other folder.
        assertFalse(Files.exists(dir.resolve("other")));

        // the files are there now, and a copy does not overwrite them
        assertThrows(ChassisAppInstanceOperationException.class,
                () -> instance.copyTemplatesFromJar(jar, ConcreteInstance.JAR_TEMPLATES_PATH));
    }

    @Test
    void convertsLineEndingsOfMatchingFilesOnly() throws IOException {
        Path conf = Files.createDirectories(tmp.resolve("conf"));
        Files.writeString(conf.resolve("a.cfg"), "one\r\ntwo\r\n");
        Files.writeString(conf.resolve("a.cfg.bak"), "one\r\n");

        // Keys are folders relative to the instance, and values are regexes for file names.
        // a.cfg.bak stays unchanged even though it contains a.cfg, which shows the whole name must
        // match. The missing folder is passed over without an error.
        new ConcreteInstance(tmp).convertLineEndings(Map.of("conf", ".*\\.cfg", "missing", ".*"));

        assertEquals("one\ntwo\n", Files.readString(conf.resolve("a.cfg")));
        assertEquals("one\r\n", Files.readString(conf.resolve("a.cfg.bak")));
    }

    @Test
    void deletesInstanceDir() throws IOException {
        Path dir = tmp.resolve("instance");
        Files.createDirectories(dir.resolve("conf"));
        Files.writeString(dir.resolve("conf/a.cfg"), "a");

        // The delete is recursive, so nested folders and files go as well.
        new ConcreteInstance(dir).delete();
        assertFalse(Files.exists(dir));

        // a missing dir is no error
        new ConcreteInstance(dir).delete();
        // The silent variant also accepts a directory that does not exist.
        new ConcreteInstance(dir).deleteSilent();

        Files.createDirectories(dir.resolve("logs"));
        // A directory holding only an empty logs folder is removed completely.
        new ConcreteInstance(dir).deleteSilent();
        assertFalse(Files.exists(dir));
    }

    @Test
    void silentDeleteKeepsQuietWhenAFileCannotGo() throws Exception {
        Path dir = tmp.resolve("instance");
        Path locked = Files.createFile(Files.createDirectories(dir).resolve("locked"));
        // even root cannot delete an immutable file
        assumeTrue(chattr("+i", locked) == 0);
        try {
            // The silent delete swallows the failure and leaves the locked file in place. The
            // strict delete throws the library exception for the same tree.
            new ConcreteInstance(dir).deleteSilent();
            assertTrue(Files.exists(locked));
            assertThrows(ChassisAppInstanceOperationException.class, () -> new ConcreteInstance(dir).delete());
        } finally {
            // The flag is cleared in finally so that the temporary-directory cleanup can remove
            // the file even after a failed assertion.
            chattr("-i", locked);
        }
    }

    private static int chattr(String flag, Path file) throws Exception {
        // Returns chattr's exit code, and inheritIO sends its output to the test log. A nonzero
        // code makes the caller's assumeTrue skip the test.
        return new ProcessBuilder("chattr", flag, file.toString()).inheritIO().start().waitFor();
    }

    private static void add(JarOutputStream out, String name, String content) throws IOException {
        // Null content leaves the entry empty, which is how the directory entries are written.
        out.putNextEntry(new JarEntry(name));
        if (content != null) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
        out.closeEntry();
    }
}
