package com.sonyericsson.j2;

import com.sonyericsson.j2.content.Aea;

import java.util.ArrayList;

/**
 * The state of the Accessory. The state can, for example, track which screen is currently active and if the GUI
 * is set to a state that will allow for GUI updates.
 */
public class AccessoryState {

  private String version;
  private int mProtocolVersion;
  private boolean isConnected;
  private String btAddress;
  private String wifiAddress;
  private MenuLevel currentLevel;
  /**
   * Starts as UnknownLevel so wasAllowingWidgetUpdates is false until the first real level change.
   */
  private MenuLevel previousLevel = MenuLevel.UnknownLevel;
  private MenuLevel mPreviousBaseLevel;
  private MenuLevel mCurrentBaseLevel;
  private Aea focusedAea;
  private int mBatteryValue = 0;
  private int displayStatus = DISPLAY_STATUS_OFF;
  private boolean standbyMode;
  /**
   * Observers are called in insertion order. Adding or removing one from inside a callback throws
   * ConcurrentModificationException during the notify loop.
   */
  private ArrayList<AccessoryStateObserver> observers = new ArrayList<AccessoryStateObserver>(3);
  public static final int DISPLAY_STATUS_OFF = 0;
  public static final int DISPLAY_STATUS_ON = 1;
  public static final int DISPLAY_STATUS_TEMPORARY_ON = 2;

  /**
   * Interface to be implemented by observers that wants to get notified when the state of this AccessoryState
   * changes.
   */
  public interface AccessoryStateObserver {
    /**
     * Called when the current level has changed.
     * @param previousLevel The previous level.
     * @param currentLevel The new level.
     */
    public void onLevelChanged(MenuLevel previousLevel, MenuLevel currentLevel);

    /**
     * Called when the current base level has changed.
     * @param previousBaseLevel The previous base level.
     * @param currentBaseLevel The new base level.
     */
    public void onBaseLevelChanged(MenuLevel previousBaseLevel, MenuLevel currentBaseLevel);

    /**
     * Called when the display status has changed.
     * @param displayStatus The new display status.
     */
    public void onDisplayStateChanged(int displayStatus);
  }

  /**
   * Defines the possible states of GUI menu level. Some of these levels are considered base levels,
   * see {@link AccessoryState#isBaseLevel(MenuLevel)}.
   * Read the subtitle to know which level is a base level.
   */
  public static enum MenuLevel {
    /**
     * No level received
     */
    UnknownLevel,
    
    /**
     * Activities that can be controlled through a remote or other means of "background" input.
     * <br/><br/>
     * This is a base level.
     */
    WidgetLevel,

    /**
     * Opened notification. Opens a fullscreen activity for the corresponding notification.
     * <br/><br/>
     * This is a base level.
     */
    EventLevel,

    /**
     * Fullscreen activities opened from widget.
     * <br/><br/>
     * This is a base level.
     */
    OpenAppLevel,

    /**
     * Widgets in focus for taking pictures.
     * <br/><br/>
     * This is a base level.
     */
    CameraWidgetLevel,
    
    /**
     * Telephone level.
     * <br/><br/>
     * This is NOT a base level.
     */
    Telephone
  }

  /**
   * Check if given level is a base level, see the subtitle at {@link MenuLevel}.
   * @param level The level to check for "base level-ness".
   * @return true if it is a base level.
   */
  public boolean isBaseLevel(MenuLevel level) {
      // A null level throws NullPointerException. UnknownLevel and Telephone fall through to
      // false.
      switch (level) {
      case WidgetLevel:
      case OpenAppLevel:
      case EventLevel: 
      case CameraWidgetLevel:
          return true;
      }
      
      return false;
  }
  
  /** 
   * Get the default base level.
   * @return The default base level.
   */
  protected MenuLevel getDefaultBaseLevel() {
      return MenuLevel.WidgetLevel;
  }
  
  public AccessoryState() {
      currentLevel = MenuLevel.UnknownLevel;
      // The base level starts at WidgetLevel while the level is UnknownLevel. So a first
      // setLevel(WidgetLevel) notifies a level change but no base level change.
      mPreviousBaseLevel = mCurrentBaseLevel = getDefaultBaseLevel();
  }
  
  /**
   * Add an observer.
   * @param observer The object to observe this object.
   */
  public void addObserver(AccessoryStateObserver observer) {
    observers.add(observer);
  }

  /**
   * Remove an observer.
   * @param observer The observer to remove.
   */
  public void removeObserver(AccessoryStateObserver observer) {
    observers.remove(observer);
  }
  
  /**
   * Check if current level is the widget level.
   * @return true if current level is widget level.
   */
  public boolean isWidgetLevel(){
    return currentLevel == MenuLevel.WidgetLevel;
  }
  
  /**
   * Update the current level if it differs from the old one.
   * @param newLevel The new level.
   */
  public void setLevel(MenuLevel newLevel){
    // Setting the same level again is a no-op, and no observer is called.
    if (newLevel != currentLevel) {
      previousLevel = currentLevel;
      currentLevel = newLevel;
      // Level observers run before the base level is updated. During onLevelChanged,
      // isEventLevelBaseLevel still reports the old base level.
      notifyLevelChanged();

      // Non-base levels (UnknownLevel, Telephone) never touch the base level. Going Widget →
      // Telephone → Widget therefore fires two level changes and no base change.
      if (isBaseLevel(newLevel) && newLevel != mCurrentBaseLevel) {
          mPreviousBaseLevel = mCurrentBaseLevel;
          mCurrentBaseLevel = newLevel;
          notifyBaseLevelChanged(mPreviousBaseLevel, mCurrentBaseLevel);
      }
    }
  }
  
  /**
   * Check if accessory GUI is currently on an open app level.
   * @return true if GUI is on an open app level, else false.
   */
  public boolean isOnOpenAppLevel() {
    return currentLevel == MenuLevel.OpenAppLevel;
  }
  
  /**
   * Check if accessory GUI is currently on an event level.
   * @return true if GUI is on an event level, else false.
   */
  public boolean isOnEventLevel(){
      return currentLevel == MenuLevel.EventLevel;
  }
  
  /**
   * Check if the base level is the event level.
   * @return true if base level is the event level, else false.
   */
  public boolean isEventLevelBaseLevel() {
      return mCurrentBaseLevel == MenuLevel.EventLevel;
  }  
  
  /**
   * Check if accessory GUI is currently on a camera widget.
   * @return true if GUI is an camera widget app level, else false.
   */
  public boolean isOnCameraWidgetLevel() {
    return currentLevel == MenuLevel.CameraWidgetLevel;
  }

  /**
   * Sets the AEA that is currently in focus.
   * @param aea to be put in focus.
   */
  public void focusAea(Aea aea) {
    focusedAea = aea;
  }
  
  /**
   * Get the Aea that is currently in focus.
   * @return Currently focused Aea.
   */
  public Aea getFocusedAea(){
    return focusedAea;
  }
  
  /**
   * Check if views/widgets are allowed to receive updates.
   * @return true if updates are allowed, else false.
   */
  public boolean isAllowingWidgetUpdates() {
    return currentLevel == MenuLevel.WidgetLevel;
  }
  
  /**
   * Check if views/widgets were allowed to receive updates before last state change.
   * @return true if updates were allowed, else false.
   */
  public boolean wasAllowingWidgetUpdates() {
    // previousLevel only moves when the level really changes, so repeated identical setLevel calls
    // keep this answer.
    return previousLevel == MenuLevel.WidgetLevel;
  }

  /**
   * Check if GUI is currently on the telephone level.
   * @return true if GUI is on the telephone level.
   */
  public boolean isTelephoneLevel() {
    return currentLevel == MenuLevel.Telephone;
  }
  
  private void notifyLevelChanged() {
    AhaLog.d("Accessory menulevel changed from %s to %s.", previousLevel, currentLevel);

    for (AccessoryStateObserver o : observers) {
      o.onLevelChanged(previousLevel, currentLevel);
    }
  }

  private void notifyBaseLevelChanged(MenuLevel previousBaseLevel, MenuLevel currentBaseLevel) {
      AhaLog.d("Accessory base menulevel changed from %s to %s.", previousBaseLevel, currentBaseLevel);

      for (AccessoryStateObserver o : observers) {
        o.onBaseLevelChanged(previousBaseLevel, currentBaseLevel);
      }
  }

  /**
   * Sets firmware version of connected accessory.
   * @param version is the firmware version.
   */
  public void setVersion(String version){
      // A null version throws NullPointerException. Leading zeros are stripped from the first two
      // parts only: "01.02.003" is stored as "1.2.003". Any other shape is stored unchanged.
      if( version.length() != 0 ){
          // Limit 0 drops trailing empty strings, so "1.2." yields two parts and is stored as
          // given.
          String[] stringNum = version.split("\\.", 0);
          if (stringNum.length == 3) {
              try{
                  int firstNum = Integer.parseInt(stringNum[0]);
                  int secondNum = Integer.parseInt(stringNum[1]);
                  version = firstNum + "." + secondNum + "." + stringNum[2]; 
              }catch (NumberFormatException e){
                  AhaLog.d("NumberFormatException = " + e.toString()); 
              }
          }else{
              AhaLog.d("version error not 3 splits");
          }
      }else{
          AhaLog.d("version no length");
      }
    this.version = version;
    AhaLog.d("FW version = " + this.version);
  }

  /**
   * Get firmware version of connected accessory.
   * @return the firmware version.
   */
  public String getVersion(){
    return version;
  }
  /**
   * Inform State about what the accessorys current connection status is.
   * @param isConnected is wheter or not the connection is active.
   */
  public void setConnected(boolean isConnected) {
    this.isConnected = isConnected;
    // Disconnecting resets the level to UnknownLevel and notifies level observers. The base level
    // is kept, since UnknownLevel is not a base level.
    if( !this.isConnected ) { setLevel(MenuLevel.UnknownLevel); }
  }
  
  /**
   * Check whether the accessory is connected or not.
   * @return true if accessory is connected, else false.
   */
  public boolean isConnected() {
    return isConnected;
  }
  
  /**
   * Used to set the current protocol version to the one reported when connecting.
   * @param protocolVersion is the version of the protocol used in the connected accessory.
   */
  public void setProtocolVersion(int protocolVersion) {
    mProtocolVersion = protocolVersion;
  }
  
  /**
   * Check what protocol version the connected accessory is using.
   * @return the protocol version
   */
  public int getProtocolVersion() {
    return mProtocolVersion;
  }
  
  /**
   * Set the BT and WiFi address.
   * @param btAddress BT address to store.
   * @param wifiMACAddress Wifi MAC address to store.
   */
  public void setAddresses(String btAddress, String wifiMACAddress) {
    this.btAddress = btAddress;
    this.wifiAddress = wifiMACAddress;
  }
  
  /**
   * Get the accessory's Wifi address.
   * @return Accessory's Wifi address.
   */
  public String getWifiAddress(){
    return wifiAddress;
  }
  
  /**
   * Get the accessory's Bluetooth address.
   * @return Accessory's Bluetooth address.
   */
  public String getBtAddress(){
    return btAddress;
  }
  
  /**
   * Updates the accessory's battery value.
   * @param value the battery value.
   */
  public void updateBattery(int value) {
      mBatteryValue = value;
  }
  
  /**
   * Get the updated battery value.
   * @return the battery value.
   */
  public int getBatteryValue() {
      return mBatteryValue;
  }

  /**
   * Unlike setLevel, observers are notified on every call, even when the status is unchanged. The
   * value is not checked against the DISPLAY_STATUS_* constants.
   */
  public void setDisplayStatus(int displayStatus) {
    this.displayStatus = displayStatus;
    for (AccessoryStateObserver o : observers) {
      o.onDisplayStateChanged(this.displayStatus);
    }

  }
  public int getDisplayStatus() {
    return displayStatus;
  }

  /**
   * Inform state about what the accessory's standby status is.
   * @param standby is whether or not the accessory is in standby.
   */
  public void setStandbyMode(boolean standby) {
      standbyMode = standby;
  }
    
  /**
   * Check whether the accessory is in standby or not.
   * @return true if accessory is in standby, else false.
   */
  public boolean getStandbyMode() {
      return standbyMode;
  }
}
