package com._1c.chassis.app.instance.operations.os.service;

import com._1c.chassis.app.instance.operations.ChassisAppInstanceOperationException;
import com._1c.chassis.app.instance.operations.internal.messages.IMessagesList;
import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;

/**
 * Статус сервиса.
 * Содержит состояние сервиса и текстовое описание, которое можно вывести пользователю
 */
public final class ServiceStatus {

	/**
	 * Codes: 0 not exists, 1 stopped, 2 started, 3 stopping, 4 starting, -1 error. Only error()
	 * sets a cause.
	 */
	@Nonnull
	public static ServiceStatus notExists() {
		return new ServiceStatus(IMessagesList.Messages.notExists(), 0, ServiceStatusType.NOT_EXISTS, null);
	}

	@Nonnull
	public static ServiceStatus stopped() {
		return new ServiceStatus(IMessagesList.Messages.stopped(), 1, ServiceStatusType.STOPPED, null);
	}

	@Nonnull
	public static ServiceStatus stopping() {
		// Uses the stopped text, so only the status type and code tell it apart from stopped().
		return new ServiceStatus(IMessagesList.Messages.stopped(), 3, ServiceStatusType.STOPPING, null);
	}

	@Nonnull
	public static ServiceStatus started() {
		return new ServiceStatus(IMessagesList.Messages.started(), 2, ServiceStatusType.STARTED, null);
	}

	@Nonnull
	public static ServiceStatus starting() {
		return new ServiceStatus(IMessagesList.Messages.started(), 4, ServiceStatusType.STARTING, null);
	}

	@Nonnull
	public static ServiceStatus error(Exception error) {
		// The wrapping lets throwIfError rethrow any error as
		// ChassisAppInstanceOperationException.
		ChassisAppInstanceOperationException cause = error instanceof ChassisAppInstanceOperationException
				? (ChassisAppInstanceOperationException) error
				: new ChassisAppInstanceOperationException(error.getMessage(), error);
		return new ServiceStatus(error.getMessage(), -1, ServiceStatusType.ERROR, cause);
	}

	private final ServiceStatusType status;
	private final String text;
	private final int code;
	private final ChassisAppInstanceOperationException error;

	private ServiceStatus(String text, int code, ServiceStatusType status,
			@Nullable ChassisAppInstanceOperationException error) {
		this.text = text;
		this.code = code;
		this.status = status;
		this.error = error;
	}

	/**
	 * Возвращает тип статуса сервиса.
	 * @return тип сервиса
	 */
	@Nonnull
	public ServiceStatusType getStatus() {
		return status;
	}

	/**
	 * Информация о статусе сервиса в текстовом виде для отображения конечному пользователю.
	 * @return текст
	 */
	@Nonnull
	public String getText() {
		return text;
	}

	/**
	 * Возвращает код статуса сервиса.
	 * @return код
	 */
	public int getCode() {
		return code;
	}

	/**
	 * Возвращает ошибку, возникшую при попытке получения статуса сервиса.
	 * @return ошибку
	 */
	@Nullable
	public ChassisAppInstanceOperationException getError() {
		return error;
	}

	/**
	 * Признак, что сервис с заданным статусом остановлен.
	 * @return да/нет
	 */
	public boolean isStopped() {
		return status == ServiceStatusType.STOPPED;
	}

	/**
	 * Признак, что сервис с заданным статусом запущен, запускается или останавливается.
	 * @return да/нет
	 */
	public boolean isRunning() {
		// Transitional states count as running, so a stopping service is not yet stopped.
		return status == ServiceStatusType.STOPPING || status == ServiceStatusType.STARTED
				|| status == ServiceStatusType.STARTING;
	}

	/**
	 * Признак, что сервис с заданным статусом недоступен для определения.
	 * @return да/нет
	 */
	public boolean isUndetermined() {
		return status == ServiceStatusType.ERROR;
	}

	/**
	 * Признак, что сервис с заданным статусом существует на компьютере.
	 * @return да/нет
	 */
	public boolean isExist() {
		// An error means existence is unknown, so it is reported as not existing. Call
		// throwIfError first to tell the two apart.
		return status != ServiceStatusType.NOT_EXISTS && status != ServiceStatusType.ERROR;
	}

	/**
	 * Бросает исключение, если в процессе определения статуса сервиса произошла ошибка.
	 * @return ссылка на текущий статус
	 * @throws ChassisAppInstanceOperationException если при вычислении статуса произошла ошибка
	 */
	@Nonnull
	public ServiceStatus throwIfError() {
		// Only statuses built by error() carry an error.
		if (error != null) {
			throw error;
		}
		return this;
	}

	@Override
	public String toString() {
		return text;
	}
}
