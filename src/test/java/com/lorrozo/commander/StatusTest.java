/*
 * Each test opens StatusActivity through the status button of a freshly connected Phone and stops
 * its relay afterwards. Tests tap the Read menu item and wait until statusText shows a given
 * string. They then check the relay details, the flag table, the single STATUS tab and page, and
 * the failure texts for a relay sitting in its loader and one speaking a newer protocol.
 */
package com.lorrozo.commander;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StatusTest {
    private Phone phone;
    private StatusActivity status;

    @Before
    public void setUp() throws Exception {
        phone = Phone.connected();
        status = phone.open(R.id.statusButton, StatusActivity.class);
    }

    @After
    public void tearDown() {
        phone.relay.stop();
    }

    /**
     * Finds the view with this title inside dataTable and reads its checked state. A view of any
     * other kind makes the cast throw.
     */
    private boolean flag(String title) {
        return ((CheckBox) Phone.find(status.findViewById(R.id.dataTable), title)).isChecked();
    }

    @Test
    public void readFillsTheRelayDetailsAndFlags() {
        // VAL_FTO_TRIP is set to 1 before the read, and the last two asserts see it as "Protector
        // failed to open" checked and "failed to close" not.
        phone.relay.setVal(RelayAPI.VAL_FTO_TRIP, 1);
        Phone.menu(status, R.id.statusTopRead);
        // The detail views are only read once the toast_read text shows, so the read has finished.
        Phone.waitForText(status, R.id.statusText, R.string.toast_read);
        assertEquals("45678", Phone.text(status, R.id.statSerialNumberView));
        assertEquals("09.60", Phone.text(status, R.id.statVersionView));
        assertEquals("WH", Phone.text(status, R.id.statTypeView));
        assertEquals("03/15/2017", Phone.text(status, R.id.statFWDateView));
        assertEquals("1234", Phone.text(status, R.id.statCyclesView));
        android.widget.TableLayout table = status.findViewById(R.id.dataTable);
        assertEquals(22, table.getChildCount());
        assertTrue(flag("Closed"));
        assertFalse(flag("Tripped"));
        assertTrue(flag("Protector failed to open"));
        assertFalse(flag("Protector failed to close"));
    }

    @Test
    public void statusHasItsOneTabAndPage() {
        android.view.ViewGroup tabs = status.findViewById(R.id.SlidingTabs);
        assertEquals(1, tabs.getChildCount());
        assertEquals("STATUS", ((android.widget.TextView) tabs.getChildAt(0)).getText().toString());
        assertEquals(android.view.View.VISIBLE, status.findViewById(R.id.dataTable).getVisibility());
    }

    @Test
    public void readFailuresShowWhy() {
        phone.relay.setInLoader(true);
        Phone.menu(status, R.id.statusTopRead);
        Phone.waitForText(status, R.id.statusText, R.string.toast_no_read);
        // The loader state is cleared before the protocol is raised to one past V9PROTOVER, so the
        // second failure comes from the protocol alone.
        phone.relay.setInLoader(false);
        phone.relay.setProtocol(RelayAPI.V9PROTOVER + 1);
        Phone.menu(status, R.id.statusTopRead);
        Phone.waitForText(status, R.id.statusText, R.string.toast_relay_too_new);
    }
}
