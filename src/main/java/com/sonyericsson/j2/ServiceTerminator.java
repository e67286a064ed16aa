package com.sonyericsson.j2;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.sonyericsson.j2.connection.ConnectionController;

/**
 * Stops a service some time after the connection to the accessory is lost. A new connection
 * within that time cancels the stop.
 */
public class ServiceTerminator implements ConnectionController.AhaConnectionObserver {

    /** Time from a disconnect until the service is stopped, in milliseconds. */
    private static final int TERMINATION_DELAY_MS = 60 * 1000;

    private final Context context;
    private final Class<? extends Service> serviceClass;

    /**
     * The Handler binds to the Looper of the constructing thread, so the service is stopped on
     * that thread.
     */
    private final Handler handler = new Handler();

    private final Runnable terminationRunnable = new Runnable() {
        @Override
        public void run() {
            AhaLog.d("Stopping %s.", serviceClass.getSimpleName());
            context.stopService(new Intent(context, serviceClass));
        }
    };

    /**
     * @param context the context the service runs in
     * @param serviceClass the service to stop
     */
    public ServiceTerminator(Context context, Class<? extends Service> serviceClass) {
        this.context = context;
        this.serviceClass = serviceClass;
    }

    @Override
    public void onConnected() {
        stopTerminationTimer();
    }

    /**
     * Starts the timer again, so the delay counts from the latest disconnect.
     */
    @Override
    public void onDisconnected() {
        stopTerminationTimer();
        handler.postDelayed(terminationRunnable, TERMINATION_DELAY_MS);
    }

    /**
     * Cancels a pending stop. Does nothing if no stop is pending.
     */
    public void stopTerminationTimer() {
        handler.removeCallbacks(terminationRunnable);
    }
}
