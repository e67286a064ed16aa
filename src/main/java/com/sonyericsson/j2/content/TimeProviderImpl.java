package com.sonyericsson.j2.content;

import android.content.Context;

import com.sonyericsson.j2.TimeProvider;

/**
 * The TimeProvider of the engine, bound to the engine's context.
 */
public class TimeProviderImpl implements TimeProvider {

    private final Context context;

    /**
     * @param context the context of the engine
     */
    public TimeProviderImpl(Context context) {
        this.context = context;
    }
}
