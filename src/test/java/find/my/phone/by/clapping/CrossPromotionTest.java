/*
 * Checks the AdsIcon and AdsDialog cross-promotion ads from loading to click. Each test launches
 * the app, loads an ad, clicks its views and then checks the dialog text, the started intent, the
 * click log file and the events that one shared listener records. Loads finish in the background,
 * so the tests wait on them with Host.waitFor. That call keeps advancing the main looper and
 * sleeping until a condition holds or about ten seconds pass. Two tests make loading fail, one by
 * pointing the HTTP proxy port at a port where nothing listens and one by removing the active
 * network.
 */
package find.my.phone.by.clapping;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.solritia.appacheads.AdsDialog;
import com.solritia.appacheads.AdsIcon;
import com.solritia.appacheads.SolriTiaAdsListener;

import org.junit.Test;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Job 5: the cross-promotion ad of com.solritia.appacheads, served by the stand-in. */
public class CrossPromotionTest extends AppTestBase {
    /**
     * Events in the order the listener heard them; JUnit makes a new test instance for each test
     * method, so every test starts with an empty list.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Listener that only records; tests compare events.toString(), for example "[failed, failed]"
     * after two failed loads.
     */
    private final SolriTiaAdsListener recorder = new SolriTiaAdsListener() {
        @Override
        public void onAdLoaded() {
            events.add("loaded");
        }

        @Override
        public void onAdClosed() {
            events.add("closed");
        }

        @Override
        public void onFailed() {
            events.add("failed");
        }
    };

    /**
     * True only when the click log exists and holds a line equal to the given text; a missing file
     * counts as no click, so this can be polled with Host.waitFor before anything has been
     * written.
     */
    private static boolean clicked(String line) throws Exception {
        return AdServerStandIn.CLICK_LOG.exists() && Files.readAllLines(AdServerStandIn.CLICK_LOG.toPath()).contains(line);
    }

    @Test
    public void theStartScreenIconOpensTheAdAndReportsTheClick() throws Exception {
        launch(true);
        StartFragment start = (StartFragment) fragment("startFragment");
        // The icon loads asynchronously; waitFor polls isLoaded up to 200 times, each with 50 ms
        // of looper time and a 50 ms sleep.
        assertTrue(Host.waitFor(() -> start.mIconSolritia.isLoaded()));
        assertEquals(View.VISIBLE, view(R.id.textViewIcon).getVisibility());
        // The casts fail unless the icon view holds a bitmap drawable, so this also checks that
        // the loaded image was set.
        assertNotNull(((BitmapDrawable) ((ImageView) view(R.id.imageViewIconAD)).getDrawable()).getBitmap());

        click(R.id.imageViewIconAD);
        View dialog = dialogView("tag");
        assertEquals("Try our puzzle game", ((TextView) dialog.findViewById(R.id.adCaption)).getText().toString());
        click(dialog.findViewById(R.id.adOpen));
        Intent open = nextStarted();
        assertEquals("https://play.google.com/store/apps/details?id=example.puzzle", open.getDataString());
        // The expected log line is the screen name and the app's Solritia_ID string joined by one
        // space.
        assertTrue(Host.waitFor(() -> clicked("startscreen " + activity.getString(R.string.Solritia_ID))));
    }

    @Test
    public void closingTheAdTellsTheListener() throws Exception {
        launch(true);
        StartFragment start = (StartFragment) fragment("startFragment");
        assertTrue(Host.waitFor(() -> start.mIconSolritia.isLoaded()));
        // The listener is set only after the load finished, so the only event expected is the
        // close, not a loaded event.
        start.mIconSolritia.setListener(recorder);
        click(R.id.imageViewIconAD);
        click(((DialogFragment) fragment("tag")).getDialog().findViewById(R.id.adClose));
        assertEquals("[closed]", events.toString());
        // Closing also removes the dialog fragment from the fragment manager.
        assertNull(fragment("tag"));
    }

    @Test
    public void theGamesDialogLoadsShowsAndReports() throws Exception {
        launch(true);
        AdsDialog ad = new AdsDialog();
        ad.setListener(recorder);
        ad.LoadAd("clap", activity);
        assertTrue(Host.waitFor(() -> ad.isLoaded()));
        // Here the listener is set before LoadAd, so the finished load is reported as a loaded
        // event.
        assertEquals("[loaded]", events.toString());
        ad.show(activity.getSupportFragmentManager(), "games");
        // Runs the pending fragment transaction so getDialog returns the shown dialog.
        Host.idle();
        View dialog = ad.getDialog().getWindow().getDecorView();
        assertEquals("Try our puzzle game", ((TextView) dialog.findViewById(R.id.adCaption)).getText().toString());
        click(dialog.findViewById(R.id.adOpen));
        assertTrue(Host.waitFor(() -> clicked("games clap")));
    }

    @Test
    public void aFailedRequestToTheAdServerTellsTheListener() throws Exception {
        launch(true);
        // The current proxy port is kept so the finally block can put it back for later tests.
        String serverPort = System.getProperty("http.proxyPort");
        // Binding to port 0 gets a free port, and closing the socket leaves that port with nothing
        // listening, so the ad requests fail to connect.
        try (ServerSocket nobody = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(nobody.getLocalPort()));
        }
        try {
            AdsDialog games = new AdsDialog();
            games.setListener(recorder);
            games.LoadAd("clap", activity);
            AdsIcon icon = new AdsIcon();
            icon.setListener(recorder);
            icon.LoadAd(activity.getString(R.string.Solritia_ID), activity);
            // Both loads report to the same recorder, so two events are awaited; on timeout the
            // message shows what was heard.
            assertTrue(events.toString(), Host.waitFor(() -> events.size() == 2));
            assertEquals("[failed, failed]", events.toString());
        } finally {
            System.setProperty("http.proxyPort", serverPort);
        }
    }

    @Test
    public void withoutNetworkTheListenerHearsOfTheFailure() throws Exception {
        launch(true);
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, LoadAd reports the failure at once, which is why the next
        // assertion is made without waiting.
        shadowOf(cm).setActiveNetworkInfo(null);
        AdsDialog ad = new AdsDialog();
        ad.setListener(recorder);
        ad.LoadAd("clap", activity);
        assertEquals("[failed]", events.toString());
        assertFalse(ad.isLoaded());
    }
}
