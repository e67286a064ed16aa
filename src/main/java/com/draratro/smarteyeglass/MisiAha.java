/*
 * Application object that sets up the glasses host. On create it builds the LWM config from the
 * app and firmware versions, checks whether it may query host-app registration, registers if
 * needed, and only once registered creates the AhaEngine. It also loads four notification sounds
 * into a static SoundPool and keeps static copies of the application context and resources, so the
 * static helpers work without an instance. The registration state moves between NON_PERMIT,
 * NON_REGIST and REGISTED. When the query fails, it broadcasts a permission request instead.
 */
package com.draratro.smarteyeglass;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;

import com.draratro.smarteyeglass.config.MckinleyLwmConfig;
import com.draratro.smarteyeglass.fota.FotaController;
import com.draratro.smarteyeglass.preferences.ExtensionPreferences;
import com.draratro.smarteyeglass.preferences.HomeActivity;
import com.sonyericsson.j2.Aha;
import com.sonyericsson.j2.AhaEngine;
import com.sonyericsson.j2.AhaIntentSenderImpl;
import com.sonyericsson.j2.AhaLog;
import com.sonyericsson.j2.config.LwmAhaConfig;
import com.sonyericsson.j2.lwm.LwmAhaRegistratorImpl;

public class MisiAha extends Aha {
    /**
     * The three values mRegist takes: querying is not permitted, not yet registered, and
     * registered.
     */
    public static final int NON_PERMIT = 0;
    public static final int NON_REGIST = 1;
    public static final int REGISTED = 2;

    /**
     * Sample ids returned by SoundPool.load in onCreate; playRawSound plays only these four.
     */
    public static int SOUND_climb;
    public static int SOUND_ceti_alpha;
    public static int SOUND_argon;
    public static int SOUND_capella;

    /**
     * Static so that playRawSound, getAppContext and sendBroadcastIntent can reach them without an
     * instance; they stay null until onCreate assigns them.
     */
    private static SoundPool sp;
    private static Context context;
    private static Resources resources;
    private static AudioManager am;

    private final String HOST_PERMISSION_ACTION = "com.sonymobile.smartconnect.action.HOST_PERMISSION_QUERY";
    private final String EXTRA_PACKAGE = "package";
    private final String SC_COMPONENT = "com.sonyericsson.extras.liveware/.aef.service.InstallEventReceiver";
    private AhaEngine engine;
    private LwmAhaConfig config;
    private int mRegist = NON_PERMIT;
    /**
     * Guards initApp so that it creates the engine at most once; resetEngine replaces the engine
     * directly without checking this flag.
     */
    private boolean mInitFlag = true;
    private FotaController fotaController;

    private Intent mRestartIntent = null;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.w("MisiAha", "Creating MisiAha.");
        mInitFlag = true;

        fotaController = new FotaController(this);

        // The config must exist before isPermit and reqRegisterAHA run, since both read the host
        // app package name from it.
        config = new MckinleyLwmConfig( getVersion(), fotaController.getFirmwareVersion() );

        if (isPermit()) {
            reqRegisterAHA();
        } else {
            mRegist = NON_PERMIT;
        }


        context = getApplicationContext();
        resources = getResources();

        am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        sp = new SoundPool(0, AudioManager.STREAM_NOTIFICATION, 0);
        SOUND_climb = sp.load(context, R.raw.climb, 0);
        SOUND_ceti_alpha = sp.load(context, R.raw.ceti_alpha, 0);
        SOUND_argon = sp.load(context, R.raw.argon, 0);
        SOUND_capella = sp.load(context, R.raw.capella, 0);
    }

    void initApp() {
        if(mInitFlag) {
            Log.w("MisiAha", "initApp");
            MisiEngineFactory engineFactory = new MisiEngineFactory();
            engine = engineFactory.createAhaEngine(this, config, fotaController);
            mInitFlag = false;
        }
    }

    private boolean isPermit() {
        boolean bPermit = false;
        try {
            // The returned answer is ignored, and only whether the query throws decides the
            // result. So true means the query is allowed, not that the app is registered.
            LwmAhaRegistratorImpl.isHostAppRegistered(getContentResolver(), config.getHostAppConfig().getAhaPackageName());
            bPermit = true;
        } catch (Exception e) {
        }
        return bPermit;
    }

    public int reqRegisterAHA() {
        Log.w("MisiAha", "reqRegisterAHA");

        try {
            // If the query returns false, the state becomes NON_REGIST and registration is
            // attempted; if true, it becomes REGISTED and the engine is created; if it throws, it
            // becomes NON_PERMIT and a permission broadcast is sent. The return value is mRegist
            // after whichever branch ran.
            if (!LwmAhaRegistratorImpl.isHostAppRegistered(getContentResolver(), config.getHostAppConfig().getAhaPackageName())) {
                Log.w("MisiAha", "reqRegisterAHA not regist");
                mRegist = NON_REGIST;
                ActionRegisterAHA();
            } else {
                mRegist = REGISTED;
                initApp();
            }
        } catch (Exception e) {
            mRegist = NON_PERMIT;
            reqPermit();
        }
        return mRegist;
    }

    /**
     * Returns the last stored state without querying again.
     */
    public int getAHARegistStatus() {
        return mRegist;
    }

    private void ActionRegisterAHA() {
        Log.w("MisiAha", "ActionRegisterAHA");

        try {
            if (registerWithLwm(config)) {
                mRegist = REGISTED;
            } else {
                android.util.Log.e("AHA", "registerWithLwm ERROR");
                mRegist = NON_PERMIT;
            }
        } catch (Exception e) {
            // If registerWithLwm throws, mRegist keeps the NON_REGIST value set by reqRegisterAHA,
            // and no engine is created.
            android.util.Log.e("AHA", e.toString());
        }

        if (mRegist == REGISTED) {
            initApp();
        }
    }

    private void reqPermit() {
        Log.w("MisiAha", "sendBroadcast HOST_PERMISSION_ACTION");
        Intent HostPermissionIntent = new Intent(HOST_PERMISSION_ACTION);
        HostPermissionIntent.putExtra(EXTRA_PACKAGE, getPackageName());
        // The explicit component sends the broadcast to that one receiver, and the package extra
        // names this app as the one asking for permission.
        HostPermissionIntent.setComponent(ComponentName.unflattenFromString(SC_COMPONENT));
        sendBroadcast(HostPermissionIntent);
    }

    public void setRestartIntent(Intent intent) {
        mRestartIntent = intent;
    }

    public Intent getRestartIntent() {
        return mRestartIntent;
    }

    public static Context getAppContext() {
        return context;
    }

    public static void playRawSound(int snd_id){
        // Until onCreate has created the pool and stored the resources, the call only logs.
        if ( sp != null && resources != null ) {
            // Only the four sample ids loaded in onCreate are played; any other id is ignored. The
            // pool plays on the notification stream, so that stream's volume already applies.
            if (snd_id == MisiAha.SOUND_climb || snd_id == MisiAha.SOUND_ceti_alpha
                    || snd_id == MisiAha.SOUND_argon || snd_id == MisiAha.SOUND_capella) {
                sp.play(snd_id, 1.0F, 1.0F, 0, 0, 1.0F);
            }
        } else {
            AhaLog.d("playRawSound failed due to member variables not yet initialized");
        }
    }

    /**
     * Sending an intent from one android.content.Context to a
     * destination, specified by intent.getPackage().
     *
     * @param intent the Intent to send
     */
    public static void sendBroadcastIntent(Intent intent) {
        // Wraps the static application context assigned in onCreate in a new sender on every call.
        new AhaIntentSenderImpl(context).sendBroadcast(intent);
    }

    @Override
    public AhaEngine getAhaEngine() {
        return engine;
    }

    @Override
    public LwmAhaConfig getLwmConfig() {
        return config;
    }

    @Override
    public int getIconResourceId() {
        return R.drawable.iglass_stat_icn;
    }

    @Override
    public int getFotaIconResourceId() {
        return R.drawable.iglass_fota_stat_icn;
    }

    @Override
    public int getDisconnectedIconResourceId() {
        return R.drawable.iglass_disconnected_stat_icn;
    }

    @Override
    public Intent getExtensionPreferencesActivityIntent() {
        return new Intent(getBaseContext(), ExtensionPreferences.class);
    }

    @Override
    public Intent getMainPreferencesActivityIntent() {
        return new Intent(getBaseContext(), HomeActivity.class);
    }

    @Override
    public void resetEngine() {
        // Bypasses mInitFlag: it closes the current engine, builds a new one with the same config
        // and FOTA controller, and then has the new engine reload its Aea data.
        engine.close();
        MisiEngineFactory engineFactory = new MisiEngineFactory();
        engine = engineFactory.createAhaEngine(this, config, fotaController);
        engine.refreshAeaData();
    }


}
