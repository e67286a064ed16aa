/*
 * Starts and stops a local render-animation session on a McKinleyLocalServerConnection and passes
 * its results to whichever Aea currently controls the ControlLevelAeaStack. startAnimation
 * registers the observer and hands the connection a Handler that receives decoded
 * ARAnimationObject frames. Each frame is decoded into a bitmap, wrapped in an
 * ARCommandControlImage and queued on the controlling Aea. Connection events come back through the
 * observer and are answered with enable or disable responses that carry a result code.
 * endAnimation closes the connection before dropping the observer.
 */
package com.draratro.smarteyeglass;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;

import com.sonyericsson.j2.AhaLog;
import com.sonyericsson.j2.content.ARCommandControlImage;
import com.sonyericsson.j2.content.ControlAea;
import com.sonyericsson.j2.content.ControlLevelAeaStack;
import com.sonyericsson.j2.content.IntentSendingControlAea;

public class McKinleyLocalRenderAnimationManager {
    private final McKinleyLocalServerConnection localServerConnection;
    private final ControlLevelAeaStack controlLevelAeaStack;

    // Observer for connection opened or closed messages from McKinleyLocalServerConnection.
    private McKinleyARAnimationObserver observer = new McKinleyARAnimationObserver() {

        // Fires when the server thread starts listening, before any client has connected, so the
        // enable response with result 0 goes out as soon as the socket can be joined.
        @Override
        public void onConnecting() {
            sendAnimationEnableResponse(0);
        }

        @Override
        public void onConnected() {
            AhaLog.d("localServerConnection is connected");
        }

        @Override
        public void onDisconnected() {
            // The connection calls this only when close found an open socket, and it is answered
            // with disable result 0.
            sendAnimationDisableResponse(0);
        }

        @Override
        public void onFailure(String errorMessage, int code) {
            // A connect failure becomes enable result 3 and a disconnect failure becomes disable
            // result 3. Any other code is only logged.
            if (code == McKinleyLocalServerConnection.MESSAGE_CONNECT_FAILED) {
                sendAnimationEnableResponse(3);
            } else if (code == McKinleyLocalServerConnection.MESSAGE_DISCONNECT_FAILED) {
                sendAnimationDisableResponse(3);
            }

            AhaLog.d("LocalRenderAnimation connection is failed " + errorMessage);
        }
    };

    /**
     * Observer for connection opened or closed messages.
     *
     */
    public interface McKinleyARAnimationObserver {
        void onConnecting();

        void onConnected();

        void onDisconnected();

        void onFailure(final String errorMessage, int code);
    }

    public McKinleyLocalRenderAnimationManager(McKinleyLocalServerConnection localServerConnection,
            ControlLevelAeaStack controlAeaStack) {
        this.localServerConnection = localServerConnection;
        this.controlLevelAeaStack = controlAeaStack;
    }

    /**
     * Trigger the animation process
     */
    public void startAnimation() {
        // Start animation only when not already connected
        if (localServerConnection.isConnected()) {
            // isConnected turns true at MESSAGE_CONNECTING, so a server that is still only
            // listening also counts. The request gets code 3, the value the connect-failure path
            // sends, and no second socket is opened.
            sendAnimationEnableResponse(3);
        } else {
            // Registered before connect, because connect itself calls close and can fire
            // onDisconnected as well as the later connection events.
            localServerConnection.addObserver(observer);

            // Created on the calling thread, so every frame the server thread posts is handled on
            // that thread's Looper.
            Handler handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    ARAnimationObject data = (ARAnimationObject) msg.obj;
                    sendLocalRenderImage(data);
                }
            };
            localServerConnection.connect(handler);
        }

    }

    /**
     * End the animation process
     */
    public void endAnimation() {
        // Closing first lets this observer still receive onDisconnected or a disconnect failure
        // from close before it is removed.
        localServerConnection.close();
        localServerConnection.removeObserver(observer);
    }

    /**
     * Get the name of the LocalServerSocket
     *
     * @return Returns the name of the LocalServerSocket
     */
    public String getSocketName() {
        return McKinleyLocalServerConnection.SOCKET_NAME;
    }

    /**
     * Used to check the status of the connection
     *
     * @return Returns true if the local server connection is connected
     */
    public boolean isConnected() {
        return localServerConnection.isConnected();
    }

    /**
     * Send the new image to localAnimation
     *
     * @param data The animation data
     */
    private void sendLocalRenderImage(ARAnimationObject data) {
        AhaLog.d("onDataCaptured objID:" + data.getObjectId() + ", size:" + data.getDataSize() + ", error:"
                + data.getErrorStatus() + ", transactionNumber:" + data.getTransactionNumber());

        boolean result = true;
        byte[] rowBmp = data.getData();
        // Bytes that do not decode give a null bitmap, and that frame is only logged.
        Bitmap bitmap = BitmapFactory.decodeByteArray(rowBmp, 0, rowBmp.length);
        if (bitmap != null) {
            ARCommandControlImage cmdWrapperImage = new ARCommandControlImage();
            // The object id and transaction number from the frame header are carried over
            // unchanged, and result is true for every decoded frame.
            cmdWrapperImage.setLocalRenderObjImageWithCallback(data.getObjectId(), result, bitmap,
                    data.getTransactionNumber());
            // A frame that arrives while no Aea is in control is discarded.
            ControlAea controlAea = controlLevelAeaStack.getControllingAea();
            if (controlAea != null) {
                controlAea.getControlImageQueue().enqueueControlImage(cmdWrapperImage);
            }
        } else {
            AhaLog.d("ARAnimationObject:" + "nullImage");
        }
    }

    /**
     * Looks up the controlling Aea at call time and casts it to IntentSendingControlAea. With none
     * in control the response is dropped; otherwise the socket name is sent with it.
     */
    private void sendAnimationEnableResponse(int result) {
        IntentSendingControlAea controlAea = (IntentSendingControlAea) controlLevelAeaStack
                .getControllingAea();
        if (controlAea != null) {
            controlAea.onRenderAnimationEnable(result, getSocketName());
        }
    }

    private void sendAnimationDisableResponse(int result) {
        IntentSendingControlAea controlAea = (IntentSendingControlAea) controlLevelAeaStack
                .getControllingAea();
        if (controlAea != null) {
            controlAea.onRenderAnimationDisable(result);
        }
    }

}
