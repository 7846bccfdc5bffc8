/*
 * Names the two supported Linux init systems and renders them as a quoted list of lowercase names.
 */
package com._1c.chassis.app.instance.operations.os.service;

import java.util.Arrays;
import java.util.stream.Collectors;

public enum LinuxInitSystemType
{
	/** SystemD */
	SYSTEM_D( "SystemD" ),

	/** SysV */
	SYS_V( "SysV" );


	/**
	 * Each display name is lowercased and wrapped in double quotes, so the result reads "systemd",
	 * "sysv".
	 */
	public static String parameterNames()
	{
		return Arrays.stream( values() ).map( o -> o.getName().toLowerCase() )
					 .collect( Collectors.joining( "\", \"", "\"", "\"" ) );
	}


	private String name;


	LinuxInitSystemType( String name )
	{
		this.name = name;
	}


	public String getName()
	{
		return name;
	}

}
