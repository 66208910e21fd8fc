/*
 * Process-wide device id filled by BaseActivity; the empty start value prompts the first read.
 */
package app.util;

public class DeviceInfo {
	public static String deviceId = "";
}
