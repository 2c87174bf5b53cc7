/*
 * Starts MainActivity on a Phone, prints the text of every visible TextView on the main screen,
 * and draws the whole window into an ARGB_8888 bitmap saved as target/main-screen.png.
 */
package com.lorrozo.commander;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;

/**
 * The start: plays the phone (see Phone), starts MainActivity, prints what the main screen shows
 * and saves a picture of it to target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void start() throws Exception {
        Phone phone = new Phone(true);
        MainActivity main = phone.start();
        Phone.idle();
        View root = main.getWindow().getDecorView();
        print(root.findViewById(android.R.id.content));
        // The bitmap takes the decor view's measured size, so the screen must be laid out first;
        // Phone.idle runs pending work before this.
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        // Fails with FileNotFoundException when the target directory does not exist;
        // try-with-resources closes the file even if compress throws.
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/main-screen.png");
        phone.relay.stop();
    }

    /**
     * Walks the views depth first. Only visible TextViews, buttons included, are printed, but
     * children of a hidden group are still walked.
     */
    private static void print(View view) {
        if (view.getVisibility() == View.VISIBLE && view instanceof TextView)
            System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
}
