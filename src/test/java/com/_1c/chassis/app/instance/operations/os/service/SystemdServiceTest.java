/*
 * Installs real unit files in /etc/systemd/system and drives them through the library. The first
 * test creates, starts, stops and deletes a service, checking the status after each step. The
 * second uses a unit whose launcher does not exist, to see how a failed start is reported and then
 * cleared by deletion. The third uses a service name containing a space, whose creation fails
 * while being enabled. The resolver is given systemd, and the status resolver and the manager
 * share it. After each test the unit is deleted if its file is still there.
 */
package com._1c.chassis.app.instance.operations.os.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com._1c.chassis.app.instance.operations.ChassisAppInstanceOperationException;
import com._1c.chassis.app.instance.operations.TestEnvironment;
import com._1c.chassis.gears.env.IEnvironment;
import com._1c.chassis.gears.env.OsType;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Writes real units to /etc/systemd/system; systemctl is the stand-in in stubs/bin.
 */
class SystemdServiceTest {

    /**
     * The name is built by the same naming rule that callers use.
     */
    private static final String SERVICE = ServiceNaming.serviceName("systemd-test");
    private static final Path INSTANCE = Path.of("/opt/systemd-test");

    private final IEnvironment environment = new TestEnvironment(OsType.LINUX);
    private final LinuxInitSystemResolver initSystem =
            new LinuxInitSystemResolver(new LinuxInitSystemTypeDetector(), LinuxInitSystemType.SYSTEM_D);
    private final SystemdOperations systemd = new SystemdOperations();
    private final ServiceStatusResolver statuses = new ServiceStatusResolver(environment, systemd, initSystem);
    private final ServiceStatusManager manager = new ServiceStatusManager(environment, initSystem, statuses);

    @AfterEach
    void removeUnit() {
        // The check looks at the file, because deleteService throws when the service is missing,
        // as the first test shows.
        if (Files.exists(Path.of("/etc/systemd/system", systemd.getUnitName(SERVICE)))) {
            systemd.deleteService(SERVICE);
        }
    }

    @Test
    void createsStartsStopsAndDeletesService() {
        systemd.createService(SERVICE, unit(Path.of("stubs/bin/launcher")));
        // A freshly created unit reports STOPPED, not NOT_EXISTS.
        assertEquals(ServiceStatusType.STOPPED, status());

        manager.execServiceCommand(SERVICE, ServiceCommandType.START);
        assertEquals(ServiceStatusType.STARTED, status());
        // After a successful start the unit is not in the failed state.
        assertFalse(systemd.isServiceFailed(SERVICE));

        manager.execServiceCommand(SERVICE, ServiceCommandType.STOP);
        assertEquals(ServiceStatusType.STOPPED, status());

        systemd.deleteService(SERVICE);
        // After deletion the status is NOT_EXISTS, and a second delete throws.
        assertEquals(ServiceStatusType.NOT_EXISTS, status());
        assertThrows(ChassisAppInstanceOperationException.class, () -> systemd.deleteService(SERVICE));
    }

    @Test
    void failedServiceCountsAsStoppedAndIsResetOnDelete() {
        // The launcher path does not exist, so starting the unit fails.
        systemd.createService(SERVICE, unit(Path.of("/no/such/launcher")));

        ChassisAppInstanceOperationException start = assertThrows(ChassisAppInstanceOperationException.class,
                () -> manager.execServiceCommand(SERVICE, ServiceCommandType.START));
        // The manager reports the failed start with its own exception, which names the service.
        assertEquals("Unexpected exception while starting service " + SERVICE + ".", start.getMessage());
        assertTrue(systemd.isServiceFailed(SERVICE));
        // A unit in the failed state still counts as STOPPED.
        assertEquals(ServiceStatusType.STOPPED, status());

        systemd.deleteService(SERVICE);
        // Deleting the service also clears its failed state.
        assertFalse(systemd.isServiceFailed(SERVICE));
    }

    @Test
    void createRemovesUnitFileWhenEnablingFails() {
        // The space in this name makes enabling fail after the unit file has been written.
        String badName = "1ce-bad name";
        ChassisAppInstanceOperationException e = assertThrows(ChassisAppInstanceOperationException.class,
                () -> systemd.createService(badName, unit(Path.of("stubs/bin/launcher"))));
        assertEquals("Cannot create service.", e.getMessage());
        // The unit file is removed again, so nothing is left half installed.
        assertFalse(Files.exists(Path.of("/etc/systemd/system", systemd.getUnitName(badName))));
    }

    private static String unit(Path launcher) {
        Path pidFile = INSTANCE.resolve("launcher.pid");
        return new LauncherUnitGenerator().generateUnit(LauncherUnitParams.builder()
                .setRunCommand(new RunInstancedLauncherCommandBuilder(OsType.LINUX)
                        .setLauncherLocation(launcher).setServiceName(SERVICE).setInstanceDir(INSTANCE).build())
                .setStopCommand(new StopLauncherCommandBuilder(OsType.LINUX)
                        .setLauncherLocation(launcher).setPidFileLocation(pidFile).buildCommandString())
                .setPidFile(pidFile)
                .setUser("daemon")
                .build());
    }

    private ServiceStatusType status() {
        // throwIfError turns an error result into an exception, so a test fails at that point
        // instead of comparing the status of a failed lookup.
        return statuses.determineServiceStatus(SERVICE).throwIfError().getStatus();
    }
}
