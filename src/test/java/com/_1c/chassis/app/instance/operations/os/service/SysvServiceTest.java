/*
 * Builds a SysV init script with LauncherScriptGenerator for one test service, installs it with
 * SysvOperations, then drives it through ServiceStatusManager and reads each state back through
 * ServiceStatusResolver. The manager and the resolver share one environment and one
 * LinuxInitSystemResolver built with LinuxInitSystemType.SYS_V, so they work on the same init
 * system. Both tests use the same service name, and the AfterEach hook removes whatever a test
 * leaves behind so that the next test starts with no service.
 */
package com._1c.chassis.app.instance.operations.os.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com._1c.chassis.app.instance.operations.ChassisAppInstanceOperationException;
import com._1c.chassis.app.instance.operations.TestEnvironment;
import com._1c.chassis.app.instance.operations.instance.ConcreteInstance;
import com._1c.chassis.gears.env.IEnvironment;
import com._1c.chassis.gears.env.OsType;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Installs a real SysV service with update-rc.d and drives it with service; the launcher is the
 * stand-in stubs/bin/launcher.
 */
class SysvServiceTest {

    /**
     * Each test uses this one name, so a service left by one test would break the next;
     * removeService prevents that.
     */
    private static final String SERVICE = ServiceNaming.serviceName("sysv-test");

    @TempDir
    Path tmp;

    private final IEnvironment environment = new TestEnvironment(OsType.LINUX);
    private final LinuxInitSystemResolver initSystem =
            new LinuxInitSystemResolver(new LinuxInitSystemTypeDetector(), LinuxInitSystemType.SYS_V);
    private final ServiceStatusResolver statuses =
            new ServiceStatusResolver(environment, new SystemdOperations(), initSystem);
    private final ServiceStatusManager manager = new ServiceStatusManager(environment, initSystem, statuses);
    private final SysvOperations sysv = new SysvOperations();

    @AfterEach
    void removeService() {
        // Cleanup runs only while the script is present, because deleteService throws for a
        // service that does not exist. STOP comes first so that a launcher left running by a
        // failed test is ended while its script still exists.
        if (Files.exists(Path.of(SysvOperations.INIT_D, SERVICE))) {
            manager.execServiceCommand(SERVICE, ServiceCommandType.STOP);
            sysv.deleteService(SERVICE);
        }
    }

    @Test
    void installsStartsStopsAndRemovesService() throws IOException {
        Path instance = tmp.resolve("instance");
        // The instance folder must exist before the launcher runs, since the pid file is written
        // inside it.
        new ConcreteInstance(instance).validateAndMakeDir();
        Path pidFile = instance.resolve("launcher.pid");
        // A relative path, so it resolves against the JVM's working directory and the test must
        // run from the project root.
        Path launcher = Path.of("stubs/bin/launcher");
        String script = new LauncherScriptGenerator().generateSysvScript(LauncherScriptParams.builder()
                .setRunCommand(new RunInstancedLauncherCommandBuilder(OsType.LINUX)
                        .setLauncherLocation(launcher).setServiceName(SERVICE).setInstanceDir(instance).build())
                .setStopCommand(new StopLauncherCommandBuilder(OsType.LINUX)
                        .setLauncherLocation(launcher).setPidFileLocation(pidFile).buildCommandString())
                .setPidFile(pidFile)
                .setUser("root")
                .setChkconfigSettings(ChkconfigScriptSettings.createDefault())
                .setLsbSettings(LsbScriptSettings.builder().setProvides(List.of(SERVICE)).build())
                .build());

        sysv.createService(SERVICE, script);
        // Right after installation the service reads as STOPPED, not NOT_EXISTS, and
        // checkServiceExists returns without throwing.
        assertEquals(ServiceStatusType.STOPPED, status());
        statuses.checkServiceExists(SERVICE);

        manager.execServiceCommand(SERVICE, ServiceCommandType.START);
        assertEquals(ServiceStatusType.STARTED, status());
        // The pid is kept so that the check after RESTART can prove the launcher was started
        // again.
        String pid = Files.readString(pidFile);

        manager.execServiceCommand(SERVICE, ServiceCommandType.RESTART);
        assertEquals(ServiceStatusType.STARTED, status());
        // A different pid shows that RESTART ended the first launcher process and started a new
        // one.
        assertNotEquals(pid, Files.readString(pidFile));

        manager.execServiceCommand(SERVICE, ServiceCommandType.STOP);
        assertEquals(ServiceStatusType.STOPPED, status());
        // STOP must also remove the pid file, not just end the process.
        assertFalse(Files.exists(pidFile));

        sysv.deleteService(SERVICE);
        assertEquals(ServiceStatusType.NOT_EXISTS, status());
        // Once the script is deleted, checkServiceNotExists passes quietly and checkServiceExists
        // throws.
        statuses.checkServiceNotExists(SERVICE, "");
        assertThrows(ChassisAppInstanceOperationException.class, () -> statuses.checkServiceExists(SERVICE));
    }

    @Test
    void refusesToDeleteOrStartMissingService() {
        // Deleting a missing service fails with a "does not exist" message. Starting one fails
        // with the manager's generic start message instead.
        ChassisAppInstanceOperationException delete = assertThrows(ChassisAppInstanceOperationException.class,
                () -> sysv.deleteService(SERVICE));
        assertEquals("Service " + SERVICE + " does not exist.", delete.getMessage());

        ChassisAppInstanceOperationException start = assertThrows(ChassisAppInstanceOperationException.class,
                () -> manager.execServiceCommand(SERVICE, ServiceCommandType.START));
        assertEquals("Unexpected exception while starting service " + SERVICE + ".", start.getMessage());
    }

    /**
     * throwIfError turns an undetermined status into an exception, so each assertion compares only
     * a real status value.
     */
    private ServiceStatusType status() {
        return statuses.determineServiceStatus(SERVICE).throwIfError().getStatus();
    }
}
