/*
 * Prepares an instance directory, writes a Java settings file for its service, generates a SysV
 * init script that runs and stops the launcher, installs that script, starts and stops the service
 * while printing its status after each step, and then removes everything in reverse order. The
 * service name comes from the last element of the directory path. The Java settings, the script's
 * Provides line and every service call share that name. The resolver is given SysV as the init
 * system. The status resolver and the manager share that resolver, so no detection takes place.
 * One argument is required: the instance directory.
 */
import com._1c.chassis.app.instance.operations.instance.ConcreteInstance;
import com._1c.chassis.app.instance.operations.os.service.ChkconfigScriptSettings;
import com._1c.chassis.app.instance.operations.os.service.JavaConfigEditor;
import com._1c.chassis.app.instance.operations.os.service.LauncherScriptGenerator;
import com._1c.chassis.app.instance.operations.os.service.LauncherScriptParams;
import com._1c.chassis.app.instance.operations.os.service.LinuxInitSystemResolver;
import com._1c.chassis.app.instance.operations.os.service.LinuxInitSystemType;
import com._1c.chassis.app.instance.operations.os.service.LinuxInitSystemTypeDetector;
import com._1c.chassis.app.instance.operations.os.service.LsbScriptSettings;
import com._1c.chassis.app.instance.operations.os.service.RunInstancedLauncherCommandBuilder;
import com._1c.chassis.app.instance.operations.os.service.ServiceCommandType;
import com._1c.chassis.app.instance.operations.os.service.ServiceNaming;
import com._1c.chassis.app.instance.operations.os.service.ServiceStatusManager;
import com._1c.chassis.app.instance.operations.os.service.ServiceStatusResolver;
import com._1c.chassis.app.instance.operations.os.service.StopLauncherCommandBuilder;
import com._1c.chassis.app.instance.operations.os.service.SystemdOperations;
import com._1c.chassis.app.instance.operations.os.service.SysvOperations;
import com._1c.chassis.gears.env.IEnvironment;
import com._1c.chassis.gears.env.OsType;

import java.nio.file.Path;
import java.util.List;

/**
 * Runs an instance directory as a SysV service, the way a caller of the library joins its classes.
 * The launcher is the stand-in stubs/bin/launcher. Run it as root from the project folder:
 * java -cp "target/classes:$(cat target/classpath.txt)" example/ServiceExample.java /tmp/example
 */
public class ServiceExample {

    public static void main(String[] args) {
        // The OS type comes from the os.name property. Any name starting with Windows counts as
        // Windows, and every other name counts as Linux. Variables are read straight from the
        // process environment.
        IEnvironment environment = new IEnvironment() {
            @Override
            public OsType getOsType() {
                return System.getProperty("os.name").startsWith("Windows") ? OsType.WINDOWS : OsType.LINUX;
            }

            @Override
            public String getEnv(String name) {
                return System.getenv(name);
            }
        };
        // args[0] is required, and a run with no argument fails here. The path is made absolute so
        // that the paths written into the script do not depend on the working directory. For
        // example, /tmp/example has the file name example, and the service name is built from
        // that.
        Path instanceDir = Path.of(args[0]).toAbsolutePath();
        String service = ServiceNaming.serviceName(instanceDir.getFileName().toString());

        ConcreteInstance instance = new ConcreteInstance(instanceDir);
        // ConcreteInstanceTest shows that this creates the directory and its dumps folder. It
        // fails if the path is a file or a non-empty directory, so a second run against a leftover
        // directory stops here.
        instance.validateAndMakeDir();
        System.out.println("Prepared the instance directory " + instanceDir);

        JavaConfigEditor javaConfig = new JavaConfigEditor(service, environment);
        // The running JVM's home becomes JAVA_HOME, with one heap option. The settings file is
        // keyed by the service name.
        javaConfig.createNewConfig(System.getProperty("java.home"), new String[] { "-Xmx256m" });
        System.out.println("Wrote the Java settings: JAVA_HOME=" + javaConfig.getJavaHome()
                + ", options " + javaConfig.listJavaOpts());

        // This path is relative, and the command builders embed it exactly as written, so the
        // script refers to it relative to wherever it is run.
        Path launcher = Path.of("stubs/bin/launcher");
        // The pid file lies inside the instance directory, so deleting the instance at the end
        // removes it too. The same path is used in the stop command and in the script's PIDFILE
        // line.
        Path pidFile = instanceDir.resolve("launcher.pid");
        // The run command starts the launcher as a daemon, with its output logs under
        // instanceDir/logs. The stop command refers to the same pid file.
        String script = new LauncherScriptGenerator().generateSysvScript(LauncherScriptParams.builder()
                .setRunCommand(new RunInstancedLauncherCommandBuilder(environment.getOsType())
                        .setLauncherLocation(launcher).setServiceName(service).setInstanceDir(instanceDir).build())
                .setStopCommand(new StopLauncherCommandBuilder(environment.getOsType())
                        .setLauncherLocation(launcher).setPidFileLocation(pidFile).buildCommandString())
                .setPidFile(pidFile)
                .setUser(null)
                .setChkconfigSettings(ChkconfigScriptSettings.createDefault())
                .setLsbSettings(LsbScriptSettings.builder().setProvides(List.of(service))
                        .setShortDescription("Example instance " + service).build())
                .build());
        SysvOperations sysv = new SysvOperations();
        // Installs the script text under the service name. The deleteService call below undoes
        // this.
        sysv.createService(service, script);
        System.out.println("Installed the SysV service " + service);

        // systemd is not PID 1 on every machine, so the init system is given instead of detected
        LinuxInitSystemResolver initSystem =
                new LinuxInitSystemResolver(new LinuxInitSystemTypeDetector(), LinuxInitSystemType.SYS_V);
        ServiceStatusResolver statuses = new ServiceStatusResolver(environment, new SystemdOperations(), initSystem);
        // The status resolver and the manager share one init-system resolver, so both work from
        // the same SysV answer.
        ServiceStatusManager manager = new ServiceStatusManager(environment, initSystem, statuses);

        manager.execServiceCommand(service, ServiceCommandType.START);
        // The status result is printed as it is, without throwIfError, so an error result is shown
        // rather than thrown.
        System.out.println("Started it: " + statuses.determineServiceStatus(service));
        manager.execServiceCommand(service, ServiceCommandType.STOP);
        System.out.println("Stopped it: " + statuses.determineServiceStatus(service));

        // Teardown runs in the reverse order of setup. The service goes first, then its Java
        // settings, then the directory, which also holds the pid file and logs.
        // JavaConfigEditorTest shows that deleteConfig throws if the file is already gone.
        sysv.deleteService(service);
        javaConfig.deleteConfig();
        instance.delete();
        System.out.println("Removed the service, its Java settings and " + instanceDir);
    }
}
