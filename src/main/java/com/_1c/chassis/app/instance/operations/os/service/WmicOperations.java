package com._1c.chassis.app.instance.operations.os.service;

import com._1c.chassis.gears.env.IEnvironment;
import com._1c.chassis.gears.process.IRoutineExecutor;
import com._1c.chassis.gears.process.IRoutineOut;
import com._1c.chassis.gears.process.IRoutineResult;
import com._1c.chassis.gears.process.ProcessExternalException;
import com._1c.chassis.gears.process.RoutineExecutionException;
import com._1c.chassis.gears.process.executors.RoutineExecutor;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Executor for srv related WMIC command
 */
public class WmicOperations {

  private final static Logger LOGGER = LoggerFactory.getLogger(WmicOperations.class);
  private final static Pattern WINDOWS_STATE_PATTERN = Pattern.compile("(?m)^\\s*(?:State=)(.*?)\\s*$");

  private final IEnvironment environment;

  /**
   * Creates instance of wmic operations
   * @param environment - environment
   */
  public WmicOperations(IEnvironment environment) {
    this.environment = environment;
  }

  /**
   * Check if we can use WMIC for windows
   *
   * @return boolean, true if WMIC is available
   */
  public boolean isAvailable() {
    String exeLocation = WinExeDefaults.getWmicExePath(environment);
    List<String> command = new ArrayList<>();
    command.add(exeLocation);
    command.add("/?");

    IRoutineExecutor checkExec = RoutineExecutor.builder()
      .logger(LOGGER)
      .command(command)
      .build();
    try {
      IRoutineOut out = checkExec.func();
      // Availability is judged by the help text mentioning "wmic" in any case. A failed launch is
      // logged and gives false instead of an exception, but an unresolvable windir still throws
      // from getWmicExePath.
      return out.exists() && out.content().toLowerCase().contains("wmic");
    } catch (ProcessExternalException | RoutineExecutionException e) {
      LOGGER.warn("WMIC not available: {}", e.toString());
      return false;
    }
  }

  /**
   * Checks if windows service exists
   *
   * @param serviceName - name of windows service
   */
  public boolean serviceExists(String serviceName) {
    IRoutineExecutor listExec = getServiceListExecutor();
    try {
      IRoutineOut out = listExec.func();
      if (out.exists()) {
        // Skipping first 5 symbols("Name\n") of output to prevent wrong match if service named "Name"
        // output e.g.
        // Name
        // SampleService
        // <Blank Line>
        // <Some Spaces>
        return getServiceListPattern(serviceName).matcher(out.content().substring("Name".length() + 1))
          .find();
      }
      return false;
    } catch (ProcessExternalException | RoutineExecutionException e) {
      // Launch failures become an unchecked RuntimeException here, unlike isAvailable, which
      // returns false.
      throw new RuntimeException("Failed to check if service exists", e);
    }
  }

  /**
   * Retrieves the current state of a Windows service
   *
   * @param serviceName - name of windows service
   * @return WmicServiceState enum value representing current service state
   */
  public WmicServiceState getServiceState(String serviceName) {
    IRoutineExecutor exec = getServiceStatusExecutor(serviceName);
    // The exit code is not checked: any output is parsed, and missing output or a missing State
    // line gives UNKNOWN.
    IRoutineResult result = exec.exec();

    if (result.out().exists()) {
      return WmicServiceState.fromWmicValue(parseState(result.out().content()));
    }

    return WmicServiceState.UNKNOWN;
  }


  private IRoutineExecutor getServiceStatusExecutor(String serviceName) {
    String exeLocation = WinExeDefaults.getWmicExePath(environment);
    List<String> command = new ArrayList<>();
    command.add(exeLocation);
    // Same fixed locale as the list command, so State values compare against the English strings
    // in WmicServiceState.
    command.add("/locale:ms_409");
    command.add("service");
    command.add("where");
    command.add("(name=\"" + serviceName + "\")");
    command.add("get");
    command.add("state");
    // /value prints the result as State=<value>, which WINDOWS_STATE_PATTERN reads.
    command.add("/value");

    return RoutineExecutor.builder()
      .logger(LOGGER)
      .command(command)
      .build();
  }

  private IRoutineExecutor getServiceListExecutor() {
    // fixed locale for predictable output
    String exeLocation = WinExeDefaults.getWmicExePath(environment);
    List<String> command = new ArrayList<>();
    command.add(exeLocation);
    command.add("/locale:ms_409");
    command.add("service");
    command.add("list");
    command.add("instance");

    return RoutineExecutor.builder()
      .logger(LOGGER)
      .command(command)
      .build();
  }

  private Pattern getServiceListPattern(String serviceName) {
    // Pattern.quote makes regex characters in the name literal. The name must fill a whole line
    // apart from spaces and tabs, so "Sample" does not match "SampleService".
    return Pattern.compile("(^|\\n)\\s*\\t*" + Pattern.quote(serviceName) + "\\s*\\t*(\\n|$)");
  }

  private String parseState(String input) {
    Matcher matcher = WINDOWS_STATE_PATTERN.matcher(input);
    return matcher.find() ? matcher.group(1) : null;
  }

  /**
   * Windows service states as returned by WMIC
   */
  public enum WmicServiceState {
    RUNNING("Running"),
    START_PENDING("Start Pending"),
    STOP_PENDING("Stop Pending"),
    STOPPED("Stopped"),
    PAUSED("Paused"),
    PAUSE_PENDING("Pause Pending"),
    CONTINUE_PENDING("Continue Pending"),
    UNKNOWN("Unknown");

    private final String wmicValue;

    WmicServiceState(String wmicValue) {
      this.wmicValue = wmicValue;
    }

    public String getWmicValue() {
      return wmicValue;
    }

    /**
     * Converts WMIC string value to enum
     *
     * @param value raw WMIC output
     */
    public static WmicServiceState fromWmicValue(String value) {
      if (value == null) {
        return UNKNOWN;
      }
      for (WmicServiceState state : values()) {
        // Comparison trims and ignores case, so "running " gives RUNNING; null or unmatched values
        // give UNKNOWN.
        if (state.wmicValue.equalsIgnoreCase(value.trim())) {
          return state;
        }
      }
      return UNKNOWN;
    }
  }
}
