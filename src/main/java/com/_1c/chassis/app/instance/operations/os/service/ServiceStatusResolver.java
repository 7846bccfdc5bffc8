package com._1c.chassis.app.instance.operations.os.service;

import com._1c.chassis.app.instance.operations.ChassisAppInstanceOperationException;
import com._1c.chassis.app.instance.operations.internal.messages.IMessagesList;
import com._1c.chassis.gears.env.IEnvironment;
import com._1c.chassis.gears.env.OsType;
import com._1c.chassis.gears.process.IRoutineResult;
import com._1c.chassis.gears.process.executors.RoutineExecutor;
import com.google.common.base.Preconditions;

import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Сервис для определения состояния служб ОС,
 * конкретной реализацией которого является те или иные средства операционной системы для определения состояния.
 */
public class ServiceStatusResolver {

	/**
	 * Текст в выводе статуса запущенной службы на Linux без systemd.
	 */
	private static final String LINUX_SYSV_STATUS_STARTED_TEMPLATE = "Service is running";
	/**
	 * Текст в выводе статуса остановленной службы на Linux без systemd.
	 */
	private static final String LINUX_SYSV_STATUS_STOPPED_TEMPLATE = "Service is not running";
	/**
	 * Код выхода запроса статуса службы на Linux без systemd для остановленной службы.
	 */
	private static final int STOP_CODE = 3;
	/**
	 * Код выхода запроса статуса службы на Linux без systemd для несуществующей службы.
	 */
	private static final int NOT_EXIST_CODE = 1;
	private final Logger logger = LoggerFactory.getLogger(getClass());
	private final IEnvironment environment;
	private final Supplier<LinuxInitSystemType> initSystem;
	private final SystemdOperations systemd;
	private final WmicOperations wmicOperations;
	private final PowerShellOperations powerShellOperations;

	@Inject
	public ServiceStatusResolver(IEnvironment environment, SystemdOperations systemd,
			Supplier<LinuxInitSystemType> initSystem) {
		Preconditions.checkArgument(environment != null, "environment must not be null");
		Preconditions.checkArgument(initSystem != null, "initSystem must not be null");
		Preconditions.checkArgument(systemd != null, "systemd must not be null");
		this.environment = environment;
		this.initSystem = initSystem;
		this.systemd = systemd;
		// The WMIC and PowerShell helpers are built from the same environment instead of being
		// injected.
		this.wmicOperations = new WmicOperations(environment);
		this.powerShellOperations = new PowerShellOperations(environment);
	}

	/**
	 * Определяет статус сервиса и формирует понятное сообщение о нем для логов и вывода в консоль.
	 * @param serviceName имя сервиса
	 * @return сформированный статус сервиса
	 */
	@Nonnull
	public ServiceStatus determineServiceStatus(String serviceName) {
		OsType osType = environment.getOsType();
		try {
			if (OsType.LINUX.equals(osType)) {
				// Read on every call, like in ServiceStatusManager.
				LinuxInitSystemType type = initSystem.get();
				if (type == LinuxInitSystemType.SYSTEM_D) {
					return systemd.determineServiceStatus(serviceName);
				}
				return determineLinuxSysVServiceStatus(serviceName);
			}
			if (!OsType.WINDOWS.equals(osType)) {
				// Not caught below, so it propagates instead of turning into an ERROR status.
				throw new IllegalStateException("Os type must be either Linux or Windows");
			}
			return determineWindowsServiceStatus(serviceName);
		} catch (ChassisAppInstanceOperationException e) {
			return ServiceStatus.error(e);
		}
	}

	/**
	 * Проверяет службу на существование если статус не имеет ошибок и служба существует,
	 * бросает исключение с указанием сообщения.
	 * @param serviceName имя службы
	 * @param additionalMsg сообщение, расширяющее ошибку в случае бросания исключения
	 * @throws ChassisAppInstanceOperationException если ошибка при определении статуса,
	 *                                              или служба уже существует
	 */
	public void checkServiceNotExists(String serviceName, String additionalMsg)
			throws ChassisAppInstanceOperationException {
		// Without throwIfError an ERROR status would pass, since isExist is false for ERROR.
		ServiceStatus status = determineServiceStatus(serviceName).throwIfError();
		if (status.isExist()) {
			throw new ChassisAppInstanceOperationException(IMessagesList.Messages.serviceExists(serviceName) + " "
					+ additionalMsg);
		}
	}

	/**
	 * Проверяет службу на существование если статус не имеет ошибок и служба не существует,
	 * бросает исключение.
	 * @param serviceName имя службы
	 * @throws ChassisAppInstanceOperationException если ошибка при определении статуса,
	 *                                              или служба не существует
	 */
	public void checkServiceExists(String serviceName) throws ChassisAppInstanceOperationException {
		// The empty extra message leaves a trailing space after the base text.
		checkServiceExists(serviceName, "");
	}

	/**
	 * Проверяет службу на существование если статус не имеет ошибок и служба не существует,
	 * бросает исключение с указанием сообщения.
	 * @param serviceName имя службы
	 * @param additionalMsg сообщение, расширяющее ошибку в случае бросания исключения
	 * @throws ChassisAppInstanceOperationException если ошибка при определении статуса,
	 *                                              или служба не существует
	 */
	public void checkServiceExists(String serviceName, String additionalMsg)
			throws ChassisAppInstanceOperationException {
		ServiceStatus status = determineServiceStatus(serviceName).throwIfError();
		checkServiceStatusExist(status.getStatus(), serviceName, additionalMsg);
	}

	private ServiceStatus determineWindowsServiceStatus(String serviceName) {
		// WMIC is preferred. PowerShell is tried only when WMIC is unavailable. With neither, the
		// service counts as not existing.
		boolean exists = wmicOperations.isAvailable() 
				? wmicOperations.serviceExists(serviceName)
				: (powerShellOperations.isAvailable() && powerShellOperations.serviceExists(serviceName));

		if (!exists) {
			return ServiceStatus.notExists();
		}
		try {
			// Availability is checked again with the same preference, so state comes from the same
			// tool as the existence check.
			if (wmicOperations.isAvailable()) {
				WmicOperations.WmicServiceState state = wmicOperations.getServiceState(serviceName);
				return mapWmicStateToStatus(serviceName, state);
			} else if (powerShellOperations.isAvailable()) {
				PowerShellOperations.PowerShellServiceState state = powerShellOperations.getServiceState(serviceName);
				return mapPowerShellStateToStatus(serviceName, state);
			} else {
				throw new ChassisAppInstanceOperationException("No service control tools available (WMIC/PowerShell)");
			}
		} catch (Exception e) {
			throw new ChassisAppInstanceOperationException(IMessagesList.Messages.unexpectedServiceStatusException(), e);
		}
	}

	private ServiceStatus mapWmicStateToStatus(String serviceName, WmicOperations.WmicServiceState state) {
		// A null WMIC state is reported as undetermined instead of failing in the switch.
		if (state == null) {
			throw new ChassisAppInstanceOperationException(IMessagesList.Messages.undeterminedState(serviceName));
		}
		switch (state) {
			case STOPPED: return ServiceStatus.stopped();
			case STOP_PENDING: return ServiceStatus.stopping();
			case RUNNING: return ServiceStatus.started();
			case START_PENDING: return ServiceStatus.starting();
			// Any other WMIC state is reported as unknown, not mapped.
			default: throw new ChassisAppInstanceOperationException(IMessagesList.Messages.unknownState(serviceName,
					state.toString()));
		}
	}
	
	private ServiceStatus mapPowerShellStateToStatus(String serviceName, PowerShellOperations.PowerShellServiceState state) {
		switch (state) {
			case STOPPED: return ServiceStatus.stopped();
			case STOP_PENDING: return ServiceStatus.stopping();
			case RUNNING: return ServiceStatus.started();
			case START_PENDING: return ServiceStatus.starting();
			default: throw new ChassisAppInstanceOperationException(IMessagesList.Messages.unknownState(serviceName,
					state.name()));
		}
	}

	private void checkServiceStatusExist(ServiceStatusType status, String serviceName, String additionalMsg) {
		if (ServiceStatusType.NOT_EXISTS.equals(status)) {
			throw new ChassisAppInstanceOperationException(IMessagesList.Messages.serviceDoesNotExist(serviceName)
					+ " " + additionalMsg);
		}
	}

	/**
	 * Определение статуса службы через {@code service <имя> status} в linux версиях, которые не используют
	 * {@link SystemdOperations}.
	 *
	 * @param serviceName имя сервиса
	 * @return сформированный статус сервиса
	 */
	private ServiceStatus determineLinuxSysVServiceStatus(String serviceName) {
		try {
			IRoutineResult result = getLinuxSysVServiceStatusExec(serviceName).exec();

			// Checked on output alone, whatever the exit code. "Service is not running" does not
			// contain this text, so a stopped service can't match here.
			if (result.out().exists() && result.out().content().contains(LINUX_SYSV_STATUS_STARTED_TEMPLATE)) {
				return ServiceStatus.started();
			} else if (result.completed() && result.code() == STOP_CODE
					&& result.out().exists()
					&& result.out().content().contains(LINUX_SYSV_STATUS_STOPPED_TEMPLATE)) {
				return ServiceStatus.stopped();
			} else if (result.completed() && result.code() == NOT_EXIST_CODE) {
				return ServiceStatus.notExists();
			} else {
				// The output text goes into the message, but the catch below rewraps it under the
				// generic message.
				throw new ChassisAppInstanceOperationException(IMessagesList.Messages.unknownState(serviceName,
						result.out().exists() ? result.out().content() : ""));
			}
		} catch (Exception e) {
			throw new ChassisAppInstanceOperationException(IMessagesList.Messages.unexpectedServiceStatusException(), e);
		}
	}

	private RoutineExecutor getLinuxSysVServiceStatusExec(String serviceName) {
		// No error message is set: the result is inspected by the caller.
		return RoutineExecutor.builder().logger(logger).command("service", serviceName, "status").build();
	}
}
