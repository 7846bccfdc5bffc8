package com._1c.chassis.app.instance.operations.os.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com._1c.chassis.app.instance.operations.ChassisAppInstanceOperationException;
import com._1c.chassis.app.instance.operations.TestEnvironment;
import com._1c.chassis.app.instance.operations.internal.messages.WmicMessages;
import com._1c.chassis.gears.env.IEnvironment;
import com._1c.chassis.gears.env.OsType;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Optional;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * windir points into a temporary folder that holds the stand-ins of stubs/windows under the names
 * that WinExeDefaults builds (on Linux the backslashes are part of the file name).
 */
class WindowsServiceTest {

    private static final String SERVICE = ServiceNaming.serviceName("windows-test");

    @TempDir
    Path tmp;

    /**
     * These fields are not final, because useEnvironment replaces all of them when a test switches
     * to another environment.
     */
    private IEnvironment environment;
    private ScExeOperations sc;
    private ServiceStatusResolver statuses;
    private ServiceStatusManager manager;

    @BeforeEach
    void layOutWindowsTools() throws IOException {
        copy("sc.exe", "win\\System32\\sc.exe");
        copy("wmic.exe", "win\\System32\\wbem\\wmic.exe");
        copy("powershell.exe", "win\\System32\\WindowsPowerShell\\v1.0\\powershell.exe");
        // useEnvironment runs after the copies, so the tools already exist under windir when the
        // operations are built.
        useEnvironment(new TestEnvironment(OsType.WINDOWS).with("windir", tmp.resolve("win").toString()));
    }

    @Test
    void createsRunsAndDeletesServiceThroughWmic() throws IOException {
        sc.create(ScCreateParams.builder().setServiceName(SERVICE).setUser("svc").setPassword("pw")
                .setBinPath("C:\\app\\launcher.exe start").build());
        sc.description(SERVICE, "Main instance");
        // The user svc is stored as .\svc, and the binPath with its argument is stored wrapped in
        // double quotes.
        assertEquals(".\\svc", Files.readString(tmp.resolve("services/" + SERVICE + "/obj")).trim());
        assertEquals("\"C:\\app\\launcher.exe start\"",
                Files.readString(tmp.resolve("services/" + SERVICE + "/binPath")).trim());
        // Creating a service whose name already exists must fail.
        assertThrows(ChassisAppInstanceOperationException.class, () -> sc.create(
                ScCreateParams.builder().setServiceName(SERVICE).setBinPath("C:\\app\\launcher.exe").build()));

        WmicOperations wmic = new WmicOperations(environment);
        assertTrue(wmic.isAvailable());
        assertTrue(wmic.serviceExists(SERVICE));
        // A different name gives false rather than an error, so serviceExists answers per name.
        assertFalse(wmic.serviceExists("1ce-windows"));
        // A new service reads as STOPPED through WMIC directly and through the status resolver.
        assertEquals(WmicOperations.WmicServiceState.STOPPED, wmic.getServiceState(SERVICE));
        assertEquals(ServiceStatusType.STOPPED, status());

        manager.execServiceCommand(SERVICE, ServiceCommandType.START);
        assertEquals(ServiceStatusType.STARTED, status());

        // STOP waits while the service passes through Stop Pending
        manager.execServiceCommand(SERVICE, ServiceCommandType.STOP);
        assertEquals(ServiceStatusType.STOPPED, status());

        // RESTART from the stopped state leaves the service STARTED.
        manager.execServiceCommand(SERVICE, ServiceCommandType.RESTART);
        assertEquals(ServiceStatusType.STARTED, status());

        // After deletion the status is NOT_EXISTS, and both delete and description throw for the
        // missing service.
        sc.delete(SERVICE);
        assertEquals(ServiceStatusType.NOT_EXISTS, status());
        statuses.checkServiceNotExists(SERVICE, "");
        assertThrows(ChassisAppInstanceOperationException.class, () -> sc.delete(SERVICE));
        assertThrows(ChassisAppInstanceOperationException.class, () -> sc.description(SERVICE, "Gone"));
    }

    @Test
    void fallsBackToPowerShellWithoutWmic() throws IOException {
        // Without wmic.exe the manager and the status resolver can only use sc and PowerShell, yet
        // START and STOP still give the expected states.
        Files.delete(tmp.resolve("win\\System32\\wbem\\wmic.exe"));
        sc.create(ScCreateParams.builder().setServiceName(SERVICE).setBinPath("C:\\app\\launcher.exe").build());

        PowerShellOperations powerShell = new PowerShellOperations(environment);
        assertFalse(new WmicOperations(environment).isAvailable());
        assertTrue(powerShell.isAvailable());
        assertTrue(powerShell.serviceExists(SERVICE));
        // A name holding a single quote must still give false, not a failed PowerShell command.
        assertFalse(powerShell.serviceExists("1ce-o'missing"));
        assertEquals(PowerShellOperations.PowerShellServiceState.STOPPED, powerShell.getServiceState(SERVICE));

        manager.execServiceCommand(SERVICE, ServiceCommandType.START);
        assertEquals(ServiceStatusType.STARTED, status());
        manager.execServiceCommand(SERVICE, ServiceCommandType.STOP);
        assertEquals(ServiceStatusType.STOPPED, status());
    }

    @Test
    void wmicReturnCodeFailsWhenPowerShellCannotHelp() throws IOException {
        // WmicMessages.findByCode maps code 10 to its text, and codes 0 and 25 to no message.
        assertEquals(Optional.of("The service is already running. Code 10."), WmicMessages.findByCode(10));
        assertEquals(Optional.empty(), WmicMessages.findByCode(0));
        assertEquals(Optional.empty(), WmicMessages.findByCode(25));

        // With PowerShell gone, the first START succeeds through WMIC. The second START targets a
        // service that is already running, and with no PowerShell to retry it ends in the combined
        // failure message.
        Files.delete(tmp.resolve("win\\System32\\WindowsPowerShell\\v1.0\\powershell.exe"));
        sc.create(ScCreateParams.builder().setServiceName(SERVICE).setBinPath("C:\\app\\launcher.exe").build());
        manager.execServiceCommand(SERVICE, ServiceCommandType.START);

        ChassisAppInstanceOperationException e = assertThrows(ChassisAppInstanceOperationException.class,
                () -> manager.execServiceCommand(SERVICE, ServiceCommandType.START));
        assertEquals("Both WMIC and PowerShell commands failed", e.getMessage());
    }

    @Test
    void reportsErrorWithoutWindir() {
        // An environment with no windir value replaces the one set up before the test.
        useEnvironment(new TestEnvironment(OsType.WINDOWS));

        // The missing windir does not throw here; it comes back as an undetermined status carrying
        // the text, which is why the status helper is not used.
        ServiceStatus status = statuses.determineServiceStatus(SERVICE);
        assertTrue(status.isUndetermined());
        assertEquals("Environment variable \"windir\" cannot be resolved.", status.getText());
        // Operations that need the tools throw rather than report a status.
        assertThrows(ChassisAppInstanceOperationException.class, () -> statuses.checkServiceExists(SERVICE));
        assertThrows(ChassisAppInstanceOperationException.class, () -> sc.delete(SERVICE));
    }

    /**
     * The manager and the status resolver still take a LinuxInitSystemResolver on Windows, so one
     * is built with SYS_V just to meet their constructors.
     */
    private void useEnvironment(IEnvironment environment) {
        this.environment = environment;
        sc = new ScExeOperations(environment);
        LinuxInitSystemResolver initSystem =
                new LinuxInitSystemResolver(new LinuxInitSystemTypeDetector(), LinuxInitSystemType.SYS_V);
        statuses = new ServiceStatusResolver(environment, new SystemdOperations(), initSystem);
        manager = new ServiceStatusManager(environment, initSystem, statuses);
    }

    private void copy(String stub, String name) throws IOException {
        Files.copy(Path.of("stubs/windows", stub), tmp.resolve(name), StandardCopyOption.COPY_ATTRIBUTES);
    }

    private ServiceStatusType status() {
        return statuses.determineServiceStatus(SERVICE).throwIfError().getStatus();
    }
}
