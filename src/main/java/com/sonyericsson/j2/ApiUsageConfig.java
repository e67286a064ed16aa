package com.sonyericsson.j2;

/**
 * API usage configuration.
 */
public class ApiUsageConfig {

    /**
     * Fixed at construction; there are no setters.
     */
    private boolean usesControlApi;
    private boolean usesSensorApi;
    private boolean usesWidgetApi;
    private boolean usesNotificationApi;
    private boolean controlBackInterrupt;

    /**
     * @param usesNotificationApi Notification api used
     * @param usesWidgetApi whether Widget api is used or not.
     * @param usesControlApi whether Control api is used or not.
     * @param usesSensorApi whether Sensor api is used or not.
     * @param controlBackInterrupt <code>true</code> will ask the controlling app for permission if the back button is
     *            pressed
     */
    public ApiUsageConfig(boolean usesNotificationApi, boolean usesWidgetApi,
            boolean usesControlApi, boolean usesSensorApi, boolean controlBackInterrupt) {
        // The parameter order is notification, widget, control, sensor, back interrupt, which
        // differs from the field order. Callers passing positional booleans must follow the
        // parameter list.
        this.usesControlApi = usesControlApi;
        this.usesSensorApi = usesSensorApi;
        this.usesWidgetApi = usesWidgetApi;
        this.usesNotificationApi = usesNotificationApi;
        this.controlBackInterrupt = controlBackInterrupt;
    }

    public boolean usesNotificationApi() {
        return this.usesNotificationApi;
    }

    public boolean usesWidgetApi() {
        return this.usesWidgetApi;
    }

    public boolean usesControlApi() {
        return this.usesControlApi;
    }

    public boolean usesSensorApi() {
        return this.usesSensorApi;
    }

    /**
     * Check if back key interrupt should be used.
     * @return <code>true</code> will ask the controlling app for permission if the back button is pressed
     */
    public boolean isControlBackInterrupt() {
        return controlBackInterrupt;
    }

}
