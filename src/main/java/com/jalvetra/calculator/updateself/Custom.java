/*
 * Holds the fixed self-update settings: a directory name, a path built from that name, and the
 * query URL that getUpdateQueryUrl returns.
 */
package com.jalvetra.calculator.updateself;

public class Custom {
	public static final String UPDATE_DIR_NAME = "UpdateSelf";
	private static final String WIDGET_UPDATE_QUERY_URL="http://update-market.example:2520";
	public static final String UPDATE_DIR_PATH = "/TallalixCalculator/" + UPDATE_DIR_NAME; 
	public static String getUpdateQueryUrl() {
		return WIDGET_UPDATE_QUERY_URL;
	}

}
