/*
 * Checks how FilePermissionsManager hands files to an owner given as "user" or "user:group".
 * Directories end up rwxrwx--- and files rw-rw----, and the group defaults to the user's primary
 * group when none is given. Each test builds a small tree under a fresh temporary directory, calls
 * the manager, and reads the owner, group and permission bits back through the POSIX attribute
 * view. The tests also check that a recursive walk stays inside the given tree and that unknown
 * names or an empty spec end in exceptions. Changing owners needs root, and the tests expect a
 * system user and group named daemon.
 */
package com._1c.chassis.app.instance.operations.fs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com._1c.chassis.app.instance.operations.ChassisAppInstanceOperationException;
import com._1c.chassis.app.instance.operations.TestEnvironment;
import com._1c.chassis.gears.env.OsType;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs as root: the files are given to the system user daemon.
 */
class FilePermissionsManagerTest {

    @TempDir
    Path tmp;

    /**
     * This manager is built for Linux. Only the Windows test constructs its own.
     */
    private final FilePermissionsManager manager = new FilePermissionsManager(new TestEnvironment(OsType.LINUX));

    @Test
    void givesTreeToUserAndPrimaryGroup() throws IOException {
        Path file = Files.createFile(Files.createDirectories(tmp.resolve("conf")).resolve("a.cfg"));

        // The recursive call on tmp covers tmp itself, the conf directory and the file inside it.
        manager.assignPrivilegesRecursive("daemon", tmp);

        assertOwned(tmp, "daemon", "daemon", "rwxrwx---");
        assertOwned(file.getParent(), "daemon", "daemon", "rwxrwx---");
        assertOwned(file, "daemon", "daemon", "rw-rw----");
    }

    @Test
    void walkStaysInsideTheTree() throws IOException {
        Path app = Files.createDirectories(tmp.resolve("app/conf"));
        Path outside = Files.createFile(Files.createDirectories(tmp.resolve("outside")).resolve("b.cfg"));
        // Two links are made. The link up points back to the parent of the walked tree, and out
        // points at a sibling directory that lies outside it.
        Files.createSymbolicLink(app.resolve("up"), app.getParent());
        Path out = Files.createSymbolicLink(app.resolve("out"), outside.getParent());

        // The walk starts at tmp/app, so the outside folder is not under it.
        manager.assignPrivilegesRecursive("daemon", app.getParent());

        assertOwned(app, "daemon", "daemon", "rwxrwx---");
        // The link itself is re-owned, which is why it is read without following. Its target keeps
        // root ownership and the modes it was created with, so the walk does not go through links.
        assertEquals("daemon", Files.getOwner(out, LinkOption.NOFOLLOW_LINKS).getName());
        assertOwned(outside.getParent(), "root", "root", "rwxr-xr-x");
        assertOwned(outside, "root", "root", "rw-r--r--");
    }

    @Test
    void takesGroupAfterColonAndPrimaryGroupWhenEmpty() throws IOException {
        Path file = Files.createFile(tmp.resolve("a.cfg"));

        // The text after the colon names the group, so "daemon:root" gives user daemon and group
        // root. In the second call the text after the colon is empty, and the group falls back to
        // the user's primary group.
        manager.assignFilePrivileges("daemon:root", file);
        assertOwned(file, "daemon", "root", "rw-rw----");

        manager.assignFilePrivileges("daemon:", file);
        assertOwned(file, "daemon", "daemon", "rw-rw----");
    }

    @Test
    void nonRecursiveCallLeavesChildren() throws IOException {
        Path file = Files.createFile(tmp.resolve("a.cfg"));

        // In a non-recursive call only tmp changes, and the child file keeps root as its owner.
        manager.assignFilePrivileges("daemon", tmp);

        assertOwned(tmp, "daemon", "daemon", "rwxrwx---");
        assertEquals("root", Files.getOwner(file).getName());
    }

    @Test
    void windowsWithoutAclViewFallsBackToPosixView() throws IOException {
        Path file = Files.createFile(tmp.resolve("a.cfg"));

        // The manager is created for Windows but runs here on a file system without an ACL view.
        // Its result matches the Linux result, which is the POSIX fallback.
        new FilePermissionsManager(new TestEnvironment(OsType.WINDOWS)).assignPrivilegesRecursive("daemon", tmp);

        assertOwned(file, "daemon", "daemon", "rw-rw----");
    }

    @Test
    void unknownUserOrGroupStopsTheRun() throws IOException {
        Files.createFile(tmp.resolve("a.cfg"));

        ChassisAppInstanceOperationException user = assertThrows(ChassisAppInstanceOperationException.class,
                () -> manager.assignPrivilegesRecursive("no-such-user-x", tmp));
        // The messages name the missing user or group exactly.
        assertEquals("Cannot find user no-such-user-x.", user.getMessage());

        ChassisAppInstanceOperationException group = assertThrows(ChassisAppInstanceOperationException.class,
                () -> manager.assignPrivilegesRecursive("daemon:no-such-group-x", tmp));
        assertEquals("Cannot find group no-such-group-x.", group.getMessage());

        // An empty spec is refused with IllegalArgumentException rather than the library's own
        // exception.
        assertThrows(IllegalArgumentException.class, () -> manager.assignFilePrivileges("", tmp));
    }

    /**
     * The attributes are read while following links, so a symlink would report its target's owner.
     * The link check above reads the owner with NOFOLLOW_LINKS instead.
     */
    private static void assertOwned(Path path, String user, String group, String perms) throws IOException {
        PosixFileAttributes attributes = Files.readAttributes(path, PosixFileAttributes.class);
        assertEquals(user, attributes.owner().getName());
        assertEquals(group, attributes.group().getName());
        assertEquals(perms, PosixFilePermissions.toString(attributes.permissions()));
    }
}
