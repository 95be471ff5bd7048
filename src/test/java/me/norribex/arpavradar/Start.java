/*
 * Uses a Robolectric test method as the app's entry point, so the app gets the same shadows and
 * native drawing as MainActivityTest. It asserts nothing, and the server it starts and the proxy
 * properties it sets are never undone here.
 */
package me.norribex.arpavradar;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import arpav.ArpavServer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The start, run by the README's start command and not by its tests: Robolectric hosts the app
 * as Android would. With the ARPAV stand-in as the HTTP proxy, it launches MainActivity, lets the
 * download finish, draws the window into target/arpavradar.png and prints that file's name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        ArpavServer.startAsProxy();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);   // the download ends inside onCreate
        // setup() makes the activity visible, so the decor view is laid out and its size gives the
        // bitmap's size.
        View window = Robolectric.buildActivity(MainActivity.class).setup().get().getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen));
        // The path is relative to the working directory, and FileOutputStream throws if target
        // does not exist.
        File file = new File("target/arpavradar.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so Android ignores the quality of 100.
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + file.getAbsolutePath());
    }
}
