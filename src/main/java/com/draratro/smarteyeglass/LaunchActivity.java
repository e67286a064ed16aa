/*
 * Routes each launch of this activity to AhaService and then finishes. onCreate first settles the
 * saved-intent state held by the MisiAha application: a REGST_REQ launch replays the intent saved
 * by an earlier launch, while any other launch saves its own intent for such a replay. It then
 * checks the registration status and may stop early after requesting registration. Next it checks
 * for a compatible LWM. Only then does it pick service extras from the action. For NFC launches,
 * the Bluetooth address comes from an NDEF record decoded by parseSonyOOB.
 */
package com.draratro.smarteyeglass;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Parcelable;

import com.sonyericsson.j2.AhaLog;
import com.sonyericsson.j2.AhaService;
import com.sonyericsson.j2.lwm.LwmUpgradeController;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

/**
 * Starts AhaService according to the action the activity was launched with.
 */
public class LaunchActivity extends Activity {
    protected static String TYPE_BLUETOOTH =
            "application/vnd.bluetooth.ep.oob";
    /**
     * Matched case-insensitively in onCreate against each NDEF record's type, decoded as UTF-8.
     */
    protected static String TYPE_SONY_OOB =
            "application/x-sony-glasses-bt";

    /**
     * Payloads under 8 bytes give null, since 2 leading bytes are skipped and 6 address bytes must
     * follow.
     */
    private String parseOOB(byte[] data) {
        if (data == null || data.length < 8) {
            return null;
        }
        ByteBuffer buffer = ByteBuffer.wrap(data);
        buffer.position(2);
        byte[] mac = new byte[6];
        // Address bytes are stored in reverse order: if payload bytes 2 to 7 are 01 02 03 04 05
        // 06, the result is "06:05:04:03:02:01".
        for (int ii=5; ii>=0; ii--) {
            mac[ii] = buffer.get();
        }
        String btAddress = String.format("%02X:%02X:%02X:%02X:%02X:%02X",
                mac[0], mac[1], mac[2], mac[3], mac[4], mac[5]);
        AhaLog.d("btAddress: %s", btAddress);
        String btName = null;
        // After the address come length-type records whose length byte counts the type byte plus
        // the data; the scan stops at the first name found or when fewer than 2 bytes remain.
        while(buffer.remaining() >= 2 && btName == null) {
            int namelen = buffer.get() & 0xFF;
            int typeId = buffer.get();
            // A zero length, or one claiming more data than remains, ends the scan; without this
            // check the get or position call below would run past the buffer.
            if (namelen < 1 || namelen - 1 > buffer.remaining()) {
                break;
            }
            switch (typeId) {
                // For type 0x09 with a length of 5, the next 4 bytes are decoded as UTF-8 into
                // btName, and that ends the loop.
                case 0x09:
                    byte[] buf = new byte[namelen - 1];
                    buffer.get(buf);
                    btName = new String(buf, Charset.forName("UTF-8"));
                    break;
                default:
                    // Any other type skips its length minus 1 data bytes and moves to the next
                    // record.
                    buffer.position(buffer.position() + namelen - 1);
                    break;
            }
        }
        AhaLog.d("btName: %s", btName);
        // Only the address is returned; the name is just logged.
        return btAddress;
    }

    /**
     * Same layout and decoding as parseOOB: null under 8 bytes, reversed address bytes, then a
     * scan for the type 0x09 name, which is logged only.
     */
    private String parseSonyOOB(byte[] data) {
        if (data == null || data.length < 8) {
            return null;
        }
        ByteBuffer buffer = ByteBuffer.wrap(data);
        buffer.position(2);
        byte[] mac = new byte[6];
        for (int ii=5; ii>=0; ii--) {
            mac[ii] = buffer.get();
        }
        String btAddress = String.format("%02X:%02X:%02X:%02X:%02X:%02X",
                mac[0], mac[1], mac[2], mac[3], mac[4], mac[5]);
        AhaLog.d("btAddress: %s", btAddress);
        String btName = null;
        while(buffer.remaining() >= 2 && btName == null) {
            int namelen = buffer.get() & 0xFF;
            int typeId = buffer.get();
            if (namelen < 1 || namelen - 1 > buffer.remaining()) {
                break;
            }
            switch (typeId) {
                case 0x09:
                    byte[] buf = new byte[namelen - 1];
                    buffer.get(buf);
                    btName = new String(buf, Charset.forName("UTF-8"));
                    break;
                default:
                    buffer.position(buffer.position() + namelen - 1);
                    break;
            }
        }
        AhaLog.d("btName: %s", btName);
        return btAddress;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AhaLog.d("LaunchActivity onCreate");
        Intent intent = getIntent();
        String action = intent.getAction();
        AhaLog.d("LaunchActivity Action:" + action);
        // A REGST_REQ launch resumes the intent stored by an earlier launch; if nothing is stored
        // there is nothing to resume, so the activity ends.
        if("com.draratro.smarteyeglass.REGST_REQ".equals(action)){
            AhaLog.d("LaunchActivity restart");
            Intent getintent = ((MisiAha)this.getApplication()).getRestartIntent();
            if(getintent == null) {
                finish();
                return;
            }
            intent = getintent;
            ((MisiAha)this.getApplication()).setRestartIntent(null);
            action = intent.getAction();
            // The replayed intent becomes this activity's intent, and its action drives the rest
            // of onCreate; clearing the stored copy just above means it is replayed at most once.
            this.setIntent(intent);
            // 認証登録要求
            ((MisiAha)this.getApplication()).reqRegisterAHA();
        }else{
            ((MisiAha)this.getApplication()).setRestartIntent(getIntent());
        }
        // Any other launch has stored its own intent for a later REGST_REQ replay. This extra is
        // the address used by the default branch, and by NFC launches that have no matching
        // record.
        String address = intent.getStringExtra("Address");
        //認証の状態を確認する
        switch (((MisiAha)this.getApplication()).getAHARegistStatus()) {
            // NON_PERMIT always stops after requesting registration. NON_REGIST and REGISTED stop
            // only when reqRegisterAHA returns 0, and otherwise continue, as any other status
            // does. A REGST_REQ launch has already called reqRegisterAHA once before this check.
            case MisiAha.NON_PERMIT:
                AhaLog.d("LaunchActivity isRegistedAHA NON_PERMIT");
                //状態が許可されていない
                ((MisiAha)this.getApplication()).reqRegisterAHA();
                finish();
                return;
            case MisiAha.NON_REGIST:
                AhaLog.d("LaunchActivity isRegistedAHA NON_REGIST");
                //状態が認証されていない
                if(((MisiAha)this.getApplication()).reqRegisterAHA() == 0){
                    finish();
                    return;
                }
                break;
            case MisiAha.REGISTED:
                AhaLog.d("LaunchActivity isRegistedAHA REGISTED");
                //認証されていたが再接続
                if(((MisiAha)this.getApplication()).reqRegisterAHA() == 0){
                    finish();
                    return;
                }
                break;
            default:
                break;
        }

        AhaLog.d("=== AhaActivity started by LWM with action %s and device address %s.",action, address);

        /*
         * Ask the user to install or upgrade LWM when no compatible version is found.
         */

        LwmUpgradeController controller = new LwmUpgradeController();
        Boolean validLwm = controller.isCompatibleLwmInstalled(this);
        if (validLwm == null) {
            /*
             * null will be returned if LWM could not be found.
             */
            AhaLog.d("SmartConnect is not installed.");
            controller.showPlayStore(this);
        } else if (validLwm == false) {
            /*
             * false will be returned if a non-compatible LWM has been found.
             */
            controller.showLwmUpgradeDialog(this);
        } else {
            if (NfcAdapter.ACTION_NDEF_DISCOVERED.equalsIgnoreCase(action)) {
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                // Bluetooth is turned on if it is off, before any address is handed to the
                // service.
                if (!adapter.isEnabled()) {
                    adapter.enable();
                }
                Parcelable[] rawMsgs = intent
                .getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
                NdefMessage[] msgs;
                // Every record of every message is checked. Each matching record overwrites
                // address, so the last one wins, and a payload under 8 bytes sets it back to null.
                if (rawMsgs != null) {
                    msgs = new NdefMessage[rawMsgs.length];
                    for (int i = 0; i < rawMsgs.length; i++) {
                        msgs[i] = (NdefMessage) rawMsgs[i];
                        NdefRecord[] oob = msgs[i].getRecords();
                        int len = oob.length;
                        for (int j=0; j<len; j++) {
                            NdefRecord record = oob[j];
                            String recordtype = new String(record.getType(), Charset.forName("UTF-8"));
                            if (TYPE_SONY_OOB.equalsIgnoreCase(recordtype)) {
                                address = parseSonyOOB(record.getPayload());
                            }
                        }
                    }
                }
                // With no usable address no service is started, though the activity still
                // finishes.
                if (address != null) {
                    Intent serviceIntent = new Intent(this, AhaService.class);
                    serviceIntent.putExtra("com.draratro.smarteyeglass.NFC_Touch", true);
                    serviceIntent.putExtra("Address", address);
                    startService(serviceIntent);
                }
                finish();
                return;
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equalsIgnoreCase(action)) {
                AhaLog.d("Launching AhaService in USB mode");
                // The USB, emulator and monitor branches each start the service with a single
                // boolean flag and no address.
                Intent serviceIntent = new Intent(this, AhaService.class);
                serviceIntent.putExtra("com.draratro.smarteyeglass.CONNECT", true);
                startService(serviceIntent);
            } else if ("com.draratro.smarteyeglass.EMULATOR".equalsIgnoreCase(action)) {
                AhaLog.d("Launching AhaService in Emulation mode");
                Intent serviceIntent = new Intent(this, AhaService.class);
                serviceIntent.putExtra("com.draratro.smarteyeglass.LOCAL_SOCKET", true);
                startService(serviceIntent);
            } else if ("com.draratro.smarteyeglass.MONITOR".equalsIgnoreCase(action)) {
                AhaLog.d("Launching AhaService in Monitor mode");
                Intent serviceIntent = new Intent(this, AhaService.class);
                serviceIntent.putExtra("com.draratro.smarteyeglass.MONITOR_SOCKET", true);
                startService(serviceIntent);
            } else {
                // Any other action passes the Address extra through unchanged, which may be null.
                Intent serviceIntent = new Intent(this, AhaService.class);
                serviceIntent.putExtra("Address", address);
                startService(serviceIntent);
            }
        }
        // Every path that did not return earlier ends here, including both LWM prompt branches.
        finish();
    }
}
