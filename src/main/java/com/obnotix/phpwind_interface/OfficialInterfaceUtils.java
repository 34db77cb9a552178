/*
 * Holds the two API paths for site-info and upgrade checks.
 */
package com.obnotix.phpwind_interface;

public class OfficialInterfaceUtils {
	public static final String CHECK_NEW_SITE = "/api/checksiteinfo";
	public static final String CHECK_UPGRADE = "/api/checkupgrade";
}
