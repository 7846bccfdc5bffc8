/*
 * Runs sc.exe to delete a Windows service, to create one that starts automatically, and to set a
 * service's description. Each method resolves the sc.exe path from the injected environment
 * through WinExeDefaults, builds the argument list and runs it with a RoutineExecutor that logs to
 * this class's logger. A ProcessExternalException or RoutineExecutionException from the run is
 * rethrown as ChassisAppInstanceOperationException, with the same message that was handed to the
 * executor. The methods keep no state besides the environment and the logger.
 */
package com._1c.chassis.app.instance.operations.os.service;

import com._1c.chassis.app.instance.operations.ChassisAppInstanceOperationException;
import com._1c.chassis.app.instance.operations.internal.messages.IMessagesList;
import com._1c.chassis.gears.env.IEnvironment;
import com._1c.chassis.gears.process.ProcessExternalException;
import com._1c.chassis.gears.process.RoutineExecutionException;
import com._1c.chassis.gears.process.executors.RoutineExecutor;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Обертка-хэлпер для работы с sc.exe.
 */
public class ScExeOperations {
	private final Logger logger = LoggerFactory.getLogger(getClass());
	private final IEnvironment environment;

	@Inject
	public ScExeOperations(IEnvironment environment) {
		this.environment = environment;
	}

	/**
	 * Удаляет сервис.
	 * @param serviceName имя сервиса
	 * @throws ChassisAppInstanceOperationException если не удалось удалить
	 */
	public void delete(String serviceName) throws ChassisAppInstanceOperationException {
		try {
			String scExeLocation = WinExeDefaults.getScExePath(environment);
			// Runs "sc.exe delete <serviceName>" with the name as its own argument; proc() runs
			// the command and any failure it raises is caught below.
			RoutineExecutor.builder().logger(logger).command(scExeLocation, "delete", serviceName)
					.errorMessage(IMessagesList.Messages.unexpectedServiceDeleteException()).build()
					.proc();
		} catch (ProcessExternalException | RoutineExecutionException e) {
			throw new ChassisAppInstanceOperationException(IMessagesList.Messages.unexpectedServiceDeleteException(), e);
		}
	}

	/**
	 * Создает сервис.
	 * @param params параметры создания сервиса
	 * @throws ChassisAppInstanceOperationException если не удалось создать
	 */
	public void create(ScCreateParams params) throws ChassisAppInstanceOperationException {
		List<String> command = new ArrayList<>();
		command.add(WinExeDefaults.getScExePath(environment));
		command.add("create");
		command.add(params.getServiceName());
		// sc.exe wants each option as "name=" followed by its value as a separate argument, so
		// each value is its own list element. A password is only passed when a user is set; a
		// password given without a user is dropped.
		if (!Strings.isNullOrEmpty(params.getUser())) {
			command.add("obj=");
			// The ".\" prefix names an account on the local machine, e.g. user svc becomes .\svc.
			command.add(".\\" + params.getUser());
			if (!Strings.isNullOrEmpty(params.getPassword())) {
				command.add("password=");
				command.add(params.getPassword());
			}
		}
		// The service is always registered with automatic start.
		command.add("start=");
		command.add("auto");
		command.add("binPath=");
		// The quotes keep a path with spaces as one value, e.g. C:\Program Files\app\svc.exe
		// becomes "C:\Program Files\app\svc.exe".
		command.add(addQuotes(params.getBinPath()));
		try {
			RoutineExecutor.builder().logger(logger).command(command)
					.errorMessage(IMessagesList.Messages.unexpectedServiceCreateException(params.getServiceName()))
					.build().proc();
		} catch (ProcessExternalException | RoutineExecutionException e) {
			throw new ChassisAppInstanceOperationException(
					IMessagesList.Messages.unexpectedServiceCreateException(params.getServiceName()), e);
		}
	}

	/**
	 * Устанавливает описание сервиса.
	 * @param serviceName имя сервиса
	 * @param description описание сервиса
	 * @throws ChassisAppInstanceOperationException если не удалось установить описание сервиса
	 */
	public void description(String serviceName, @Nullable String description)
			throws ChassisAppInstanceOperationException {
		// A null or empty description skips sc.exe entirely and returns without error.
		if (description != null && !description.isEmpty()) {
			List<String> command = new ArrayList<>();
			command.add(WinExeDefaults.getScExePath(environment));
			command.add("description");
			command.add(serviceName);
			command.add(addQuotes(description));
			try {
				RoutineExecutor.builder().logger(logger).command(command)
						.errorMessage(IMessagesList.Messages.canNotSetDesc(serviceName))
						.build().proc();
			} catch (ProcessExternalException | RoutineExecutionException e) {
				throw new ChassisAppInstanceOperationException(IMessagesList.Messages.canNotSetDesc(serviceName), e);
			}
		}
	}

	/**
	 * Wraps str in double quotes, e.g. abc becomes "abc"; any quotes already inside str are left
	 * as they are.
	 */
	private String addQuotes(String str) {
		return '"' + str + '"';
	}
}
