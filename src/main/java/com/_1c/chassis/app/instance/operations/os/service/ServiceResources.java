package com._1c.chassis.app.instance.operations.os.service;

import com.google.common.io.Resources;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

/**
 * Reads the templates that lie beside this class as resources.
 */
final class ServiceResources
{
	/**
	 * @param name resource name relative to this package
	 * @return the resource as UTF-8 text
	 * @throws IllegalArgumentException if there is no such resource
	 */
	static String getResourceAsString(String name)
	{
		try
		{
			return Resources.toString(Resources.getResource(ServiceResources.class, name), StandardCharsets.UTF_8);
		}
		catch(IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}

	private ServiceResources()
	{
	}
}
