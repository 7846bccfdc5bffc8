package com._1c.chassis.app.instance.operations.os.service;

import com._1c.ring.framework.registry.Instance;
import com.e1c.annotations.Nonnull;

/**
 * Класс, отвечающий за формирование имени служб.
 */
public final class ServiceNaming {

	/**
	 * E.g. instance "main" gets the service name "1ce-main".
	 */
	private static final String SERVICE_PREFIX = "1ce-";

	/**
	 * Формирует имя сервиса для Linux и Windows на основе заданного Instance'а.
	 * @param instance инстанс, для которого нужно получить имя сервиса
	 * @return имя сервиса
	 */
	@Nonnull
	public static String serviceName(Instance instance) {
		// Fails fast with a clear message instead of a NullPointerException further down.
		if (instance == null) {
			throw new IllegalArgumentException("instance must not be null");
		}
		return serviceName(instance.getName());
	}

	/**
	 * Формирует имя сервиса на основе имени инстанса.
	 * @param name имя инстанса
	 * @return имя сервиса
	 */
	@Nonnull
	public static String serviceName(String name) {
		// An empty name is rejected because it would give the bare prefix as a service name.
		if (name == null || name.isEmpty()) {
			throw new IllegalArgumentException("name must not be null or empty");
		}
		return SERVICE_PREFIX + name;
	}

	private ServiceNaming() {
	}
}
