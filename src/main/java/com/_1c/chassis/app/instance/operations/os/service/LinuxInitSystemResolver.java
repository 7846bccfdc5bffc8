package com._1c.chassis.app.instance.operations.os.service;

import com.e1c.annotations.Nullable;
import com.google.common.base.Preconditions;

import java.util.function.Supplier;

import javax.inject.Inject;

/**
 * Supplier that resolves the init system once and then returns the cached value.
 */
public class LinuxInitSystemResolver implements Supplier<LinuxInitSystemType>
{

	@Nullable
	private final LinuxInitSystemType userDefinedInitSystem;
	private final LinuxInitSystemTypeDetector detector;
	private LinuxInitSystemType cachedValue;


	/**
	 * Определяет применяемую ОС инит систему (Sys v, SystemD)
	 * @param detector инструмент для определения инит системы
	 */
	@Inject
	public LinuxInitSystemResolver( LinuxInitSystemTypeDetector detector )
	{
		// With no user-defined value, get() always runs the detector.
		this( detector, null );
	}

	/**
	 * Возвращает заданную инит систему или определяет ее предлагаемыми по умолчанию средствами
	 * @param detector инструмент для определения инит системы
	 * @param userDefinedInitSystem пользовательски заданная инит система (может быть null)
	 */
	public LinuxInitSystemResolver( LinuxInitSystemTypeDetector detector,
									@Nullable LinuxInitSystemType userDefinedInitSystem )
	{
		Preconditions.checkArgument( detector != null, "detector must not be null" );
		this.detector = detector;
		this.userDefinedInitSystem = userDefinedInitSystem;
	}


	/**
	 * synchronized so that concurrent callers run detection, which starts external commands, at
	 * most once. If detection throws, cachedValue stays null and the next call tries again.
	 */
	@Override
	public synchronized LinuxInitSystemType get()
	{
		if( cachedValue == null )
		{
			cachedValue = userDefinedInitSystem == null
						  ? detector.determineInitSystem()
						  : userDefinedInitSystem;
		}

		return cachedValue;
	}
}
