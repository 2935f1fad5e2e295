/*
 * Static mutable fields shared by the whole process. initialized tells whether they have been
 * filled; until then, readers see the defaults 0, false and null.
 */
package com.zenlaro.bigdata.constant;

/**
 * Settings of the statistics client, loaded once from the app's resources by
 * BigDataUtil.loadConfig.
 */
public class BigDataConstants {

	public static boolean initialized = false;

	public static int timeoutRead;
	public static int timeoutConnect;

	/**
	 * One URL and endpoint name for each BigDataType kind: create, scan, profile and settings.
	 */
	public static String urlCreate;
	public static String endpointNameCreate;
	public static String urlScan;
	public static String endpointNameScan;
	public static String urlProfile;
	public static String endpointNameProfile;
	public static String urlSettings;
	public static String endpointNameSettings;

	public static String username;
	public static String password;
	public static String settingsEncoding;
	public static boolean log;

	public static int batchSize;
	public static String[] keywords;
	public static int maxTimeSeconds;
}
