package com.lorrozo.commander;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.function.BooleanSupplier;

/**
 * Plays the phone for the launcher and the tests: grants the location permission, pairs the relay
 * stand-in and one more device, joins the relay to the Bluetooth socket, and drives the screens.
 */
public class Phone {
    public final RelayStandIn relay = new RelayStandIn();
    public final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    public final BluetoothDevice relayDevice = adapter.getRemoteDevice(RelayStandIn.ADDRESS);
    public final BluetoothDevice otherDevice = adapter.getRemoteDevice("00:1A:7D:DA:71:13");
    public MainActivity main;

    /**
     * Passing false leaves the coarse location permission ungranted.
     */
    public Phone(boolean locationGranted) throws IOException {
        if (locationGranted)
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(relayDevice).setName(RelayStandIn.NAME);
        shadowOf(otherDevice).setName("Headset");
        shadowOf(adapter).setEnabled(true);
        // LinkedHashSet keeps the headset ahead of the relay; connect() looks the relay's position
        // up rather than assuming it.
        shadowOf(adapter).setBondedDevices(new LinkedHashSet<>(Arrays.asList(otherDevice, relayDevice)));
        // The safe-close prompt in OperationsTest quotes the end of this id.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5f3c9a0e12ab7d4e");
        relay.attach(relayDevice);
    }

    /** A phone with the location permission, started and connected to the relay. */
    public static Phone connected() throws IOException {
        Phone phone = new Phone(true);
        phone.start();
        phone.connect();
        return phone;
    }

    /** Presses a main-screen button and opens the screen it starts. */
    public <T extends Activity> T open(int button, Class<T> cls) {
        click(main, button);
        return open(main, cls);
    }

    public MainActivity start() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        return main;
    }

    /** Find device, pick the relay in the list, and wait for the link. */
    public void connect() {
        click(main, R.id.findDeviceButton);
        DeviceList list = open(main, DeviceList.class);
        int relayAt = MainActivity.pairedDeviceList.indexOf(relayDevice);
        list.getListView().performItemClick(null, relayAt, relayAt);
        // The device list's result is handed back to the main screen here; nothing else delivers
        // it between the two activities.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent,
                shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        waitFor(() -> Globals.mBTService.getState() == 3);
        idle();
    }

    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** The activity open() started last, to turn the phone with. */
    public static ActivityController<? extends Activity> opened;

    /** Starts the activity the last one asked for. */
    public static <T extends Activity> T open(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).peekNextStartedActivity();
        // peekNextStartedActivity does not consume the intent, so it stays queued for later
        // checks.
        assertTrue("expected " + cls.getSimpleName() + " to be started", intent != null
                && cls.getName().equals(intent.getComponent().getClassName()));
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        // Kept for configuration changes, as in the ParmsTest rotation test.
        opened = controller;
        return controller.get();
    }

    public static void menu(Activity activity, int id) {
        shadowOf(activity).clickMenuItem(id);
        idle();
    }

    /** Runs what the main thread has due now, in bounded steps: a polling task never lets it idle. */
    public static void idle() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // More than 100 pending tasks are left for the next call; waitFor() calls this on every
        // pass.
        for (int i = 0; i < 100 && !looper.isIdle(); i++) looper.runOneTask();
    }

    /** Lets the background tasks and the relay run until the condition holds (20 s at most). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                // The sleep lets the relay and background threads make progress between checks.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the test as a failure rather than being swallowed.
                throw new AssertionError(e);
            }
        }
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Waits for the text of a view to read as the string given. */
    public static void waitForText(Activity activity, int id, int stringId) {
        String expected = activity.getString(stringId);
        try {
            waitFor(() -> expected.equals(text(activity, id)));
        } catch (AssertionError e) {
            throw new AssertionError("expected \"" + expected + "\" but read \"" + text(activity, id) + "\"");
        }
    }

    /** The first text view (or check box) under root that reads text. */
    public static TextView find(View root, String text) {
        // Breadth first, so the match nearest the root wins; null when nothing matches.
        java.util.ArrayDeque<View> views = new java.util.ArrayDeque<>();
        views.add(root);
        while (!views.isEmpty()) {
            View v = views.poll();
            if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return (TextView) v;
            if (v instanceof android.view.ViewGroup)
                for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) views.add(((android.view.ViewGroup) v).getChildAt(i));
        }
        return null;
    }

    /** The part of a dynamic row titled title: 2 the value, 3 the drop-down button or check box. */
    public static View part(View table, String title, int index) {
        // The title must be found, or getParent() throws a NullPointerException.
        return ((android.view.ViewGroup) find(table, title).getParent()).getChildAt(index);
    }

    /** The drawable resource the action bar shows for the Bluetooth state. */
    public static int btIcon(Activity activity) {
        TextView item = activity.getWindow().getDecorView().findViewById(R.id.mainTopBluetoothState);
        // Index 0 is the left compound drawable.
        return shadowOf(item.getCompoundDrawables()[0]).getCreatedFromResId();
    }

    /** Waits for the running task to take its progress dialog down, and for what follows. */
    public static void settle() {
        // Other dialogs may stay open; only progress dialogs that still show keep this waiting.
        waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
    }

    /** The message of the question showing now, or null. */
    public static String question() {
        // Null when no question shows, so tests can assert that none was asked.
        return dialog() == null ? null : shadowOf(dialog()).getMessage().toString();
    }

    /** The question showing now, if any (progress dialogs are not questions). */
    public static AlertDialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // ProgressDialog extends AlertDialog, so it has to be excluded explicitly.
        return (d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing()) ? (AlertDialog) d : null;
    }

    /** Presses a button of the dialog showing now, waiting for one to show first. */
    public static void answer(int which) {
        // The dialog may show only after background work, so it is waited for first.
        waitFor(() -> dialog() != null);
        dialog().getButton(which).performClick();
        idle();
    }
}
