/*
 * Connects a scene to a bound voice-to-text service over Messenger IPC and passes the service's
 * replies to a ServiceMessageListener. startVoiceRecognition binds the service the first time it
 * is called. When the connection arrives, the manager registers its own Messenger as the reply
 * target and sends start if recognition was requested in the meantime. Replies land on mHandler
 * and are dispatched by message code to the listener callbacks. standby separately brings up
 * Bluetooth SCO and sets the ready flag, and finish tears down SCO, the service commands and the
 * binding.
 */
package com.draratro.smarteyeglass.layout.scene;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.draratro.smarteyeglass.VoiceTextInputService;
import com.draratro.smarteyeglass.layout.Renderer;
import com.draratro.smarteyeglass.video.AudioInput;
import com.sonyericsson.j2.AhaLog;

public class VoiceTextInputServiceManager
{
	/**
	 * Callbacks run from mHandler's handleMessage, one per recognised reply code; codes not
	 * handled by the switch are dropped.
	 */
	public interface ServiceMessageListener
	{
		public void onInputStart();
		public void onInputTimeOutError();
		public void onInputText(String text);
		public void onInputEnd();
		public void onInputError();
	}

	/**
	 * Non-null only between onServiceConnected and onServiceDisconnected, and the send methods use
	 * it as the connection test.
	 */
	protected Messenger mServiceMessenger;
	/**
	 * Becomes true once SCO connects, or at once when SCO could not be started, so readiness never
	 * waits on a failed Bluetooth start.
	 */
	private boolean mIsReady = false;
	/**
	 * Remembers that recognition was requested, so a connection that completes after the request
	 * still sends start.
	 */
	private boolean mIsVoiceRecognition = false;
	/**
	 * Tracks a bind request separately from an actual connection, so finish can unbind a binding
	 * whose connection never arrived.
	 */
	private boolean mIsBound = false;

	public VoiceTextInputServiceManager(Renderer renderer, Context context,
			AudioInput audioInput, ServiceMessageListener messageListener)
	{
		mContext = context;
		this.audioInput = audioInput;
		mMessageListener = messageListener;
	}

	protected ServiceConnection mServiceConnection = new ServiceConnection()
	{

		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			mServiceMessenger = new Messenger(service);
			AhaLog.d("voiceTextService: connected");
			// The listener is registered before any start command, so mMessenger is known to the
			// service as reply target first.
			sendAddListenerCommandToService();
			// Covers startVoiceRecognition having been called while the bind was still pending.
			if (mIsVoiceRecognition)
			{
				sendStartCommandToService();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			mServiceMessenger = null;

			AhaLog.d("voiceTextService: disconnected");
		}
	};

	/* call back */
	protected ServiceMessageListener mMessageListener = null;

	/** message handler */
	protected Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{

			// After finish clears the listener, late replies from the service are ignored here.
			if (mMessageListener == null)
			{
				return;
			}

			switch (msg.what)
			{
			case 7:
				mMessageListener.onInputStart();
				break;
			case 9:
				mMessageListener.onInputTimeOutError();
				break;
			case 6:
				mMessageListener.onInputText((String)msg.obj);
				break;
			case 8:
				mMessageListener.onInputEnd();
				break;
			// Several distinct codes all report through the single onInputError callback.
			case 241:
			case 242:
			case 243:
			case 244:
			case 246:
			case 247:
			case 249:
				mMessageListener.onInputError();
				break;
			default:
				break;
			}
		}
	};

	protected final Context mContext;

	/**
	 * Passed as replyTo on every command, so replies from the service are delivered to mHandler.
	 */
	protected Messenger mMessenger = new Messenger(mHandler);

	public static int TEXT_MAX_LEN = 3000;

	protected AudioInput audioInput;

	public void standby()
	{

    	AhaLog.d("[VoiceTextInputServiceManager] standby");
    	// The ready flag is set asynchronously when the SCO callback fires, not on return.
    	boolean btSuccess = audioInput.startBluetoothSco(new AudioInput.BluetoothCallback()
		{
			@Override
			public void onConnectBluetoothSco()
			{
				mIsReady = true;
			}
		});
    	if (!btSuccess)
    	{
			mIsReady = true;
    	}
	}

	/**
	 * Either binds again or resends start, depending on whether the service is still connected.
	 */
	public void retry()
	{
		AhaLog.d("[VoiceTextInputServiceManager] retry");
		startVoiceRecognition();
	}

	public void cancel()
	{
		AhaLog.d("[VoiceTextInputServiceManager] cancel");
    	// Sends finish but keeps the binding and listener, unlike finish().
    	sendFinishCommandToService();
	}

	public void finish()
	{
		AhaLog.d("[VoiceTextInputServiceManager] finish");

		audioInput.stopBluetoothSco();

		// Commands run only while connected. If the service never connected, a pending binding is
		// only unbound and the listener cleared.
		if (mServiceMessenger != null)
		{
	    	sendFinishCommandToService();
			sendRemoveListenerCommandToService();
			mContext.unbindService(mServiceConnection);
			mMessageListener = null;
		} else if (mIsBound)
		{
			mContext.unbindService(mServiceConnection);
			mMessageListener = null;
		}
		mIsBound = false;
	}

	public void startVoiceRecognition()
	{
		AhaLog.d("[VoiceTextInputServiceManager] startVoiceRecognition");

		mIsVoiceRecognition = true;

		// The first call binds with BIND_AUTO_CREATE and leaves start to onServiceConnected, and
		// later calls send start directly.
		if (mServiceMessenger == null)
		{
			Intent intent = new Intent(mContext, VoiceTextInputService.class);
			mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
			mIsBound = true;
		} else
		{
			sendStartCommandToService();
		}
	}

	public void finishVoiceRecognition()
	{
		AhaLog.d("[VoiceTextInputServiceManager] finishVoiceRecognition");
		// Clearing the flag first stops a connection that completes later from auto-starting
		// recognition.
		mIsVoiceRecognition = false;
    	sendStopCommandToService();
	}

	public boolean isReady()
	{
		return mIsReady;
	}

	public boolean isVoiceRecognition()
	{
		return mIsVoiceRecognition;
	}

	/**
	 * Called only right after the messenger is set or under finish's non-null check, so no null
	 * test is made here.
	 */
	protected synchronized void sendAddListenerCommandToService()
	{
		Message msg = Message.obtain(null, 1);
		msg.replyTo = mMessenger;
		try
		{
			mServiceMessenger.send(msg);
		} catch (RemoteException e)
		{
			e.printStackTrace();
		}
	}

	protected synchronized void sendRemoveListenerCommandToService()
	{
		Message msg = Message.obtain(null, 2);
		msg.replyTo = mMessenger;
		try
		{
			mServiceMessenger.send(msg);
		} catch (RemoteException e)
		{
			e.printStackTrace();
		}
	}

	protected synchronized void sendStartCommandToService()
	{
		Message msg = Message.obtain(null, 3);
		msg.replyTo = mMessenger;
		try
		{
			mServiceMessenger.send(msg);
		} catch (RemoteException e)
		{
			e.printStackTrace();
		}
	}

	protected synchronized void sendStopCommandToService()
	{
		Message msg = Message.obtain(null, 5);
		msg.replyTo = mMessenger;
		try
		{
			// Stop and finish test for null themselves because they can run before connection or
			// after a disconnect.
			if (mServiceMessenger != null)
			{
				mServiceMessenger.send(msg);
			}
		} catch (RemoteException e)
		{
			e.printStackTrace();
		}
	}

	protected synchronized void sendFinishCommandToService()
	{
		Message msg = Message.obtain(null, 4);
		msg.replyTo = mMessenger;
		try
		{
			if (mServiceMessenger != null)
			{
				mServiceMessenger.send(msg);
			}
		} catch (RemoteException e)
		{
			e.printStackTrace();
		}
	}
}
