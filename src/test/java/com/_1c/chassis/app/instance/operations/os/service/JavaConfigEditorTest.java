/*
 * Drives JavaConfigEditor against the real Linux settings folder under /etc/default. It also
 * exercises Windows locations that are rebuilt inside a temporary folder from the ProgramData or
 * ALLUSERSPROFILE variables. One Linux test walks a single file through creating, reading, adding,
 * replacing and clearing Java options and JAVA_HOME, and then deleting it. Another checks the
 * errors for a missing file, a nonexistent Java home and duplicated JAVA_HOME lines. After each
 * test the config file is removed quietly. The settings folders are removed too when their parent
 * did not exist before the class loaded.
 */
package com._1c.chassis.app.instance.operations.os.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com._1c.chassis.app.instance.operations.ChassisAppInstanceOperationException;
import com._1c.chassis.app.instance.operations.TestEnvironment;
import com._1c.chassis.gears.env.OsType;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JavaConfigEditorTest {

    private static final String SERVICE = "1ce-java-config-test";
    private static final Path LINUX_DIR = Path.of("/etc/default/1C/1CE");
    /**
     * This is evaluated once, when the class loads and before any test creates folders. It decides
     * whether cleanup may remove the folders.
     */
    private static final boolean LINUX_DIR_EXISTED = Files.isDirectory(LINUX_DIR.getParent());

    @TempDir
    Path tmp;

    private final JavaConfigEditor editor = new JavaConfigEditor(SERVICE, new TestEnvironment(OsType.LINUX));

    @AfterEach
    void removeWhatWasMade() throws IOException {
        // The delete is silent so that cleanup does not fail for tests that already deleted the
        // file or never made one.
        editor.deleteConfigSilent();
        if (!LINUX_DIR_EXISTED) {
            // The child is deleted before the parent, because deleteIfExists fails on a directory
            // that is not empty.
            Files.deleteIfExists(LINUX_DIR);
            Files.deleteIfExists(LINUX_DIR.getParent());
        }
    }

    @Test
    void keepsJavaSettingsOnLinux() throws IOException {
        String javaHome = tmp.toString();
        // The Java home is tmp, which exists, because the test below shows that setJavaHome
        // refuses a missing directory.
        editor.createNewConfig(javaHome, new String[] { "-Xmx1g" });

        assertTrue(editor.isConfigPresent());
        // The file is named after the service, and its text contains the service name.
        assertTrue(Files.readString(LINUX_DIR.resolve(SERVICE)).contains(SERVICE));
        assertEquals(javaHome, editor.getJavaHome());
        assertEquals(List.of("-Xmx1g"), editor.listJavaOpts());

        // addJavaOpts appends after the existing options. setJavaOpts replaces them all, and
        // clearJavaOpts leaves an empty list.
        editor.addJavaOpts(new String[] { "-Da=1" });
        assertEquals(List.of("-Xmx1g", "-Da=1"), editor.listJavaOpts());
        editor.setJavaOpts(new String[] { "-Db=2" });
        assertEquals(List.of("-Db=2"), editor.listJavaOpts());
        editor.clearJavaOpts();
        assertEquals(List.of(), editor.listJavaOpts());

        Path otherHome = Files.createDirectory(tmp.resolve("jdk"));
        editor.setJavaHome(otherHome.toString());
        assertEquals(otherHome.toString(), editor.getJavaHome());
        // After clearing, getJavaHome returns an empty string, not null, and setJavaHome can put a
        // value back afterwards.
        editor.clearJavaHome();
        assertEquals("", editor.getJavaHome());
        editor.setJavaHome(otherHome.toString());
        assertEquals(otherHome.toString(), editor.getJavaHome());

        editor.deleteConfig();
        assertFalse(editor.isConfigPresent());
        // A second delete of a file that is already gone throws.
        assertThrows(ChassisAppInstanceOperationException.class, editor::deleteConfig);
    }

    @Test
    void keepsJavaSettingsUnderProgramDataOnWindows() {
        Path programData = tmp.resolve("ProgramData");
        JavaConfigEditor windows = new JavaConfigEditor(SERVICE,
                new TestEnvironment(OsType.WINDOWS).with("ProgramData", programData.toString()));
        // On Linux the backslashes are ordinary filename characters, so the expected path is a
        // single oddly named folder inside tmp. A null Java home and null options give an empty
        // JAVA_HOME.
        windows.createNewConfig(null, null);
        assertTrue(Files.isRegularFile(Path.of(programData + "\\1C\\1CE\\service-defaults", SERVICE)));
        assertEquals("", windows.getJavaHome());

        Path allUsers = tmp.resolve("AllUsers");
        // With only ALLUSERSPROFILE set, the folder is built from it with Application Data
        // inserted before the fixed subpath.
        new JavaConfigEditor(SERVICE, new TestEnvironment(OsType.WINDOWS).with("ALLUSERSPROFILE", allUsers.toString()))
                .createNewConfig(null, null);
        assertTrue(Files.isRegularFile(
                Path.of(allUsers + "\\Application Data\\1C\\1CE\\service-defaults", SERVICE)));
    }

    @Test
    void refusesBadJavaHomeMissingConfigAndDuplicates() throws IOException {
        // Any edit before the file exists fails with a message that names the full path.
        ChassisAppInstanceOperationException missing = assertThrows(ChassisAppInstanceOperationException.class,
                () -> editor.addJavaOpts(new String[] { "-Da=1" }));
        assertEquals("Service Java parameters configuration file " + LINUX_DIR.resolve(SERVICE)
                + " does not exist.", missing.getMessage());

        // a missing Java home is only warned of on creation, and refused when set
        editor.createNewConfig("/no/such/jdk", null);
        assertEquals("/no/such/jdk", editor.getJavaHome());
        assertThrows(ChassisAppInstanceOperationException.class, () -> editor.setJavaHome("/no/such/jdk"));

        // Two JAVA_HOME lines are written by hand. Both reading and setting refuse to pick one of
        // them.
        Files.writeString(LINUX_DIR.resolve(SERVICE), "JAVA_HOME=/a\nJAVA_HOME=/b\n");
        ChassisAppInstanceOperationException duplicate = assertThrows(ChassisAppInstanceOperationException.class,
                editor::getJavaHome);
        assertEquals("More then one JAVA_HOME property found.", duplicate.getMessage());
        assertThrows(ChassisAppInstanceOperationException.class, () -> editor.setJavaHome(tmp.toString()));
    }
}
