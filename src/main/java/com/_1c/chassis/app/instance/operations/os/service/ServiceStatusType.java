package com._1c.chassis.app.instance.operations.os.service;

/**
 * Все возможные состояния службы ОС.
 */
public enum ServiceStatusType {
	/**
	 * Сервис не существует.
	 */
	NOT_EXISTS,
	/**
	 * Сервис остановлен.
	 */
	STOPPED,
	/**
	 * Сервис в процессе остановки.
	 */
	STOPPING,
	/**
	 * Сервис запущен.
	 */
	STARTED,
	/**
	 * Сервис в процессе запуска.
	 */
	STARTING,
	/**
	 * При определении статуса сервиса произошла ошибка.
	 */
	ERROR
}
