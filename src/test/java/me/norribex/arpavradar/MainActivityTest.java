package me.norribex.arpavradar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import arpav.ArpavServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The app's jobs, run through MainActivity with the ARPAV stand-in serving the images. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    private HttpServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void serve() throws Exception {
        server = ArpavServer.startAsProxy();
        // downloads run to the end inside execute(), so each step's images are there at once
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private Bitmap shown() {
        Drawable image = ((ImageView) activity.findViewById(R.id.imageView)).getDrawable();
        return image == null ? null : ((BitmapDrawable) image).getBitmap();
    }

    /** The image shown is the one the stand-in served for that file (JPEG shifts colours a little). */
    private void assertShows(String file) {
        int served = ArpavServer.color(file), got = shown().getPixel(100, 100);
        for (int shift = 0; shift < 24; shift += 8)
            assertEquals(file, served >> shift & 255, got >> shift & 255, 12);
    }

    @Test
    public void launchShowsFirstTeoloFrame() {
        launch();
        assertShows("radar_teolo/1_BASE.jpg");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
