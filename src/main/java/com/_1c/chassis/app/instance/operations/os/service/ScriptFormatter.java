package com._1c.chassis.app.instance.operations.os.service;

import com._1c.chassis.gears.env.OsType;
import com.e1c.annotations.Nonnull;

import java.util.Map;

import org.apache.commons.text.StringSubstitutor;

/**
 * Класс с методами форматирования скрипта для ос.
 */
public final class ScriptFormatter {

	/**
	 * Подставляет конкретные значения переменных и устанавливает правильный формат в зависимости от OS.
	 * @param targetOs для какой ОС поменять окончания строк
	 * @param script исходный скрипт
	 * @param params подставляемые переменные
	 * @return отформатированный скрипт
	 */
	@Nonnull
	public static String formatScript(OsType targetOs, String script, Map<String, Object> params) {
		// Replaces ${name} placeholders from params; placeholders with no matching key are left as
		// they are.
		StringSubstitutor substitutor = new StringSubstitutor(params);
		String varsReplaced = substitutor.replace(script);

		// Any OS other than Windows gets Linux line endings.
		if (OsType.WINDOWS.equals(targetOs)) {
			return replaceDelimitersWindows(varsReplaced);
		}
		return replaceDelimitersLinux(varsReplaced);
	}

	private static String replaceDelimitersLinux(String text) {
		// Only \r\n pairs are converted; a lone \r stays.
		return text.replace("\r\n", "\n");
	}

	private static String replaceDelimitersWindows(String text) {
		// An existing \r\n is first turned into \n, so it does not become \r\r\n.
		return replaceDelimitersLinux(text).replace("\n", "\r\n");
	}

	private ScriptFormatter() {
	}
}
