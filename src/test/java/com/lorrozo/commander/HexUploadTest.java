/*
 * Robolectric tests of the firmware upload screen, reached from a connected Phone through the
 * operations screen. Each test sets up relay state, presses Upload, answers the prompts in order
 * and waits for the status text the upload ends with. The assertions then read the relay's values
 * to check what the upload changed, kept or restored.
 */
package com.lorrozo.commander;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HexUploadTest {
    /**
     * Dialog button ids, named for the prompt answers they give.
     */
    private static final int YES = DialogInterface.BUTTON_POSITIVE, NO = DialogInterface.BUTTON_NEGATIVE;
    private Phone phone;
    private HexUploadActivity upload;

    @Before
    public void setUp() throws Exception {
        phone = Phone.connected();
        OperationsActivity ops = phone.open(R.id.operationsButton, OperationsActivity.class);
        Phone.click(ops, R.id.hexupload_button);
        upload = Phone.open(ops, HexUploadActivity.class);
    }

    @After
    public void tearDown() {
        phone.relay.stop();
    }

    /** Presses Upload, gives the answers in turn, and waits for the status the upload ends with. */
    private void upload(int expected, int... answers) {
        // The answers are given in order, one per prompt; expected is the string resource the
        // status text must finally show.
        Phone.click(upload, R.id.upload_button);
        for (int answer : answers) Phone.answer(answer);
        Phone.waitForText(upload, R.id.statusText, expected);
    }

    @Test
    public void uploadAnsweredYesKeepsTheSettings() {
        assertEquals("WH firmware: 09.61 10/12/2018", Phone.text(upload, R.id.WHFirmwareVer));
        assertEquals("GE firmware: 09.58 07/20/2018", Phone.text(upload, R.id.GEFirmwareVer));
        phone.relay.setParm(RelayAPI.PARM_RV, 50);
        // Three YES answers go through every prompt. The version value must then match the 09.61
        // WH label, and a parameter set before the upload must still read 50.
        upload(R.string.hexUpload_UpOKSetOK, YES, YES, YES);
        assertEquals(0x0961, phone.relay.getVal(RelayAPI.VAL_VERSION));
        assertEquals(50, phone.relay.getParm(RelayAPI.PARM_RV));
        StatusActivity status = phone.open(R.id.statusButton, StatusActivity.class);
        Phone.menu(status, R.id.statusTopRead);
        Phone.waitForText(status, R.id.statusText, R.string.toast_read);
        // A status read after the upload must show the WH firmware date.
        assertEquals("10/12/2018", Phone.text(status, R.id.statFWDateView));
    }

    @Test
    public void noAtAnyPromptCancels() {
        // NO given at the first, second and third prompt each ends the upload as canceled.
        upload(R.string.hexUpload_UploadCanceled, NO);
        upload(R.string.hexUpload_UploadCanceled, YES, NO);
        upload(R.string.hexUpload_UploadCanceled, YES, YES, NO);
        assertEquals(0x03152017, phone.relay.getVal(RelayAPI.VAL_CODEDATE));
    }

    @Test
    public void cancelDuringTheUploadStopsIt() throws InterruptedException {
        // The relay pauses at the byte 'H'. awaitHeld lets the test press NO on the dialog while
        // the transfer is paused, and release lets the upload then see the cancel.
        phone.relay.holdOn('H');
        Phone.click(upload, R.id.upload_button);
        Phone.answer(YES);
        Phone.answer(YES);
        Phone.answer(YES);
        assertTrue(phone.relay.awaitHeld());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(NO).performClick();
        Phone.idle();
        phone.relay.release();
        Phone.waitForText(upload, R.id.statusText, R.string.hexUpload_UploadCanceled);
        Phone.settle();
        // After the cancel an UploadFailed question must appear, and the relay must still be in
        // its loader.
        assertEquals(upload.getString(R.string.hexUpload_UploadFailed), Phone.question());
        assertTrue(phone.relay.isInLoader());
    }

    @Test
    public void relayThatCannotBeReadIsAskedWhOrGe() {
        // With the relay already in its loader its type cannot be read, so after the first YES the
        // app asks whether it is WH or GE. waitFor is needed because that question appears only
        // after the read attempt.
        phone.relay.setInLoader(true);
        Phone.click(upload, R.id.upload_button);
        Phone.answer(YES);
        Phone.waitFor(() -> upload.getString(R.string.confirm_relaytype).equals(Phone.question()));
        Phone.answer(YES); // GE
        Phone.answer(YES);
        // The upload ends with NeedReprog, and the relay type and code date must be those of the
        // GE firmware.
        Phone.waitForText(upload, R.id.statusText, R.string.hexUpload_UpOKNeedReprog);
        assertEquals(RelayAPI.TYPE_GE, phone.relay.getVal(RelayAPI.VAL_RELAYTYPE));
        assertEquals(0x07202018, phone.relay.getVal(RelayAPI.VAL_CODEDATE));
    }

    @Test
    public void settingsLostInTheUploadAreRestored() {
        phone.relay.setParm(RelayAPI.PARM_RV, 50);
        // The relay loses its settings during the upgrade; the app must restore them (PARM_RV back
        // to 50) and clear the factory-defaults flag.
        phone.relay.setUpgradeLoses(true, false);
        upload(R.string.hexUpload_UpOKParmsRet, YES, YES, YES);
        assertEquals(50, phone.relay.getParm(RelayAPI.PARM_RV));
        assertEquals(0, phone.relay.getVal(RelayAPI.VAL_FACDEFAULTS));
    }

    @Test
    public void dnpProfileLostInTheUploadIsRestored() {
        phone.relay.setUpgradeLoses(true, true);
        upload(R.string.hexUpload_UpOKParmsDNPRet, YES, YES, YES);
        assertEquals(7, phone.relay.getVal(RelayAPI.VAL_DNPPROF_R_USERVER));
        // The fourth word of the DNP profile hash must come back with the value it had before the
        // upgrade.
        assertEquals(0x0BADF00D, phone.relay.getVal((short) (RelayAPI.VAL_DNPPROF_R_HASH_0 + 3)));
        assertEquals(0, phone.relay.getVal(RelayAPI.VAL_DNPPROF_DEFAULTS));
    }

    @Test
    public void relayBeforeVersion9TakesNoUpload() {
        // A relay with software version 8 gets toast_noFWupdate after the first YES, and no
        // further question is left open.
        phone.relay.setVal(RelayAPI.VAL_SWVERSION, 8);
        upload(R.string.toast_noFWupdate, YES);
        Phone.settle();
        assertEquals(null, Phone.question());
    }
}
