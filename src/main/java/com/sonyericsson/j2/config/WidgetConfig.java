/*
 * Getters for a widget type string, cell size, maximum size and accessory state.
 */
package com.sonyericsson.j2.config;

public interface WidgetConfig {
	public String getType();
	public int getCellHeight();
	public int getCellWidth();
	public int getMaxWidth();
	public int getMaxHeight();
	public int getAccessoryState();
}
