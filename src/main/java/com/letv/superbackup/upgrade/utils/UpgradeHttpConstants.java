/*
 * Holds the base address of the upgrade server for upgrade requests.
 */
package com.letv.superbackup.upgrade.utils;

public class UpgradeHttpConstants {
	//升级服务器
	public static final String UPGRADE_BASE_URL = "https://upgrade-api.example/upgrade";
}
