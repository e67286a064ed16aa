/*
 * Getters for the host application's package, version, icon size and notification, widget, control
 * and sensor API versions.
 */
package com.sonyericsson.j2.config;

public interface HostAppConfig {

	public String getAhaPackageName();

	public String getVersion();

	public int getIconWidth();

	public int getIconHeight();

	public int usesNotificationApiVersion();

	public int usesWidgetApiVersion();

	public int usesControlApiVersion();

	public int usesSensorApiVersion();
}
