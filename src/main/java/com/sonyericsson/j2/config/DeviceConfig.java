/*
 * Getter-only contract for a device's identity strings, firmware version, vibrator flag,
 * layout-support integer and widget width and height.
 */
package com.sonyericsson.j2.config;

public interface DeviceConfig {

	public String getType();

	public String getSubType();

	public String getUid();

	public String getVendor();

	public String getModel();

	public String getMarketingName();

	public String getFirmwareVersion();

	public boolean hasVibrator();

	public int hasLayoutSupport();
	
	public int getWidgetWidth();
	
	public int getWidgetHeight();
}
