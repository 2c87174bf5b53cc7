/*
 * Robolectric tests for the operations screen: trip, block, unblock, relaxed close, RTC sync, the
 * code-locked safe close and the DNP address dialog. Each test builds its own phone, so it can
 * change phone.relay's values, or skip connecting, before MainActivity starts. operate presses a
 * button, answers Yes and waits for the status that operation sets. The asserts then read the
 * outcome back from phone.relay. readDnpAddress reaches the address dialog through Options and
 * presses its neutral Read button.
 */
package com.lorrozo.commander;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OperationsTest {
    private Phone phone;
    private OperationsActivity ops;

    @Before
    public void setUp() throws Exception {
        // Only grants location; every test calls start, and connect if it needs the link, after
        // setting up phone.relay.
        phone = new Phone(true);
    }

    @After
    public void tearDown() {
        // Stops this test's relay so its work cannot reach a later test.
        phone.relay.stop();
    }

    /**
     * Clicks on main, so start must already have run.
     */
    private void open() {
        ops = phone.open(R.id.operationsButton, OperationsActivity.class);
    }

    /** Presses an operation, answers Yes and waits for its status. */
    private void operate(int button, int expected) {
        Phone.click(ops, button);
        Phone.answer(DialogInterface.BUTTON_POSITIVE);
        // On a timeout, waitForText fails with both the expected and the shown status text.
        Phone.waitForText(ops, R.id.statusText, expected);
    }

    @Test
    public void operationsActOnTheRelay() {
        phone.start();
        phone.connect();
        open();
        operate(R.id.trip_button, R.string.toast_trip_pass);
        assertEquals(RelayAPI.STATE_OPEN, phone.relay.getVal(RelayAPI.VAL_STATE));
        operate(R.id.block_button, R.string.toast_block_pass);
        assertEquals(1, phone.relay.getVal(RelayAPI.VAL_BLOCK));
        operate(R.id.unblock_button, R.string.toast_unblock_pass);
        assertEquals(0, phone.relay.getVal(RelayAPI.VAL_BLOCK));
        operate(R.id.relaxed_close_button, R.string.toast_relaxed_close_pass);
        assertEquals(1, phone.relay.getVal(RelayAPI.VAL_RELAXEDACTIVE));
        // The time is taken in seconds before the sync, and the relay's RTC must land within 5 of
        // it: with before at 1000, an RTC of 1003 passes but 1006 fails.
        long before = System.currentTimeMillis() / 1000;
        operate(R.id.rtc_button, R.string.toast_syncrtc_pass);
        assertTrue(Math.abs(phone.relay.getVal(RelayAPI.VAL_RTC) - before) < 5);
    }

    @Test
    public void refusedCommandsShowFailOrNotAvailable() {
        // With relaxed close at 0 and no RTC value, these two commands report not available rather
        // than failing.
        phone.relay.setVal(RelayAPI.VAL_RELAXED, 0);
        phone.relay.dropVal(RelayAPI.VAL_RTC);
        phone.start();
        phone.connect();
        open();
        operate(R.id.relaxed_close_button, R.string.toast_relaxed_close_na);
        operate(R.id.rtc_button, R.string.toast_syncrtc_na);
        // A cutoff reason makes the trip fail, so the relay stays closed.
        phone.relay.setVal(RelayAPI.VAL_REASONCUTOFF, 1);
        operate(R.id.trip_button, R.string.toast_trip_fail);
        assertEquals(RelayAPI.STATE_CLOSE, phone.relay.getVal(RelayAPI.VAL_STATE));
    }

    @Test
    public void operationsNeedAPairedDevice() {
        // Started but never connected: the trip press only shows the need-Bluetooth toast and asks
        // no question.
        phone.start();
        open();
        Phone.click(ops, R.id.trip_button);
        assertEquals(ops.getString(R.string.toast_need_bt), ShadowToast.getTextOfLatestToast());
        assertEquals(null, Phone.dialog());
    }

    @Test
    public void safeCloseStaysHiddenBehindItsCode() {
        phone.start();
        open();
        // Safe close starts invisible while closeEnabled is off.
        assertEquals(View.INVISIBLE, ops.findViewById(R.id.safe_close_button).getVisibility());
        Phone.menu(ops, R.id.operationsTopOptions);
        // The first Options item opens the code prompt; the quoted text is the last four
        // characters of the ANDROID_ID that Phone stores.
        shadowOf(Phone.dialog()).clickOnItem(0);
        Phone.idle();
        AlertDialog prompt = Phone.dialog();
        assertEquals("Enter the code for \"7d4e\"", Phone.text(prompt.findViewById(android.R.id.content), R.id.textView1));
        ((EditText) prompt.findViewById(R.id.editTextDialogUserInput)).setText("1234");
        // For a code of "1234" the OK button stays disabled, and closeEnabled stays off.
        assertFalse(prompt.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        assertFalse(MiscFuncs.AppSettings.closeEnabled);
    }

    @Test
    public void safeCloseClosesOnlyWhenSafe() {
        MiscFuncs.AppSettings.closeEnabled = true; // stored by an earlier session, behind the code
        // Saving before MainActivity starts means the screen comes up with safe close already
        // shown.
        MiscFuncs.SaveAppSettings(org.robolectric.RuntimeEnvironment.getApplication());
        phone.relay.setVal(RelayAPI.VAL_STATE, RelayAPI.STATE_OPEN);
        phone.start();
        phone.connect();
        open();
        assertEquals(View.VISIBLE, ops.findViewById(R.id.safe_close_button).getVisibility());
        operate(R.id.safe_close_button, R.string.toast_safe_close_pass);
        assertEquals(RelayAPI.STATE_CLOSE, phone.relay.getVal(RelayAPI.VAL_STATE));
        phone.relay.setVal(RelayAPI.VAL_STATE, RelayAPI.STATE_OPEN);
        // A reason value makes safe close answer nogood, so the relay stays open.
        phone.relay.setVal(RelayAPI.VAL_REASONPHANG, 1);
        operate(R.id.safe_close_button, R.string.toast_safe_close_nogood);
        assertEquals(RelayAPI.STATE_OPEN, phone.relay.getVal(RelayAPI.VAL_STATE));
        // With the setting on, the same Options item asks a question whose Yes hides safe close
        // again.
        Phone.menu(ops, R.id.operationsTopOptions);
        shadowOf(Phone.dialog()).clickOnItem(0);
        Phone.idle();
        Phone.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(View.INVISIBLE, ops.findViewById(R.id.safe_close_button).getVisibility());
    }

    /** Opens the DNP address dialog and presses Read. */
    private AlertDialog readDnpAddress() {
        Phone.menu(ops, R.id.operationsTopOptions);
        shadowOf(Phone.dialog()).clickOnItem(1);
        Phone.idle();
        AlertDialog dialog = Phone.dialog();
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // settle waits for the read's progress dialog to close, so the field holds the read value.
        Phone.settle();
        return dialog;
    }

    @Test
    public void dnpAddressIsReadAndProgrammed() {
        phone.start();
        phone.connect();
        open();
        AlertDialog dialog = readDnpAddress();
        EditText address = dialog.findViewById(R.id.editTextDialogUserInput);
        // The address as phone.relay first reports it.
        assertEquals("1", address.getText().toString());
        // 65536 and an empty field both keep the program button disabled.
        address.setText("65536");
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        address.setText("");
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        address.setText("4321");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.waitForText(ops, R.id.statusText, R.string.prog_DNP);
        assertEquals(4321, phone.relay.getParm(RelayAPI.PARM_DNP_ADDR));
        // A second read shows the programmed address, so the write reached the relay.
        assertEquals("4321", ((EditText) readDnpAddress().findViewById(R.id.editTextDialogUserInput)).getText().toString());
    }

    @Test
    public void dnpAddressNeedsAV2OrV3Board() {
        // Without the address parameter, Read reports that it needs a V2 or V3 board.
        phone.relay.dropParm(RelayAPI.PARM_DNP_ADDR);
        phone.start();
        phone.connect();
        open();
        readDnpAddress();
        Phone.waitForText(ops, R.id.statusText, R.string.only_on_v2_v3);
    }
}
