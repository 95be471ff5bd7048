/*
 * Runs MainActivity under Robolectric against ArpavServer, which receives every plain-HTTP fetch
 * the app makes. It checks the screen by matching one pixel against the colour that server gives
 * each file. serve() starts a fresh server before each test and makes AsyncTask work run inline,
 * and stop() shuts the server afterwards. Tests act through launch(), click() and select(), which
 * leave the main looper idle so results are on screen, and read back through shown(),
 * assertShows() and text(). atHour() shifts the default time zone to a chosen hour for the tests
 * whose result depends on the time of day.
 */
package me.norribex.arpavradar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import arpav.ArpavServer;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;
import com.sun.net.httpserver.HttpServer;

import java.time.Duration;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The app's jobs, run through MainActivity with the ARPAV stand-in serving the images. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    private HttpServer server;
    /**
     * Kept so a test can drive the lifecycle past launch, as in pause().stop().destroy().
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void serve() throws Exception {
        // startAsProxy sets the JVM-wide http.proxyHost and http.proxyPort, so the app's HTTP
        // requests reach this server whatever host they name.
        server = ArpavServer.startAsProxy();
        // downloads run to the end inside execute(), so each step's images are there at once
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private void launch() {
        // setup() takes the activity through create, start and resume and makes it visible, and
        // tests expect the first download's image to be showing when this returns.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Idling runs what the click posted to the main thread, such as a download's result,
        // before the test looks at the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MenuItem item(int id) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    private void select(int id) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Bitmap shown() {
        Drawable image = ((ImageView) activity.findViewById(R.id.imageView)).getDrawable();
        // Null when no image has been set, which the offline and unreachable-server tests rely on.
        return image == null ? null : ((BitmapDrawable) image).getBitmap();
    }

    /** The image shown is the one the stand-in served for that file (JPEG shifts colours a little). */
    private void assertShows(String file) {
        // Served images are one solid colour, so any pixel inside the 320-pixel bitmap stands for
        // the whole image. Shifts 0, 8 and 16 compare blue, green and red, each within 12. For
        // radar_teolo/1_BASE.jpg the served colour is red 220, green 40 and blue 20 + 35 = 55.
        int served = ArpavServer.color(file), got = shown().getPixel(100, 100);
        for (int shift = 0; shift < 24; shift += 8)
            assertEquals(file, served >> shift & 255, got >> shift & 255, 12);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void atHour(int hour) {
        // The offset is the wanted hour minus the current UTC hour. At 14:xx UTC, atHour(10) sets
        // UTC−4 hours, so the local hour reads 10 and the minutes are unchanged.
        int utc = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        TimeZone.setDefault(new SimpleTimeZone((hour - utc) * 3600000, "hour" + hour));
    }

    @Test
    public void launchShowsFirstTeoloFrame() {
        launch();
        assertShows("radar_teolo/1_BASE.jpg");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void buttonsAndImageStepRadarFramesAndWrap() {
        launch();
        click(R.id.button2);
        assertShows("radar_teolo/6_BASE.jpg");
        click(R.id.imageView);
        assertShows("radar_teolo/5_BASE.jpg");
        click(R.id.button1);
        click(R.id.button1);
        assertShows("radar_teolo/1_BASE.jpg");
    }

    @Test
    public void sequenceShowsAFrameEvery950msUntilStopped() {
        launch();
        click(R.id.button3);
        assertEquals(activity.getString(R.string.stop), text(R.id.button3));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(949));
        assertShows("radar_teolo/1_BASE.jpg");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertShows("radar_teolo/6_BASE.jpg");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(950));
        assertShows("radar_teolo/5_BASE.jpg");
        click(R.id.button3);
        assertEquals(activity.getString(R.string.sequenza), text(R.id.button3));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertShows("radar_teolo/5_BASE.jpg");
        // a running sequence ends with the activity
        click(R.id.button3);
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertShows("radar_teolo/5_BASE.jpg");
    }

    @Test
    public void rangeButtonSwitchesRangeAndLabel() {
        launch();
        click(R.id.button4);
        assertEquals(activity.getString(R.string.km128), text(R.id.button4));
        assertShows("radar_teolo/1_250.jpg");
        click(R.id.button4);
        assertEquals(activity.getString(R.string.km250), text(R.id.button4));
        assertShows("radar_teolo/1_BASE.jpg");
    }

    @Test
    public void concordiaReplacesTeolo() {
        launch();
        select(R.id.concordia);
        assertTrue(item(R.id.concordia).isChecked());
        assertFalse(item(R.id.teolo).isChecked());
        assertShows("radar_concordia/1_BASE.jpg");
        click(R.id.button2);
        assertShows("radar_concordia/6_BASE.jpg");
    }

    @Test
    public void aboutShowsTheTextUntilChiudi() {
        launch();
        select(R.id.about);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        WebView web = (WebView) ((ViewGroup) dialog.findViewById(R.id.custom)).getChildAt(0);
        assertEquals(activity.getString(R.string.abouttext), shadowOf(web).getLastLoadData().data);
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void offlineDownloadsNothingAndKeepsItsDialog() {
        // No active network is set before launch, so the app shows its offline message instead of
        // downloading.
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(null);
        launch();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView message = dialog.findViewById(android.R.id.message);
        assertTrue(message.getText().toString().startsWith("Il dispositivo non è collegato ad Internet!"));
        // The dialog stays after back, and no image has been set.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        assertNull(shown());
    }

    @Test
    public void startAndStopTellAppIndexing() {
        launch();
        Action action = AppIndex.AppIndexApi.viewing;
        GoogleApiClient client = AppIndex.AppIndexApi.client;
        assertEquals(Action.TYPE_VIEW, action.type);
        assertEquals("ARPAVradar", action.object.name);
        assertTrue(client.isConnected());
        controller.pause().stop();
        assertNull(AppIndex.AppIndexApi.viewing);
        assertFalse(client.isConnected());
    }

    @Test
    public void serverOutOfReachShowsNothingAndClosesProgress() {
        // Stopping the server first makes every download fail. The test expects no image and no
        // dialog left showing.
        server.stop(0);
        launch();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shown());
    }

    @Test
    public void meteoShowsMapsWithPhrasesAndRadarComesBack() {
        atHour(10);
        launch();
        String[] phrases = activity.getResources().getStringArray(R.array.meteo9);
        select(R.id.meteo);
        assertEquals("Radar", item(R.id.meteo).getTitle().toString());
        assertFalse(item(R.id.teolo).isEnabled() || item(R.id.concordia).isEnabled());
        assertFalse(activity.findViewById(R.id.button3).isEnabled() || activity.findViewById(R.id.button4).isEnabled());
        assertShows("map_MV_1.png");
        assertEquals(phrases[1], text(R.id.textView));
        click(R.id.button1);
        assertShows("map_MV_6.png");
        assertEquals(phrases[6], text(R.id.textView));
        click(R.id.button2);
        click(R.id.button2);
        assertShows("map_MV_2.png");
        assertEquals(phrases[2], text(R.id.textView));

        // Selecting the item again returns to radar: the title is Meteo, the controls are enabled,
        // the phrase is cleared and frame 1 of Teolo is shown.
        select(R.id.meteo);
        assertEquals("Meteo", item(R.id.meteo).getTitle().toString());
        assertTrue(item(R.id.teolo).isEnabled() && item(R.id.concordia).isEnabled());
        assertTrue(activity.findViewById(R.id.button3).isEnabled() && activity.findViewById(R.id.button4).isEnabled());
        assertEquals("", text(R.id.textView));
        assertShows("radar_teolo/1_BASE.jpg");
    }

    @Test
    public void meteoPicksForecastAndFirstMapByHour() {
        // Each case is {local hour, phrase array, first map}. Before 9 the first map is 0, from 9
        // to 12 it is 1, and from 13 the phrases switch to meteo13 with map 0. A new activity is
        // launched for each case.
        int[][] cases = {{8, R.array.meteo9, 0}, {9, R.array.meteo9, 1}, {12, R.array.meteo9, 1}, {13, R.array.meteo13, 0}};
        for (int[] c : cases) {
            atHour(c[0]);
            launch();
            select(R.id.meteo);
            assertShows("map_MV_" + c[2] + ".png");
            assertEquals(activity.getResources().getStringArray(c[1])[c[2]], text(R.id.textView));
        }
    }

    @Test
    public void radarFromMapZeroShowsFrameOneAndWraps() {
        atHour(8);
        launch();
        select(R.id.meteo);
        select(R.id.meteo);
        assertShows("radar_teolo/1_BASE.jpg");
        click(R.id.button2);
        assertShows("radar_teolo/6_BASE.jpg");
    }
}
