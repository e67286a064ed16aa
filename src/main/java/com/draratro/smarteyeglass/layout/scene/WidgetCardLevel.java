/*
 * Shows a horizontally scrolling row of cards, one per Aea in the provider's app list. menuList
 * mirrors that list and is rebuilt whenever it differs in size or in package order. Jog events
 * move the viewport one 419-wide card at a time, while updateWidgetViewPort keeps only a window of
 * cards around the jog position as image objects. Each card takes two object ids: the card image
 * at ICON_ID_START + 2*index and its background one above. Scene changes save and restore the
 * selected Aea and start or stop the battery sensor, and updateWidget or updateNotificationWidget
 * swap a card image in place.
 */
package com.draratro.smarteyeglass.layout.scene;

import android.content.Context;
import android.graphics.Bitmap;

import com.draratro.smarteyeglass.McKinleySensorManager;
import com.draratro.smarteyeglass.extension.HomeWidgetAea;
import com.draratro.smarteyeglass.image.MisiImage;
import com.draratro.smarteyeglass.image.MisiImageFactory;
import com.draratro.smarteyeglass.layout.ImageObject;
import com.draratro.smarteyeglass.layout.LayoutFunction;
import com.draratro.smarteyeglass.layout.NotificationScene;
import com.draratro.smarteyeglass.layout.Scene;
import com.draratro.smarteyeglass.layout.State;
import com.draratro.smarteyeglass.layout.action.LayerTransitionAnimationAction;
import com.draratro.smarteyeglass.layout.action.MoveViewportAction;
import com.sonyericsson.j2.AccessoryState;
import com.sonyericsson.j2.AeaListObserver;
import com.sonyericsson.j2.AhaLog;
import com.sonyericsson.j2.AhaSettings;
import com.sonyericsson.j2.commands.LayoutEventNotify;
import com.sonyericsson.j2.commands.PlaySoundEffect;
import com.sonyericsson.j2.content.Aea;
import com.sonyericsson.j2.content.AeaProvider;
import com.sonyericsson.j2.content.AhaImage;
import com.sonyericsson.j2.content.Event;
import com.sonyericsson.j2.content.EventProvider;

import java.util.ArrayList;
import java.util.List;

public class WidgetCardLevel extends NotificationScene
{
	/**
	 * Card i uses id 11+2i for its image and 12+2i for its background, so card 3 gets 17 and 18.
	 */
	protected static final int ICON_ID_START = 11;
	protected static final int LOADING_ID = 255;
	protected static final int STATE = 1;
	protected final AeaProvider mAeaProvider;
	protected final Bitmap loadingIcon;
	protected final EventProvider mEventProvider;
	protected final McKinleySensorManager mSensorManager;
	protected final AeaListObserver aeaListObserver;
	/**
	 * Order matches jog positions, and rebuilds happen under synchronized(menuList).
	 */
	protected List<Aea> menuList = new ArrayList<Aea>();
	protected final AhaSettings mAhaSettings;
	protected final MisiImageFactory mImageFactory;
	protected HomeWidgetAea homeWidgetAea;

	protected Aea mSelectedAea = null;
	/**
	 * Type of the previous host event, so event 16 opens an extension only when it directly
	 * follows event 1.
	 */
	private int lastEvent = -1;

	public WidgetCardLevel(AccessoryState accessoryState, LayoutFunction layoutFunc,
			AeaProvider aeaProvider, EventProvider eventProvider, AhaSettings ahaSettings,
			MisiImageFactory imageFactory, Context context, Bitmap loadingIcon,
			McKinleySensorManager sensorManager)
	{
		super(0, 0, STATE, accessoryState, layoutFunc, imageFactory, context);
		mAeaProvider = aeaProvider;
		this.loadingIcon = loadingIcon;
		mEventProvider = eventProvider;
		mAhaSettings = ahaSettings;
		mImageFactory = imageFactory;
		mSensorManager = sensorManager;
		aeaListObserver = new AeaListObserver() {
			@Override
			public void onAeaAdded(Aea aea)
			{}

			@Override
			public void onAeaRemoved(Aea aea)
			{}

			@Override
			public void onAeaListSynced()
			{
				AhaLog.d("WidgetCardLevel : onAeaListSynced ");
				boolean needRefresh = false;
				synchronized(menuList)
				{
					List<Aea> newList = mAeaProvider.getAppList();

					// The lists count as unchanged only when they have the same size and the same
					// package name at every position.
					if(menuList.size() == newList.size())
					{
						int count = menuList.size();
						for(int i = 0 ; i < count ; i++)
						{
							String newAppPackage = menuList.get(i).getPackageName();
							String oldAppPackage = newList.get(i).getPackageName();
							if(newAppPackage.compareTo(oldAppPackage) != 0)
							{
								needRefresh = true;
								break;
							}
						}
					}
					else
					{
						needRefresh = true;
					}
				}

				if(needRefresh)
				{
					// Fetches the list again rather than reusing newList from the comparison
					// block.
					synchronized(menuList)
					{
						menuList.clear();
						List<Aea> widgetList = mAeaProvider.getAppList();
						menuList.addAll(widgetList);
					}
					if (getRenderer() != null)
					{
						// Redraws only when this scene is the one being rendered; otherwise only
						// the state's jog limit is updated below.
						if (getRenderer().getScene() instanceof WidgetCardLevel)
						{
							clearScene();
							initViewPos();
							// The jog range becomes 0..size-1 for the rebuilt list.
							setState(STATE, 0, menuList.size() - 1, 0, 3);
							renderScreen(true);
						}
					}
					State s = getState(STATE);
					if(s != null)
					{
						// Keeps the jog limit in step with the new list even when the scene was
						// not redrawn.
						if(menuList.size() - 1 != s.getJogMaxPos())
						{
							s.setJogMaxPos(menuList.size() - 1);
						}
					}
				}
			}
		};
		// Stays registered until removeAeaObserver detaches it.
		mAeaProvider.addListener(aeaListObserver);
		initialize();
	}

	@Override
	public String getLogStr()
	{
		Aea aea = menuList.get(getJogCurrentPos());
		return "WidgetCardLevel: selected: " + aea.getName();
	}

	@Override
	public String getSceneLogStr()
	{
		return "WidgetCardLevel";
	}

	@Override
	public void onSceneChangeStart(boolean nextScene)
	{
		super.onSceneChangeStart(nextScene);

		if (nextScene)
		{
			mAccessoryState.setLevel(AccessoryState.MenuLevel.WidgetLevel);
			if (mSelectedAea != null)
			{
				// Restore the previously selected card, falling back to the first one
				int viewPos = 0;
				// indexOf gives -1 when the saved card left the list while the scene was away, so
				// position 0 is used instead.
				if (menuList.indexOf(mSelectedAea) != -1) {
					viewPos = menuList.indexOf(mSelectedAea);
				}
				setJogCurrentPos(viewPos);
				State s = getState(getCurrentStateNum());
				if(s != null)
				{
					// The viewport moves 419 per card, so jog position 3 gives x = 1257.
					setViewPosX(s.getJogPosition() * 419);
				}
				buildScreen();

				// Cleared so the restore happens only once per return.
				mSelectedAea = null;
			}
		} else
		{
			// Saves the Aea rather than the index, so the selection survives a reordered list.
			Aea aea = menuList.get(getJogCurrentPos());
			mSelectedAea = aea;

			AhaLog.d("aea save:" + aea.getName() + " getJogCurrentPos() = " + getJogCurrentPos());
		}
	}

	@Override
	public void onSceneChangeFinished(boolean nextScene)
	{
		super.onSceneChangeFinished(nextScene);

		// The battery sensor runs while this scene is shown and is stopped on leaving only when
		// display status is non-zero.
		if (nextScene)
		{
			mSensorManager.startBatterySensor();
		} else if (mAccessoryState.getDisplayStatus() != 0)
		{
			mSensorManager.stopBatterySensor();
		}
	}

	/**
	 * Resets jog and viewport, reloads menuList, and re-registers state and actions. It is called
	 * from the constructor, from initViewPos when the state is missing, and from invalidateByAea.
	 */
	protected void initialize()
	{
		setJogCurrentPos(0);
		setViewPosX(0);

		synchronized (menuList)
		{
			menuList.clear();
			List<Aea> widgetList = mAeaProvider.getAppList();
			menuList.addAll(widgetList);
		}
		setState(STATE, 0, menuList.size() - 1, 0, 3);

		int scroll_width = 419;
		// Events 4 and 22 move the viewport right by one card width and 5 and 23 move it left,
		// matching updateWidgetViewPort's direction; 24 is a zero move with REPEAT_STOP.
		addAction(STATE, 4, 1, new MoveViewportAction(0, scroll_width, 0, 12,
				MoveViewportAction.PROFILE_SLOW, MoveViewportAction.REPEAT_NORMAL));
		addAction(STATE, 5, 1, new MoveViewportAction(0, -scroll_width, 0, 12,
				MoveViewportAction.PROFILE_SLOW, MoveViewportAction.REPEAT_NORMAL));
		addAction(STATE, 22, 1, new MoveViewportAction(0, scroll_width, 0, 8,
				MoveViewportAction.PROFILE_SLOW, MoveViewportAction.REPEAT_REPEAT));
		addAction(STATE, 23, 1, new MoveViewportAction(0, -scroll_width, 0, 8,
				MoveViewportAction.PROFILE_SLOW, MoveViewportAction.REPEAT_REPEAT));
		addAction(STATE, 24, 1, new MoveViewportAction(0, 0, 0, 8,
				MoveViewportAction.PROFILE_NORMAL, MoveViewportAction.REPEAT_STOP));

		LayerTransitionAnimationAction animAction = new LayerTransitionAnimationAction(0);
		// Jog positions holding the home widget package are excluded from the layer-transition
		// animation, and that Aea is kept for battery updates.
		for(int i = 0 ; i < menuList.size() ; i++)
		{
			Aea a = menuList.get(i);
			if ("com.draratro.smarteyeglass.extension.HomeWidget".equals(a.getPackageName()))
			{
				animAction.addDisabledJogPositions(i);
				homeWidgetAea = (HomeWidgetAea)a;
			}
		}
		addAction(STATE, 1, 1, animAction);
		addAction(STATE, 9, 1, new LayerTransitionAnimationAction(0));
		addAction(STATE, 15, 1, new LayerTransitionAnimationAction(0));
		playSoundEffect(PlaySoundEffect.HOME);

		initViewPos();
	}



	@Override
	public void buildScreen()
	{
		// Rebuilds the five-card window pos-2..pos+2, with each index passed through
		// adjustLoopPosition before its objects are replaced.
		int pos = getJogCurrentPos();
		for(int i = pos - 2 ; i < pos + 3 ; i++)
		{
			int index = adjustLoopPosition(i);
			deleteCard(index);
			createCard(index);
		}
	}

	private void createCard(int index)
	{
		AhaLog.d("*** createCard %d", index);
		// Indexes at or past the list size create nothing.
		if(menuList.size() > index)
		{
			Aea aea = menuList.get(index);
			if (aea != null)
			{
				int objId = ICON_ID_START + index * 2;
				int backId = objId + 1;
				// For index 2: objId 15, backId 16, offset 838, so the background sits at x 838
				// and the card image at 858.
				int offset = index * 419;

				// Widget-API extensions supply their own image, and the others get a generated
				// notification or control card.
				boolean usesWidgetAPI = aea.getApiUsageConfig().usesWidgetApi();

				ImageObject backObj = new ImageObject(backId, offset + 0, 64,
						imageFactory.createWidgetLevelBackground());

				AhaImage cardImage;
				if (usesWidgetAPI)
				{
					cardImage = aea.getWidgetImage();
				}
				else
				{
					cardImage = getNonWidgetImage(aea);
				}
				ImageObject cardImgObj = new ImageObject(objId, offset + 20, 64, cardImage);
				addImageObject(backObj);
				addImageObject(cardImgObj);
			}
		}
	}

	private void deleteCard(int index)
	{
		AhaLog.d("*** deleteCard %d", index);
		// Negative indexes give ids below ICON_ID_START and are skipped.
		int deleteObjId = ICON_ID_START + (index * 2);
		if (deleteObjId >= ICON_ID_START)
		{
			removeImgObject(deleteObjId);
			removeImgObject(deleteObjId + 1);
		}
	}

	private AhaImage getNonWidgetImage(Aea aea)
	{
		AhaImage image;
		boolean usesNotification = aea.getApiUsageConfig().usesNotificationApi();
		if (usesNotification)
		{
			// Uses event 0 when the preferred index yields no event.
			int evtId = aea.getIndexOfFirstEventToShow();
			Event lastEvent = aea.getEvent(evtId);
			if (lastEvent == null)
			{
				lastEvent = aea.getEvent(0);
			}
			image = mImageFactory.createNotificationExtensionWidgetCardImage(aea.getName(),
					(MisiImage) aea.getAppIconImage(), usesNotification, lastEvent);
		}
		else
		{
			image = mImageFactory.createControlExtensionWidgetCardImage(aea.getName(),
					aea.getDescription(),
					(MisiImage) aea.getAppIconImage());
		}
		return image;
	}

	private void updateWidgetViewPort(final int jogCurrentPos, boolean isIncrement)
	{
		// With five or fewer cards, initViewPos has already created every card (0 to 2 plus the
		// last two positions), so no swapping is needed.
		if(menuList.size() > 5)
		{
			// Moving forward to position p drops card p-3 and creates p+2, keeping the window
			// p-2..p+2; with p = 5 that removes 2 and creates 7, and moving back mirrors this.
			int remove = jogCurrentPos + (isIncrement ? -3 : 3);
			remove = adjustLoopPosition(remove);
			deleteCard(remove);
			int create = jogCurrentPos + (isIncrement? 2 : -2);
			create = adjustLoopPosition(create);
			createCard(create);
		}
	}

	@Override
	public void onHostEvent(Scene scene, LayoutEventNotify cmd)
	{
		// Common handling takes priority, and only events it leaves unhandled reach the scene's
		// own logic.
		if (!execCommonOnHostNotify(cmd, true))
		{
			super.onHostEvent(scene, cmd);
			switch (cmd.getEventType())
			{
				case 4:
				case 22:
				{
					updateWidgetViewPort(getJogCurrentPos(), true);
					break;
				}

				case 5:
				case 23:
				{
					updateWidgetViewPort(getJogCurrentPos(), false);
					break;
				}
				case 16:
				{
					if (lastEvent == 1)
					{
						mSensorManager.stopBatterySensor();
						Aea aea = menuList.get(getJogCurrentPos());
						mLayoutFunction.createExtensionScreen(aea);
					}
					break;
				}
				default:
					break;
			}
			// Recorded for every event that passes the common handling, including ones the switch
			// ignores.
			lastEvent = cmd.getEventType();
		}
	}

	public void updateWidget(Aea aea)
	{
		// Does nothing until a renderer is attached.
		if( mRenderer != null )
		{
			int index = menuList.indexOf(aea);
			if( index != -1 )
			{
				// Only the card image id is updated, and the background object is left unchanged.
				int objId = ICON_ID_START + index * 2;
				ImageObject imgobj = getImageObject(objId);

				if( imgobj != null )
				{
					imgobj.setImg(aea.getWidgetImage());
					// The placement is queued either way, but the screen is rendered only while
					// display status is 1.
					maker.addSubCommand(imgobj.getLayoutPlaceImageData());
					if(mAccessoryState.getDisplayStatus() == 1)
					{
						renderScreen(false);
					}
				}
			}
			else
			{
				AhaLog.d("Detected widget image update for unlisted AEA, doing nothing.");
			}
		}
	}

	public void updateNotificationWidget(Aea aea)
	{
		// Unlike updateWidget, the card image is built without a renderer check and always in
		// notification style.
		int index = menuList.indexOf(aea);
		if( index != -1 )
		{
			int objId = ICON_ID_START + index * 2;
			int evtId = aea.getIndexOfFirstEventToShow();
			Event lastEvent = aea.getEvent(evtId);
			if (lastEvent == null)
			{
				lastEvent = aea.getEvent(0);
			}

			AhaImage cardImage =  mImageFactory.createNotificationExtensionWidgetCardImage(
					aea.getName(),
					(MisiImage)aea.getAppIconImage(),
					true,
					lastEvent);
			ImageObject imgobj = getImageObject(objId);

			if( imgobj != null )
			{
				imgobj.setImg(cardImage);
				maker.addSubCommand(imgobj.getLayoutPlaceImageData());
				if(mRenderer != null)
				{
					if(mAccessoryState.getDisplayStatus() == 1)
					{
						renderScreen(false);
					}
				}
			}
		}
		else
		{
			AhaLog.d("Detected widget image update for unlisted AEA, doing nothing.");
		}
	}

	public void initViewPos()
	{
		int pos = getJogCurrentPos();
		// Clears the current window's ids, skipping negative ones, then lays out cards 0 to 2 and
		// the last two positions.
		for(int i = pos - 2 ; i < pos + 3 ; i++)
		{
			if(i > -1 )
			{
				deleteCard(i);
			}
		}
		setJogCurrentPos(0);
		setViewPosX(0);
		createCard(0);
		createCard(1);
		createCard(2);

		State s = getState(getCurrentStateNum());
		// A missing state leads to a full reinitialisation.
		if (s == null)
		{
			clearScene();
			initialize();
		}
		else
		{
			int max = s.getJogMaxPos();
			if(max > 2)
			{
				createCard(max);
			}
			// With max 9, cards 9 and 8 are created; with max 3, only card 3 is, since card 2
			// already exists.
			max--;
			if(max > 2)
			{
				createCard(max);
			}
		}
	}

	@Override
	public void applyEvent(LayoutEventNotify ev)
	{
		// The state is read before super applies the event, and the viewport then snaps to the
		// updated jog position times 419.
		State s = getState(getCurrentStateNum());
		super.applyEvent(ev);
		if(s != null)
		{
			setViewPosX(s.getJogPosition() * 419);
		}
	}

	public void updateBattery(final int value, final boolean charging)
	{
		// homeWidgetAea is set only when initialize found the home widget package in the list.
		homeWidgetAea.updateBattery(value, charging);
	}

	/**
	 * Uses the same comparison as the list observer, but rebuilds through clearScene and
	 * initialize and renders whenever a renderer exists.
	 */
	public void invalidateByAea()
	{
		synchronized(menuList)
		{
			List<Aea> newList = mAeaProvider.getAppList();

			if(menuList.size() == newList.size())
			{
				int count = menuList.size();
				for(int i = 0 ; i < count ; i++)
				{
					String newAppPackage = menuList.get(i).getPackageName();
					String oldAppPackage = newList.get(i).getPackageName();
					if(newAppPackage.compareTo(oldAppPackage) != 0)
					{
						clearScene();
						initialize();
						if(getRenderer() != null)
						{
							renderScreen(true);
						}
					}
				}
			}
			else
			{
				clearScene();
				initialize();
				if(getRenderer() != null)
				{
					renderScreen(true);
				}
			}
		}
	}

	public void clearSelectedAea()
	{
		mSelectedAea = null;
	}

	public void removeAeaObserver()
	{
		mAeaProvider.removeListener(aeaListObserver);
	}
}
