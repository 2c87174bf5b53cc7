/*
 * Each test opens WavesActivity through its button on a connected Phone, tapping Read and waiting
 * until graph1 holds its one chart child. pixels() lays that chart out at 600 × 400 on a bitmap
 * and counts pixels of one colour. peak() reads the activity's private scaledWaveResults by
 * reflection. The cancel test holds the relay on one request, so the progress dialog can be
 * canceled while the read still waits.
 */
package com.lorrozo.commander;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WavesTest {
    private Phone phone;
    private WavesActivity waves;

    @Before
    public void setUp() throws Exception {
        phone = Phone.connected();
        waves = phone.open(R.id.wavesButton, WavesActivity.class);
    }

    @After
    public void tearDown() {
        phone.relay.stop();
    }

    /** Draws the chart and counts its pixels of the colour given. */
    private int pixels(int color) {
        View chart = ((LinearLayout) waves.findViewById(R.id.graph1)).getChildAt(0);
        // Exact 600 × 400 measure and layout give the chart a size before draw, so its drawing has
        // a nonzero width and height to scale into.
        chart.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        chart.layout(0, 0, 600, 400);
        Bitmap bitmap = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888);
        chart.draw(new Canvas(bitmap));
        int n = 0;
        for (int x = 0; x < 600; x++)
            for (int y = 0; y < 400; y++)
                if (bitmap.getPixel(x, y) == color) n++;
        return n;
    }

    @Test
    public void readPlotsSixTraces() {
        Phone.menu(waves, R.id.wavesTopRead);
        Phone.waitFor(() -> ((LinearLayout) waves.findViewById(R.id.graph1)).getChildCount() == 1);
        int red = pixels(Color.RED);
        assertTrue("red " + red, red > 100);
        assertTrue(pixels(Color.YELLOW) > 100);
        assertTrue(pixels(Color.CYAN) > 100);
        // After the netV1Check and vdi1Check boxes are clicked, no red pixel remains while yellow
        // is still drawn, so those two boxes govern the red traces.
        Phone.click(waves, R.id.netV1Check);
        Phone.click(waves, R.id.vdi1Check);
        assertEquals(0, pixels(Color.RED));
        assertTrue(pixels(Color.YELLOW) > 100);
    }

    /** The largest sample of a trace as plotted (trace 0..5). */
    private double peak(int trace) {
        double[] samples = org.robolectric.util.ReflectionHelpers.getField(waves, "scaledWaveResults");
        double max = 0;
        // Trace t occupies indexes 1 + t × 166 up to 166 + t × 166, so trace 3 runs from 499 to
        // 664. Since max starts at 0, a trace with no positive sample gives 0.
        for (int i = 0; i < 166; i++) max = Math.max(max, samples[1 + trace * 166 + i]);
        return max;
    }

    private void read() {
        Phone.menu(waves, R.id.wavesTopRead);
        Phone.waitFor(() -> ((LinearLayout) waves.findViewById(R.id.graph1)).getChildCount() == 1);
        Phone.settle();
    }

    @Test
    public void readPlotsTheRelaysDifferentialVoltsOrCurrents() {
        read();
        // Expected peaks are RMS × √2, the peak of a sine. 120.2 × √2 ≈ 170.0 and 1.5 × √2 ≈ 2.12.
        assertEquals(120.2 * Math.sqrt(2), peak(0), 0.3);
        assertEquals(1.5 * Math.sqrt(2), peak(3), 0.02);
        // After currentButton and a new read, the vdi1Check label becomes "I 1". Traces 3 and 5
        // then peak at 100 × √2 and 102 × √2.
        Phone.click(waves, R.id.currentButton);
        read();
        assertEquals("I 1", Phone.text(waves, R.id.vdi1Check));
        assertEquals(100.0 * Math.sqrt(2), peak(3), 0.3);
        assertEquals(102.0 * Math.sqrt(2), peak(5), 0.3);
    }

    @Test
    public void cancelDuringTheReadStopsIt() throws InterruptedException {
        phone.relay.holdOn('W');
        Phone.menu(waves, R.id.wavesTopRead);
        assertTrue(phone.relay.awaitHeld());
        android.app.Dialog progress = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.app.AlertDialog) progress).getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        // The cancel is clicked and Phone.idle runs before release, so the cancel is already in
        // place when the held step goes on. The canceled-read toast follows, and graph1 stays
        // empty.
        Phone.idle();
        phone.relay.release();
        Phone.waitFor(() -> waves.getString(R.string.toast_canceled_read).equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        assertEquals(0, ((LinearLayout) waves.findViewById(R.id.graph1)).getChildCount());
    }
}
