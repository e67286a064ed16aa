package com.sonyericsson.j2;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.FileOutputStream;

public class AhaLog {

  private static String logTag = "Aha";
  private static int bitmapNumber = 1;

  public static void setLogTag(String tag) {
    logTag = tag;
  }

  /**
   * Checks if logging with debug level is enabled.
   * @return True if debug-level is enabled, else false.
   */
  public static boolean isLoggable() {
    // Whether debug is on is decided per tag, so setLogTag changes which tag setting applies.
    return Log.isLoggable(logTag, Log.DEBUG);
  }

  /**
   * Log a DEBUG message.
   * @param msgFormat The message format.
   */
  public static void d(String msgFormat) {
    // The message is logged verbatim, so a '%' in it needs no escaping.
    if (Log.isLoggable(logTag, Log.DEBUG))
      Log.d(logTag, msgFormat);
  }

  /**
   * Log a DEBUG message with string formatting.
   * @param msgFormat The message format.
   * @param args the arguments used in string formatting.
   */
  public static void d(String msgFormat, Object... args) {
    // The format is only expanded when debug logging is on, but the arguments are still evaluated
    // by the caller.
    if (Log.isLoggable(logTag, Log.DEBUG)) {
      String msg = StringUtil.format(msgFormat, args);
      Log.d(logTag, msg);
    }
  }

  /**
   * Log an ERROR message with string formatting and a throwable, if debug level is enabled.
   * @param t The throwable to log.
   * @param msgFormat The message format.
   * @param args The arguments used in string formatting.
   */
  public static void d(Throwable t, String msgFormat, Object... args) {
    // Logs at error level, yet only when debug is loggable for the tag.
    if (Log.isLoggable(logTag, Log.DEBUG)) {
      String msg = StringUtil.format(msgFormat, args);
      Log.e(logTag, msg, t);
    }
  }

  public static void saveBitmap(Bitmap b) {
    if (Log.isLoggable(logTag, Log.DEBUG)) {
      // Each call writes a new numbered file, and the counter never resets. PNG is lossless, so
      // the quality argument 90 has no effect.
      try (FileOutputStream out = new FileOutputStream("/sdcard/misi" + (bitmapNumber++) + ".png")) {
        b.compress(Bitmap.CompressFormat.PNG, 90, out);
      } catch (Exception e) {
        Log.e(logTag, "AhaLog.saveBitmap write error\n");
        e.printStackTrace();
      }
    }
  }
}
