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
        phone = new Phone(true);
    }

    @After
    public void tearDown() {
        phone.relay.stop();
    }

    private void open() {
        Phone.click(phone.main, R.id.operationsButton);
        ops = Phone.open(phone.main, OperationsActivity.class);
    }

    /** Presses an operation, answers Yes and waits for its status. */
    private void operate(int button, int expected) {
        Phone.click(ops, button);
        Phone.answer(DialogInterface.BUTTON_POSITIVE);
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
        long before = System.currentTimeMillis() / 1000;
        operate(R.id.rtc_button, R.string.toast_syncrtc_pass);
        assertTrue(Math.abs(phone.relay.getVal(RelayAPI.VAL_RTC) - before) < 5);
    }
}
