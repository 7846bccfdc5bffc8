/*
 * Installs and removes System V init scripts in /etc/init.d and registers them with update-rc.d or
 * chkconfig, whichever is found. Tool detection runs "which" for both names and proceeds only when
 * exactly one is found. Creation writes the script, makes it executable for all users and
 * registers it, deleting the script if registration fails. Deletion unregisters first and then
 * removes the file. External-command failures become ChassisAppInstanceOperationException.
 */
package com._1c.chassis.app.instance.operations.os.service;

import com._1c.chassis.app.instance.operations.ChassisAppInstanceOperationException;
import com._1c.chassis.app.instance.operations.internal.messages.IMessagesList;
import com._1c.chassis.gears.process.ProcessExternalException;
import com._1c.chassis.gears.process.RoutineExecutionException;
import com._1c.chassis.gears.process.executors.RoutineExecutor;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Operations with System V init
 */
public class SysvOperations {

  protected static final String INIT_D = "/etc/init.d";

  private final Logger logger = LoggerFactory.getLogger(getClass());

  /**
   * Deletes service by name
   *
   * @param serviceName service name
   * @throws ChassisAppInstanceOperationException if can not delete service
   */
  public void deleteService(String serviceName) throws ChassisAppInstanceOperationException {
    // The script file is named exactly by the service name, with no suffix.
    File scriptFile = new File(INIT_D, serviceName);
    // Unregistration runs before the existence check, so the registration tool is invoked even
    // when the script is already gone.
    unRegisterLinuxInitScript(serviceName);
    // A directory at this path fails isFile and is reported as a nonexistent service.
    if (!scriptFile.isFile()) {
      throw new ChassisAppInstanceOperationException(IMessagesList.Messages.noServiceExist(serviceName));
    } else {
      scriptFile.delete();
    }
  }

  private void unRegisterLinuxInitScript(String name) {
    // A true result from check() is taken to mean that which located update-rc.d.
    boolean dpkg = RoutineExecutor.builder()
      .logger(logger)
      .command("which", "update-rc.d")
      .build()
      .check();
    boolean rpm = RoutineExecutor.builder()
      .logger(logger)
      .command("which", "chkconfig")
      .build()
      .check();
    // Only a host where exactly one tool is found proceeds; when both or neither are found, the
    // same exception is thrown.
    if (dpkg && rpm) {
      // both scripts exist, it is unacceptable
      throw new ChassisAppInstanceOperationException(IMessagesList.Messages.onlyOneDpkgRpmExist());
    } else if (dpkg) { // only dpkg exist
      unRegisterScriptDpkg(name);
    } else if (rpm) { // only rpm exist
      unRegisterScriptRpm(name);
    } else {
      throw new ChassisAppInstanceOperationException(IMessagesList.Messages.onlyOneDpkgRpmExist());
    }
  }

  private void unRegisterScriptDpkg(String scriptName) {
    try {
      // -f makes update-rc.d remove the runlevel links even though the script still exists, which
      // is needed because deleteService removes the script only afterwards.
      RoutineExecutor.builder()
        .command("update-rc.d", "-f", scriptName, "remove")
        .errorMessage(IMessagesList.Messages.unexpectedServiceDeleteException())
        .build().proc();
    } catch (ProcessExternalException | RoutineExecutionException e) {
      throw new ChassisAppInstanceOperationException(IMessagesList.Messages.unexpectedServiceDeleteException(), e);
    }
  }

  private void unRegisterScriptRpm(String scriptName) {
    try {
      RoutineExecutor.builder()
        .logger(logger)
        .command("chkconfig", "--del", scriptName)
        .errorMessage(IMessagesList.Messages.unexpectedServiceDeleteException())
        .build().proc();
    } catch (ProcessExternalException | RoutineExecutionException e) {
      throw new ChassisAppInstanceOperationException(IMessagesList.Messages.unexpectedServiceDeleteException(), e);
    }
  }

  /**
   * Creates service for System V init
   * @param serviceName service name
   * @param scriptContent script file contents
   * @throws ChassisAppInstanceOperationException if can not create executable file or register service
   */
  public void createService(String serviceName, String scriptContent) throws ChassisAppInstanceOperationException {
    // Set only after the script is written, so a failure during the write leaves nothing for this
    // method to delete.
    boolean scriptCreated = false;
    File scriptFile = new File(INIT_D, serviceName);
    try {
      createExecutable(scriptContent, scriptFile);
      scriptCreated = true;

      registerLinuxInitScript(serviceName);
    } catch (Exception ex) {
      if (scriptCreated) {
        scriptFile.delete();
      }
      if (ex instanceof ChassisAppInstanceOperationException) { // rethrow own exception unchanged
        throw (ChassisAppInstanceOperationException) ex;
      }
      // Any other exception, including a runtime one from the executor builders, is wrapped with
      // the generic create-service message.
      throw new ChassisAppInstanceOperationException(IMessagesList.Messages.canNotCreateService(),  ex);
    }
  }

  private void createExecutable (String content, File out) {
    boolean executable;
    try {
      Files.write(
        out.toPath(),
        content.getBytes(StandardCharsets.UTF_8)
      );
      // The false argument grants execute to every user, not just the owner. A false return is
      // reported the same way as a write failure, after the written file is removed.
      executable = out.setExecutable(true, false);
    } catch (IOException e) {
      // The IOException is kept only in the debug log; the thrown exception carries just the file
      // name.
      logger.debug(e.getMessage(), e);
      throw new ChassisAppInstanceOperationException(IMessagesList.Messages.canNotCreateExecutable(out.getName()));
    }
    if (!executable) {
      // The file is removed here because createService's rollback will not run: its scriptCreated
      // flag is still false when this throws.
      out.delete();
      throw new ChassisAppInstanceOperationException(IMessagesList.Messages.canNotCreateExecutable(out.getName()));
    }
  }

  private void registerLinuxInitScript(String name) {
    // Uses the same detection as unRegisterLinuxInitScript, so both operations pick the same tool
    // on a given host.
    boolean dpkg = RoutineExecutor.builder()
      .logger(logger)
      .command("which", "update-rc.d")
      .build()
      .check();
    boolean rpm = RoutineExecutor.builder()
      .logger(logger)
      .command("which", "chkconfig")
      .build()
      .check();
    if (dpkg && rpm) {
      // both scripts exist, it is unacceptable
      throw new ChassisAppInstanceOperationException(IMessagesList.Messages.onlyOneDpkgRpmExist());
    } else if (dpkg) { // only dpkg exist
      registerScriptDpkg(name);
    } else if (rpm) { // only rpm exist
      registerScriptRpm(name);
    } else {
      throw new ChassisAppInstanceOperationException(IMessagesList.Messages.onlyOneDpkgRpmExist());
    }
  }

  private void registerScriptDpkg(String name) {
    try {
      RoutineExecutor.builder()
        .logger(logger)
        .command("update-rc.d", name, "defaults")
        .errorMessage(IMessagesList.Messages.unexpectedServiceCreateException(name))
        .build().proc();
    } catch (ProcessExternalException | RoutineExecutionException e) {
      throw new ChassisAppInstanceOperationException(IMessagesList.Messages.unexpectedServiceCreateException(name), e);
    }
  }

  private void registerScriptRpm(String name) {
    try {
      // Runs in order: --add registers the script with chkconfig, then "on" enables it; a failure
      // in either is reported with the same message.
      RoutineExecutor.builder()
        .logger(logger)
        .command("chkconfig", "--add", name)
        .errorMessage(IMessagesList.Messages.unexpectedServiceCreateException(name))
        .build().proc();
      RoutineExecutor.builder()
        .logger(logger)
        .command("chkconfig", name, "on")
        .errorMessage(IMessagesList.Messages.unexpectedServiceCreateException(name))
        .build().proc();
    } catch (ProcessExternalException | RoutineExecutionException e) {
      throw new ChassisAppInstanceOperationException(IMessagesList.Messages.unexpectedServiceCreateException(name), e);
    }
  }

}
