/*
 * Robolectric tests of the main screen: the version and paired-device texts, the About dialog with
 * the app and both library versions, and opening help. Each test gets a new Phone(true) in setUp,
 * and phone.relay is stopped afterwards.
 */
package com.lorrozo.commander;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Phone phone;

    @Before
    public void setUp() throws Exception {
        phone = new Phone(true);
    }

    @After
    public void tearDown() {
        phone.relay.stop();
    }

    @Test
    public void aboutShowsAppAndLibraryVersions() {
        MainActivity main = phone.start();
        // With no device saved, the paired-with text shows "--".
        assertEquals("v2.3", Phone.text(main, R.id.appRevText));
        assertEquals("Paired with: --", Phone.text(main, R.id.btPairedWithText));
        Phone.menu(main, R.id.mainAbout);
        // The About text is read from the message view of the dialog shown last.
        String about = ((TextView) Phone.dialog().findViewById(android.R.id.message)).getText().toString();
        assertTrue(about, about.contains("Version: 2.3 (Build 23)"));
        assertTrue(about, about.contains("RelayAPI version: 09.57\nRelayAPI date: 08/31/2017"));
        assertTrue(about, about.contains("HexUpload library version: 01.01\nHexUpload library date: 08/24/2017"));
        Phone.answer(DialogInterface.BUTTON_NEGATIVE);
    }

    @Test
    public void helpOpensFromTheMainScreen() {
        MainActivity main = phone.start();
        Phone.click(main, R.id.helpButton);
        HelpActivity help = Phone.open(main, HelpActivity.class);
        ViewGroup content = help.findViewById(android.R.id.content);
        // The help text must be the first child of the layout's root, which is itself the first
        // child of the content view.
        TextView helpText = (TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        assertEquals(help.getString(R.string.help_text), helpText.getText().toString());
    }
}
