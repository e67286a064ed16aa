/*
 * Records button, touch gesture and display events from layout notifications, together with the
 * current scene, to logcat and to a file appended on external storage. Logging is opt-in:
 * checkKeyLogging returns an instance only when a marker file exists there and null otherwise, so
 * callers hold a logger that may be null. Every entry gets a millisecond timestamp and is flushed
 * at once. All writes go through one synchronized method.
 */
package com.draratro.smarteyeglass;

import android.os.Environment;
import android.util.Log;

import com.draratro.smarteyeglass.layout.Scene;
import com.sonyericsson.j2.AhaLog;
import com.sonyericsson.j2.commands.LayoutEventNotify;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class KeyLogger {
   
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS ");
    private OutputStream os;
   
    private static String LOG_TAG = "McKinleyKeyLog";
   
    private static String CHECK_FILENAME = "mckinley_enable_keylogger";
    private static String LOG_FILENAME = "mckinley_key.log";

    /**
     * Probes the marker by opening it for reading. Any IOException, including a missing file or no
     * read permission, leaves logging off.
     */
    public static KeyLogger checkKeyLogging() {
        boolean isExist = false;
        File checkfile = new File(Environment.getExternalStorageDirectory(), CHECK_FILENAME);
        try {
            FileInputStream is = new FileInputStream(checkfile);
            is.close();
            isExist = true;
        } catch (IOException e) {}
       
        if (isExist) {
            AhaLog.d("Enable KeyLogger");
            try {
                // If the log file cannot be opened, the stack trace is printed and null is
                // returned, the same as when logging is disabled.
                return new KeyLogger();
            } catch (Exception e) { e.printStackTrace(); }
        }
       
        return null;
    }
   
    private KeyLogger() throws Exception {
        File logfile = new File(Environment.getExternalStorageDirectory(), LOG_FILENAME);
        // The true argument opens the file in append mode, so entries build up across runs.
        this.os = new FileOutputStream(logfile, true);
    }
   
    public void log(LayoutEventNotify cmd, Scene scene) {
        String command = null;
        // Maps each listed event type code to a name. Codes not listed leave command null, and
        // nothing is logged for them.
        switch (cmd.getEventType()) {
        case 4:
            command = "NormalInc";
            break;
        case 5:
            command = "NormalDec";
            break;
        case 9:
            command = "CamShortPressed";
            break;
        case 8:
            command = "BackShortPressed";
            break;
        case 1:
            command = "ShortPressed";
            break;
        case 2:
            command = "LongPressed";
            break;
        case 3:
            command = "LongReleased";
            break;
        case 10:
            command = "BackLongPressed";
            break;
        case 15:
            command = "CamLongPressed";
            break;
        case 11:
            command = "PttPressed";
            break;
        case 12:
            command = "PttReleased";
            break;
        case 22:
            command = "TouchGestureLeftContinuous";
            break;
        case 23:
            command = "TouchGestureRightContinuous";
            break;
        case 24:
            command = "TouchGestureRLContinuousStop";
            break;
        case 25:
            command = "TouchGestureUpContinuous";
            break;
        case 26:
            command = "TouchGestureUpContinuousFast";
            break;
        case 27:
            command = "TouchGestureDownContinuous";
            break;
        case 28:
            command = "TouchGestureDownContinuousFast";
            break;
        case 29:
            command = "TouchGestureUDContinuousStop";
            break;
        case 13:
            command = "DisplayOff";
            break;
        case 14:
            command = "DisplayOn";
            break;
        case 16:
            command = "TouchFingerOff";
            break;
        case 17:
            command = "TouchFingerOn";
            break;
        }
       
        if (command != null) {
            String sceneStr = "(null)";
            if (scene != null) {
                // Any exception from getLogStr is swallowed, and the entry is still written with
                // "(null)".
                try {
                    sceneStr = scene.getLogStr();
                } catch (Exception e) {}
            }
            writeLog(command + " " + sceneStr);
        }
    }
   
    /**
     * Synchronized because SimpleDateFormat is not thread-safe and entries from different threads
     * must not interleave on the stream.
     */
    private synchronized void writeLog(String str) {
        String outputStr = sdf.format(new Date()) + str + "\n";
        Log.i(LOG_TAG, outputStr);
        try {
            // getBytes uses the platform default charset. A failed write is ignored, though the
            // logcat copy has already gone out.
            os.write(outputStr.getBytes());
            os.flush();
        } catch (IOException e) {}
    }

    /**
     * Uses getSceneLogStr instead of getLogStr, and writes a missing scene as "(none)" rather than
     * "(null)".
     */
    public void logSceneChange(Scene before, Scene after) {
        String beforeStr = "(none)";
        String afterStr = "(none)";

        if (before != null) {
            beforeStr = before.getSceneLogStr();
        }
       
        if (after != null) {
            afterStr = after.getSceneLogStr();
        }
       
        writeLog("-> Level Change: " + beforeStr + " => " + afterStr);
    }
   
    public void logNotification(String name) {
        writeLog("Notification: " + name);
    }
}
