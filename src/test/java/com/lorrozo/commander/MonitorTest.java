package com.lorrozo.commander;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MonitorTest {
    private Phone phone;
    private MonitorActivity monitor;

    @Before
    public void setUp() throws Exception {
        phone = new Phone(true);
        phone.start();
        phone.connect();
        Phone.click(phone.main, R.id.monitorButton);
        monitor = Phone.open(phone.main, MonitorActivity.class);
    }

    @After
    public void tearDown() {
        phone.relay.stop();
    }

    @Test
    public void readFillsTheReadings() {
        Phone.menu(monitor, R.id.monitorTopRead);
        Phone.waitFor(() -> !Phone.text(monitor, R.id.netVoltOneCell).isEmpty());
        assertEquals("120.2", Phone.text(monitor, R.id.netVoltOneCell));
        assertEquals("100.0 mA", Phone.text(monitor, R.id.currentOneCell));
        assertEquals("31° C", Phone.text(monitor, R.id.tempDataCell));
        assertEquals("2.50", Phone.text(monitor, R.id.a1Text));
        assertTrue(((CheckBox) monitor.findViewById(R.id.di1Check)).isChecked());
    }
}
