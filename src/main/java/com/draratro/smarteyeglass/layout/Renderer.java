/*
 * Drives a scene-based layout on an accessory display by turning scene changes, device events and
 * animations into Commands sent through an AhaCommandSender. A scene change records the outgoing
 * and incoming scenes, sets state INIT, and either runs a transition action or finishes at once,
 * depending on displayStatus. Commands go into a high-priority queue and a capped low-priority
 * queue. After a command with id 231 is sent, any further 231 command stays queued until
 * onPlaceRemoveAck, and that same ack also advances the running HostAppActions by one frame.
 * Notifications form a FIFO list whose head is the one being animated.
 */
package com.draratro.smarteyeglass.layout;

import android.graphics.Bitmap;

import com.draratro.smarteyeglass.KeyLogger;
import com.draratro.smarteyeglass.MisiCommandHandler;
import com.draratro.smarteyeglass.layout.action.InterruptSceneChangeAnimatedAction;
import com.draratro.smarteyeglass.layout.action.NotificationAnimationAction;
import com.draratro.smarteyeglass.layout.action.SceneChangeAnimatedAction;
import com.draratro.smarteyeglass.layout.scene.WidgetCardLevel;
import com.sonyericsson.j2.AccessoryState;
import com.sonyericsson.j2.AhaCommandSender;
import com.sonyericsson.j2.AhaLog;
import com.sonyericsson.j2.commands.Command;
import com.sonyericsson.j2.commands.DisplayMaskSelect;
import com.sonyericsson.j2.commands.DisplayTurnOnOff;
import com.sonyericsson.j2.commands.LayoutEventNotify;
import com.sonyericsson.j2.commands.LayoutHfpNotify;
import com.sonyericsson.j2.commands.LayoutInit;
import com.sonyericsson.j2.commands.LayoutPlaceRemoveCommand;
import com.sonyericsson.j2.commands.PlaySoundEffect;
import com.sonyericsson.j2.commands.layout.LayoutEventType;
import com.sonyericsson.j2.commands.layout.LayoutPlaceImgObj;
import com.sonyericsson.j2.content.ControlAea;
import com.sonyericsson.j2.content.ControlLevelAeaStack;
import com.sonyericsson.j2.content.IntentSendingControlAea;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Stack;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class Renderer {
	private final String TAG = Renderer.class.getSimpleName();

	/**
	 * NONE before any scene is set or after onProtocolVersion, INIT while a scene transition is
	 * pending, RUNNING once key events may reach the scene; onEventNotify drops key input in any
	 * other state.
	 */
	public enum ERendererState {
		NONE,
		INIT,
		RUNNING
	}

    private final AhaCommandSender commandSender;
	private final ControlLevelAeaStack controlLevelAeaStack;
	private LayoutFunction layoutfunc;

	/**
	 * Holds scenes saved by setScene with saveStack or by setSceneStack; backToPreviousScene pops
	 * them without pushing back, so the stack only shrinks on the way back.
	 */
	private Stack<Scene> sceneStack = new Stack<Scene>();

	/**
	 * Upper bound for the low-priority queue; thinOutLowPriorityCommand drops the oldest entries
	 * beyond it.
	 */
	private static final int COMMAND_QUE_MAX_COUNT = 100;
	/**
	 * High-priority queue, drained on every send; its monitor also serializes onPlaceRemoveAck
	 * against the drain.
	 */
	private Queue<Command> waitingActionCommands = new ConcurrentLinkedQueue<Command>();
	private Queue<Command> waitingActionLowPriorityCommands = new ConcurrentLinkedQueue<Command>();

	private Scene currentScene;
	/**
	 * While non-null this scene overlays currentScene: getScene returns it, so it gets events,
	 * renders and animation frames.
	 */
	private Scene interruptScene;

	/**
	 * Frame index handed to HostAppAction.action; runHostAppAction restarts it at 1 and each frame
	 * run increments it.
	 */
	private int actionFrameCount;
	/**
	 * 1 means the display is on (transitions animate), 0 is set by onDisplayOff and 2 by
	 * onDisplayTemporaryOn; only 1 lets transitions animate.
	 */
	private int displayStatus = 0;

	private AccessoryState mAccessoryState = null;

	/**
	 * Head entry is the notification being animated; later entries wait until it finishes or is
	 * stopped.
	 */
	private LinkedList<NotificationAnimationAction> mNotificationActionList = new LinkedList<NotificationAnimationAction>();

	/**
	 * Set when a command with id 231 is sent and cleared by onPlaceRemoveAck, onProtocolVersion or
	 * onOpenAppLevel; while true, queued 231 commands stay unsent.
	 */
	private Boolean waitLayoutAck = false;
	private long lastPlaceRemoveAckTime=0;
	
	public Renderer(final AhaCommandSender sender, AccessoryState accessoryState, final ControlLevelAeaStack levelAeaStack) {
		commandSender = sender;
        mAccessoryState = accessoryState;
        controlLevelAeaStack = levelAeaStack;
	}

    public void setCommandHandler(final MisiCommandHandler handler) {
	}

	void setWaitLayoutAck(boolean ackSt, boolean force){
		waitLayoutAck = ackSt;
        AhaLog.d("setWaitLayoutAck() ackSt = "+ackSt + " force = "+force);
	}

	private ERendererState state = ERendererState.NONE;
	public ERendererState getState() { return state; }
	public void setState(ERendererState newState) {
		AhaLog.d("RenderState: %s -> %s", state.toString(), newState.toString());
		state =  newState;
	}

	public void setLayoutFunction(LayoutFunction l) {
		layoutfunc = l;
	}

	/**
	 * Stops the current notification and, unless the new scene is event-notified, drops all queued
	 * ones, then ends any interrupt scene and cancels low-priority commands before switching.
	 */
	public void setScene(Scene scene, boolean saveStack, boolean disableAnimation) {
		AhaLog.d("NEW LAYOUT: setScene %s", scene == null ? "null" : scene.getClass().getName());
		AhaLog.d("disableAnimation = "+disableAnimation + ",saveStack = "+saveStack);
		stopCurrentNotification();
		if (!(scene.isEventNotifiedScene()))
			clearAllNotification();
		forcefinishInterruptScene();
		clearLowPriorityCommandQue();
		// Re-setting the active scene skips the change callbacks and the stack; it only re-sends
		// the layout init plus place/remove command and re-renders.
		if (currentScene == scene) {
			sendCommand(new LayoutInit(scene.getViewPosX(), scene.getViewPosY(), scene.getCurrentStateNum()));
			sendCommand(new LayoutPlaceRemoveCommand().addSubCommand(new LayoutPlaceImgObj().addCrossFaceImage(4, 419, 138)));
			scene.renderScreen(true);
		} else {

			Scene prevScene = currentScene;
			if (currentScene != null) {
				prevScene.onSceneChangeStart(false);
				currentScene.setRenderer(null);
			} else {
				sendCommand(new LayoutInit(scene.getViewPosX(), scene.getViewPosY(), scene.getCurrentStateNum()));
	            sendCommand(new LayoutPlaceRemoveCommand().addSubCommand(new LayoutPlaceImgObj().addCrossFaceImage(4, 419, 138)));
			}

			// Only the outgoing scene is pushed, so backToPreviousScene can return to it; the
			// first scene is never pushed.
			if (saveStack && currentScene != null) {
				sceneStack.push(currentScene);
			}

			setState(ERendererState.INIT);

			currentScene = scene;
			currentScene.setRenderer(this);
            currentScene.onSceneChangeStart(true);

			if (keyLogger != null) keyLogger.logSceneChange(prevScene, scene);

		    // With the display on (1), the transition runs as an animation. Otherwise the renderer
		    // is ready for keys and both finish callbacks fire at once.
		    if (displayStatus == 1) {
	    		SceneChangeAnimatedAction anim = new SceneChangeAnimatedAction(prevScene, scene, disableAnimation);
	            runHostAppAction(anim);
	            
		    } else {
				setState(ERendererState.RUNNING);
				if (prevScene != null) {
					prevScene.onSceneChangeFinished(false);
				}
				if (currentScene != null) {
					currentScene.onSceneChangeFinished(true);
				}
		    }
		}
		// A stopped head notification survives when the new scene is event-notified; it is
		// restarted here so it plays on top of the new scene.
		if (!mNotificationActionList.isEmpty()) {
			NotificationAnimationAction action = mNotificationActionList.getFirst();
			if (action.getState() == NotificationAnimationAction.STATE.STOPPED) {
				runHostAppAction(action);
			}
		}
	}

	public void setSceneStack(Scene scene) {
		if (scene != null) sceneStack.push(scene);
	}

	/**
	 * Replaces any running interrupt scene and detaches currentScene, which stays unchanged and
	 * comes back via finishInterruptScene; all notifications are dropped first.
	 */
	public void startInterruptScene(Scene scene) {
		if (scene != null) {
			AhaLog.d("startInterruptScene %s", scene.getClass().getName());
			stopCurrentNotification();
			clearAllNotification();
			clearLowPriorityCommandQue();
			if (interruptScene == scene) {
				
				sendCommand(new LayoutInit(scene.getViewPosX(), scene.getViewPosY(), scene.getCurrentStateNum()));
				sendCommand(new LayoutPlaceRemoveCommand().addSubCommand(new LayoutPlaceImgObj().addCrossFaceImage(4, 419, 138)));
				scene.renderScreen(true);
				
			} else {
				Scene prevScene = interruptScene;
				if (interruptScene != null) {
					prevScene.onSceneChangeStart(false);
					interruptScene.setRenderer(null);
				} else {
					sendCommand(new LayoutInit(scene.getViewPosX(), scene.getViewPosY(), scene.getCurrentStateNum()));
		            sendCommand(new LayoutPlaceRemoveCommand().addSubCommand(new LayoutPlaceImgObj().addCrossFaceImage(4, 419, 138)));
				}

				if (currentScene != null) currentScene.setRenderer(null);

				setState(ERendererState.INIT);

				interruptScene = scene;
				interruptScene.setRenderer(this);
				interruptScene.onSceneChangeStart(true);

				if (keyLogger != null) keyLogger.logSceneChange(currentScene, interruptScene);

				// Without the animation (display not on) the renderer is ready for keys at once.
				if (displayStatus == 1) {
	    			InterruptSceneChangeAnimatedAction anim = new InterruptSceneChangeAnimatedAction(currentScene, scene);
                	runHostAppAction(anim);
            	} else {
					setState(ERendererState.RUNNING);
				}

				// Unlike setScene, the finish callback here fires straight away even when a
				// transition animation was started.
				if (interruptScene != null) {
					AhaLog.d("startInterruptScene :onSceneChangeFinished");
					interruptScene.onSceneChangeFinished(true);
				}
			}
		}
	}

	/**
	 * Runs the leave callbacks and drops the interrupt scene without commands, state change or
	 * animation, so setScene can take over the display directly.
	 */
	public void forcefinishInterruptScene() {
		if (interruptScene != null) {
			interruptScene.onSceneChangeStart(false);
			interruptScene.onSceneChangeFinished(false);
			interruptScene = null;
		}
	}

	/**
	 * Needs both an interrupt scene and a current scene; otherwise nothing happens and the
	 * interrupt scene stays.
	 */
	public void finishInterruptScene() {
		if (interruptScene != null && currentScene != null) {
			AhaLog.d("finishInterruptScene %s", currentScene.getClass().getName());

			clearLowPriorityCommandQue();

			Scene prevScene = interruptScene;
			if (prevScene != null) {
				prevScene.onSceneChangeStart(false);
				prevScene.setRenderer(null);
			} else {
				sendCommand(new LayoutInit(
						currentScene.getViewPosX(),
						currentScene.getViewPosY(),
						currentScene.getCurrentStateNum()));
	            sendCommand(new LayoutPlaceRemoveCommand().addSubCommand(new LayoutPlaceImgObj().addCrossFaceImage(4, 419, 138)));
			}

			// Rebinds the underlying scene that startInterruptScene detached, so it receives
			// rendering and events again.
			if (currentScene != null) currentScene.setRenderer(this);

			setState(ERendererState.INIT);

			interruptScene = null;

			if (keyLogger != null) keyLogger.logSceneChange(prevScene, currentScene);

			if (displayStatus == 1) {
				InterruptSceneChangeAnimatedAction anim = new InterruptSceneChangeAnimatedAction(prevScene, currentScene);
	            runHostAppAction(anim);
			} else {
				setState(ERendererState.RUNNING);
			}

			if (prevScene != null) {
				prevScene.onSceneChangeFinished(false);
			}
		}
	}

	/**
	 * With nothing saved, control goes to the widget level through the layout function instead of
	 * a scene pop.
	 */
	public void backToPreviousScene() {
		if (sceneStack.isEmpty()) {
			AhaLog.d("SCENE STACK EMPTY");
			layoutfunc.startWidgetLevel(false);
		} else {
			Scene s = sceneStack.pop();
			setScene(s, false, false);
		}
	}

	public Scene getScene() {
		Scene ret;
		if (interruptScene!=null) {
			ret = interruptScene;
		} else {
			ret = currentScene;
		}
		return ret;
	}

	public final boolean isInterruptScene() {
		boolean ret = false;
		if (interruptScene!=null) {
			ret = true;
		}
		return ret;
	}

	/**
	 * [OpenApp接続時]プロトコルバージョンコマンドが来た時
	 */
	public void onProtocolVersion() {
		// Drops scene references without any change callbacks and returns to NONE, so the next
		// onOpenAppLevel takes the initialize path.
		currentScene = null;
		interruptScene = null;
		displayStatus = 1;
		state = ERendererState.NONE;
		setWaitLayoutAck(false, true);
	}

	/**
	 * [OpneApp接続時]OpneApp表示時
	 */
	public void onOpenAppLevel() {
		setWaitLayoutAck(false, true);
		displayStatus = 1;
		layoutfunc.setDisplayStatus(1);

		// Initializes from scratch when no scene has been set up; otherwise resumes a notification
		// interrupt or replays the current scene's entry with animation disabled.
		if (state == ERendererState.NONE || currentScene == null) {
			layoutfunc.initialize();
		} else {
			if (interruptScene instanceof NotificationLevel) {
				NotificationLevel nl = (NotificationLevel)interruptScene;
				nl.startAction();
			} else {
				SceneChangeAnimatedAction anim = new SceneChangeAnimatedAction(null, currentScene, true);
            	runHostAppAction(anim);
			}
		}
	}

	/**
	 * A non-telephony NotificationLevel interrupt scene is closed when the display goes off;
	 * running animations are cancelled and forgotten so no further frames run on the next ack.
	 */
	private void onDisplayOff() {
		displayStatus = 0;
		layoutfunc.setDisplayStatus(0);
		stopCurrentNotification();
		clearAllNotification();
		
		if ( (interruptScene instanceof TelephonyNotificationLevel) == false) {
	        if (interruptScene instanceof NotificationLevel) {
	            finishInterruptScene();
	        }
        }
        
        // Cancel all scene animations.
		for (HostAppAction action : currentHostAppActions) {
			action.cancel();
		}
		currentHostAppActions.clear();
	}

	private void onDisplayOn(boolean reqestRender) {
		stopCurrentNotification();
		clearAllNotification();
		
		if ( (interruptScene instanceof TelephonyNotificationLevel) == false) {
	        if (interruptScene instanceof NotificationLevel) {
	            finishInterruptScene();
	            // Closing the notification overlay exposes the underlying scene, so it must be
	            // redrawn even when the caller did not ask for it.
	            reqestRender = true;
	        }
        }
		displayStatus = 1;
		layoutfunc.setDisplayStatus(1);
		if (reqestRender == true) {
			// Render display.
			Scene scene = getScene();
			if (scene != null) {
				scene.renderScreen(true);
			}
		}
	}

	/**
	 * Unlike onDisplayOn, the interrupt scene is kept and a NotificationLevel action is restarted
	 * after the redraw.
	 */
	private void onDisplayTemporaryOn() {
		displayStatus = 2;
		layoutfunc.setDisplayStatus(2);
		Scene scene = getScene();
		if (scene != null) {
			// Render display.
			scene.renderScreen(true);
			if (interruptScene instanceof NotificationLevel) {
				NotificationLevel nl = (NotificationLevel)interruptScene;
				nl.startAction();
			}
		}
	}

	/**
	 * Called when the device acknowledges a place/remove command: unblocks the queue, reports each
	 * transaction of the acked command as success (result 0), sends what is queued, then advances
	 * animations by one frame.
	 */
	public void onPlaceRemoveAck() {	
		AhaLog.d("[pc] device process time: %d ms", System.currentTimeMillis()-lastPlaceRemoveAckTime);
		synchronized (waitingActionCommands) {
			setWaitLayoutAck(false, false);

			// The cast relies on only commands with id 231 being stored here, and on those being
			// LayoutPlaceRemoveCommand instances.
			if (ackWaitCommand != null) {
				LayoutPlaceRemoveCommand layoutCmd = (LayoutPlaceRemoveCommand) ackWaitCommand;
				List<LayoutPlaceRemoveCommand.LayoutTransaction> infoList = layoutCmd.getTransactionInfo();
				for (LayoutPlaceRemoveCommand.LayoutTransaction infoItem : infoList) {
					AhaLog.d("renderer Transaction %d, Imgtype %d", infoItem.getTransaction(), infoItem.getImgtype() );
					sendDispDataResult( infoItem.getTransaction(), infoItem.getImgtype(), 0 ); //Success.
				}
				ackWaitCommand = null;
			}

			processCommandQueue();
			// Animation frames are paced by acks: a frame is run only if draining the queue did
			// not send a new 231 command that is still waiting.
			if( waitLayoutAck==false && currentHostAppActions.size()>0 )
			{
				runAnimationFrame();
			}
		}
	}

	/**
	 * dispDataResult を送信する.
	 * @param transactionNum 送信されてきたtransactionの値
	 * @param type LayoutPlaceImgObjのタイプ  0:LAYOUT_PLACE_ID_IMAGE  1:LAYOUT_PLACE_ID_AR_IMAGE 2:LAYOUT_PLACE_AR_ANIM
	 * @param result transaction の処理結果コード
	 */
	private void sendDispDataResult( int transactionNum, int type, int result  ){
		// Negative transaction numbers carry no caller transaction, so no result is reported.
		if( transactionNum < 0 ){
			return;
		}

		// Results only go to a controlling IntentSendingControlAea; types 0 and 1 are passed
		// through as the display-data kind, 2 uses the AR animation result, and other types are
		// ignored.
		ControlAea aea = controlLevelAeaStack.getControllingAea();

		if (aea != null && aea instanceof IntentSendingControlAea) {
			IntentSendingControlAea intentSendingControlAea = (IntentSendingControlAea) aea;

			switch( type ){
				case 0:
					intentSendingControlAea.sendDisplayDataResult( 0, transactionNum, result );
					break;
				case 1:
					intentSendingControlAea.sendDisplayDataResult( 1, transactionNum, result );
					break;
				case 2:
					intentSendingControlAea.sendArAnimResult( transactionNum, result );
					break;
				default:
					// nothing
					break;
			}
		}
	}

	private void processCommandQueue() {

		synchronized ( waitingActionCommands )
		{
			//高プライオリティーのコマンド送信
			processCommandQueue(waitingActionCommands);
		}

		//低プライオリティーのコマンド送信
		synchronized ( waitingActionLowPriorityCommands )
		{
			// Low-priority commands are held back while an ack is pending and high-priority work
			// is still queued, so they never overtake it.
			if(waitLayoutAck && waitingActionCommands.size()>0){
				AhaLog.d("waitLayoutLowAck => now");
			}
			else
			{
				processCommandQueue(waitingActionLowPriorityCommands);
			}
		}
	}

	/**
	 * Sends from the head in order and stops at the first 231 command while an ack is pending;
	 * later commands stay behind it to keep the order. Example: [A, 231, B] with waitLayoutAck
	 * false sends A and 231, sets the wait, then stops before B.
	 */
	private void processCommandQueue(Queue<Command> commandQue) {
		while (commandQue.size() > 0) {
			int cmdId = commandQue.peek().getId();
			// 231: LayoutPlaceRemove コマンド. ACK が返るまで次の送信を待つ
			if (waitLayoutAck && cmdId == 231) {
				AhaLog.d("waitLayoutAck => now");
				break;
			} else {
				Command cmd = commandQue.poll();
				if (cmd!=null) {
					commandSender.sendCommand(cmd);
					// Recording the sent command lets onPlaceRemoveAck report its transactions
					// once the device acknowledges it.
					if (cmd.getId() == 231) {
						ackWaitCommand = cmd;
						setWaitLayoutAck(true, false);
					}
				}
			}
		}
	}

	private Command ackWaitCommand = null;

	/**
	 * [OpenApp接続時]ボタン入力があったときの処理.
	 * @param cmd ボタン入力情報
	 */
	public void onEventNotify(LayoutEventNotify cmd) {
		AhaLog.d("Renderer.onEventNotify: state(%d)", cmd.getResultStateId());
		// Display-state events are handled first; afterwards every event is still passed to the
		// active scene unless it is key input outside RUNNING.
		switch( cmd.getEventType() ){
			case 13:
				onDisplayOff();
				break;

			case 14:
				onDisplayOn(true);

			case 37:
			case 38: {
				onDisplayOn(false);
				break;
			}

			case 31: {
				if (layoutfunc.getTelephonyEnable() == true) {
					int callState = layoutfunc.getTelephoneCallState();
					if (callState != 0) {
						layoutfunc.clearTelNameNumber();
						// With the display not on, pending notifications are dropped; in the
						// second case the display is also asked to turn on.
						if (displayStatus != 1) {
							stopCurrentNotification();
							clearAllNotification();
						}
					}
				}
				break;
			}

			case 32: {
				if (layoutfunc.getTelephonyEnable() == true) {
					int callState = layoutfunc.getTelephoneCallState();
					if (callState != 0) {
						layoutfunc.clearTelNameNumber();
						if (displayStatus != 1) {
							stopCurrentNotification();
							clearAllNotification();
							sendCommand(new DisplayTurnOnOff(true));
						}
					}
				}
				break;
			}

			case 39: {
				onDisplayTemporaryOn();
				break;
			}

			default: {
				break;
			}
		}

		// Key input during a transition (state INIT) is dropped so it cannot reach a scene that is
		// half set up.
		if (state != ERendererState.RUNNING && LayoutEventType.isKeyInput(cmd.getEventType())) {
			AhaLog.d("ignore key event (not status RUNNING)");
			return;
		}

		Scene scene = getScene();
		if (scene != null) {
			scene.applyEvent(cmd);

			if (keyLogger!=null) keyLogger.log(cmd, scene);

			scene.startRecordCommand(); // 録画スタート

			// このイベントは割り込みシーンと現在のシーンの両方に渡す
			if (cmd.getEventType() == 336) {
				// Both scenes receive it, each given the active scene (interrupt scene if present)
				// as the source.
				if (interruptScene!=null) interruptScene.onHostEvent(scene, cmd);
				if (currentScene!=null) currentScene.onHostEvent(scene, cmd);
			} else {
				AhaLog.d("scene class: %s", scene.getClass().getName());

				scene.onHostEvent(scene, cmd);
			}

			layoutfunc.clearNextScene();

			// Actions declared by the active scene for this event type and resulting state run one
			// frame now; those reporting more frames continue on later acks.
			List<HostAppAction> actList = getHostAppActions(cmd.getEventType(), cmd.getResultStateId());
			if (!actList.isEmpty() ) {
				for (HostAppAction ha : actList) {
					AhaLog.d("HostAction : %s", ha.getClass().getName());
					boolean hasNext = ha.action(this, actionFrameCount, cmd);
					if (hasNext) {
						currentHostAppActions.add(ha);
					}
				}
			}
			scene.finishRecordCommand(true);
		}
	}

	public void onHfpNotify(LayoutHfpNotify cmd){
		layoutfunc.setTelNameNumber(cmd.getName(), cmd.getNumber());
		getScene().onHfpNotify(cmd);
	}

	/**
	 * Matches action blocks of the active scene on both event type and in-state; an empty list
	 * when no scene or no block matches.
	 */
	protected List<HostAppAction> getHostAppActions(int eventType, int state) {
		List<HostAppAction> ret = new ArrayList<HostAppAction>();
		Scene scene = getScene();
		if (scene != null) {
			for (ActionBlock ab : scene.getActionBlockList()) {
				if (ab.getEventType() == eventType && ab.getInState() == state) {
					for (HostAppAction a : ab.getActionList()) {
						ret.add(a);
					}
				}
			}
		}
		return ret;
	}

	// for animation.
	private List<HostAppAction> currentHostAppActions = new ArrayList<HostAppAction>();

	/**
	 * Runs one frame of every running action; actions that return false are collected and removed
	 * after the loop, and when a finished head notification is dequeued the next queued one is
	 * started.
	 */
	protected void runAnimationFrame() {
		Scene scene = getScene();
		scene.startRecordCommand(); // 録画スタート
		List<HostAppAction> removeActionList = new ArrayList<HostAppAction>();
		for (HostAppAction ha : currentHostAppActions) {
			boolean hasNext = ha.action(this, actionFrameCount, null);
			if (!hasNext) {
				AhaLog.d("   remove HostAppAction");
				removeActionList.add(ha);
				if (!mNotificationActionList.isEmpty()) {
			        NotificationAnimationAction action = mNotificationActionList.getFirst();
					if (action.getState() == NotificationAnimationAction.STATE.FINISHED) {
						AhaLog.d("[" + TAG + "] [runAnimationFrame] Notifying is done. sourceID=" + action.getNotificationSourceId());
						mNotificationActionList.remove();
					}
				}
				if (!mNotificationActionList.isEmpty()) {
					AhaLog.d("[" + TAG + "] [runAnimationFrame] Next notifying start. sourceID=" + mNotificationActionList.getFirst().getNotificationSourceId());
					runHostAppAction(mNotificationActionList.getFirst());
				}
			}
		}
		currentHostAppActions.removeAll(removeActionList);
		removeActionList.clear();
		actionFrameCount++;
		scene.finishRecordCommand(true); // 録画終了
	}

	/**
	 * Replaces any running animations with this one: the list is cleared without cancel, and the
	 * first frame runs with actionFrameCount 1; nothing runs when there is no scene.
	 */
	public void runHostAppAction(HostAppAction action) {
		AhaLog.d("*** runHostAppAction: %s", action.getClass().getName());
		Scene scene = getScene();
		if (scene != null) {
			actionFrameCount = 1;
			currentHostAppActions.clear();
			scene.startRecordCommand(); // 録画スタート
			boolean hasNext = action.action(this, actionFrameCount, null);
			if (hasNext) {
				currentHostAppActions.add(action);
			}
			actionFrameCount++;
			scene.finishRecordCommand(true); // 録画停止
		}
	}

	public void sendCommand(Command cmd) {
		waitingActionCommands.add(cmd);
		processCommandQueue();
	}

	public void sendCommand(List<Command> cmdList) {
		// In standby mode the whole list is dropped without being queued; the single-command
		// overload has no such check.
		if (mAccessoryState.getStandbyMode() == false) {
			waitingActionCommands.addAll(cmdList);
			processCommandQueue();
		}
	}

	/**
	 * 低プライオリティーのコマンドを溜めるコマンド
	 *　COMMAND_QUE_MAX_COUNT 個を超えてコマンドが溜まっている場合には先頭のコマンドは破棄する
	 */
	public boolean sendCommandLowPriority(List<Command> cmdList) {
		boolean ret = false;

		if (mAccessoryState.getStandbyMode() == false) {
			waitingActionLowPriorityCommands.addAll(cmdList);
			thinOutLowPriorityCommand();
			processCommandQueue();
			ret = true;
		}

		return ret;
	}

	/**
	 * Example: 95 queued plus 10 added gives 105, so the 5 oldest are discarded, leaving 100.
	 */
	public void thinOutLowPriorityCommand() {
		while(waitingActionLowPriorityCommands.size() > COMMAND_QUE_MAX_COUNT) {
			waitingActionLowPriorityCommands.poll();
		}
	}

	public void sendCommandMonitor(Command cmd) {
		commandSender.sendCommandMonitor(cmd);
	}

	/**
	 * Only the high-priority queue is emptied, and no transaction results are reported for its
	 * commands.
	 */
	public void clearQueue() {
		waitingActionCommands.clear();
	}
	
	// 低プライオリティーのキューを破棄し、保留中のtransactionにはキャンセル結果を返す
	public void clearLowPriorityCommandQue() {
		// Every queued place/remove transaction is reported with result 1 before the queue is
		// emptied, so callers are not left waiting.
		AhaLog.d("clearLowPriorityCommandQue()");
		for (Command cmd : waitingActionLowPriorityCommands) {
			if (cmd instanceof LayoutPlaceRemoveCommand) {
				LayoutPlaceRemoveCommand layoutCmd = (LayoutPlaceRemoveCommand) cmd;
				List<LayoutPlaceRemoveCommand.LayoutTransaction> infoList = layoutCmd.getTransactionInfo();
				for (LayoutPlaceRemoveCommand.LayoutTransaction infoItem : infoList) {
					AhaLog.d("renderer cansel Transaction %d, Imgtype %d", infoItem.getTransaction(), infoItem.getImgtype() );
					sendDispDataResult( infoItem.getTransaction(), infoItem.getImgtype(), 1 ); //cancel.
				}
			}
		}
		waitingActionLowPriorityCommands.clear();
	}

	/**
	 * Empties the old stack and then swaps in a new one.
	 */
	public void clearSceneStack() {
		if (sceneStack!=null) sceneStack.clear();
		sceneStack = new Stack<Scene>();
	}

	public void setMaskMode(int maskMode) {
		sendCommand(new DisplayMaskSelect(maskMode));
	}

	/**
	 * Rebuilds every known scene, including stacked ones, but redraws only the active one, and
	 * only when no animation is running, which would redraw on its next frame anyway.
	 */
	public void onLanguageChanged() {
		Scene scene = null;
		if (interruptScene != null) {
			interruptScene.buildScreen();
			scene = interruptScene;
		}
		if (currentScene != null) {
			currentScene.buildScreen();
			if (scene==null) scene = currentScene;
		}
		for (Scene scenes : sceneStack) {
			scenes.buildScreen();
		}
		if (scene != null && currentHostAppActions.size() == 0) {
			scene.renderScreen(true);
		}
	}

	/**
	 * Every use is null-checked, so scene changes and events are not logged when this is null.
	 */
	private KeyLogger keyLogger = KeyLogger.checkKeyLogging();
	public KeyLogger getKeyLogger() {return keyLogger;}

	public void requestNotification(int sourceId, Bitmap icon) {
		AhaLog.d("["+TAG+"] [requestNotification] sourceId= "+ sourceId);
		// A source already in the list, playing or waiting, is ignored.
		for (NotificationAnimationAction action : mNotificationActionList) {
			if (sourceId == action.getNotificationSourceId()) {
				AhaLog.d("["+TAG+"] [requestNotification] Same notification is already queued.");
				return;
			}
		}
    	NotificationAnimationAction action = new NotificationAnimationAction(sourceId, icon, this);
    	mNotificationActionList.add(action);
    	AhaLog.d("["+TAG+"] [requestNotification] mNotificationActionList.size= "+ mNotificationActionList.size());
    	// 既に通知中の場合はキューに溜めるだけ。
    	if (mNotificationActionList.size() == 1) {
    	    if (getScene() instanceof WidgetCardLevel) {
        	    sendCommand(new PlaySoundEffect(PlaySoundEffect.NOTIFICATION));
                AhaLog.d("soundEffect = "+PlaySoundEffect.NOTIFICATION);
    	    }
        	runHostAppAction(mNotificationActionList.getFirst());
    	}
	}

	public void stopCurrentNotification() {
		if (!mNotificationActionList.isEmpty()) {
	        NotificationAnimationAction action = mNotificationActionList.getFirst();
	        // A head in STOPPED state is kept so setScene can restart it; any other head is
	        // dequeued and stopped.
	        if (action.getState() != NotificationAnimationAction.STATE.STOPPED) {
		        mNotificationActionList.remove();
		        action.stop();
	        }
		}
		AhaLog.d("["+TAG+"] [stopCurrentNotification] mNotificationActionList.size= " + mNotificationActionList.size());
	}

	/**
	 * Queued entries are discarded without stop being called on them.
	 */
	public void clearAllNotification() {
        mNotificationActionList.clear();
        AhaLog.d("["+TAG+"] [cancelAllNotification] mNotificationActionList.size= "+ mNotificationActionList.size());
	}
}
