/*
 * Groups six sub-configurations (device, display, sensors, input, host app and widget) behind one
 * getter each.
 */
package com.sonyericsson.j2.config;

public interface LwmAhaConfig {

	public DeviceConfig getDeviceConfig();
	
	public DisplayConfig getDisplayConfig();
	
	public SensorsConfig getSensorConfig();
	
	public InputConfig getInputConfig();

	public HostAppConfig getHostAppConfig();

	public WidgetConfig getWidgetConfig();
	
}
