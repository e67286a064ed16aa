/*
 * Checks through LwmUpgradeController that a compatible LWM is installed, and sends the user to
 * the store or to an upgrade dialog if it is not. Otherwise it turns the launching intent into an
 * AhaService start request whose extras depend on the action: NFC tag, USB attach, emulator,
 * monitor or a plain address. For NFC launches, parseSonyOOB reads the Bluetooth address from the
 * tag's records. The activity shows no screen of its own and finishes on every path.
 */
package com.sonyericsson.j2;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Parcelable;

import com.sonyericsson.j2.lwm.LwmUpgradeController;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

public class AhaActivity extends Activity {

  protected static String TYPE_BLUETOOTH = "application/vnd.bluetooth.ep.oob";
  /**
   * NDEF records whose type string matches this, ignoring case, are parsed for a Bluetooth
   * address.
   */
  protected static String TYPE_SONY_OOB = "application/x-sony-glasses-bt";

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Intent startIntent = getIntent();
    String action = startIntent.getAction();
    String address = startIntent.getStringExtra("Address");
    AhaLog.d("=== AhaActivity started by LWM with action %s and device address %s.", action, address);

    // Get Sony apk from Play store if not already installed
    LwmUpgradeController lwmController = new LwmUpgradeController();

    // Validate if the installed LWM version is compatible with the app.
    Boolean compatibleLwm = lwmController.isCompatibleLwmInstalled(this); 
    
    // null means the LWM is not installed at all and false means an incompatible version is
    // installed; only true goes on to start the service.
    if (compatibleLwm == null) {
      AhaLog.d("SmartConnect is not installed.");
      lwmController.showPlayStore(this);
    } else if (!compatibleLwm) {
      lwmController.showLwmUpgradeDialog(this);
    } else {
      // We have a valid LWM, proceed with launch.
      if (NfcAdapter.ACTION_NDEF_DISCOVERED.equalsIgnoreCase(action)) {
        // Get BT id from NFC tag.
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        // Bluetooth is switched on so the service can connect to the tag's address; enable()
        // returns without waiting for the adapter to come up.
        if (!bt.isEnabled()) {
          bt.enable();
        }

        Parcelable[] rawMsgs = startIntent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        // Without NDEF messages, the Address extra from the intent is kept, and it may be null.
        if (rawMsgs != null) {
          NdefMessage[] msgs = new NdefMessage[rawMsgs.length];
          for (int i = 0; i < rawMsgs.length; i++) {
            msgs[i] = (NdefMessage) rawMsgs[i];
            for (NdefRecord ndef : msgs[i].getRecords()) {
              String type = new String(ndef.getType(), Charset.forName("UTF-8"));
              if (TYPE_SONY_OOB.equalsIgnoreCase(type)) {
                // Each matching record overwrites the address, so the last one wins, and a payload
                // that is too short sets it back to null.
                address = parseSonyOOB(ndef.getPayload());
              }
            }
          }
        }
        // With no usable address the service is not started and the activity just closes.
        if (address != null) {
          Intent i = new Intent(this, AhaService.class);
          i.putExtra("com.draratro.smarteyeglass.NFC_Touch", true);
          i.putExtra("Address", address);
          startService(i);
        }
        finish();
        // Returns so that the shared finish() at the end does not run a second time.
        return;
      } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equalsIgnoreCase(action)){
        AhaLog.d("Launching AhaService in USB mode");
        Intent i = new Intent(this, AhaService.class);
        i.putExtra("com.draratro.smarteyeglass.CONNECT", true);
        startService(i);

      } else if ("com.draratro.smarteyeglass.EMULATOR".equalsIgnoreCase(action)) {
        AhaLog.d("Launching AhaService in Emulation mode");
        Intent i = new Intent(this, AhaService.class);
        i.putExtra("com.draratro.smarteyeglass.LOCAL_SOCKET", true);
        startService(i);
      } else if ("com.draratro.smarteyeglass.MONITOR".equalsIgnoreCase(action)) {
        AhaLog.d("Launching AhaService in Monitor mode");
        Intent i = new Intent(this, AhaService.class);
        i.putExtra("com.draratro.smarteyeglass.MONITOR_SOCKET", true);
        startService(i);
      } else {
        // default: connect to the given address
        Intent i = new Intent(this, AhaService.class);
        // address may be null here if the intent had no Address extra.
        i.putExtra("Address", address);
        startService(i);
      }
    }
    finish();
  }

  /**
   * The payload is read as two header bytes, six address bytes in reverse order, then records made
   * of a length byte, a type byte and length-1 data bytes. Only the address is returned; the name
   * is just logged.
   */
  private String parseSonyOOB(byte[] bytes) {
    // Eight bytes is the minimum that holds the header plus the address.
    if (bytes == null || bytes.length < 8) {
      AhaLog.d("OOB payload too short");
      return null;
    }
    ByteBuffer bb = ByteBuffer.wrap(bytes);
    bb.position(2); // skip len and format
    byte[] address = new byte[6];
    // Filling from index 5 down reverses the bytes, so payload bytes 01 02 03 04 05 06 print as
    // 06:05:04:03:02:01.
    for (int i = 5; i >= 0; i--) {
      address[i] = bb.get();
    }
    String btAddress = String.format("%02X:%02X:%02X:%02X:%02X:%02X", address[0], address[1], address[2],
        address[3], address[4], address[5]);
    AhaLog.d("btAddress: %s", btAddress);
    String btName = null;
    while (bb.remaining() >= 2 && btName == null) {
      // get() returns a signed byte, so a length of 0x80 or more reads as negative and the check
      // below ends the loop.
      int namelen = bb.get();
      int typeId = bb.get();
      // The length counts the type byte, so the data is namelen - 1 bytes; a length below 1, or
      // data running past the buffer, stops parsing.
      if (namelen < 1 || namelen - 1 > bb.remaining()) {
        break;
      }
      switch (typeId) {
        // Type 9 data is decoded as UTF-8 into btName, which also ends the loop.
        case 9:
          byte[] buf = new byte[namelen - 1];
          bb.get(buf);
          btName = new String(buf, Charset.forName("UTF-8"));
          break;
        // Records of any other type are skipped by moving the position past their data.
        default:
          // skip to next parameter
          bb.position(bb.position() + namelen - 1);
      }
    }
    AhaLog.d("btName: %s", btName);
    return btAddress;
  }

  /**
   * Parses the payload the same way as parseSonyOOB, step for step.
   */
  private String parseOOB(byte[] bytes) {
    if (bytes == null || bytes.length < 8) {
      AhaLog.d("OOB payload too short");
      return null;
    }
    ByteBuffer bb = ByteBuffer.wrap(bytes);
    bb.position(2); // skip len and format
    byte[] address = new byte[6];
    for (int i = 5; i >= 0; i--) {
      address[i] = bb.get();
    }
    String btAddress = String.format("%02X:%02X:%02X:%02X:%02X:%02X", address[0], address[1], address[2],
        address[3], address[4], address[5]);
    AhaLog.d("btAddress: %s", btAddress);
    String btName = null;
    while (bb.remaining() >= 2 && btName == null) {
      int namelen = bb.get();
      int typeId = bb.get();
      if (namelen < 1 || namelen - 1 > bb.remaining()) {
        break;
      }
      switch (typeId) {
        case 9:
          byte[] buf = new byte[namelen - 1];
          bb.get(buf);
          btName = new String(buf, Charset.forName("UTF-8"));
          break;
        default:
          // skip to next parameter
          bb.position(bb.position() + namelen - 1);
      }
    }
    AhaLog.d("btName: %s", btName);
    return btAddress;
  }
}
