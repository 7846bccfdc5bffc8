/*
 * Manages systemd services by writing unit files under /etc/systemd/system and running systemctl
 * through RoutineExecutor. Creation writes the unit file, reloads the daemon and then enables the
 * unit, removing the file if a later step throws. Deletion disables the unit, clears a failed
 * state if there is one, removes the file and reloads. Status queries run systemctl show for four
 * properties and parse its key=value lines with multiline regexes. Failures of external commands
 * surface as ChassisAppInstanceOperationException with a localized message.
 */
package com._1c.chassis.app.instance.operations.os.service;

import com._1c.chassis.app.instance.operations.ChassisAppInstanceOperationException;
import com._1c.chassis.app.instance.operations.internal.messages.IMessagesList;
import com._1c.chassis.gears.process.IRoutineResult;
import com._1c.chassis.gears.process.ProcessExternalException;
import com._1c.chassis.gears.process.RoutineExecutionException;
import com._1c.chassis.gears.process.executors.RoutineExecutor;
import com.e1c.annotations.Nonnull;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Operations with systemd
 */
public class SystemdOperations {

  /**
   * Appended to a service name to form the unit name, so "app" becomes "app.service".
   */
  private static final String UNIT_POSTFIX = ".service";

  /**
   * Every unit file this class writes or deletes lives directly in this directory and is named by
   * getUnitName.
   */
  private static final String SYSTEMD_UNITS_LOCATION = "/etc/systemd/system";

  /**
   * Multiline mode lets ^ and $ match each line of the systemctl show output, and the lazy group
   * drops trailing whitespace, so "ActiveState=failed  " yields "failed".
   */
  private final static Pattern LINUX_SYSTEMD_ACTIVE_PATTERN = Pattern.compile("(?m)^\\s*(?:ActiveState=)(.*?)\\s*$");

  /**
   * The LoadState value lets determineServiceStatus tell an absent unit ("not-found") from a
   * loaded one.
   */
  protected final static Pattern LINUX_SYSTEMD_LOADED_PATTERN = Pattern.compile("(?m)^\\s*(?:LoadState=)(.*?)\\s*$");
  /**
   * These values are compared with case-sensitive equals against the parsed properties, so they
   * must match systemctl output exactly.
   */
  protected final static String LINUX_SYSTEMD_STATUS_STARTED_TEMPLATE = "active";
  protected final static String LINUX_SYSTEMD_STATUS_INACTIVE_TEMPLATE = "inactive";
  protected final static String LINUX_SYSTEMD_STATUS_FAILED_TEMPLATE = "failed";
  protected final static String LINUX_SYSTEMD_STATUS_NOT_EXISTS_TEMPLATE = "not-found";
  protected final static String LINUX_SYSTEMD_STATUS_EXISTS_TEMPLATE = "loaded";

  /**
   * These match the UnitFileState and SubState lines, which the show command also requests.
   */
  protected static final Pattern LINUX_SYSTEMD_UNIT_FILE_STATE_PATTERN =
    Pattern.compile("(?m)^\\s*(?:UnitFileState=)(.*?)\\s*$");
  protected static final Pattern LINUX_SYSTEMD_SUB_STATE_PATTERN =
    Pattern.compile("(?m)^\\s*(?:SubState=)(.*?)\\s*$");

  private final Logger logger = LoggerFactory.getLogger(getClass());

  /**
   * Gets unit name by service name
   * @param serviceName service name
   * @return unit name
   */
  @Nonnull
  public String getUnitName(String serviceName) {
    // Rejects null and "" before any unit name or path is built, so every caller going through
    // getUnitName fails fast with IllegalArgumentException.
    if (serviceName == null || serviceName.isEmpty()){
      throw new IllegalArgumentException("serviceName must not be null or empty");
    }
    return serviceName + UNIT_POSTFIX;
  }

  /**
   * Executes daemon reload
   * @param additionalMessage - message appended to exception
   */
  public void daemonReload(String additionalMessage){
    // daemon-reload makes systemd reread unit files after one is written or removed; both executor
    // exceptions are wrapped with the caller's message so create and delete each report their own
    // context.
    try {
      RoutineExecutor.builder()
        .logger(logger)
        .command("systemctl", "daemon-reload")
        .errorMessage(additionalMessage)
        .build()
        .proc();
    } catch (RoutineExecutionException | ProcessExternalException e) {
      throw new ChassisAppInstanceOperationException(additionalMessage, e);
    }
  }

  /**
   * Deletes systemd unit
   * @param serviceName service name
   */
  public void deleteService(String serviceName){
    String unitName = getUnitName(serviceName);
    File unitFile = new File(SYSTEMD_UNITS_LOCATION, unitName);
    // Disable runs before the existence check, so systemctl disable is attempted even when the
    // unit file is missing, and a disable failure propagates before that check is reached.
    disableService(serviceName);
    // isFile is false both for a missing path and for a directory; either case is reported as a
    // nonexistent service.
    if (!unitFile.isFile()) {
      throw new ChassisAppInstanceOperationException(IMessagesList.Messages.noServiceExist(serviceName));
    }

    // The failed state is cleared with reset-failed while the unit file still exists, before the
    // file is removed.
    if (isServiceFailed(serviceName)) {
      resetFailedUnit(unitName);
    }
    //delete unit file
    unitFile.delete();
    // The reload after removal lets systemd drop the deleted unit; a failure is reported with the
    // delete-service message.
    daemonReload(IMessagesList.Messages.canNotDeleteService());
  }

  /**
   * Deletes unit file only
   * @param serviceName service name
   */
  public void deleteUnitFile(String serviceName){
    // Removes only the file, with no disable or reload, and is the rollback step used by
    // createService.
    String unitName = getUnitName(serviceName);
    File unitFile = new File(SYSTEMD_UNITS_LOCATION, unitName);
    // File.delete returns false rather than throwing when the file is absent, so this call does
    // not throw for a missing file.
    unitFile.delete();
  }

  private void createUnitFile(String serviceName, String content){
    String unitName = getUnitName(serviceName);
    File unitFile = new File(SYSTEMD_UNITS_LOCATION, unitName);
    createFile(content, unitFile);
  }

  /**
   * Files.write with no options creates the file or truncates an existing one, so an existing unit
   * file is overwritten; an IOException is logged at debug and replaced by an exception naming
   * only the file.
   */
  private void createFile(String content, File out) {
    try {
      Files.write(
        out.toPath(),
        content.getBytes(StandardCharsets.UTF_8)
      );
    } catch (IOException e) {
      logger.debug(e.getMessage(), e);
      throw new ChassisAppInstanceOperationException(IMessagesList.Messages.canNotCreateFile(out.getName()));
    }
  }

  /**
   * Takes the full unit name, unlike disableService and enableService, which take the service name
   * and add the suffix themselves.
   */
  private void resetFailedUnit(String name){
    try {
      RoutineExecutor.builder()
        .logger(logger)
        .command("systemctl", "reset-failed", name)
        .errorMessage(IMessagesList.Messages.canNotDeleteService())
        .build()
        .proc();
    } catch (RoutineExecutionException | ProcessExternalException e) {
      throw new ChassisAppInstanceOperationException(IMessagesList.Messages.canNotDeleteService(), e);
    }
  }

  private void disableService(String serviceName){
    try {
      RoutineExecutor.builder()
        .logger(logger)
        .command("systemctl", "disable", getUnitName(serviceName))
        .errorMessage(IMessagesList.Messages.canNotDeleteService())
        .build()
        .proc();
    } catch (RoutineExecutionException | ProcessExternalException e) {
      throw new ChassisAppInstanceOperationException(IMessagesList.Messages.canNotDeleteService(), e);
    }
  }

  /**
   * Enables systemd unit
   * @param serviceName service name
   */
  public void enableService(String serviceName){
    // Runs as the last step of createService, after the daemon reload has made the new unit file
    // known.
    try {
      RoutineExecutor.builder()
        .logger(logger)
        .command("systemctl", "enable", getUnitName(serviceName))
        .errorMessage(IMessagesList.Messages.canNotCreateService())
        .build()
        .proc();
    } catch (RoutineExecutionException | ProcessExternalException e) {
      throw new ChassisAppInstanceOperationException(IMessagesList.Messages.canNotCreateService(), e);
    }
  }

  /**
   * Checks if unit status in state failed
   * @param serviceName service name of unit
   * @return true if failed
   */
  public boolean isServiceFailed(String serviceName){
    RoutineExecutor commandExecutor = getLinuxSystemDServiceStatusExec(serviceName);

    // exec returns a result object, and the exit code is checked separately below.
    IRoutineResult result = commandExecutor.exec();
    boolean success = result.code() == 0;
    // Missing stdout becomes "", so the pattern finds nothing and the unknown-state exception
    // follows.
    String statusOut = result.out().exists() ? result.out().content() : "";
    String active = parseStringWithPattern(LINUX_SYSTEMD_ACTIVE_PATTERN,statusOut);
    if (active == null){
      throw new ChassisAppInstanceOperationException(IMessagesList.Messages.unknownState(serviceName,statusOut));
    }
    // Returns true only with exit code 0 and ActiveState exactly "failed"; "inactive" or "active"
    // give false.
    return success && active.equals(LINUX_SYSTEMD_STATUS_FAILED_TEMPLATE);
  }

  /**
   * Builds the executor without running it; the name is passed without the .service suffix, and
   * each --property limits the output to that key=value line.
   */
  private RoutineExecutor getLinuxSystemDServiceStatusExec(String serviceName){
    //systemctl show <service name>
    List<String> command = new ArrayList<>();
    command.add("systemctl");
    command.add("show");
    command.add(serviceName);
    command.add("--property=LoadState");
    command.add("--property=ActiveState");
    command.add("--property=SubState");
    command.add("--property=UnitFileState");

    return RoutineExecutor.builder()
      .logger(logger)
      .command(command)
      .build();
  }

  /**
   * Determines status of systemd unit
   * @param serviceName service name
   * @return ServiceStatus
   */
  @Nonnull
  public ServiceStatus determineServiceStatus(String serviceName){
    RoutineExecutor commandExecutor = getLinuxSystemDServiceStatusExec(serviceName);

    IRoutineResult result = commandExecutor.exec();
    boolean success = result.code() == 0;
    String statusOut = result.out().exists() ? result.out().content() : "";
    String loaded = parseStringWithPattern(LINUX_SYSTEMD_LOADED_PATTERN,statusOut);
    String active = parseStringWithPattern(LINUX_SYSTEMD_ACTIVE_PATTERN,statusOut);

    // Both properties must be present; output without them, for example an empty stdout, is an
    // unknown state.
    if (active == null || loaded == null){
      throw new ChassisAppInstanceOperationException(IMessagesList.Messages.unknownState(serviceName,statusOut));
    }
    // Cases with exit code 0: LoadState=not-found gives notExists, loaded with active gives
    // started, and loaded with inactive or failed gives stopped; loaded with activating, or any
    // nonzero exit, throws.
    if (success && loaded.equals(LINUX_SYSTEMD_STATUS_NOT_EXISTS_TEMPLATE)) {
      //service NOT exists
      return ServiceStatus.notExists();
    } else if (success && loaded.equals(LINUX_SYSTEMD_STATUS_EXISTS_TEMPLATE)
      && active.equals(LINUX_SYSTEMD_STATUS_STARTED_TEMPLATE)) {
      //service started
      return ServiceStatus.started();
    } else if (success && loaded.equals(LINUX_SYSTEMD_STATUS_EXISTS_TEMPLATE)
      && (active.equals(LINUX_SYSTEMD_STATUS_INACTIVE_TEMPLATE)
      || active.equals(LINUX_SYSTEMD_STATUS_FAILED_TEMPLATE))) {
      //service stopped
      return ServiceStatus.stopped();
    } else {
      //unknown state
      throw new ChassisAppInstanceOperationException(IMessagesList.Messages.unknownState(serviceName,statusOut));
    }
  }

  /**
   * Returns group 1 of the first matching line, or null when no line carries the key; callers
   * treat null as an unknown state.
   */
  private String parseStringWithPattern(Pattern pattern, String query){
    Matcher matcher = pattern.matcher(query);
    return matcher.find() ? matcher.group(1) : null;
  }

  /**
   * Creates systemd unit file, then reloads daemon and enables unit
   * @param serviceName service name
   * @param unitContent unit file contents
   */
  public void createService(String serviceName, String unitContent) {
    // The flag is set only after the file is written, so rollback deletes only a file this call
    // wrote; if createUnitFile itself throws, nothing is removed.
    boolean unitCreated = false;
    try {
      // systemd-unitFile->systemd->service
      createUnitFile(serviceName, unitContent);
      unitCreated = true;
      daemonReload(IMessagesList.Messages.canNotCreateService());
      enableService(serviceName);
    } catch (Exception ex) {
      if (unitCreated) deleteUnitFile(serviceName);
      // Exceptions of this class's own type are rethrown unchanged so their specific messages
      // survive; anything else is wrapped with the generic create-service message.
      if (ex instanceof ChassisAppInstanceOperationException) {
        throw (ChassisAppInstanceOperationException) ex;
      } else {
        throw new ChassisAppInstanceOperationException(IMessagesList.Messages.canNotCreateService(), ex);
      }
    }
  }
}
