/*
 * Runs a one-shot headset pairing flow for one Bluetooth address as a small state machine. touch
 * requests the headset profile proxy asynchronously, and when it arrives nextStep walks the
 * states. A device already connected as a headset is disconnected, a bonded one is connected, and
 * an unbonded one gets a bond request, after which the flow pauses until onBondStateChanged
 * reports the result. The shared mParingState field both picks the next action and makes touch
 * ignore new requests until the flow is back at START, which happens in FINISH_PROCESS after the
 * proxy is closed.
 */
package com.sonyericsson.j2;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Set;

public class NFCBluetoothParing {
    /**
     * Service used as the context and target of the disconnect intent.
     */
    private final AhaService parentService;
    /**
     * Headset profile proxy; set in the proxy callback, used for the connection check and the
     * reflective connect and disconnect calls, and closed when a run finishes.
     */
    private BluetoothHeadset mBluetoothHeadset;
    /**
     * Target device resolved from the address given to touch; matched by equality against the
     * connected and bonded device lists.
     */
    private BluetoothDevice mDevice;

    /**
     * Steps of the flow; BONDING is a waiting state that is left only through onBondStateChanged.
     */
    private enum ParingState {
        START,
        NOT_CONNECTED,
        NOT_BONDED,
        BONDING,
        BONDED,
        CONNECTED,
        FINISH_PROCESS,
    }

    /**
     * Any value other than START means a run is in progress.
     */
    private ParingState mParingState = ParingState.START;

    public NFCBluetoothParing(AhaService parent) {
        parentService = parent;
    }

    /**
     * Repeats while a step returns true, so START, NOT_CONNECTED and CONNECTED chain within one
     * call; an unbonded device goes START, NOT_CONNECTED, NOT_BONDED, and startBonding then
     * returns control. startBonding and startConnect move to FINISH_PROCESS and call nextStep
     * themselves.
     */
    private void nextStep() {
        boolean bLoopNext;

        do {
            AhaLog.d("===> nextStep: current(%s)", mParingState.toString());
            bLoopNext = false;
            switch (mParingState) {
                case START:
                    bLoopNext = checkConnected();
                    break;
                case NOT_CONNECTED:
                    bLoopNext = checkBonded();
                    break;
                case CONNECTED:
                    bLoopNext = disconnectDevice();
                    break;
                case NOT_BONDED:
                    startBonding();
                    break;
                case BONDED:
                    startConnect();
                    break;
                // Nothing to do here; the flow resumes from onBondStateChanged.
                case BONDING:
                    break;
                case FINISH_PROCESS:
                    // Closing the proxy and returning to START ends the run and lets touch accept
                    // another address; bLoopNext stays false, so the loop exits.
                    BluetoothAdapter.getDefaultAdapter().closeProfileProxy(BluetoothProfile.HEADSET, mBluetoothHeadset);
                    mParingState = ParingState.START;
                    break;
            }
        } while (bLoopNext);
    }

    /**
     * The proxy request is asynchronous, so this returns before any step runs; the work starts in
     * onServiceConnected.
     */
    public void touch(String address, Context packageContext) {
        if (mParingState != ParingState.START) {
            AhaLog.d("another process is running");
            return;
        }
        mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);

        AhaLog.d("try headset proxy.");
        BluetoothAdapter.getDefaultAdapter()
                .getProfileProxy(packageContext, new BluetoothProfile.ServiceListener() {
                    @Override
                    public void onServiceConnected(int profile, BluetoothProfile proxy) {
                        if (profile == BluetoothProfile.HEADSET) {
                            AhaLog.d("get headset proxy.");
                            mBluetoothHeadset = (BluetoothHeadset) proxy;
                            // Resets the state so each run begins with the connection check.
                            mParingState = ParingState.START;
                            nextStep();
                        }
                    }

                    @Override
                    public void onServiceDisconnected(int profile) {
                        mBluetoothHeadset = null;
                    }
                }, BluetoothProfile.HEADSET);
        AhaLog.d("finish headset proxy.");
    }

    /**
     * Resumes a paused bonding step: BOND_BONDED moves on to connecting, BOND_NONE ends the run
     * and closes the proxy, and BOND_BONDING or any other value leaves the state unchanged.
     */
    public void onBondStateChanged(int state) {
        if (state == BluetoothDevice.BOND_BONDED) {

            AhaLog.d("Bonding success.");
            mParingState = ParingState.BONDED;
            nextStep();
        } else if (state == BluetoothDevice.BOND_NONE) {

            AhaLog.d("Bonding failed.");
            mParingState = ParingState.FINISH_PROCESS;
            nextStep();
        } else if (state == BluetoothDevice.BOND_BONDING) {
            AhaLog.d("Bonding now");
            return;
        } else {
            AhaLog.d("error?");
            return;
        }
    }

    /**
     * Always returns true, so nextStep goes straight on to checkBonded (NOT_CONNECTED) or
     * disconnectDevice (CONNECTED). When the device is not connected, the calling thread sleeps
     * 5000 ms first; an interrupt only cuts the wait short.
     */
    private boolean checkConnected() {
        AhaLog.d("checkConnected");
        mParingState = ParingState.NOT_CONNECTED;

        List<BluetoothDevice> conectedList = mBluetoothHeadset.getConnectedDevices();
        if (conectedList.contains(mDevice)) {
            AhaLog.d("already connected");
            mParingState = ParingState.CONNECTED;
        }
        if (mParingState == ParingState.NOT_CONNECTED) {
            AhaLog.d("wait...");
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            AhaLog.d("wait...end");

        }

        return true;
    }

    /**
     * Looks for mDevice in the adapter's bonded set, logging each device up to the match, and
     * returns true so nextStep moves on to bonding or connecting.
     */
    private boolean checkBonded() {
        AhaLog.d("checkBonded");
        mParingState = ParingState.NOT_BONDED;

        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> pairedDevices = bt.getBondedDevices();

        for (BluetoothDevice device : pairedDevices) {
            AhaLog.d("  name   : %s", device.getName());
            AhaLog.d("  address: %s", device.getAddress());
            if (mDevice.equals(device)) {
                mParingState = ParingState.BONDED;
                break;
            }
        }

        return true;
    }

    /**
     * The state becomes BONDING before the request, so a later bond callback finds the flow
     * waiting. If createBond returns false or reflection throws, result stays false and the run
     * ends at once.
     */
    private void startBonding() {
        AhaLog.d("startBonding begin");
        mParingState = ParingState.BONDING;
        Method createBondMethod;
        Boolean result = false;
        try {
            createBondMethod = BluetoothDevice.class.getMethod("createBond");
            result = (Boolean) createBondMethod.invoke(mDevice);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        if (!result) {
            AhaLog.d("createBond failed");
            mParingState = ParingState.FINISH_PROCESS;
            nextStep();
        }
    }

    /**
     * The outcome of the reflective connect is only logged; the run finishes either way.
     */
    private void startConnect() {
        try {
            AhaLog.d("startConnect begin");
            Method connectMethod = BluetoothHeadset.class.getMethod("connect", BluetoothDevice.class);
            Boolean result = (Boolean) connectMethod.invoke(mBluetoothHeadset, mDevice);
            if (result) {
                AhaLog.d("headset connect succeeded");
            } else {
                AhaLog.d("headset connect failed");
            }
        } catch (NoSuchMethodException e) {
            AhaLog.d("NoSuchMethodException");
        } catch (IllegalAccessException e) {
            AhaLog.d("IllegalAccessException");
        } catch (InvocationTargetException e) {
            AhaLog.d("InvocationTargetException");
        }
        mParingState = ParingState.FINISH_PROCESS;
        nextStep();
    }

    /**
     * Sends AhaService an intent carrying a boolean disconnect extra, then calls the proxy's
     * disconnect by reflection. Whatever the result, it returns true with FINISH_PROCESS set, so
     * the same nextStep loop closes the proxy.
     */
    private boolean disconnectDevice() {
        Intent i = new Intent(parentService, AhaService.class);
        i.putExtra("com.draratro.smarteyeglass.DISCONNECT", true);
        parentService.startService(i);
        try {
            Method disconnectMethod = BluetoothHeadset.class.getMethod("disconnect", BluetoothDevice.class);
            Boolean result = (Boolean) disconnectMethod.invoke(mBluetoothHeadset, mDevice);
            if (result) {
                AhaLog.d("headset disconnect succeeded");
            } else {
                AhaLog.d("headset connect failed");
            }
        } catch (NoSuchMethodException e) {
            AhaLog.d("NoSuchMethodException");
        } catch (IllegalAccessException e) {
            AhaLog.d("IllegalAccessException");
        } catch (InvocationTargetException e) {
            AhaLog.d("InvocationTargetException");
        }
        mParingState = ParingState.FINISH_PROCESS;
        return true;
    }
}
