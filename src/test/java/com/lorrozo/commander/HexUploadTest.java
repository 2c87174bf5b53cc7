package com.lorrozo.commander;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HexUploadTest {
    private Phone phone;
    private HexUploadActivity upload;

    @Before
    public void setUp() throws Exception {
        phone = new Phone(true);
        phone.start();
        phone.connect();
        Phone.click(phone.main, R.id.operationsButton);
        OperationsActivity ops = Phone.open(phone.main, OperationsActivity.class);
        Phone.click(ops, R.id.hexupload_button);
        upload = Phone.open(ops, HexUploadActivity.class);
    }

    @After
    public void tearDown() {
        phone.relay.stop();
    }

    @Test
    public void uploadAnsweredYesKeepsTheSettings() {
        assertEquals("WH firmware: 09.61 10/12/2018", Phone.text(upload, R.id.WHFirmwareVer));
        assertEquals("GE firmware: 09.58 07/20/2018", Phone.text(upload, R.id.GEFirmwareVer));
        Phone.click(upload, R.id.upload_button);
        Phone.answer(DialogInterface.BUTTON_POSITIVE);
        Phone.answer(DialogInterface.BUTTON_POSITIVE);
        Phone.answer(DialogInterface.BUTTON_POSITIVE);
        Phone.waitForText(upload, R.id.statusText, R.string.hexUpload_UpOKSetOK);
        assertEquals(0x10122018, phone.relay.getVal(RelayAPI.VAL_CODEDATE));
    }
}
