/*
 * Holds fixed settings for the self-update feature: the query address and the download directory
 * name and path.
 */
package com.jalvetra.calculator.java.com.jalvetra.calculator.updateself;

/**
 * Fixed update settings; UPDATE_DIR_PATH evaluates to "/TallalixCalculator/UpdateSelf".
 */
public class Custom {

	/**
	 * 握手请求即真值请求
	 */
    private static final String WIDGET_UPDATE_QUERY_URL = "http://update.example:2520";
    
	/**
	 * 下载目录的名字
	 */
	public static final String UPDATE_DIR_NAME = "UpdateSelf";
	/**
	 * 下载的安装包的安装路径
	 */
	public static final String UPDATE_DIR_PATH = "/TallalixCalculator/"+UPDATE_DIR_NAME;

	/**
	 * This is the only way outside the class to read the private query address.
	 */
	public static String getUpdateQueryUrl() {
		return WIDGET_UPDATE_QUERY_URL;
	}
}
