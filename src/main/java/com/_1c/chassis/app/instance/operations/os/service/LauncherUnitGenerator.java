package com._1c.chassis.app.instance.operations.os.service;

import com._1c.chassis.gears.env.OsType;
import com.e1c.annotations.Nonnull;

import java.util.HashMap;
import java.util.Map;

/**
 * Генератор unit файла для фонового сервиса Linux.
 */
public class LauncherUnitGenerator
{
	// имя файла шаблона для заполнения
	protected static final String UNIT_TEMPLATE = "unit";


	/**
	 * Создает unit.<br>
	 * Использует шаблон на основе шаблона установочного скрипта платформы.
	 *
	 * @param unitParams параметры unit
	 *
	 * @return unit
	 */
	@Nonnull
	public String generateUnit( LauncherUnitParams unitParams )
	{
		// The template resource is loaded again on every call, so the result always reflects the
		// current resource.
		String unitScript = loadUnitTemplate();
		// Always formatted as a Linux script, whatever the host OS, because the unit is for a
		// Linux service.
		return ScriptFormatter.formatScript( OsType.LINUX, unitScript, mapParams( unitParams ) );
	}

	/**
	 * Устанавливает значения для строковых литералов шаблона.
	 *
	 * @param unitParams параметры
	 *
	 * @return строковые литералы шаблона
	 */
	protected Map<String, Object> mapParams( LauncherUnitParams unitParams )
	{
		Map<String, Object> result = new HashMap<>();
		// These keys must match the placeholder names in the "unit" template resource.
		result.put( "DAEMON_launcherstart", unitParams.getRunCommand() );
		result.put( "DAEMON_launcherstop", unitParams.getStopCommand() );
		// The pid file is passed as a Path; the map holds Object values, so turning it into text
		// is left to ScriptFormatter.
		result.put( "DAEMON_pidfile", unitParams.getPidFile() );
		result.put( "DAEMON_username", unitParams.getUser() );

		return result;
	}

	/**
	 * Загружает шаблон unit.
	 *
	 * @return шаблон
	 */
	protected String loadUnitTemplate()
	{
		return ServiceResources.getResourceAsString( UNIT_TEMPLATE );
	}
}
