/*
 * Robolectric tests for the parameters screen, a ViewPager of six tab pages whose rows are built
 * at run time, against a phone connected to phone.relay. Helpers find a row by its title text
 * through Phone.part, then read its value (child 2) or press its button or check box (child 3);
 * pick also chooses an item in the list that button opens. run drives Read, Program or Reset from
 * the menu, confirming every action except Read, and waits for the status on page 0. It also
 * declines any newer-firmware offer that follows. Tests check page texts and the parameters
 * phone.relay ends up with.
 */
package com.lorrozo.commander;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ParmsTest {
    private Phone phone;
    private ParmsActivity parms;

    @Before
    public void setUp() throws Exception {
        phone = Phone.connected();
        parms = phone.open(R.id.parmsButton, ParmsActivity.class);
    }

    @After
    public void tearDown() {
        // Stops this test's relay so its work cannot reach a later test.
        phone.relay.stop();
    }

    /**
     * Gets the view from the adapter's fragment for that position, whichever page the pager shows.
     */
    private View page(int position) {
        ViewPager pager = parms.findViewById(R.id.pager);
        return ((ParmsActivity.ParmsPagerAdapter) pager.getAdapter()).getFragment(position).getView();
    }

    /**
     * The status line lives on page 0, MAIN, whatever tab is selected.
     */
    private String status() {
        return Phone.text(page(0), R.id.statusText);
    }

    /**
     * Returns the text of child 2 of the row with that title; after a plain read, value(1,
     * ap_pump_count) gives "3".
     */
    private String value(int page, int title) {
        return ((TextView) Phone.part(page(page), parms.getString(title), 2)).getText().toString();
    }

    /**
     * Presses the row's button and picks a zero-based list index: pick(1, ap_pump_count, 6) ends
     * up programming a count of 7.
     */
    private void pick(int page, int title, int index) {
        Phone.part(page(page), parms.getString(title), 3).performClick();
        Phone.idle();
        shadowOf(Phone.dialog()).clickOnItem(index);
        Phone.idle();
    }

    /**
     * Clicks the row's check box, flipping it.
     */
    private void tick(int page, int title) {
        Phone.part(page(page), parms.getString(title), 3).performClick();
        Phone.idle();
    }

    /** Runs a menu action and waits for its status; a firmware offer after it is declined. */
    private void run(int item, int expected) {
        Phone.menu(parms, item);
        // Read runs with no question; Program and Reset ask first and are answered Yes.
        if (item != R.id.parmsTopRead) Phone.answer(DialogInterface.BUTTON_POSITIVE);
        Phone.waitFor(() -> status().equals(parms.getString(expected)));
        Phone.settle();
        // Matching on the message leaves any other question showing for the test to handle.
        if (parms.getString(R.string.newer_fw_available).equals(Phone.question()))
            Phone.answer(DialogInterface.BUTTON_NEGATIVE);
    }

    @Test
    public void tabsShowTheirPages() {
        ViewGroup tabs = parms.findViewById(R.id.SlidingTabs);
        ViewPager pager = parms.findViewById(R.id.pager);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getChildCount(); i++) titles.add(((TextView) tabs.getChildAt(i)).getText().toString());
        assertEquals(Arrays.asList("MAIN", "ANTI PUMP", "RELAXED CLOSE", "MISC", "DNP3", "INCOM"), titles);
        // Walks the tabs from last to first; after each click only that page may be visible and
        // that tab must be selected.
        for (int i = 5; i >= 0; i--) {
            tabs.getChildAt(i).performClick();
            for (int j = 0; j < 6; j++) assertEquals(i == j, page(j).getVisibility() == View.VISIBLE);
            assertTrue(tabs.getChildAt(i).isSelected());
        }
    }

    @Test
    public void readFillsEveryPage() {
        // One row per page is checked, using the values phone.relay reports without changes.
        run(R.id.parmsTopRead, R.string.toast_read);
        assertEquals("1.0V", value(0, R.string.parameters_reclose_volts));
        assertEquals("3", value(1, R.string.ap_pump_count));
        assertEquals("30 sec", value(2, R.string.Relaxed_AT));
        assertEquals("6 cycles", value(3, R.string.misc_parms_sens_trip_delay));
        assertEquals("1", value(4, R.string.dnp_three_dnp_address));
        assertEquals("001", value(5, R.string.incom_address));
    }

    @Test
    public void changedValuesAreProgrammedAndReadBack() {
        run(R.id.parmsTopRead, R.string.toast_read);
        // Index 25 of the reclose volts list is programmed as 25, and shown as 2.5V by the same
        // scale that shows 30 as 3.0V.
        pick(0, R.string.parameters_reclose_volts, 25);
        tick(3, R.string.misc_parms_trip_contact_check);
        Phone.part(page(4), parms.getString(R.string.dnp_three_dnp_address), 3).performClick();
        Phone.idle();
        ((EditText) Phone.dialog().findViewById(R.id.editTextDialogUserInput)).setText("1234");
        Phone.answer(DialogInterface.BUTTON_POSITIVE);
        tick(4, R.string.dnp_three_scale_dnp);
        // Index 2 of the PT ratio list gives a DNP voltage scale of 240, read back as "240:125".
        pick(4, R.string.dnp_three_pt_ratio, 2);
        run(R.id.parmsTopProgram, R.string.toast_prog);
        assertEquals(25, phone.relay.getParm(RelayAPI.PARM_RV));
        assertEquals(1, phone.relay.getParm(RelayAPI.PARM_OFFAFTERPULSES));
        assertEquals(1234, phone.relay.getParm(RelayAPI.PARM_DNP_ADDR));
        assertEquals(240, phone.relay.getParm(RelayAPI.PARM_DNP_VSCALE));
        // Changing the relay after programming shows that the next read really fetches values: 30
        // comes back as "3.0V".
        phone.relay.setParm(RelayAPI.PARM_RV, 30);
        run(R.id.parmsTopRead, R.string.toast_read);
        assertEquals("3.0V", value(0, R.string.parameters_reclose_volts));
        assertTrue(((CheckBox) Phone.part(page(3), parms.getString(R.string.misc_parms_trip_contact_check), 3)).isChecked());
        assertEquals("1234", value(4, R.string.dnp_three_dnp_address));
        assertEquals("240:125", value(4, R.string.dnp_three_pt_ratio));
    }

    @Test
    public void readFailuresShowWhy() {
        // A relay in its loader makes Read report no read; one protocol version past V9PROTOVER
        // reports relay too new.
        phone.relay.setInLoader(true);
        run(R.id.parmsTopRead, R.string.toast_no_read);
        phone.relay.setInLoader(false);
        phone.relay.setProtocol(RelayAPI.V9PROTOVER + 1);
        run(R.id.parmsTopRead, R.string.toast_relay_too_new);
    }

    @Test
    public void outOfRangeValueFailsTheRangeCheck() {
        // A value of 5000 reads fine but fails the range check once programmed.
        phone.relay.setParm(RelayAPI.PARM_TD, 5000);
        run(R.id.parmsTopRead, R.string.toast_read);
        Phone.menu(parms, R.id.parmsTopProgram);
        Phone.dialog().onBackPressed(); // the question stays until it is answered
        Phone.idle();
        Phone.answer(DialogInterface.BUTTON_POSITIVE);
        Phone.waitFor(() -> status().equals(parms.getString(R.string.toast_range_check_fail)));
    }

    @Test
    public void turningThePhoneDuringAReadKeepsTheScreen() throws Exception {
        // awaitHeld must return true before the turn, so the read is still in progress when the
        // configuration changes.
        phone.relay.holdOn('G');
        Phone.menu(parms, R.id.parmsTopRead);
        assertTrue(phone.relay.awaitHeld());
        Configuration turned = new Configuration(parms.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        Phone.opened.configurationChange(turned);
        phone.relay.release();
        // The same activity object remains, so the screen was kept rather than rebuilt.
        assertSame(parms, Phone.opened.get());
        Phone.waitFor(() -> parms.getString(R.string.newer_fw_available).equals(Phone.question()));
        Phone.answer(DialogInterface.BUTTON_NEGATIVE);
        // After the turn, Program still works on the data from the held read.
        run(R.id.parmsTopProgram, R.string.toast_prog);
    }

    @Test
    public void programAfterAFailedResetIsRefused() {
        run(R.id.parmsTopRead, R.string.toast_read);
        // With a cutoff reason, the reset's unblock fails, and Program then asks for a read first.
        phone.relay.setVal(RelayAPI.VAL_REASONCUTOFF, 1);
        run(R.id.parmsTopReset, R.string.toast_unblock_fail);
        run(R.id.parmsTopProgram, R.string.toast_read_before_prog);
    }

    @Test
    public void relayAtFactoryDefaultsNeedsTheResetSequence() {
        // Factory defaults and block are set, and RV 77 shows that the reset overwrites it with
        // 10.
        phone.relay.setVal(RelayAPI.VAL_FACDEFAULTS, 1);
        phone.relay.setVal(RelayAPI.VAL_BLOCK, 1);
        phone.relay.setParm(RelayAPI.PARM_RV, 77);
        run(R.id.parmsTopRead, R.string.toast_facdefs);
        List<String> seen = new ArrayList<>();
        ((TextView) page(0).findViewById(R.id.statusText)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            public void afterTextChanged(Editable s) {
                // Records only changes: setting the same status twice adds one entry, so the list
                // shows the reset's steps in order.
                if (seen.isEmpty() || !seen.get(seen.size() - 1).equals(s.toString())) seen.add(s.toString());
            }
        });
        run(R.id.parmsTopReset, R.string.toast_read);
        assertEquals(Arrays.asList("Reading", "Unblocking the relay…", "Setting the relay defaults…", "Reading", "Programming",
                "Reading", "Relay reset", "Reading", "Relay read"), seen);
        // After the reset, factory defaults and block are cleared and RV and NVTL hold 10 and 60.
        assertEquals(0, phone.relay.getVal(RelayAPI.VAL_FACDEFAULTS));
        assertEquals(0, phone.relay.getVal(RelayAPI.VAL_BLOCK));
        assertEquals(10, phone.relay.getParm(RelayAPI.PARM_RV));
        assertEquals(60, phone.relay.getParm(RelayAPI.PARM_NVTL));
    }

    @Test
    public void unitsOptionChangesHowCurrentsShow() {
        run(R.id.parmsTopRead, R.string.toast_read);
        // Item 2 of the units list shows the same setting 160 times larger in amps: 4.0mA becomes
        // 0.64A.
        assertEquals("4.0mA", value(0, R.string.parameters_sensitive_trip));
        Phone.menu(parms, R.id.parmsTopOptions);
        shadowOf(Phone.dialog()).clickOnItem(0);
        Phone.idle();
        shadowOf(Phone.dialog()).clickOnItem(2);
        Phone.idle();
        assertEquals("0.64A", value(0, R.string.parameters_sensitive_trip));
        // The status is passed as the message, so a failure shows the text that was there.
        assertTrue(status(), status().startsWith("Protector units selected"));
    }

    @Test
    public void readOffersNewerFirmwareUnlessThePromptIsOff() {
        Phone.menu(parms, R.id.parmsTopRead);
        Phone.waitFor(() -> parms.getString(R.string.newer_fw_available).equals(Phone.question()));
        Phone.answer(DialogInterface.BUTTON_POSITIVE);
        // Yes on the offer must start HexUploadActivity; open asserts that it did.
        Phone.open(parms, HexUploadActivity.class);
        Phone.menu(parms, R.id.parmsTopOptions);
        // Item 1 of Options, then item 1 of its list, turns the firmware prompt off.
        shadowOf(Phone.dialog()).clickOnItem(1);
        Phone.idle();
        shadowOf(Phone.dialog()).clickOnItem(1);
        Phone.idle();
        assertEquals("Relay units selected -- Firmware prompt is Off", status());
        run(R.id.parmsTopRead, R.string.toast_read);
        // With the prompt off, a read leaves no question showing.
        assertNull(Phone.question());
    }

    @Test
    public void nonStandardWattVarSettingsShowTheirNotice() {
        // WA 10 together with WC 20000 makes the read ask the non-standard watt/var question.
        phone.relay.setParm(RelayAPI.PARM_WA, 10);
        phone.relay.setParm(RelayAPI.PARM_WC, 20000);
        Phone.menu(parms, R.id.parmsTopRead);
        Phone.waitFor(() -> parms.getString(R.string.info_nonstd_WVA_WVC).equals(Phone.question()));
    }

    @Test
    public void antiPumpPageShowsProgramsAndHidesItsParameters() {
        // Bucket mode plus no instant-trip parameter: the page shows bucket fields, and that row
        // is left out, so find returns null.
        phone.relay.setParm(RelayAPI.PARM_PUMPMODE, RelayAPI.PUMPMODE_BUCKET);
        phone.relay.dropParm(RelayAPI.PARM_AP_INSTANTTRIP);
        run(R.id.parmsTopRead, R.string.toast_read);
        ((ViewGroup) parms.findViewById(R.id.SlidingTabs)).getChildAt(1).performClick();
        assertEquals("Bucket", value(1, R.string.ap_pump_mode));
        assertEquals("10 min", value(1, R.string.ap_pump_time));
        assertNull(Phone.find(page(1), parms.getString(R.string.ap_instant_trip)));
        pick(1, R.string.ap_pump_count, 6);
        run(R.id.parmsTopProgram, R.string.toast_prog);
        assertEquals(7, phone.relay.getParm(RelayAPI.PARM_PUMPCOUNT));
        phone.relay.setParm(RelayAPI.PARM_PUMPCOUNT, 9);
        // Reading after the relay's count is set to 9 shows the page refreshes what it programmed.
        run(R.id.parmsTopRead, R.string.toast_read);
        assertEquals("9", value(1, R.string.ap_pump_count));
    }
}
