package com.lorrozo.commander;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import java.util.ArrayList;

public class MiscFuncs {
  /**
   * Handler message what-codes used here are MainActivity.MESSAGE_TOAST and MESSAGE_STATUS. The
   * receiving handler must switch on the same constants.
   */
  private static final String TAG = "UIFuncsMisc";

  /**
   * Bundle key that holds the text in messages sent by sendToast and updateStatus.
   */
  public static String handler_msg = "msg";         //Handler Message Name
  public static String msgStatus = "";

  //Hide the soft keyboard on the activity passed
  public static void hideSoftKeyboard(Activity activity) {
    InputMethodManager inputMethodManager =
        (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
    View focusView = activity.getCurrentFocus();
    if (focusView != null) {
      IBinder windowToken = focusView.getWindowToken();
      if (windowToken != null) {
        inputMethodManager.hideSoftInputFromWindow(windowToken, 0);
      }
    }
  }

  /**
   * **********************************************************************************************************
   * Toast Functions
   * ***********************************************************************************************************
   */
  public static void displayToast(Context ctx, ArrayList<Toast> toastList, int resID) {
    // Each shown toast is added to the caller's list so that killToasts can cancel it later.
    Toast toast = Toast.makeText(ctx, resID, Toast.LENGTH_LONG);
    toast.show();
    toastList.add(toast);
  }

  public static void displayToast(Context ctx, ArrayList<Toast> toastList, String msg) {
    Toast toast = Toast.makeText(ctx, msg, Toast.LENGTH_LONG);
    toast.show();
    toastList.add(toast);
  }

  public static void killToasts(ArrayList<Toast> toastList) {
    for (Toast toast : toastList) {
      toast.cancel();
    }
    // Cleared after cancelling so that the same toasts are not cancelled twice.
    toastList.clear();
  }

  /**
   * Send a message to the handler to pop up a toast message on the activity from which its called
   */
  public static void sendToast(Context ctx, Handler handler, int resID) {
    // The message is only posted here. The toast appears when the handler processes MESSAGE_TOAST on
    // its own thread.
    Message msg = handler.obtainMessage(MainActivity.MESSAGE_TOAST);
    Bundle bundle = new Bundle();
    bundle.putString(handler_msg, ctx.getString(resID));
    msg.setData(bundle);
    handler.sendMessage(msg);
  }

  public static void sendToast(Handler handler, String msgStr) {
    Message msg = handler.obtainMessage(MainActivity.MESSAGE_TOAST);
    Bundle bundle = new Bundle();
    bundle.putString(handler_msg, msgStr);
    msg.setData(bundle);
    handler.sendMessage(msg);
  }

  /**
   * Send a status update to the handler
   */
  public static void updateStatus(Context ctx, Handler handler, int resID) {
    // MESSAGE_STATUS marks a status update, not a toast.
    Message msg = handler.obtainMessage(MainActivity.MESSAGE_STATUS);
    Bundle bundle = new Bundle();
    bundle.putString(handler_msg, ctx.getString(resID));
    msg.setData(bundle);
    handler.sendMessage(msg);
  }

  public static void updateStatus(Handler handler, String msgStr) {
    Message msg = handler.obtainMessage(MainActivity.MESSAGE_STATUS);
    Bundle bundle = new Bundle();
    bundle.putString(handler_msg, msgStr);
    msg.setData(bundle);
    handler.sendMessage(msg);
  }

  /***********************************************************************************************************
   * SHARED PREFERENCES
   ***********************************************************************************************************/
  public static final String prefString_BTAddr = "prefString_BTAddr";
  public static final String prefString_BTName = "prefString_BTName";
  public static final String prefInt_MonitorUnits = "prefInt_MonitorUnits";
  public static final String prefInt_SettingsUnits = "prefInt_SettingsUnits";
  public static final String prefInt_HType = "prefInt_HType";
  public static final String prefInt_lastbaud = "prefInt_lastbaud";
  public static final String prefBool_enableClose = "prefBool_enableClose";
  public static final String prefBool_firmwarePrompt = "prefBool_firmwarePrompt";

  /**
   * Process-wide copies of the stored preferences. They hold defaults until RestoreAppSettings
   * runs, and SaveAppSettings persists whatever they contain at the time it is called.
   */
  public static class AppSettings {
    public static String BTAddr; //Default to null
    public static String BTName; //Default to null
    public static int MonitorUnits;
    public static int SettingsUnits;
    public static int HType;
    public static int lastbaud;
    public static boolean closeEnabled; //True to Enable the Close Command
    public static boolean FirmwarePrompt; //True to prompt for Firmware
  }

  //Save all of the Preferences up to this point
  public static void SaveAppSettings(Context ctx) {
    //Get the commander preferences
    SharedPreferences CommanderSettings = ctx.getSharedPreferences("CommanderPrefs", Context.MODE_PRIVATE);
    SharedPreferences.Editor prefEditor = CommanderSettings.edit();

    prefEditor.putString(prefString_BTAddr, AppSettings.BTAddr);
    prefEditor.putString(prefString_BTName, AppSettings.BTName);
    prefEditor.putInt(prefInt_MonitorUnits, AppSettings.MonitorUnits);
    prefEditor.putInt(prefInt_SettingsUnits, AppSettings.SettingsUnits);
    prefEditor.putInt(prefInt_HType, AppSettings.HType);
    prefEditor.putInt(prefInt_lastbaud, AppSettings.lastbaud);
    prefEditor.putBoolean(prefBool_enableClose, AppSettings.closeEnabled);
    prefEditor.putBoolean(prefBool_firmwarePrompt, AppSettings.FirmwarePrompt);
    // apply writes to disk asynchronously. The in-memory preferences are updated right away.
    prefEditor.apply();
  }

  //Restore all of the Preferences
  public static void RestoreAppSettings(Context ctx) {
    //Get the commander preferences
    SharedPreferences CommanderSettings = ctx.getSharedPreferences("CommanderPrefs", Context.MODE_PRIVATE);

    // The defaults here are the values used on first run. Both units settings fall back to 1, and
    // the firmware prompt defaults to on.
    AppSettings.BTAddr = CommanderSettings.getString(prefString_BTAddr,null);
    AppSettings.BTName = CommanderSettings.getString(prefString_BTName,null);
    AppSettings.MonitorUnits = CommanderSettings.getInt(prefInt_MonitorUnits, 1);
    AppSettings.SettingsUnits = CommanderSettings.getInt(prefInt_SettingsUnits, 1);
    AppSettings.HType = CommanderSettings.getInt(prefInt_HType, 0);
    AppSettings.lastbaud = CommanderSettings.getInt(prefInt_lastbaud, 0);
    AppSettings.closeEnabled = CommanderSettings.getBoolean(prefBool_enableClose, false); //Default to False
    AppSettings.FirmwarePrompt = CommanderSettings.getBoolean(prefBool_firmwarePrompt, true); //Default to True
  }

  //Sets the ActionBar icons based on the state of the mBTService
  public static void setStateIcons(MenuItem btState) {

    if (btState != null) {
      if (Globals.mBTService != null) {
        //Set state of the BT connection icon
        if (Globals.mBTService.getState() == BluetoothService.STATE_CONNECTED) {
          btState.setIcon(R.drawable.ic_action_bluetooth_blue);
        } else if (Globals.mBTService.mDevice == null) {
          btState.setIcon(R.drawable.ic_action_bluetooth_orange);
        } else {
          btState.setIcon(R.drawable.ic_action_bluetooth);
        }
      }else {
        // No service at all is shown the same way as having no device.
        btState.setIcon(R.drawable.ic_action_bluetooth_orange);
      }
    }
  }
}
