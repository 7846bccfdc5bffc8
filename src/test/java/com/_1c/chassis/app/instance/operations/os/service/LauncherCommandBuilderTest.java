/*
 * Pins the exact command lines that the two launcher builders produce for Linux and for Windows.
 * In both tests the run command starts the launcher as a daemon, with a process name derived from
 * the service name, logs under the instance's logs folder, and the instance path. The stop command
 * names the pid file and can add the fast and timeout flags. On Windows each path is wrapped in
 * backslash-escaped quotes. Missing launcher, instance or pid-file locations are refused.
 */
package com._1c.chassis.app.instance.operations.os.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com._1c.chassis.gears.env.OsType;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

class LauncherCommandBuilderTest {

    private static final Path LAUNCHER = Path.of("/opt/app/launcher");
    private static final Path INSTANCE = Path.of("/opt/inst");
    private static final Path PID_FILE = Path.of("/opt/inst/launcher.pid");

    @Test
    void buildsLinuxCommands() {
        String start = new RunInstancedLauncherCommandBuilder(OsType.LINUX)
                .setLauncherLocation(LAUNCHER)
                .setServiceName("1ce-main")
                .setInstanceDir(INSTANCE)
                .build();
        // The process name is the service name plus -launcher. The sysout and syserr logs sit
        // under instance/logs.
        assertEquals("/opt/app/launcher start --daemon --procname 1ce-main-launcher --servicename 1ce-main"
                + " --cout /opt/inst/logs/sysout.log --cerr /opt/inst/logs/syserr.log --instance /opt/inst", start);

        StopLauncherCommandBuilder stop = new StopLauncherCommandBuilder(OsType.LINUX)
                .setLauncherLocation(LAUNCHER)
                .setPidFileLocation(PID_FILE);
        assertEquals("/opt/app/launcher stop --pidfile /opt/inst/launcher.pid", stop.buildCommandString());
        // buildCommand returns the arguments separately, in the order stop, --fast, --timeout with
        // its value, then --pidfile with its path. The setters return the builder, so the same
        // object is reused after buildCommandString.
        assertEquals(List.of("/opt/app/launcher", "stop", "--fast", "--timeout", "30", "--pidfile",
                "/opt/inst/launcher.pid"), stop.setFast(true).setTimeout("30").buildCommand());
    }

    @Test
    void quotesPathsOnWindows() {
        String start = new RunInstancedLauncherCommandBuilder(OsType.WINDOWS)
                .setLauncherLocation(LAUNCHER)
                .setServiceName("1ce-main")
                .setInstanceDir(INSTANCE)
                .build();
        // Only the paths get the escaped quotes, while the fixed options and the names stay bare.
        assertEquals("\\\"/opt/app/launcher\\\" start --daemon --procname 1ce-main-launcher --servicename 1ce-main"
                + " --cout \\\"/opt/inst/logs/sysout.log\\\" --cerr \\\"/opt/inst/logs/syserr.log\\\""
                + " --instance \\\"/opt/inst\\\"", start);

        // An empty timeout produces no --timeout option at all.
        String stop = new StopLauncherCommandBuilder(OsType.WINDOWS)
                .setLauncherLocation(LAUNCHER)
                .setPidFileLocation(PID_FILE)
                .setTimeout("")
                .buildCommandString();
        assertEquals("\\\"/opt/app/launcher\\\" stop --pidfile \\\"/opt/inst/launcher.pid\\\"", stop);
    }

    @Test
    void refusesMissingLocations() {
        // These three builds lack the instance directory, the pid file and the launcher
        // respectively. All of them throw IllegalArgumentException, whether built through build,
        // buildCommand or buildCommandString.
        assertThrows(IllegalArgumentException.class, () -> new RunInstancedLauncherCommandBuilder(OsType.LINUX)
                .setLauncherLocation(LAUNCHER).setServiceName("1ce-main").build());
        assertThrows(IllegalArgumentException.class, () -> new StopLauncherCommandBuilder(OsType.LINUX)
                .setLauncherLocation(LAUNCHER).buildCommand());
        assertThrows(IllegalArgumentException.class, () -> new StopLauncherCommandBuilder(OsType.LINUX)
                .setPidFileLocation(PID_FILE).buildCommandString());
    }
}
