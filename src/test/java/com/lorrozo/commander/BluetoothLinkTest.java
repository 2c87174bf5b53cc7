package com.lorrozo.commander;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BluetoothLinkTest {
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
    public void pickingTheRelayConnectsAndIsRemembered() {
        MainActivity main = phone.start();
        assertEquals(R.drawable.ic_action_bluetooth_orange, Phone.btIcon(main));
        phone.connect();
        assertEquals("Connected to " + RelayStandIn.NAME, Phone.text(main, R.id.btPairedWithText));
        assertEquals(R.drawable.ic_action_bluetooth_blue, Phone.btIcon(main));
    }
}
