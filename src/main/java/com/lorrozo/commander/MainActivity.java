package com.lorrozo.commander;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Set;

// This shows the main menu, allowing user to connect to configuration kit and navigate to other screens

public class MainActivity extends Activity implements Cloneable {

    // Declare variables
    private static final String TAG = "MainActivity";

    // Message types sent from the BluetoothService Handler
    public static final int MESSAGE_STATE_CHANGE = 1;
    /**
     * Only MESSAGE_TOAST and MESSAGE_STATE_CHANGE are handled below; every other type reaching
     * mHandler is dropped without effect.
     */
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;
    public static final int MESSAGE_READ_FINISHED = 6;
    public static final int MESSAGE_STATUS = 7;

    // Intent request codes
    private static final int REQUEST_CONNECT_DEVICE_SECURE = 1;
    private static final int REQUEST_ENABLE_BT = 3;

    /**
     * Shares the value 1 with REQUEST_CONNECT_DEVICE_SECURE, which is harmless only because
     * permission results arrive in onRequestPermissionsResult, never in onActivityResult.
     */
    private static final int REQUEST_ACCESS_COARSE_LOCATION = 1;


    // These hold the BluetoothDevice objects representing the paired devices
    public static Set<BluetoothDevice> pairedDevices;
    /**
     * Rebuilt as a new empty list on every permitted checkPairedDevice call, so any reference held
     * elsewhere goes stale.
     */
    public static ArrayList<BluetoothDevice> pairedDeviceList;

    /**
     * Set only when DeviceList returns a device; it is never cleared on disconnect.
     */
    public static String lastAddress;

    private ArrayList<Toast> toasts;

    // This is the Handler receiving messages from our BluetoothService
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case MESSAGE_TOAST:
                    // The toast text comes from the message bundle under the MiscFuncs.handler_msg
                    // key; the sender must put it there.
                    MiscFuncs.displayToast(getApplicationContext(), toasts, msg.getData().getString(MiscFuncs.handler_msg));
                    break;

                case MESSAGE_STATE_CHANGE:
                    switch(msg.arg1) {
                        // Only STATE_CONNECTED is acted on; other states leave the icons and text
                        // as they are, while the disconnect receiver resets the state to 0 itself.
                        case BluetoothService.STATE_CONNECTED:
                            MiscFuncs.setStateIcons(btState);

                            //sets up the text that will display the device you are paired with
                            //a hard coded string when there is a connection
                            MiscFuncs.AppSettings.BTName = Globals.mBTService.mDevice.getName();
                            MiscFuncs.AppSettings.BTAddr = Globals.mBTService.mDevice.getAddress();
                            // Persisting here means checkPairedDevice can select this device again
                            // on the next start, provided it is still bonded.
                            MiscFuncs.SaveAppSettings(getApplicationContext());

                            ((TextView)findViewById(R.id.btPairedWithText)).setText(getString(R.string.toast_connected_to) + " " + Globals.mBTService.mDevice.getName());

                            MiscFuncs.displayToast(getApplicationContext(), toasts, getString(R.string.toast_connected_to) + " " + Globals.mBTService.mDevice.getName());
                            break;
                    }
                    break;
            }
        }
    };

    // We'll need the menuItem
    private static MenuItem btState;

    /**
     * A BroadcastReceiver monitors Bluetooth ACL disconnect events and marks the service as disconnected.
     */
    public final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the two ACL actions are acted on; any other action is ignored.
            String action = intent.getAction();//If the action is ACTION_ACL_DISCONNECT_REQUESTED, the remote device has requested disconnection.
            if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action)) {
                MiscFuncs.displayToast(getApplicationContext(), toasts, R.string.bt_disconnect_request);
                //If the action is ACTION_ACL_DISCONNECTED, the remote device is disconnected.
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                // The state is reset before the icons are refreshed, so setStateIcons sees the
                // disconnected state.
                Globals.mBTService.setState(BluetoothService.STATE_NONE);//sets the bluetooth state to none on disconnect
                MiscFuncs.setStateIcons(btState);//changes the Bluetooth State Icon
                MiscFuncs.displayToast(getApplicationContext(), toasts, R.string.bt_disconnect);//display toast message
            }
        }
    };

    /**
     * Check for bluetooth device permissions
     */
    private boolean checkPairedDevice() {
        boolean proceed = false;//default is false
        // Without the location permission nothing below runs; the request is asynchronous, so this
        // call returns false and the user must press the button again once the permission is
        // granted.
        if((ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)) != PackageManager.PERMISSION_GRANTED){//access coarse location permission
            requestLocationPermission();
        }
        else {
            // Are we paired with a device?
            pairedDeviceList = new ArrayList<>();//make a new array list of bluetooth devices
            proceed = true;//proceed = true
            // With no adapter, proceed stays true and only the label is refreshed.
            if(Globals.mBTService.getAdapter() != null) {//if there is a bluetooth adapter
                if(!Globals.mBTService.getAdapter().isEnabled()) {//if bluetooth adapter is not enabled
                    Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);//create a new intent to go back to the BT enable activity
                    startActivityForResult(enableIntent, REQUEST_ENABLE_BT);//start activity for a result
                    // The REQUEST_ENABLE_BT result reruns this check in onActivityResult, so the
                    // label is refreshed after the user turns Bluetooth on.
                    return false;//can't proceed b/c you have to first turn on bluetooth on the phone before you can find it
                }
                else {
                    pairedDevices = Globals.mBTService.getAdapter().getBondedDevices();
                    // Populate paired devices array list
                    for(BluetoothDevice device : pairedDevices)
                        pairedDeviceList.add(device);

                    // A saved name with an address that no longer matches any bonded device clears
                    // both settings below, but only when no device was already selected.
                    if(MiscFuncs.AppSettings.BTName != null) {
                        // Is the last bonded device still detected?
                        for (int i = 0; i < pairedDeviceList.size(); i++)//go through each device in the bluetooth device array list
                            if (pairedDeviceList.get(i).getAddress().equals(MiscFuncs.AppSettings.BTAddr)) {//and if it matches the address
                                Globals.mBTService.mDevice = pairedDeviceList.get(i);//select that device
                                break;//break from the for loop
                            }//end if

                        // A device selected earlier stays in mDevice even if it was not found on
                        // this pass, and the saved settings are then kept.
                        if (Globals.mBTService.mDevice == null) {//if no device has been selected
                            MiscFuncs.AppSettings.BTName = null;//the last device seen is null
                            MiscFuncs.AppSettings.BTAddr = null;//the last address seen is null
                        }//end if
                    }//end if

                } // end if (mBTService adapter is enabled)
            } // end if (mBTService.getAdapter() != null)

            ((TextView)findViewById(R.id.btPairedWithText)).setGravity(Gravity.CENTER);
            if(MiscFuncs.AppSettings.BTName == null)
                ((TextView) findViewById(R.id.btPairedWithText)).setText(getString(R.string.bt_paired_with) + " --");
            else
                ((TextView)findViewById(R.id.btPairedWithText)).setText(getString(R.string.bt_paired_with) + " " + MiscFuncs.AppSettings.BTName);

        } // end else (checkSelfPermission() == PackageManager.PERMISSION_GRANTED)

        // True means permission is held and Bluetooth is not waiting to be enabled; it does not
        // mean a device is paired or connected.
        return proceed;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must exist before any handler message, receiver broadcast or button tap, since all of
        // them pass it to MiscFuncs.
        toasts = new ArrayList<>();

        setContentView(R.layout.activity_main);

        // Initialize the Bluetooth Services to manage the connections
        Globals.mBTService = new BluetoothService(this, mHandler);

        // Set action bar transparent
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }

        // Read saved parameters
        MiscFuncs.RestoreAppSettings(this);

        // Initialize RelayAPI classes
        RelayAPI.NativeCalls.InitRelayJava();
        // Settings are restored on the line above so the saved units reach the native side.
        RelayAPI.NativeCalls.SetUnitsJava(MiscFuncs.AppSettings.SettingsUnits, 1);

        // The locale is compared case-insensitively against the whole default, so "pt_BR" selects
        // mode 2 and every other locale, including plain "pt", selects mode 1.
        if (Locale.getDefault().toString().equalsIgnoreCase("pt_br")) // Brazilian
            HexUploadLib.NativeCalls.InitJava(HexUploadLib.LANGUAGE_PTBR);
        else
            HexUploadLib.NativeCalls.InitJava(HexUploadLib.LANGUAGE_ENG);

        // Register for the click events and set their listeners
        buildButtons();

        // Show current connection status
        checkPairedDevice();

        // Hidden at runtime whatever the layout says.
        findViewById(R.id.betaText).setVisibility(View.INVISIBLE);

        ((TextView)findViewById(R.id.appRevText)).setGravity(Gravity.CENTER);
        // Falls back to an empty string, giving the label "v", if the package lookup fails.
        String appVersion = "";
        try {
            appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) { }
        ((TextView)findViewById(R.id.appRevText)).setText("v" + appVersion);

        // Register to receive messages when the Bluetooth link is lost
        // This is an intent filter for receiving Classic BT stuff
        final IntentFilter btFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        // The same receiver is registered twice with separate filters; a single unregisterReceiver
        // call in onDestroy removes both.
        registerReceiver(mReceiver, btFilter);
        // This will catch the disconnect
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        registerReceiver(mReceiver, filter);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public synchronized void onResume() {
        super.onResume();
        // Runs on every return to this screen, so data buffered while another activity was open is
        // dropped.
        RelayAPI.NativeCalls.PurgeData(); // Discard stale data
        // btState is null until onCreateOptionsMenu runs, so setStateIcons must tolerate null on
        // the first resume.
        MiscFuncs.setStateIcons(btState);

    }

    @Override
    public synchronized void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Pending toasts are cancelled so they do not linger over the next screen.
        MiscFuncs.killToasts(toasts);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregister broadcast listeners
        try {
            // IllegalArgumentException is swallowed for the case where the receiver is not
            // registered.
            unregisterReceiver(mReceiver);
        } catch (IllegalArgumentException e) { }
        // Stop BT service
        if (Globals.mBTService != null) Globals.mBTService.stop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);

        // btState is static and is replaced whenever the menu is created.
        btState = menu.findItem(R.id.mainTopBluetoothState);

        MiscFuncs.setStateIcons(btState);

        return true;
    }

    /**
     * Called when one of the menu options was touched
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {

            case R.id.mainTopBluetoothState:
                Toast.makeText(this,"BluetoothState",Toast.LENGTH_SHORT).show();
                handled = true;
                break;

            case R.id.mainAbout:

                int versionCode = 0;
                String appVersion = "";
                MiscFuncs.killToasts(toasts);

                // Get app information
                try {
                    appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                    // Package info is fetched twice; if the second lookup fails, the version name
                    // is reset to empty and the version code stays 0.
                    versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                } catch (PackageManager.NameNotFoundException e) {
                    appVersion = "";
                }

                // Create about string
                String aboutMsg = getString(R.string.version) + ": " + appVersion + " (Build " + versionCode + ")" + "\n\n";

                // Get RelayAPI info
                String subver = "--";
                // The version is packed with major in bits 8 to 15 and minor in bits 0 to 7, each
                // shown as hex; for example 0x0102 gives "01.02".
                RelayAPI.Val tmpInfo = RelayAPI.GetAPIInfo(RelayAPI.INFO_APIVER); // Get version
                if (tmpInfo.valid) {
                    int major = (int) ((tmpInfo.val >> 8) & 0xff);
                    int minor = (int) ((tmpInfo.val) & 0xff);
                    subver = String.format("%02X.%02X", major, minor);
                }
                aboutMsg = aboutMsg + getString(R.string.relayAPIVersion) + ": " + subver + "\n";

                String revdate = "--";
                tmpInfo = RelayAPI.GetAPIInfo(RelayAPI.INFO_APIDATE); // Get date
                if (tmpInfo.valid) {
                    // The date is packed as month in bits 24 to 31, day in bits 16 to 23 and year
                    // in the low 16 bits, printed as hex digits, so BCD-coded 0x09132017 reads
                    // "09/13/2017".
                    int month = (int) ((tmpInfo.val >> 24) & 0xff);
                    int day = (int) ((tmpInfo.val >> 16) & 0xff);
                    int year = (int) ((tmpInfo.val) & 0xffff);
                    revdate = String.format("%02X/%02X/%04X", month, day, year);
                }
                aboutMsg = aboutMsg + getString(R.string.relayAPIDate) + ": " + revdate + "\n\n";

                // Get HexUpload info
                subver = "--";
                // Same bit layout as the RelayAPI version and date.
                HexUploadLib.Val hexInfo = HexUploadLib.GetAPIInfo(HexUploadLib.HEXLIB_INFO_APIVER);
                if (hexInfo.valid) {
                    int major = (int) ((hexInfo.val >> 8) & 0xff);
                    int minor = (int) ((hexInfo.val) & 0xff);
                    subver = String.format("%02X.%02X", major, minor);
                }
                aboutMsg = aboutMsg + getString(R.string.hexUploadLibVersion) + ": " + subver + "\n";

                revdate = "--";
                hexInfo = HexUploadLib.GetAPIInfo(HexUploadLib.HEXLIB_INFO_APIDATE);
                if (hexInfo.valid) {
                    int month = (int) ((hexInfo.val >> 24) & 0xff);
                    int day = (int) ((hexInfo.val >> 16) & 0xff);
                    int year = (int) ((hexInfo.val) & 0xffff);
                    revdate = String.format("%02X/%02X/%04X", month, day, year);
                }
                aboutMsg = aboutMsg + getString(R.string.hexUploadLibDate) + ": " + revdate + "\n\n";

                Date date = new Date(1505320267513L);
                // Formatted in the default time zone, so near a year boundary the year shown could
                // depend on the zone.
                SimpleDateFormat df2 = new SimpleDateFormat("yyyy");
                String buildYear = df2.format(date);

                aboutMsg = aboutMsg + String.format(getString(R.string.copyright), buildYear);

                // Build/show dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                String aboutTitle = getString(R.string.about) + " " + getString(R.string.app_name);
                builder.setTitle(aboutTitle)
                        .setMessage(aboutMsg)
                        .setCancelable(true)
                        .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                dialog.cancel();
                            }
                        });
                AlertDialog dialog = builder.create();
                dialog.show();

                handled = true;
                break;

            default:
                // Unknown items are passed to the framework so its default handling still applies.
                handled =  super.onOptionsItemSelected(item);
                break;
        }

        return(handled);
    }

    @Override
    public Object clone() {// Returns a shallow copy, or null if cloning fails
        Object o = null;
        try {
            o = super.clone();
        } catch(CloneNotSupportedException e) {

        }
        return o;
    }

    public void buildButtons() {

        // Scan for devices button
        Button findDeviceButton = (Button) findViewById(R.id.findDeviceButton);
        findDeviceButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                // Button click action
                btState.setIcon(R.drawable.ic_action_bluetooth);
                MiscFuncs.killToasts(toasts);

                // Can we advance?
                if(checkPairedDevice()) {
                    // Start a Device List activity to connect with a new device
                    Intent serverIntent = new Intent(getApplicationContext(), DeviceList.class);
                    startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE_SECURE);
                }
            }
        });

        // Exit button
        Button exitButton = (Button) findViewById(R.id.exitButton);
        exitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Button click action
                MiscFuncs.killToasts(toasts);
                finish();
            }
        });

        // Control Waves button
        Button wavesButton = (Button) findViewById(R.id.wavesButton);
        wavesButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                // Button click action
                MiscFuncs.killToasts(toasts);

                // Can we advance?
                if(checkPairedDevice())
                    startActivity(new Intent(getApplicationContext(), WavesActivity.class));
            }
        });

        // Status button
        Button statusButton = (Button) findViewById(R.id.statusButton);
        statusButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                // Button click action
                MiscFuncs.killToasts(toasts);

                // Can we advance?
                if(checkPairedDevice())
                    startActivity(new Intent(getApplicationContext(), StatusActivity.class));
            }
        });

        // Change Parms button
        Button parmsButton = (Button) findViewById(R.id.parmsButton);
        parmsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Button click action
                MiscFuncs.killToasts(toasts);
                // The wait toast is shown before the check, so it appears even when the check
                // fails and no screen opens.
                MiscFuncs.displayToast(getApplicationContext(), toasts, R.string.please_wait);

                // Can we advance?
                if(checkPairedDevice()) {
                    startActivity(new Intent(getApplicationContext(), ParmsActivity.class));
                }
            }
        });

        // Operations button
        Button operationsButton = (Button) findViewById(R.id.operationsButton);
        operationsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Button click action
                MiscFuncs.killToasts(toasts);

                // Can we advance?
                if(checkPairedDevice()) {
                    startActivity(new Intent(getApplicationContext(), OperationsActivity.class));
                }
            }
        });

        // Remote monitoring button
        Button monitorButton = (Button) findViewById(R.id.monitorButton);
        monitorButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Button click action
                MiscFuncs.killToasts(toasts);

                // Can we advance?
                if(checkPairedDevice()) {
                    startActivity(new Intent(getApplicationContext(), MonitorActivity.class));
                }
            }
        });

        //  Help button
        Button helpButton = (Button) findViewById(R.id.helpButton);
        helpButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Button click action
                MiscFuncs.killToasts(toasts);

                // Help needs no connection, so it skips checkPairedDevice.
                startActivity(new Intent(getApplicationContext(), HelpActivity.class));
            }
        });

    }

    /**
     * Called when an activity returns.
     * @param requestCode Result code to check
     * @param resultCode Did the activity succeed?
     * @param data Data returned by the activity
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CONNECT_DEVICE_SECURE:// When DeviceList returns with a device to connect
                if (resultCode == Activity.RESULT_OK) {// Get the device MAC address
                    // On RESULT_OK the returned intent is expected to carry the address extra;
                    // otherwise this throws.
                    String address = data.getExtras().getString(DeviceList.EXTRA_DEVICE_ADDRESS);
                    lastAddress = address;
                    // Get the BluetoothDevice object
                    BluetoothDevice device = Globals.mBTService.getAdapter().getRemoteDevice(address);
                    // Connection is asynchronous; success is reported through mHandler as a state
                    // change to 3.
                    Globals.mBTService.connect(device, true);
                }
                break;
            case REQUEST_ENABLE_BT:
                if (resultCode == Activity.RESULT_OK) { // User enabled Bluetooth
                    checkPairedDevice();
                }
                break;
        }
    }

    /**
     * Requests the coarse location permission.
     * If an additional rationale should be displayed, the user has to launch the request from
     * a dialog that includes additional information.
     */
    private void requestLocationPermission() {
        // Permission has not been granted and must be requested.

        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.ACCESS_COARSE_LOCATION)) {
            // Provide an additional rationale to the user if the permission was not granted and
            // the user would benefit from additional context for the use of the permission.
            // Display a dialog with rationale.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // The permission is requested only if the user accepts the dialog; dismissing it
            // requests nothing.
            builder.setMessage(R.string.permission_location_rationale).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Request the permission
                    ActivityCompat.requestPermissions(MainActivity.this,
                            new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                            REQUEST_ACCESS_COARSE_LOCATION);
                }
            })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();


        }
        else{
            // Request the permission. The result will be received in onRequestPermissionsResult().
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                    REQUEST_ACCESS_COARSE_LOCATION);
        }
    }

    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Code 1 here is the location request; the shared value with the connect request code does
        // not collide because these results take a separate path.
        if (requestCode == REQUEST_ACCESS_COARSE_LOCATION) {
            // Request for location permission.
            Log.i(TAG, "Received response for Location permission request.");

            // Check if the only required permission has been denied
            if ((grantResults.length != 1) || (grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
                // A denial only tells the user; no retry is made, and the next gated button tap
                // asks again.
                new AlertDialog.Builder(this)
                        .setMessage(R.string.find_dev_unavail)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Permission missing, therefore Bluetooth use is disabled
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }
        } else {
            // Unknown request code
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }


}
