package com.ixvirex.sdk.selfupdate;

/**
 * This class provide options for <code>DroiUpdate</code>'s behavior, with their default values.
 * 
 */
public class UpdateConfig {
	/**
	 * default is <code>true</code>.
	 */
	protected static boolean	checkOnStart	= true;
	/**
	 * default is <code>true</code>.
	 */
	protected static boolean	silentDownload	= true;
	/**
	 * default is <code>true</code>.
	 */
	protected static boolean	showDialog		= true;
	/**
	 * default is <code>2</code>.
	 */
	protected static int		retryCount		= 2;
}
