/*
 * Wraps the native moving-detection library in an MDLib subclass and reports moving and still
 * changes to one observer. start configures the library and starts its sensor, and stop must come
 * after it because it uses the instance start created. Library callbacks are posted to a Handler
 * on the thread that called start; there, every callback except the stream type is logged and
 * forwarded. At construction, file logging is enabled only if a check file exists on external
 * storage. The remaining methods unpack fields from a packed activity int and format them as text.
 */
package com.draratro.smarteyeglass;

import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import com.draratro.activityengine.movingdetection.MDVersion;
import com.draratro.activityengine.movingdetection.MovingDetectionNativeLibrary;
import com.draratro.activityengine.movingdetection.SMDCallBackType;
import com.draratro.activityengine.movingdetection.SMDConfig;
import com.draratro.activityengine.movingdetection.SMDParam;
import com.draratro.activityengine.movingdetection.SMDResult;
import com.sonyericsson.j2.AhaLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MckinleyActivityEngine {
    /**
     * start creates a new instance on each call, and stop uses whichever one start created last.
     */
    MDLib md = null;
    private MckinleyActivityEngineObserver observer;

    /**
     * Used only inside the synchronized writeLog, because SimpleDateFormat holds mutable state and
     * must not be shared between threads without a lock.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS ");
    private static String LOG_FILENAME = "mckinley_ae.log";
    private static String CHECK_FILENAME = "mckinley_enable_ae_logger";
    private static String LOG_TAG = "McKinleyActivityEngine";

    /**
     * Stays null unless checkKeyLogging found the check file and opened the log. While it is null,
     * writeLog does nothing.
     */
    private OutputStream os;

    public MckinleyActivityEngine() {
        checkKeyLogging();
    }

    /**
     * Set observer for sendMotionDetection
     * @param observer observer object
     */
    public void setObserver(MckinleyActivityEngineObserver observer) {
        this.observer = observer;
    }

    /**
     * Observer for sendMotionDetection messages from MDLib.
     */
    public interface MckinleyActivityEngineObserver {
        void sendMotionDetection(long timestamp, boolean isMoving);
    }

    /**
     * Start activityEngine
     */
    public void start() {
        // Constructing MDLib here also creates its Handler here, so callbacks are delivered on the
        // thread that calls start.
        md = new MDLib(this);
        md.Initialize(0);

        SMDConfig config = new SMDConfig();
        // The threshold and sampling rate are passed through as given. Stream mode is turned on,
        // and MDLib skips SMDCallBack_Stream callbacks.
        config.setMoving_threshold(25);
        config.setSamplingrate(16);
        config.setStream(true);

        SMDParam param = new SMDParam();
        md.SetConfig(config, param);
        MDVersion mdVersion = new MDVersion();
        md.GetVersion(mdVersion);
        md.StartSensor();
    }

    /**
     * Stop activityEngine
     */
    public void stop() {
        md.StopSensor();
        md.Finalize();
    }

    public int getCarrying(int activity) {
        // Takes bits 22 and 23, giving a value from 0 to 3.
        int carrying = (activity >> 22) & 3;
        return carrying;
    }

    public int getPosture(int activity) {
        // Takes bits 16 to 19, giving a value from 0 to 15.
        int posture = (activity >> 16) & 0xf;
        return posture;
    }

    public int getMotion(int activity) {
        // Takes the low six bits, 0 to 0x3f; a raw 0x10 is returned as 0x11.
        int motion = activity & 0x3f;
        if (motion == 0x10) {
            motion = 0x11;
        }

        return motion;
    }

    /**
     * Builds a one-line description. For act 0x10820002, ver is 1, carrying is 2 (no), posture is
     * 2 (Stand) and motion is 2 (Walk). The result is "ver:1 carrying:no posture:Stand
     * motion:Walk".
     */
    public String getLogString(int act) {
        StringBuffer sb = new StringBuffer();
        // This is an arithmetic shift, so a value with its top bit set gives a negative version.
        int ver = act >> 28;
        sb.append(String.format("ver:%d", ver));
        // A carrying value of 3 has no case and adds nothing.
        switch (getCarrying(act)) {
            case 0:
                sb.append(" carrying:unknown");
                break;
            case 1:
                sb.append(" carrying:yes");
                break;
            case 2:
                sb.append(" carrying:no");
                break;
        }

        int posture = getPosture(act);
        switch (posture) {
            case 0x01:
                sb.append(" posture:Sit");
                break;
            case 0x02:
                sb.append(" posture:Stand");
                break;
            case 0x0f:
                sb.append(" posture:Unknown");
                break;
            default:
                sb.append(" posture:Unknown("+Integer.toHexString(posture)+")");
                break;
        }
        int motion = getMotion(act);
        switch (motion) {
            case 0x00:
                sb.append(" motion:Still");
                break;
            case 0x02:
                sb.append(" motion:Walk");
                break;
            case 0x03:
                sb.append(" motion:Run");
                break;
            case 0x04:
                sb.append(" motion:Jump");
                break;
            case 0x09:
                sb.append(" motion:StairsUp");
                break;
            case 0x0a:
                sb.append(" motion:StairsDown");
                break;
            case 0x0b:
                sb.append(" motion:EscalatorUp");
                break;
            case 0x0c:
                sb.append(" motion:EscalatorDown");
                break;
            case 0x0d:
                sb.append(" motion:ElevatorUp");
                break;
            case 0x0e:
                sb.append(" motion:ElevatorDown");
                break;
            case 0x0f:
                sb.append(" motion:Train");
                break;
            case 0x10:
                sb.append(" motion:Bus");
                break;
            case 0x11:
                sb.append(" motion:Car");
                break;
            case 0x12:
                sb.append(" motion:Bicycle");
                break;
            case 0x3f:
                sb.append(" motion:Unknown");
                break;
            default:
                sb.append(" motion:-------("+Integer.toHexString(motion)+")");
                break;
        }
        return sb.toString();
    }

    /**
     * Called from the constructor. The check file's existence is tested by opening it, so any
     * IOException, missing file included, leaves logging off.
     */
    public void checkKeyLogging() {
        boolean isExist = false;
        File file = new File(Environment.getExternalStorageDirectory(), CHECK_FILENAME);

        try {
            FileInputStream is = new FileInputStream(file);
            is.close();
            isExist = true;
        } catch (IOException e) {
            // logging stays disabled when the check file is missing
        }

        if (isExist) {
            AhaLog.d("Enable AE Logger");

            try {
                // Opened in append mode so lines from earlier sessions are kept. If opening fails,
                // the stack trace is printed and os stays null.
                os = new FileOutputStream (new File(Environment.getExternalStorageDirectory(), LOG_FILENAME),true);
            } catch (Exception e) {
                e.printStackTrace();

            }
        }
    }

    /**
     * Prefixes the local wall-clock time, copies the line to logcat, then appends and flushes it
     * to the file; write errors are dropped. synchronized guards os and sdf across callers.
     */
    private synchronized void writeLog(String str) {
        if(os == null) return;

        String str2 = sdf.format(new Date()) + str + "\n";
        Log.i(LOG_TAG, str2);

        try {
            os.write(str2.getBytes());
            os.flush();
        }catch(IOException e2) {
            //no more io
        }

    }

    /**
     * The Handler field is created when start constructs this object, tying callbacks to that
     * thread.
     */
    private class MDLib extends MovingDetectionNativeLibrary {
        Handler handler = new Handler();
        MckinleyActivityEngine parent;

        public MDLib(MckinleyActivityEngine parent) {
            super();
            this.parent = parent;
        }

        /**
         * Calls the base implementation first, then posts the work, so this code's logging and
         * observer call run on the Handler's thread.
         */
        public void onMDStatusChanged(int mdCallBackType, SMDCallBackType callbackType,
                SMDResult actInfo) {
            super.onMDStatusChanged(mdCallBackType, callbackType, actInfo);
            final SMDCallBackType type = callbackType;
            handler.post(new Runnable() {
                public void run() {

                    // Non-stream types count as moving only for SMDCallBack_Moving. The timestamp
                    // is taken when the posted task runs, not when the library called back.
                    if(type != SMDCallBackType.SMDCallBack_Stream) {
                        AhaLog.d("[AE] callbacktype:[" + String.valueOf(type) + "]");
                        writeLog("[AE] callbacktype:[" + String.valueOf(type) + "]");

                        if (observer != null) {
                            observer.sendMotionDetection(System.currentTimeMillis(), type == SMDCallBackType.SMDCallBack_Moving);

                        }

                    }

                }
            });
        }
    }
}
