/*
 * Starts, stops and restarts OS services. execServiceCommand branches on the OS type from the
 * environment. On Linux it runs systemctl or service, depending on the init system the supplier
 * reports at call time. On Windows it first calls the service method through WMIC and, if that
 * throws, falls back to PowerShell. A Windows restart is split into a stop followed by a start.
 * After every Windows stop, ServiceStatusResolver is polled until the service reports stopped or
 * the timeout passes. All failures surface as ChassisAppInstanceOperationException.
 */
package com._1c.chassis.app.instance.operations.os.service;

import com._1c.chassis.app.instance.operations.ChassisAppInstanceOperationException;
import com._1c.chassis.app.instance.operations.internal.messages.IMessagesList;
import com._1c.chassis.app.instance.operations.internal.messages.WmicMessages;
import com._1c.chassis.gears.env.IEnvironment;
import com._1c.chassis.gears.env.OsType;
import com._1c.chassis.gears.process.IRoutineExecutor;
import com._1c.chassis.gears.process.IRoutineResult;
import com._1c.chassis.gears.process.ProcessExternalException;
import com._1c.chassis.gears.process.RoutineExecutionException;
import com._1c.chassis.gears.process.executors.RoutineExecutor;
import com._1c.chassis.gears.time.StopWatch;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Сервис для управления состояниями служб ОС,
 * конкретной реализацией которого является те или иные средства операционной системы для определения состояния.
 */
public final class ServiceStatusManager {

	/**
	 * Время в секундах, для остановки службы. Используется если служба работает и ее необходимо остановить.
	 */
	public static final int TIME_TO_WAIT_FOR_SERVICE_STOP_SEC = 120;
	/**
	 * Шаблон для разбора результата выполнения команды над службой.
	 */
	private static final Pattern WINDOWS_COMMAND_RESULT_PATTERN =
			Pattern.compile("(?m)^\\s*(?:ReturnValue)\\s=\\s(.*?);\\s*$");
	private final Logger logger = LoggerFactory.getLogger(getClass());
	private final IEnvironment environment;
	/**
	 * Read on each Linux command, so the init system is checked when a command runs, not when this
	 * object is built.
	 */
	private final Supplier<LinuxInitSystemType> initSystem;
	/**
	 * Used only by the stop-wait loop, to poll the service's state.
	 */
	private final ServiceStatusResolver statusResolver;

	@Inject
	public ServiceStatusManager(IEnvironment environment, Supplier<LinuxInitSystemType> initSystem,
			ServiceStatusResolver statusResolver) {
		// Null arguments are rejected with IllegalArgumentException before any field is set.
		Preconditions.checkArgument(environment != null, "environment must not be null");
		Preconditions.checkArgument(initSystem != null, "initSystem must not be null");
		Preconditions.checkArgument(statusResolver != null, "statusResolver must not be null");
		this.environment = environment;
		this.initSystem = initSystem;
		this.statusResolver = statusResolver;
	}

	/**
	 *  Выполняет заданную комманду на рестарт, остановку и запуск службы.
	 *
	 * @param serviceName наименование службы
	 * @param type тип команды
	 */
	public void execServiceCommand(String serviceName, ServiceCommandType type)
			throws ChassisAppInstanceOperationException {
		// An OS type that is neither Linux nor Windows matches neither branch, so the method
		// returns without running anything.
		OsType osType = environment.getOsType();
		if (OsType.LINUX.equals(osType)) {
			execLinuxServiceCommand(serviceName, type);
		}
		if (OsType.WINDOWS.equals(osType)) {
			execWindowsServiceCommand(serviceName, type);
		}
	}

	private void execLinuxServiceCommand(String serviceName, ServiceCommandType type) {
		LinuxInitSystemType initSystemType = initSystem.get();
		String command = type.getLinuxCommand();
		IRoutineExecutor executor;
		// systemctl takes the verb before the name ("systemctl stop 1ce-demo"), while service
		// takes it after ("service 1ce-demo stop").
		if (initSystemType.equals(LinuxInitSystemType.SYSTEM_D)) {
			executor = RoutineExecutor.builder()
					.logger(logger)
					.command("systemctl", command, serviceName)
					.errorMessage(getDefaultFailureMessage(type, serviceName))
					.build();
		} else {
			executor = RoutineExecutor.builder()
					.logger(logger)
					.command("service", serviceName, command)
					.errorMessage(getDefaultFailureMessage(type, serviceName))
					.build();
		}

		try {
			executor.proc();
		} catch (ProcessExternalException | RoutineExecutionException e) {
			throw new ChassisAppInstanceOperationException(getDefaultFailureMessage(type, serviceName), e);
		}
	}

	private void execWindowsServiceCommand(String serviceName, ServiceCommandType type)
			throws ChassisAppInstanceOperationException {
		// Because RESTART has no Windows method, it runs STOP and then START recursively. The STOP
		// leg includes the wait, so START only runs once the service reports stopped.
		if (type == ServiceCommandType.RESTART) {
			execWindowsServiceCommand(serviceName, ServiceCommandType.STOP);
			execWindowsServiceCommand(serviceName, ServiceCommandType.START);
			return;
		}

		// Try WMIC first, fallback to PowerShell if WMIC fails
		try {
			execWmicServiceCommand(serviceName, type, getDefaultFailureMessage(type, serviceName));
		} catch (Exception wmicException) {
			logger.warn("WMIC command failed for service '{}', falling back to PowerShell: {}",
					serviceName, wmicException.getMessage());
			try {
				execPowerShellServiceCommand(serviceName, type, getDefaultFailureMessage(type, serviceName));
			} catch (Exception psException) {
				throw new ChassisAppInstanceOperationException(
						"Both WMIC and PowerShell commands failed", psException);
			}
		}

		// Only a stop is waited for; a start returns without checking the resulting state.
		if (type == ServiceCommandType.STOP) {
			waitForServiceToStop(serviceName);
		}
	}

	/**
	 * Выполняет команду управления службой через WMIC.
	 */
	private void execWmicServiceCommand(String serviceName, ServiceCommandType type, String failureMessage)
			throws ChassisAppInstanceOperationException {
		List<String> wmicCommand = getWindowsWmicCommand(serviceName, type);

		IRoutineResult routineResult = RoutineExecutor.builder()
				.logger(logger)
				.command(wmicCommand)
				.errorMessage(failureMessage)
				.build()
				.exec();

		// Missing stdout becomes an empty string, which parseWindowsServiceResult then rejects
		// with failureMessage.
		String statusOut = routineResult.out().exists() ? routineResult.out().content() : "";
		int result = parseWindowsServiceResult(statusOut, failureMessage);

		// A nonzero code is turned into the WmicMessages text for that code, or failureMessage
		// when the code is unknown; e.g. "ReturnValue = 0;" passes.
		if (result != 0) {
			throw new ChassisAppInstanceOperationException(
					WmicMessages.findByCode(result).orElse(failureMessage));
		}
	}

	/**
	 * Выполняет команду управления службой через PowerShell.
	 */
	private void execPowerShellServiceCommand(String serviceName, ServiceCommandType type, String failureMessage)
			throws ChassisAppInstanceOperationException {
		List<String> powershellCommand = getWindowsPowerShellCommand(serviceName, type);

		// The result of exec is discarded, so on this path failure is noticed only if the executor
		// throws.
		RoutineExecutor.builder()
				.logger(logger)
				.command(powershellCommand)
				.errorMessage(failureMessage)
				.build()
				.exec();
	}

	private void waitForServiceToStop(String serviceName) {
		// throwIfError turns a resolver error into an exception at once, aborting the wait. The
		// loop polls every 100 ms, so up to about 1200 checks fit in the 120 seconds.
		ServiceStatus status = statusResolver.determineServiceStatus(serviceName).throwIfError();
		StopWatch sw = StopWatch.newStartedInstance(TimeUnit.SECONDS);
		while (!(status.isStopped() || sw.getElapsed() >= TIME_TO_WAIT_FOR_SERVICE_STOP_SEC)) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				// The interrupt flag is restored before the loop exits. A service that is not
				// stopped by then still leads to the timeout exception below.
				Thread.currentThread().interrupt();
				break;
			}
			status = statusResolver.determineServiceStatus(serviceName).throwIfError();
		}
		if (!status.isStopped()) {
			throw new ChassisAppInstanceOperationException(IMessagesList.Messages.cannotStopService(serviceName,
					TIME_TO_WAIT_FOR_SERVICE_STOP_SEC));
		}
	}

	/**
	 * Ищет в query код возврата команды в терминале. Формат {@code "ReturnValue = #;"}.
	 *
	 * <p>Использует {@link ServiceStatusManager#WINDOWS_COMMAND_RESULT_PATTERN}
	 * для разбора, поэтому разделитель строк может быть как {@code \n}, так и {@code \r\n}.
	 * Поиск идет в multiline режиме, поэтому если в query несколько подходящих строк, то результатом будет значение
	 * с самой первой из них.
	 *
	 * @param query строка в которой ищется код возврата
	 * @param failureMessage сообщение об ошибке, если код результата не найден
	 * @return код результата из терминала
	 * @throws ChassisAppInstanceOperationException если регулярка не нашла необходимого совпадения,
	 *                                                  что интерпретируется как ошибка
	 */
	int parseWindowsServiceResult(String query, String failureMessage) {
		// find() returns the first line shaped like "  ReturnValue = 2;", capturing "2". Captured
		// text that is not an integer makes parseInt throw NumberFormatException.
		Matcher matcher = WINDOWS_COMMAND_RESULT_PATTERN.matcher(query);
		if (matcher.find()) {
			return Integer.parseInt(matcher.group(1));
		}
		throw new ChassisAppInstanceOperationException(failureMessage);
	}

	/**
	 * Builds, for example, wmic.exe service where caption="1ce-demo" call stopservice; the caption
	 * quotes belong to the single argument.
	 */
	private List<String> getWindowsWmicCommand(String serviceName, ServiceCommandType type) {
		List<String> command = new ArrayList<>();
		String exeLocation = WinExeDefaults.getWmicExePath(environment);
		command.add(exeLocation);
		command.add("service");
		command.add("where");
		command.add("caption=\"" + serviceName + "\"");
		command.add("call");
		command.add(type.getWindowsCommand());
		return command;
	}

	private List<String> getWindowsPowerShellCommand(String serviceName, ServiceCommandType type) {
		List<String> command = new ArrayList<>();
		command.add(WinExeDefaults.getPowerShellV1ExePath(environment));
		command.add("-Command");

		String psCommand;
		switch (type) {
			case START:
				psCommand = String.format("Start-Service -Name \"%s\"", serviceName);
				break;
			case STOP:
				psCommand = String.format("Stop-Service -Name \"%s\" -Force", serviceName);
				break;
			// RESTART lands here, but execWindowsServiceCommand splits it before this method is
			// reached.
			default:
				throw new IllegalStateException("Unknown ServiceCommandType " + type);
		}

		command.add(psCommand);
		return command;
	}

	private String getDefaultFailureMessage(ServiceCommandType type, String serviceName) {
		switch (type) {
			case START: return IMessagesList.Messages.unexpectedServiceStartException(serviceName);
			case STOP: return IMessagesList.Messages.unexpectedServiceStopException(serviceName);
			case RESTART: return IMessagesList.Messages.unexpectedServiceRestartException(serviceName);
			// Reached only for ServiceCommandType constants other than START, STOP and RESTART.
			default: return "Unexpected exception when running command \"" + type
					+ "\" for service \"" + serviceName + "\".";
		}
	}
}
