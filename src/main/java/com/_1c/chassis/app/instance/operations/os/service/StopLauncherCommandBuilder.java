package com._1c.chassis.app.instance.operations.os.service;

import com._1c.chassis.gears.env.OsType;
import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Builder for Launcher STOP command
 */
public class StopLauncherCommandBuilder extends BaseLauncherCommandBuilder<StopLauncherCommandBuilder> {

  @Nullable
  private String timeout;
  /**
   * Holds the result of getFileAbsolutePath and stays null until setPidFileLocation is called,
   * which both build methods reject.
   */
  private String pidFileLocation;
  private boolean fast;

  /**
   * Creates the command builder
   *
   * @param os - type of OS
   */
  public StopLauncherCommandBuilder(@Nonnull OsType os) {
    super(os);
  }

  /**
   * Sets timeout for stop command
   *
   * @param stopTimeout - timeout for stop
   * @return this builder
   */
  @Nonnull
  public StopLauncherCommandBuilder setTimeout(@Nonnull String stopTimeout) {
    timeout = stopTimeout;
    return this;
  }

  /**
   * Sets location where pid files will be stored.
   *
   * @param pidFileLocation - location where pid files will be stored
   * @return this builder
   */
  @Nonnull
  public StopLauncherCommandBuilder setPidFileLocation(@Nonnull Path pidFileLocation) {
    this.pidFileLocation = getFileAbsolutePath(pidFileLocation);
    return this;
  }

  /**
   * Sets fast flag for the launcher stop command. Default false.
   *
   * @param fast - flag of fast stopping
   * @return this builder
   */
  @Nonnull
  public StopLauncherCommandBuilder setFast(boolean fast) {
    this.fast = fast;
    return this;
  }

  public String buildCommandString() {
    // Both locations are required before building; an empty string is rejected the same as null,
    // with IllegalArgumentException.
    Preconditions.checkArgument(!Strings.isNullOrEmpty(launcherLocation), "launcherLocation must not be null");
    Preconditions.checkArgument(!Strings.isNullOrEmpty(pidFileLocation), "pidFileLocation must not be null");
    return String.join(" ", makeLauncherStopCommand());
  }

  public List<String> buildCommand() {
    Preconditions.checkArgument(!Strings.isNullOrEmpty(launcherLocation), "launcherLocation must not be null");
    Preconditions.checkArgument(!Strings.isNullOrEmpty(pidFileLocation), "pidFileLocation must not be null");
    return makeLauncherStopCommand();
  }

  /**
   * Argument order is fixed: launcher, stop, optional --fast, optional --timeout, then --pidfile
   * last. For example, with fast set and timeout "30" the list is: launcher, stop, --fast,
   * --timeout, 30, --pidfile, <location>.
   */
  private List<String> makeLauncherStopCommand() {
    final List<String> command = new ArrayList<>();
    addLauncherLocation(command);
    addStop(command);
    addFast(command);
    // An unset or empty timeout leaves out the whole --timeout pair; any other value is passed on
    // exactly as it was set.
    if (!Strings.isNullOrEmpty(timeout)) {
      addTimeout(command);
    }
    addPidfile(command);
    return command;
  }

  private void addStop(List<String> args) {
    // 1CLauncher.exe stop
    args.add("stop");
  }

  private void addPidfile(List<String> args) {
    // [--pidfile "<Location of pid-files>"]
    args.add("--pidfile");
    args.add(addEscapedQuotes(pidFileLocation));
  }

  private void addTimeout(List<String> args) {
    // [--timeout "<seconds about timeout>"]
    args.add("--timeout");
    args.add(timeout);
  }

  private void addFast(List<String> args) {
    // --fast
    if (fast) {
      args.add("--fast");
    }
  }
}
