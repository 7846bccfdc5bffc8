package com._1c.chassis.app.instance.operations.os.service;

import com._1c.chassis.gears.env.OsType;
import com.e1c.annotations.Nonnull;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Generates launcher script files for chosen service managers, that can
 * be executed later to start the service
 */
public class LauncherScriptGenerator
{
	/**
	 * Resource name of the sysv init script template.
	 */
	protected static final String INITD_SCRIPT_TEMPLATE = "daemon";

	/**
	 * Formats sysv init script content from the template,
	 * filling in the given params
	 * @param params the launcher commands, pid file, user and script settings
	 * @return script content
	 */
	public @Nonnull String generateSysvScript(LauncherScriptParams params)
	{
		String script = loadScriptTemplate();
		// Always formatted as Linux regardless of the host OS, because the result is a sysv init
		// script.
		return ScriptFormatter.formatScript(OsType.LINUX, script, mapParams(params));
	}

	/**
	 * Maps the launcher script params into
	 * the key-value structure necessary for script formatter
	 * @param params - the launcher script params
	 * @return mapped params
	 */
	protected @Nonnull Map<String, Object> mapParams(LauncherScriptParams params)
	{
		// Keys must match the placeholders in the "daemon" template.
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("DAEMON_launcherstart", params.getRunCommand());
		map.put("DAEMON_launcherstop", params.getStopCommand());
		map.put("DAEMON_pidfile", params.getPidFile());
		map.put("DAEMON_username", params.getUser());
		// Run levels are joined with no separator, so [3, 4, 5] becomes "345".
		map.put("DAEMON_runlevel", join("", params.getChkconfigSettings().getRunLevels()));
		// Priorities are passed as numbers and rendered by the formatter.
		map.put("DAEMON_startlevel", params.getChkconfigSettings().getStartPriority());
		map.put("DAEMON_stoplevel", params.getChkconfigSettings().getStopPriority());
		// LSB header lists are space-separated, so ["a", "b"] becomes "a b".
		map.put("DAEMON_provides", join(" ", params.getLsbSettings().getProvides()));
		map.put("DAEMON_requiredstart", join(" ", params.getLsbSettings().getRequiredStart()));
		map.put("DAEMON_requiredstop", join(" ", params.getLsbSettings().getRequiredStop()));
		map.put("DAEMON_shouldstart", join(" ", params.getLsbSettings().getShouldStart()));
		map.put("DAEMON_shouldstop", join(" ", params.getLsbSettings().getShouldStop()));
		map.put("DAEMON_defaultstart", join(" ", params.getLsbSettings().getDefaultStart()));
		map.put("DAEMON_defaultstop", join(" ", params.getLsbSettings().getDefaultStop()));
		map.put("DAEMON_description", params.getLsbSettings().getDescription());
		map.put("DAEMON_short_description", params.getLsbSettings().getShortDescription());
		return map;
	}

	/**
	 * Loads sysv init service script template from resources
	 * @return sysv init service script template
	 */
	protected @Nonnull String loadScriptTemplate()
	{
		return ServiceResources.getResourceAsString(INITD_SCRIPT_TEMPLATE);
	}

	protected @Nonnull <T> String join(String delimiter, List<T> values)
	{
		// Null elements become "null" and an empty list gives "". A null list fails with
		// NullPointerException.
		return values.stream().map(Objects::toString).collect(Collectors.joining(delimiter));
	}

}
