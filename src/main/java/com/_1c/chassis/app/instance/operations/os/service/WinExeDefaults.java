package com._1c.chassis.app.instance.operations.os.service;

import com._1c.chassis.app.instance.operations.ChassisAppInstanceOperationException;
import com._1c.chassis.gears.env.IEnvironment;
import com.e1c.annotations.Nonnull;
import com.e1c.g5.i18n.DefaultString;
import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;
import com.google.common.base.Strings;

/**
 * Builds full paths to Windows system tools from the windir environment variable instead of a PATH
 * search. Every getter throws when windir is unset or empty.
 */
public final class WinExeDefaults {

  private static final String WINDIR_ENV_VAR = "windir";

  /**
   * Locates sc.exe in the windows directory.
   *
   * @param env the current environment
   * @return a full path to the sc.exe executable
   * @throws ChassisAppInstanceOperationException if can't resolve winDir
   * @see WinExeDefaults.IMessagesList#windir_cant_be_resolved(String)
   */
  @Nonnull
  public static String getScExePath(IEnvironment env) {
    // windir is used as is: C:\Windows gives C:\Windows\System32\sc.exe, and a trailing backslash
    // would give a doubled separator.
    return getWinDir(env) + "\\System32\\sc.exe";
  }

  /**
   * Locates icacls.exe (ACL executable) in the windows directory.
   *
   * @param env the current environment
   * @return a full path to the icacls.exe executable
   * @throws ChassisAppInstanceOperationException if can't resolve winDir
   * @see WinExeDefaults.IMessagesList#windir_cant_be_resolved(String)
   */
  @Nonnull
  public static String getIcaclsExePath(IEnvironment env) {
    return getWinDir(env) + "\\System32\\icacls.exe";
  }

  /**
   * Locates cacls.exe (ACL executable) in the windows directory.
   *
   * @param env the current environment
   * @return a full path to the cacls.exe executable
   * @throws ChassisAppInstanceOperationException if can't resolve winDir
   * @see WinExeDefaults.IMessagesList#windir_cant_be_resolved(String)
   */
  @Nonnull
  public static String getCaclsExePath(IEnvironment env) {
    return getWinDir(env) + "\\System32\\cacls.exe";
  }


  /**
   * Locates WMIC (Windows Management Instrumentation Command-line) executable in the windows directory.
   *
   * @param env the current environment
   * @return a full path to the wmic.exe executable
   * @throws ChassisAppInstanceOperationException if can't resolve winDir
   * @see WinExeDefaults.IMessagesList#windir_cant_be_resolved(String)
   */
  @Nonnull
  public static String getWmicExePath(IEnvironment env) {
    return getWinDir(env) + "\\System32\\wbem\\wmic.exe";
  }

  /**
   * Locates PowerShell V1 executable in the windows directory.
   *
   * @param env the current environment
   * @return a full path to the powershell.exe executable
   * @throws ChassisAppInstanceOperationException if can't resolve winDir
   * @see WinExeDefaults.IMessagesList#windir_cant_be_resolved(String)
   */
  @Nonnull
  public static String getPowerShellV1ExePath(IEnvironment env) {
    return getWinDir(env) + "\\System32\\WindowsPowerShell\\v1.0\\powershell.exe";
  }

  private WinExeDefaults() { /* This is a utility class */ }

  /**
   * Tries to resolve the path to the Windows directory from the provided environment.
   *
   * @param env the current environment
   * @return the path to the Windows directory
   * @throws ChassisAppInstanceOperationException if can't resolve winDir
   * @see IMessagesList#windir_cant_be_resolved(String)
   */
  private static String getWinDir(IEnvironment env) {
    String winDir = env.getEnv(WINDIR_ENV_VAR);
    // An empty value is rejected like an unset one; the message names the variable, not a path.
    if (Strings.isNullOrEmpty(winDir)) {
      throw new ChassisAppInstanceOperationException(IMessagesList.Messages.windir_cant_be_resolved(WINDIR_ENV_VAR));
    }
    return winDir;
  }

  @SuppressWarnings("unused")
  @Localizable
  interface IMessagesList {
    /**
     * Messages come from LocalizableFactory, and {0} receives the variable name.
     */
    IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

    @DefaultString("Environment variable \"{0}\" cannot be resolved.")
    String windir_cant_be_resolved(String variableName);

  }
}
