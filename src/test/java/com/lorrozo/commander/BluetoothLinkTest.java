/*
 * Robolectric tests of the Bluetooth path as the user sees it: asking for the location permission,
 * turning the adapter on, listing paired devices, connecting and remembering the relay, losing the
 * link, and a status read that has to connect first. Each test makes a Phone, which is started as
 * MainActivity, and drives screens through the static Phone helpers. tearDown stops phone.relay
 * after every test.
 */
package com.lorrozo.commander;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.ListAdapter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BluetoothLinkTest {
    private Phone phone;

    /**
     * Uses the phone field, so every test must assign phone before anything in it can fail.
     */
    @After
    public void tearDown() {
        phone.relay.stop();
    }

    /** What an earlier session saved: the relay was the device last connected. */
    private void relayWasPairedBefore() {
        // Saves the relay's name and address as the last device, as an earlier session would, so
        // the start screen has a paired device before any search.
        MiscFuncs.AppSettings.BTName = RelayStandIn.NAME;
        MiscFuncs.AppSettings.BTAddr = RelayStandIn.ADDRESS;
        MiscFuncs.SaveAppSettings(RuntimeEnvironment.getApplication());
    }

    @Test
    public void findDeviceAsksForTheLocationPermission() throws IOException {
        phone = new Phone(false);
        MainActivity main = phone.start();
        Phone.click(main, R.id.findDeviceButton);
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_COARSE_LOCATION}, request.requestedPermissions);
        // Passing a denied result straight to the activity gives the same path as the user
        // refusing; the app must answer with the find_dev_unavail question.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        Phone.idle();
        assertEquals(main.getString(R.string.find_dev_unavail), Phone.question());
        Phone.answer(DialogInterface.BUTTON_POSITIVE);

        // Once the rationale flag is set, a second click shows the rationale question first.
        // Accepting it must send a new permission request with the same request code as before.
        shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION, true);
        Phone.click(main, R.id.findDeviceButton);
        assertEquals(main.getString(R.string.permission_location_rationale), Phone.question());
        Phone.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(request.requestCode, shadowOf(main).getLastRequestedPermission().requestCode);
    }

    @Test
    public void bluetoothOffIsTurnedOnAndCheckedAgain() throws IOException {
        phone = new Phone(true);
        relayWasPairedBefore();
        // The adapter is off before start, so MainActivity asks for ACTION_REQUEST_ENABLE and
        // leaves the paired-with text empty until that result comes back.
        shadowOf(phone.adapter).setEnabled(false);
        MainActivity main = phone.start();
        Intent enable = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        assertEquals("", Phone.text(main, R.id.btPairedWithText));
        shadowOf(phone.adapter).setEnabled(true);
        // Returning RESULT_OK with the adapter on makes the activity check the saved device again,
        // and the text then names it.
        shadowOf(main).receiveResult(enable, android.app.Activity.RESULT_OK, null);
        assertEquals("Paired with: " + RelayStandIn.NAME, Phone.text(main, R.id.btPairedWithText));
    }

    @Test
    public void deviceListShowsThePairedDevices() throws IOException {
        phone = new Phone(true);
        MainActivity main = phone.start();
        Phone.click(main, R.id.findDeviceButton);
        ListAdapter list = Phone.open(main, DeviceList.class).getListAdapter();
        // The list must show exactly the two paired devices.
        assertEquals(2, list.getCount());
        for (BluetoothDevice device : new BluetoothDevice[] {phone.relayDevice, phone.otherDevice}) {
            String item = device.getName() + "\n" + device.getAddress();
            // Each device's position is looked up in pairedDeviceList, so the test holds whatever
            // order that list has.
            assertEquals(item, list.getItem(MainActivity.pairedDeviceList.indexOf(device)));
        }
    }

    @Test
    public void pickingTheRelayConnectsAndIsRemembered() throws IOException {
        phone = new Phone(true);
        MainActivity main = phone.start();
        // The icon is orange before connecting, blue while connected, and plain on a new start
        // that only has the saved device.
        assertEquals(R.drawable.ic_action_bluetooth_orange, Phone.btIcon(main));
        phone.connect();
        assertEquals("Connected to " + RelayStandIn.NAME, Phone.text(main, R.id.btPairedWithText));
        assertEquals(R.drawable.ic_action_bluetooth_blue, Phone.btIcon(main));
        MainActivity next = phone.start();
        assertEquals("Paired with: " + RelayStandIn.NAME, Phone.text(next, R.id.btPairedWithText));
        assertEquals(R.drawable.ic_action_bluetooth, Phone.btIcon(next));
    }

    @Test
    public void linkLossResetsTheState() throws IOException {
        phone = new Phone(true);
        MainActivity main = phone.start();
        phone.connect();
        // An ACL disconnect broadcast must show the bt_disconnect toast and set the service back
        // to 0, which is STATE_NONE, with the plain icon.
        main.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED));
        Phone.idle();
        assertEquals(main.getString(R.string.bt_disconnect), ShadowToast.getTextOfLatestToast());
        assertEquals(0, Globals.mBTService.getState());
        assertEquals(R.drawable.ic_action_bluetooth, Phone.btIcon(main));
    }

    @Test
    public void readWhileNotConnectedConnectsFirst() throws IOException {
        phone = new Phone(true);
        relayWasPairedBefore();
        phone.start();
        // 0 is STATE_NONE, and 3 after the read is STATE_CONNECTED, so the read itself made the
        // connection.
        assertEquals(0, Globals.mBTService.getState());
        StatusActivity status = phone.open(R.id.statusButton, StatusActivity.class);
        Phone.menu(status, R.id.statusTopRead);
        Phone.waitForText(status, R.id.statusText, R.string.toast_read);
        assertEquals(3, Globals.mBTService.getState());
    }

    @Test
    public void failedConnectionEndsTheRead() throws IOException {
        phone = new Phone(true);
        relayWasPairedBefore();
        phone.relayDevice.createRfcommSocketToServiceRecord(UUID.randomUUID()).close(); // out of reach
        phone.start();
        StatusActivity status = phone.open(R.id.statusButton, StatusActivity.class);
        Phone.menu(status, R.id.statusTopRead);
        // Because the connect cannot succeed, the read must end with the bt_no_connect status
        // rather than toast_read.
        Phone.waitForText(status, R.id.statusText, R.string.bt_no_connect);
    }
}
