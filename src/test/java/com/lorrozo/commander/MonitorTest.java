/*
 * Robolectric tests for the monitor screen, each run against a phone that is already connected to
 * phone.relay, with the monitor opened from its main-screen button. Tests drive the screen through
 * Phone's click, menu and dialog helpers. They then check view texts and visibility, or the values
 * phone.relay holds. The read helper clears a cell before reading so its wait can tell new text
 * from old, and option walks the two-level Options dialog.
 */
package com.lorrozo.commander;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MonitorTest {
    /**
     * Rebuilt in setUp for every test, so no relay values or screen state carry over between
     * tests.
     */
    private Phone phone;
    private MonitorActivity monitor;

    @Before
    public void setUp() throws Exception {
        // connected grants location, starts MainActivity, picks the relay in the device list and
        // waits until the Bluetooth service reports state 3.
        phone = Phone.connected();
        // Presses the main-screen button, then builds the activity from the intent that press
        // started, asserting that it is a MonitorActivity.
        monitor = phone.open(R.id.monitorButton, MonitorActivity.class);
    }

    @After
    public void tearDown() {
        // Stops this test's relay so its background work cannot answer a later test's requests.
        phone.relay.stop();
    }

    /**
     * Empties the network voltage cell first, so the wait only ends once a fresh read has written
     * it; settle then waits for the progress dialog to close, so the read's remaining updates have
     * landed.
     */
    private void read() {
        ((TextView) monitor.findViewById(R.id.netVoltOneCell)).setText("");
        Phone.menu(monitor, R.id.monitorTopRead);
        Phone.waitFor(() -> !Phone.text(monitor, R.id.netVoltOneCell).isEmpty());
        Phone.settle();
    }

    /**
     * Opens Options, picks group which, then picks item in the list that group opens; each idle
     * lets the next dialog show before Phone.dialog looks it up. For example, option(0, 2) turns
     * the current cell from 100.0 mA into 16.0 A.
     */
    private void option(int which, int item) {
        Phone.menu(monitor, R.id.monitorTopOptions);
        shadowOf(Phone.dialog()).clickOnItem(which);
        Phone.idle();
        shadowOf(Phone.dialog()).clickOnItem(item);
        Phone.idle();
    }

    /**
     * Only VISIBLE counts, so both INVISIBLE and GONE give false.
     */
    private boolean shown(int id) {
        return monitor.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private boolean checked(int id) {
        return ((CheckBox) monitor.findViewById(id)).isChecked();
    }

    @Test
    public void monitorHasTwoTabsAndEveryView() {
        ViewGroup tabs = monitor.findViewById(R.id.SlidingTabs);
        assertEquals("MONITOR", ((TextView) tabs.getChildAt(0)).getText().toString());
        assertEquals("ANALOGS", ((TextView) tabs.getChildAt(1)).getText().toString());
        assertEquals("Poll", Phone.text(monitor, R.id.pollButton));
        // Before any read, DO3 starts hidden while DO1 and DO2 show.
        assertTrue(shown(R.id.do1Button) && shown(R.id.do2Button) && !shown(R.id.do3Button));
    }

    @Test
    public void readFillsTheReadingsInEachUnit() {
        // The expected texts are the readings phone.relay reports without any setVal.
        read();
        assertEquals("120.2", Phone.text(monitor, R.id.netVoltOneCell));
        assertEquals("121.0", Phone.text(monitor, R.id.transVoltOneCell));
        assertEquals("1.6", Phone.text(monitor, R.id.vdMagOneCell));
        assertEquals("1.5", Phone.text(monitor, R.id.diffVoltOneCell));
        assertEquals("12°", Phone.text(monitor, R.id.angleOneCell));
        assertEquals("100.0 mA", Phone.text(monitor, R.id.currentOneCell));
        assertEquals("Current (mA)", Phone.text(monitor, R.id.currentTitleCell));
        assertEquals("31° C", Phone.text(monitor, R.id.tempDataCell));
        assertEquals("2.50", Phone.text(monitor, R.id.a1Text));
        assertTrue(checked(R.id.di1Check));
        assertFalse(checked(R.id.di2Check));
        assertFalse(checked(R.id.do1Check));
        // 31 °C is 31 × 9 / 5 + 32 = 87.8, shown rounded as 88 °F; switching back shows 31 again.
        Phone.click(monitor, R.id.fahrenheitButton);
        assertEquals("88° F", Phone.text(monitor, R.id.tempDataCell));
        Phone.click(monitor, R.id.celsiusButton);
        assertEquals("31° C", Phone.text(monitor, R.id.tempDataCell));
        // Item 2 of the first group shows the same current as 16.0 A (160 times 100.0 mA), and
        // item 0 shows it as 2.000 % and names Percent units in the status line.
        option(0, 2);
        assertEquals("16.0 A", Phone.text(monitor, R.id.currentOneCell));
        option(0, 0);
        assertEquals("2.000 %", Phone.text(monitor, R.id.currentOneCell));
        assertEquals("Percent units and Type 1 aux board", Phone.text(monitor, R.id.statusTextMonitor));
    }

    @Test
    public void pollCountsReadsUntilPressedAgain() {
        Phone.click(monitor, R.id.pollButton);
        // Needs at least three polls: the regex takes one digit from 3 to 9 or any number of two
        // or more digits, followed by the button's second line.
        Phone.waitFor(() -> Phone.text(monitor, R.id.pollButton).matches("Polls: ([3-9]|\\d\\d+)\\nPress to stop"));
        Phone.click(monitor, R.id.pollButton);
        // The second press stops polling; settle waits for the last poll's progress dialog before
        // the label is checked.
        Phone.settle();
        assertEquals("Poll", Phone.text(monitor, R.id.pollButton));
    }

    @Test
    public void outputsWaitForTheLastPollToEnd() throws Exception {
        Phone.click(monitor, R.id.pollButton);
        Phone.settle();
        // awaitHeld must return true before polling is stopped, so the stop press comes while a
        // poll is still held inside phone.relay.
        phone.relay.holdOn('G');
        assertTrue(phone.relay.awaitHeld());
        Phone.click(monitor, R.id.pollButton);
        Phone.click(monitor, R.id.do1Button);
        // While that poll is held, pressing DO1 shows no confirm dialog.
        assertNull(Phone.dialog());
        phone.relay.release();
        // Once released, DO1 is pressed again and again until its confirm dialog shows, because
        // the moment the held poll ends isn't known.
        Phone.waitFor(() -> {
            Phone.click(monitor, R.id.do1Button);
            return Phone.dialog() != null;
        });
        Phone.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, phone.relay.getVal(RelayAPI.VAL_READDIGOUT1));
    }

    @Test
    public void digitalOutputsFollowTheToggles() {
        // Aux board A8, so that DO3 is usable after the read.
        phone.relay.setVal(RelayAPI.VAL_AUXTYPE_LETTER, 'A');
        phone.relay.setVal(RelayAPI.VAL_AUXTYPE_NUMBER, 8);
        read();
        // Each row holds a button, its check box and the relay value key it writes; the loop turns
        // each output on and then off again.
        int[][] outputs = {{R.id.do1Button, R.id.do1Check, RelayAPI.VAL_READDIGOUT1}, {R.id.do3Button, R.id.do3Check, RelayAPI.VAL_READDIGOUT3}};
        for (int[] out : outputs) {
            Phone.click(monitor, out[0]);
            Phone.answer(DialogInterface.BUTTON_POSITIVE);
            // The keys sit in an int array, so each is narrowed back to short for getVal.
            assertEquals(1, phone.relay.getVal((short) out[2]));
            assertTrue(checked(out[1]));
            Phone.click(monitor, out[0]);
            Phone.answer(DialogInterface.BUTTON_POSITIVE);
            assertEquals(0, phone.relay.getVal((short) out[2]));
            assertFalse(checked(out[1]));
        }
        // Board number 1, read again, makes DO2 usable.
        phone.relay.setVal(RelayAPI.VAL_AUXTYPE_NUMBER, 1);
        read();
        Phone.click(monitor, R.id.do2Button);
        Phone.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, phone.relay.getVal(RelayAPI.VAL_READDIGOUT2));
        assertTrue(checked(R.id.do2Check));
    }

    @Test
    public void auxBoardTypeSetsTheInputsAndOutputsShown() {
        // The fifth aux board item shows inputs 3 and 4 and hides all three outputs.
        option(1, 4);
        assertTrue(shown(R.id.di3Check) && shown(R.id.di4Check));
        assertFalse(shown(R.id.do1Button) || shown(R.id.do2Button) || shown(R.id.do3Button));
        assertEquals("Relay units and Type 5 aux board", Phone.text(monitor, R.id.statusTextAnalog));
        phone.relay.setVal(RelayAPI.VAL_AUXTYPE_LETTER, 'A');
        // Board A3 shows DO1 and DI2 but not DO2 or DI3, and the a5 reading shows "--".
        phone.relay.setVal(RelayAPI.VAL_AUXTYPE_NUMBER, 3);
        read();
        assertTrue(shown(R.id.do1Button) && shown(R.id.di2Check));
        assertFalse(shown(R.id.do2Button) || shown(R.id.di3Check));
        assertEquals("--", Phone.text(monitor, R.id.a5Text));
        assertEquals("Relay units and Type 3 aux board", Phone.text(monitor, R.id.statusTextAnalog));
        // Board number 0 is named N/A, and it shows DO3 and DI4.
        phone.relay.setVal(RelayAPI.VAL_AUXTYPE_NUMBER, 0);
        read();
        assertTrue(shown(R.id.do3Button) && shown(R.id.di4Check));
        assertEquals("Relay units and N/A aux board", Phone.text(monitor, R.id.statusTextAnalog));
    }
}
