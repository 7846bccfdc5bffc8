/*
 * Pairs each service action with the verb passed to systemctl or service on Linux and the method
 * name called through WMIC on Windows.
 */
package com._1c.chassis.app.instance.operations.os.service;

/**
 * Enum with different commands for launch in service
 */
public enum ServiceCommandType {

	START("start", "startservice"),
	STOP("stop", "stopservice"),
	/**
	 * RESTART has no Windows method; ServiceStatusManager splits a Windows restart into STOP and
	 * then START, so this null is not read there.
	 */
	RESTART("restart", null);

	private String linuxCommand;
	private String windowsCommand;

	ServiceCommandType(String linuxCommand, String windowsCommand) {
		this.linuxCommand = linuxCommand;
		this.windowsCommand = windowsCommand;
	}

	public String getLinuxCommand() {
		return linuxCommand;
	}

	public String getWindowsCommand() {
		return windowsCommand;
	}
}
