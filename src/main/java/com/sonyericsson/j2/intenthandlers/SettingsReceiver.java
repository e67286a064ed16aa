/*
 * Routes settings intents for the eyeglass accessory to per-action handlers that turn each request
 * into a CommandControlImage and enqueue it on the controlling Aea's control image queue. The
 * constructor fills the executors map once, and that one map drives both dispatch in onReceive and
 * the action list in getIntentFilter, so adding an entry registers and handles the action
 * together. Each action comes as a pair: SET handlers read one int extra, check it against an
 * allowed range or set, and log and drop values outside it, while GET handlers enqueue a typed
 * command with no parameter. Intents from an Aea that is not currently controlling are logged and
 * ignored.
 */
package com.sonyericsson.j2.intenthandlers;

import android.content.Intent;
import android.content.IntentFilter;
import android.util.ArrayMap;

import com.sonyericsson.j2.AhaLog;
import com.sonyericsson.j2.AhaSettings;
import com.sonyericsson.j2.content.Aea;
import com.sonyericsson.j2.content.AeaProvider;
import com.sonyericsson.j2.content.CommandControlImage;
import com.sonyericsson.j2.content.ControlLevelAeaStack;

import java.util.Map;

/**
 * Handle the settings from Accessory.
 */
public class SettingsReceiver extends AeaIntentReceiverSmartEyeglass {

    /**
     * Stack that decides which Aea is controlling; onReceive uses it to gate requests, and every
     * executor enqueues its command on the Aea it returns.
     */
    final ControlLevelAeaStack controlAeaStack;

    final AhaSettings ahaSettings;

    /**
     * Inclusive bounds for the brightness value checked in the BRIGHTNESS_SET_VALUE executor: 1
     * and 255 pass, while 0 or 256 are logged and dropped.
     */
    final int BRIGHTNESS_MIN = 1;
    final int BRIGHTNESS_MAX = 255;

    /**
     * Inclusive bounds shared by the sound effect, ringtone and voice volume executors, so each
     * accepts 0 through 10 and rejects, for example, 11 or the -1 default for a missing extra.
     */
    final int VOLUME_MIN = 0;
    final int VOLUME_MAX = 10;

    /**
     * Action string to handler. Keys are the exact intent actions, and getIntentFilter reads the
     * same keys, so the map is the single source for both matching and handling. A second put with
     * the same key replaces the earlier handler.
     */
    ArrayMap<String, IntentExecutor> executors = new ArrayMap<String, IntentExecutor>();

    /**
     * Creates the receiver and sets up the executors for the settings intents.
     *
     * @param aeaProvider the aea provider
     * @param ahaSettings
     * @param controlAeaStack
     */
    public SettingsReceiver(final AeaProvider aeaProvider,
            final AhaSettings ahaSettings, final ControlLevelAeaStack controlAeaStack) {
        super(aeaProvider);
        this.controlAeaStack = controlAeaStack;
        this.ahaSettings = ahaSettings;
        // Must run before getIntentFilter is called, because the filter is built from this map and
        // would contain no actions while it is empty.
        setupExecutors();
    }

    @Override
    public void onReceive(final Aea aea, final Intent intent) {
        // A null intent is dropped without logging.
        if (intent != null) {
            AhaLog.d("SettingsReceiver onReceive() "+ intent.getAction());
            // Only the Aea at the control level may change or query settings; requests from any
            // other sender stop here and enqueue nothing.
            if (controlAeaStack.isControlling(aea)) {
                // The handler is chosen purely by the intent action string, matched exactly
                // against the keys registered in setupExecutors.
                IntentExecutor exec = executors.get(intent.getAction());
                exec.exec(aea, intent);
            } else {
                AhaLog.d("Ignored intent from %s, not controlling.", aea.getName());
            }
        }
    }

    /**
     * Registers one anonymous IntentExecutor per action. Every handler builds a fresh
     * CommandControlImage, sets its Type, sets an int parameter only for SET requests, and
     * enqueues it on the controlling Aea's queue. Calling this again would rebuild the same
     * entries, replacing the existing ones.
     */
    void setupExecutors() {
        executors.put("com.draratro.smarteyeglass.control.TELEPHONY_SET_MODE", new IntentExecutor() {
            @Override
            public void exec(Aea aea, Intent intent) {
                // The -1 default means a missing extra fails the 0-or-1 check and is only logged;
                // a value of 1 becomes a SET_TELEPHONY_FUNCTION command with parameter 1.
                int telephonyFunction = intent.getIntExtra("telephony_mode", -1);
                if (telephonyFunction != 0
                        && telephonyFunction != 1) {
                    AhaLog.d("Wrong accessory state, control level needed, ignoring set telephony function request." + telephonyFunction);
                } else {
                    CommandControlImage cmd = new CommandControlImage();
                    cmd.setType(CommandControlImage.Type.SET_TELEPHONY_FUNCTION);
                    cmd.setParamInt(telephonyFunction);
                    // The command goes to the queue of whichever Aea getControllingAea returns
                    // now, not to the aea argument; onReceive has just checked that the sender is
                    // controlling.
                    controlAeaStack.getControllingAea().getControlImageQueue().enqueueControlImage(cmd);
                }
            }
        });

        executors.put("com.draratro.smarteyeglass.control.CONTROL_NOISE_CANCELLING_SET_MODE_INTENT", new IntentExecutor() {
            @Override
            public void exec(Aea aea, Intent intent) {
                // Same 0-or-1 rule as the telephony mode, with -1 as the default so that an absent
                // extra is rejected.
                int noiseCancellingMode = intent.getIntExtra("noise_cancelling_mode", -1);
                if (noiseCancellingMode != 0 && noiseCancellingMode != 1) {
                    AhaLog.d("Wrong accessory state, control level needed, ignoring set noise cancelling mode. " + noiseCancellingMode);
                } else {
                    CommandControlImage cmd = new CommandControlImage();
                    cmd.setType(CommandControlImage.Type.SET_NOISE_CANCELLING);
                    cmd.setParamInt(noiseCancellingMode);
                    controlAeaStack.getControllingAea().getControlImageQueue().enqueueControlImage(cmd);
                }
            }
        });

        executors.put("com.draratro.smarteyeglass.control.CONTROL_NOISE_CANCELLING_GET_REQUEST_MODE_INTENT", new IntentExecutor() {
            @Override
            public void exec(Aea aea, Intent intent) {
                // GET requests read no extras and send a command with only its type set.
                CommandControlImage cmd = new CommandControlImage();
                cmd.setType(CommandControlImage.Type.GET_NOISE_CANCELLING);
                controlAeaStack.getControllingAea().getControlImageQueue().enqueueControlImage(cmd);
            }
        });


        executors.put("com.draratro.smarteyeglass.control.SWIPE_DIRECTION_SET_MODE", new IntentExecutor() {
            @Override
            public void exec(Aea aea, Intent intent) {
                // Accepts only 0 or 1; the -1 default rejects intents that lack the extra.
                int swipeDirectionMode = intent.getIntExtra("swipe_direction_mode", -1);
                if (swipeDirectionMode != 1
                        && swipeDirectionMode != 0) {
                    AhaLog.d("Wrong accessory state, control level needed, ignoring set swipe direction mode. " + swipeDirectionMode);
                } else {
                    CommandControlImage cmd = new CommandControlImage();
                    cmd.setType(CommandControlImage.Type.SET_SWIPE_DIRECTION);
                    cmd.setParamInt(swipeDirectionMode);
                    controlAeaStack.getControllingAea().getControlImageQueue().enqueueControlImage(cmd);
                }
            }
        });

        executors.put("com.draratro.smarteyeglass.control.SWIPE_DIRECTION_GET_REQUEST", new IntentExecutor() {
            @Override
            public void exec(Aea aea, Intent intent) {
                CommandControlImage cmd = new CommandControlImage();
                cmd.setType(CommandControlImage.Type.GET_SWIPE_DIRECTION);
                controlAeaStack.getControllingAea().getControlImageQueue().enqueueControlImage(cmd);
            }
        });

        executors.put("com.draratro.smarteyeglass.control.ONE_TOUCH_DISP_OFF_SET", new IntentExecutor() {
            @Override
            public void exec(Aea aea, Intent intent) {
                // Accepts only 0 or 1; the -1 default rejects intents that lack the extra.
                int oneTouchDisplayMode = intent.getIntExtra("one_touch_display_mode", -1);
                if (oneTouchDisplayMode != 0 && oneTouchDisplayMode != 1) {
                    AhaLog.d("Wrong accessory state, control level needed, ignoring set one touch display off mode. " + oneTouchDisplayMode);
                } else {
                    CommandControlImage cmd = new CommandControlImage();
                    cmd.setType(CommandControlImage.Type.SET_ONE_TOUCH_DISPLAY);
                    cmd.setParamInt(oneTouchDisplayMode);
                    controlAeaStack.getControllingAea().getControlImageQueue().enqueueControlImage(cmd);
                }
            }
        });

        executors.put("com.draratro.smarteyeglass.control.ONE_TOUCH_DISP_OFF_GET_REQUEST", new IntentExecutor() {
            @Override
            public void exec(Aea aea, Intent intent) {
                CommandControlImage cmd = new CommandControlImage();
                cmd.setType(CommandControlImage.Type.GET_ONE_TOUCH_DISPLAY);
                controlAeaStack.getControllingAea().getControlImageQueue().enqueueControlImage(cmd);
            }
        });

        executors.put("com.draratro.smarteyeglass.control.SCREEN_DEPTH_GET_REQUEST", new IntentExecutor() {
            @Override
            public void exec(Aea aea, Intent intent) {
                CommandControlImage cmd = new CommandControlImage();
                cmd.setType(CommandControlImage.Type.GET_SCREEN_DEPTH);
                controlAeaStack.getControllingAea().getControlImageQueue().enqueueControlImage(cmd);
            }
        });

        executors.put("com.draratro.smarteyeglass.control.AUTO_BRIGHTNESS_ADJUST_SET_MODE", new IntentExecutor() {
            @Override
            public void exec(Aea aea, Intent intent) {
                // Unlike the handlers above, the default here is 0, so an intent without the extra
                // is accepted and sends parameter 0 rather than being dropped.
                int autoBrighness = intent.getIntExtra("auto_brightness_adjust", 0);
                if (autoBrighness != 0
                        && autoBrighness != 1) {
                    AhaLog.d("Wrong accessory state, control level needed, ignoring set auto brightness adjust mode. " + autoBrighness);
                } else {
                    CommandControlImage cmd = new CommandControlImage();
                    cmd.setType(CommandControlImage.Type.SET_AUTO_BRIGHTNESS_ADJUST);
                    cmd.setParamInt(autoBrighness);
                    controlAeaStack.getControllingAea().getControlImageQueue().enqueueControlImage(cmd);
                }
            }
        });

        executors.put("com.draratro.smarteyeglass.control.AUTO_BRIGHTNESS_ADJUST_GET_REQUEST", new IntentExecutor() {
            @Override
            public void exec(Aea aea, Intent intent) {
                CommandControlImage cmd = new CommandControlImage();
                cmd.setType(CommandControlImage.Type.GET_AUTO_BRIGHTNESS_ADJUST);
                controlAeaStack.getControllingAea().getControlImageQueue().enqueueControlImage(cmd);
            }
        });


        executors.put("com.draratro.smarteyeglass.control.DARK_FILTER_SET_MODE", new IntentExecutor() {
            @Override
            public void exec(Aea aea, Intent intent) {
                // The default is 0 here as well, so a missing extra sends SET_DARK_FILTER with
                // parameter 0.
                int darkFilterMode = intent.getIntExtra("dark_filter_mode", 0);
                if (darkFilterMode != 0
                        && darkFilterMode != 1) {
                    AhaLog.d("Wrong accessory state, control level needed, ignoring set dark filter mode. " + darkFilterMode);
                } else {
                    CommandControlImage cmd = new CommandControlImage();
                    cmd.setType(CommandControlImage.Type.SET_DARK_FILTER);
                    cmd.setParamInt(darkFilterMode);
                    controlAeaStack.getControllingAea().getControlImageQueue().enqueueControlImage(cmd);
                }
            }
        });

        executors.put("com.draratro.smarteyeglass.control.DARK_FILTER_GET_REQUEST", new IntentExecutor() {
            @Override
            public void exec(Aea aea, Intent intent) {
                CommandControlImage cmd = new CommandControlImage();
                cmd.setType(CommandControlImage.Type.GET_DARK_FILTER);
                controlAeaStack.getControllingAea().getControlImageQueue().enqueueControlImage(cmd);
            }
        });

        executors.put("com.draratro.smarteyeglass.control.BRIGHTNESS_SET_VALUE", new IntentExecutor() {
            @Override
            public void exec(Aea aea, Intent intent) {
                // The -1 default falls below BRIGHTNESS_MIN, so a missing extra is rejected. For
                // example, 128 is sent unchanged as the SET_BRIGHTNESS parameter.
                int brightness = intent.getIntExtra("brightness_value", -1);
                if (brightness < BRIGHTNESS_MIN || brightness > BRIGHTNESS_MAX) {
                    AhaLog.d("Wrong accessory state, control level needed, ignoring set brightness value. " + brightness);
                } else {
                    CommandControlImage cmd = new CommandControlImage();
                    cmd.setType(CommandControlImage.Type.SET_BRIGHTNESS);
                    cmd.setParamInt(brightness);
                    controlAeaStack.getControllingAea().getControlImageQueue().enqueueControlImage(cmd);
                }
            }
        });

        executors.put("com.draratro.smarteyeglass.control.BRIGHTNESS_GET_REQUEST", new IntentExecutor() {
            @Override
            public void exec(Aea aea, Intent intent) {
                CommandControlImage cmd = new CommandControlImage();
                cmd.setType(CommandControlImage.Type.GET_BRIGHTNESS);
                controlAeaStack.getControllingAea().getControlImageQueue().enqueueControlImage(cmd);
            }
        });

        executors.put("com.draratro.smarteyeglass.control.AUTO_DISPLAY_OFF_SET_MODE", new IntentExecutor() {
            @Override
            public void exec(Aea aea, Intent intent) {
                // Because the default is 0, a missing extra counts as an allowed value and sends
                // parameter 0.
                int autoDisplayOff = intent.getIntExtra("auto_display_off_mode", 0);
                // Only the listed values pass, with the cases falling through to one shared block:
                // 0, 15, 30, 60, 300 or 600 are forwarded as is, while 45 goes to default and is
                // only logged.
                switch (autoDisplayOff) {
                    case 0:
                    case 15:
                    case 30:
                    case 60:
                    case 300:
                    case 600: {
                        CommandControlImage cmd = new CommandControlImage();
                        cmd.setType(CommandControlImage.Type.SET_AUTO_DISPLAY_OFF);
                        cmd.setParamInt(autoDisplayOff);
                        controlAeaStack.getControllingAea().getControlImageQueue().enqueueControlImage(cmd);
                        break;
                    }
                    default:
                        AhaLog.d("Wrong accessory state, control level needed, ignoring set auto display off mode. " + autoDisplayOff);
                        break;
                }
            }
        });

        executors.put("com.draratro.smarteyeglass.control.AUTO_DISPLAY_OFF_GET_REQUEST", new IntentExecutor() {
            @Override
            public void exec(Aea aea, Intent intent) {
                CommandControlImage cmd = new CommandControlImage();
                cmd.setType(CommandControlImage.Type.GET_AUTO_DISPLAY_OFF);
                controlAeaStack.getControllingAea().getControlImageQueue().enqueueControlImage(cmd);
            }
        });

        executors.put("com.draratro.smarteyeglass.control.SOUND_EFFECT_SET_VOLUME", new IntentExecutor() {
            @Override
            public void exec(Aea aea, Intent intent) {
                // A missing extra yields -1, below VOLUME_MIN, and is rejected; 10 is accepted and
                // 11 is not.
                int sfxVolume = intent.getIntExtra("sound_effect_volume", -1);
                if (sfxVolume < VOLUME_MIN || sfxVolume > VOLUME_MAX) {
                    AhaLog.d("Wrong accessory state, control level needed, ignoring set sound effect volume. " + sfxVolume);
                } else {
                    CommandControlImage cmd = new CommandControlImage();
                    cmd.setType(CommandControlImage.Type.SET_SE_VOLUME);
                    cmd.setParamInt(sfxVolume);
                    controlAeaStack.getControllingAea().getControlImageQueue().enqueueControlImage(cmd);
                }
            }
        });

        executors.put("com.draratro.smarteyeglass.control.SOUND_EFFECT_GET_VOLUME", new IntentExecutor() {
            @Override
            public void exec(Aea aea, Intent intent) {
                CommandControlImage cmd = new CommandControlImage();
                cmd.setType(CommandControlImage.Type.GET_SE_VOLUME);
                controlAeaStack.getControllingAea().getControlImageQueue().enqueueControlImage(cmd);
            }
        });

        executors.put("com.draratro.smarteyeglass.control.TELEPHONY_SET_RINGTONE_VOLUME", new IntentExecutor() {
            @Override
            public void exec(Aea aea, Intent intent) {
                // Uses the same 0–10 inclusive range as the sound effect volume, with -1 for a
                // missing extra.
                int ringtoneSoundVolume = intent.getIntExtra("telephony_ringtone_volume", -1);
                if (ringtoneSoundVolume < VOLUME_MIN || ringtoneSoundVolume > VOLUME_MAX) {
                    AhaLog.d("Wrong accessory state, control level needed, ignoring set telephony ringtone volume. " + ringtoneSoundVolume);
                } else {
                    CommandControlImage cmd = new CommandControlImage();
                    cmd.setType(CommandControlImage.Type.SET_TEL_RINGTONE_VOLUME);
                    cmd.setParamInt(ringtoneSoundVolume);
                    controlAeaStack.getControllingAea().getControlImageQueue().enqueueControlImage(cmd);
                }
            }
        });

        executors.put("com.draratro.smarteyeglass.control.TELEPHONY_GET_RINGTONE_VOLUME_REQUEST", new IntentExecutor() {
            @Override
            public void exec(Aea aea, Intent intent) {
                CommandControlImage cmd = new CommandControlImage();
                cmd.setType(CommandControlImage.Type.GET_TEL_RINGTONE_VOLUME);
                controlAeaStack.getControllingAea().getControlImageQueue().enqueueControlImage(cmd);
            }
        });

        executors.put("com.draratro.smarteyeglass.control.TELEPHONY_SET_VOICE_VOLUME", new IntentExecutor() {
            @Override
            public void exec(Aea aea, Intent intent) {
                // Uses the same 0–10 inclusive range, with -1 for a missing extra.
                int voiceVolume = intent.getIntExtra("telephony_voice_volume", -1);
                if (voiceVolume < VOLUME_MIN || voiceVolume > VOLUME_MAX) {
                    AhaLog.d("Wrong accessory state, control level needed, ignoring set telephony voice volume. " + voiceVolume);
                } else {
                    CommandControlImage cmd = new CommandControlImage();
                    cmd.setType(CommandControlImage.Type.SET_TEL_VOICE_VOLUME);
                    cmd.setParamInt(voiceVolume);
                    controlAeaStack.getControllingAea().getControlImageQueue().enqueueControlImage(cmd);
                }
            }
        });

        executors.put("com.draratro.smarteyeglass.control.TELEPHONY_GET_VOICE_VOLUME_REQUEST", new IntentExecutor() {
            @Override
            public void exec(Aea aea, Intent intent) {
                CommandControlImage cmd = new CommandControlImage();
                cmd.setType(CommandControlImage.Type.GET_TEL_VOICE_VOLUME);
                controlAeaStack.getControllingAea().getControlImageQueue().enqueueControlImage(cmd);
            }
        });

        executors.put("com.draratro.smarteyeglass.control.CAMERA_WIDGET_SET_JPEG_QUALITY_INTENT", new IntentExecutor() {
            @Override
            public void exec(Aea aea, Intent intent) {
                // The default is 2, so an intent without the extra sends parameter 2. Only 1, 2
                // and 3 pass the switch; 0 or 4 are logged and dropped.
                int quality = intent.getIntExtra("camera_jpeg_quality", 2);

                switch (quality) {
                    case 1:
                    case 2:
                    case 3: {
                        CommandControlImage cmd = new CommandControlImage();
                        cmd.setType(CommandControlImage.Type.SET_CAMERA_WIDGET_JPG_QUALITY);
                        cmd.setParamInt(quality);
                        controlAeaStack.getControllingAea().getControlImageQueue().enqueueControlImage(cmd);
                        break;
                    }
                    default:
                        AhaLog.d("Wrong accessory state, control level needed, ignoring set camera jpeg quality. " + quality);
                        break;
                }
            }
        });

        executors.put("com.draratro.smarteyeglass.control.CAMERA_WIDGET_GET_JPEG_QUALITY_REQUEST_INTENT", new IntentExecutor() {
            @Override
            public void exec(Aea aea, Intent intent) {
                CommandControlImage cmd = new CommandControlImage();
                cmd.setType(CommandControlImage.Type.GET_CAMERA_WIDGET_JPG_QUALITY);
                controlAeaStack.getControllingAea().getControlImageQueue().enqueueControlImage(cmd);
            }
        });

        executors.put("com.draratro.smarteyeglass.control.CAMERA_WIDGET_SET_RESOLUTION_INTENT", new IntentExecutor() {
            @Override
            public void exec(Aea aea, Intent intent) {
                // The default is 1, so a missing extra sends resolution 1.
                int resolution = intent.getIntExtra("camera_widget_resolution",
                        1);
                // The allowed set is 0, 1 and 4 and is not contiguous: 2 and 3 fall to default and
                // are rejected, while 4 is forwarded unchanged.
                switch (resolution) {
                    case 0:
                    case 1:
                    case 4: {
                        CommandControlImage cmd = new CommandControlImage();
                        cmd.setType(CommandControlImage.Type.SET_CAMERA_WIDGET_RESOLUTION);
                        cmd.setParamInt(resolution);
                        controlAeaStack.getControllingAea().getControlImageQueue().enqueueControlImage(cmd);
                        break;
                    }
                    default:
                        AhaLog.d("Wrong accessory state, control level needed, ignoring set camera resolution. " + resolution);
                        break;
                }
            }
        });

        executors.put("com.draratro.smarteyeglass.control.CAMERA_WIDGET_GET_RESOLUTION_REQUEST_INTENT", new IntentExecutor() {
            @Override
            public void exec(Aea aea, Intent intent) {
                CommandControlImage cmd = new CommandControlImage();
                cmd.setType(CommandControlImage.Type.GET_CAMERA_WIDGET_RESOLUTION);
                controlAeaStack.getControllingAea().getControlImageQueue().enqueueControlImage(cmd);
            }
        });

        executors.put("com.draratro.smarteyeglass.control.INTERRUPT_NOTIFICATION_SET_DISPLAY_MODE", new IntentExecutor() {
            @Override
            public void exec(Aea aea, Intent intent) {
                int mode = intent.getIntExtra("interrupt_notification_display_mode", -1);
                // Only the -1 default, meaning a missing extra, is rejected. Any other int,
                // including -5 or 99, is passed unchanged as the SET_INTERRUPT_SCREEN_MODE
                // parameter.
                if (mode == -1) {
                    AhaLog.d("Wrong accessory state, control level needed, ignoring set interrupt screen mode. " + mode);
                } else {
                    CommandControlImage cmd = new CommandControlImage();
                    cmd.setType(CommandControlImage.Type.SET_INTERRUPT_SCREEN_MODE);
                    cmd.setParamInt(mode);
                    controlAeaStack.getControllingAea().getControlImageQueue().enqueueControlImage(cmd);
                }
            }
        });

        executors.put("com.draratro.smarteyeglass.control.INTERRUPT_NOTIFICATION_GET_DISPLAY_MODE_REQUEST", new IntentExecutor() {
            @Override
            public void exec(Aea aea, Intent intent) {
                CommandControlImage cmd = new CommandControlImage();
                cmd.setType(CommandControlImage.Type.GET_INTERRUPT_SCREEN_MODE);
                controlAeaStack.getControllingAea().getControlImageQueue().enqueueControlImage(cmd);
            }
         });

    }

    @Override
    public IntentFilter getIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();

        // Adds every key registered in setupExecutors as an action, so the filter lists exactly
        // the actions that have a handler; with 29 puts there are 29 actions.
        for (Map.Entry<String, IntentExecutor> exec : executors.entrySet()) {
            intentFilter.addAction(exec.getKey());
        }

        return intentFilter;
    }

    /**
     * Callback for a single action. It receives the sending Aea and the intent, but the handlers
     * shown read only the intent and send to the controlling Aea.
     */
    interface IntentExecutor {
        void exec(Aea aea, Intent intent);
    }
}
