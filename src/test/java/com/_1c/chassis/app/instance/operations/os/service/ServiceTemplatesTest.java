/*
 * Renders a SysV init script and a systemd unit from the same run and stop commands and pid file,
 * and checks the lines each must contain. Neither result may keep a ${DAEMON_ placeholder, which
 * shows that every template variable was filled. The script must also contain no carriage returns.
 * The parameter builders turn an empty script user or a null unit user into root. They refuse an
 * empty run command at once and a missing required value at build.
 */
package com._1c.chassis.app.instance.operations.os.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com._1c.chassis.gears.env.OsType;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

class ServiceTemplatesTest {

    private static final Path INSTANCE = Path.of("/opt/inst");
    private static final Path PID_FILE = INSTANCE.resolve("launcher.pid");

    /**
     * Both commands come from the Linux builders, so they hold plain, unquoted paths.
     */
    private final String start = new RunInstancedLauncherCommandBuilder(OsType.LINUX)
            .setLauncherLocation(Path.of("/opt/app/launcher"))
            .setServiceName("1ce-main")
            .setInstanceDir(INSTANCE)
            .build();
    private final String stop = new StopLauncherCommandBuilder(OsType.LINUX)
            .setLauncherLocation(Path.of("/opt/app/launcher"))
            .setPidFileLocation(PID_FILE)
            .buildCommandString();

    @Test
    void generatesSysvScript() {
        // Only the start priority is set for chkconfig, and the rest of that line comes from the
        // defaults.
        String script = new LauncherScriptGenerator().generateSysvScript(LauncherScriptParams.builder()
                .setRunCommand(start)
                .setStopCommand(stop)
                .setPidFile(PID_FILE)
                .setUser("daemon")
                .setChkconfigSettings(ChkconfigScriptSettings.builder().setStartPriority(80).build())
                .setLsbSettings(LsbScriptSettings.builder()
                        .setProvides(List.of("1ce-main"))
                        .setRequiredStart(List.of("$network", "$remote_fs"))
                        .setShortDescription("Main instance")
                        .setDescription("The main instance")
                        .build())
                .build());

        assertTrue(script.startsWith("#!/bin/sh\n"));
        // The line holds the run levels 345, the start priority 80 that was set, and the default
        // stop priority 20.
        assertTrue(script.contains("# chkconfig: 345 80 20\n"), script);
        assertTrue(script.contains("# Provides:          1ce-main\n"), script);
        // List values are joined with single spaces, and the keys are padded so that every value
        // starts in the same column.
        assertTrue(script.contains("# Required-Start:    $network $remote_fs\n"), script);
        assertTrue(script.contains("# Default-Start:     3 4 5\n"), script);
        assertTrue(script.contains("# Default-Stop:      0 1 2 6\n"), script);
        assertTrue(script.contains("# Short-Description: Main instance\n"), script);
        assertTrue(script.contains("# Description:       The main instance\n"), script);
        assertTrue(script.contains("PIDFILE=\"" + PID_FILE + "\""), script);
        // With a user set, each command runs through su with /bin/sh as the shell and the command
        // in double quotes.
        assertTrue(script.contains("su -s /bin/sh -c \"" + start + "\" daemon"), script);
        assertTrue(script.contains("su -s /bin/sh -c \"" + stop + "\" daemon"), script);
        assertFalse(script.contains("${DAEMON_"), script);
        assertFalse(script.contains("\r"));
    }

    @Test
    void scriptUserDefaultsToRoot() {
        // An empty user falls back to root.
        assertEquals("root", LauncherScriptParams.builder().setUser("").build().getUser());
    }

    @Test
    void generatesSystemdUnit() {
        String unit = new LauncherUnitGenerator().generateUnit(LauncherUnitParams.builder()
                .setRunCommand(start)
                .setStopCommand(stop)
                .setPidFile(PID_FILE)
                .setUser(null)
                .build());

        // Each key is matched together with the newlines around it, so no extra text can sit on
        // its line.
        assertTrue(unit.contains("\nExecStart=" + start + "\n"), unit);
        assertTrue(unit.contains("\nExecStop=" + stop + "\n"), unit);
        assertTrue(unit.contains("\nPIDFile=" + PID_FILE + "\n"), unit);
        // A null user becomes User=root in the unit.
        assertTrue(unit.contains("\nUser=root\n"), unit);
        assertTrue(unit.contains("[Install]\nWantedBy=multi-user.target"), unit);
        assertFalse(unit.contains("${DAEMON_"), unit);
    }

    @Test
    void unitParamsRefuseMissingValues() {
        // An empty run command fails at once with IllegalArgumentException. Leaving out the user
        // fails only at build, with IllegalStateException.
        assertThrows(IllegalArgumentException.class, () -> LauncherUnitParams.builder().setRunCommand(""));
        assertThrows(IllegalStateException.class, () -> LauncherUnitParams.builder()
                .setRunCommand(start).setStopCommand(stop).setPidFile(PID_FILE).build());
    }
}
