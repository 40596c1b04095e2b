/*
 * Checks that analytics send nothing until the user accepts the library's opt-in prompt. It also
 * checks that a decline is stored and not asked again, and that the event context trims each part
 * by UTF-8 bytes. The prompt tests launch LibraryActivity against the stub server and answer the
 * dialog through ShadowDialog. They observe the tracker, the start and close monitor, and the
 * install flag in shared preferences.
 */
package com.prilano.sport.analytics;

import static com.prilano.sport.FreshApp.await;
import static com.prilano.sport.FreshApp.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;

import com.prilano.sport.FreshApp;
import com.prilano.sport.LibraryActivity;
import com.prilano.sport.MainApplication;
import com.prilano.sport.R;
import com.prilano.sport.TestServer;
import com.prilano.sport.utils.PreferencesService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    @Rule
    public final FreshApp app = new FreshApp();

    /**
     * The flag is false when it is absent, and it turns true once the install event has gone out
     * after the opt-in.
     */
    private static boolean installSent() {
        return MainApplication.getAppContext().getSharedPreferences("AnalyticsPrefs", Context.MODE_PRIVATE)
                .getBoolean("appInstalled", false);
    }

    /** The library's opt-in prompt, answered with the given button. */
    private static void answerPrompt(int button) {
        // The first idle lets the prompt show; the one after the click runs the work the answer
        // posts.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(prompt);
        assertTrue(prompt.isShowing());
        prompt.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eventsReachTheMeasurementOnlyAfterOptIn() throws Exception {
        TestServer.start();
        final TrackerService tracker = get(TrackerService.class);
        final AnalyticsAppStartCloseMonitor monitor = get(AnalyticsAppStartCloseMonitor.class);
        ActivityController<LibraryActivity> library = Robolectric.buildActivity(LibraryActivity.class).setup();

        // The library started, but nothing went to the measurement before the answer.
        assertFalse(tracker.trackFolioEndOfArticleReached());
        assertTrue(monitor.getStartedActivitiesList().isEmpty());
        assertFalse(installSent());

        answerPrompt(DialogInterface.BUTTON_POSITIVE);
        // Accepting the prompt turns the tracker on at once; the session and install event arrive
        // later, hence the await.
        assertTrue(tracker.getTrackerEnabled());
        // ANALYTICS_ENABLED starts the measurement's session; APP_START and APP_INSTALL follow through send().
        await(() -> monitor.getStartedActivitiesList().contains("LibraryActivity") && installSent());
        assertTrue(tracker.trackFolioEndOfArticleReached());

        // The last activity stopping closes the session.
        library.pause().stop();
        // The monitor's list empties once the library activity has stopped.
        await(() -> monitor.getStartedActivitiesList().isEmpty());
    }

    @Test
    public void declinedPromptKeepsTrackingOffAndIsNotAskedAgain() throws Exception {
        TestServer.start();
        TrackerService tracker = get(TrackerService.class);
        Robolectric.buildActivity(LibraryActivity.class).setup();
        answerPrompt(DialogInterface.BUTTON_NEGATIVE);

        // A decline is stored as an explicit FALSE, not left unset, which is what keeps the prompt
        // from being asked again.
        assertEquals(Boolean.FALSE, get(PreferencesService.class).getBoolean(R.string.tracker_preference_key));
        assertFalse(tracker.getTrackerEnabled());
        assertFalse(tracker.trackFolioEndOfArticleReached());

        // The answered dialog is compared by identity after the second launch, so any new prompt
        // would fail the check.
        AlertDialog answered = (AlertDialog) ShadowDialog.getLatestDialog();
        Robolectric.buildActivity(LibraryActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog() == answered);
    }

    @Test
    public void eventContextTrimsEachPartToItsByteBudgetOnWholeCharacters() {
        TrackEvent event = new TrackEvent(TrackEventType.FOLIO_OVERLAY_START);
        // 2-byte letters: 27 bytes hold 13 of them.
        event.folioName = "ééééééééééééééééééé";
        // 3-byte signs: 25 bytes hold 8; 4-byte (surrogate pair) emoji: 3 bytes hold none.
        event.stackTitle = "€€€€€€€€€€€€";
        event.screenId = "\uD83D\uDE00\uD83D\uDE00";
        // Mixed: 25 bytes = 'a' (1) + 6 emoji (24), the seventh would split.
        event.overlayName = "a\uD83D\uDE00\uD83D\uDE00\uD83D\uDE00\uD83D\uDE00\uD83D\uDE00\uD83D\uDE00\uD83D\uDE00";
        // The parts follow the short event name in the order folio name, stack title, screen id,
        // overlay name, each after " | ". A part trimmed to nothing still keeps its separator,
        // which is why the expected text has a doubled space.
        String shortName = event.eventTypes.get(0).getShortEventName();
        assertEquals(shortName + " | ééééééééééééé | €€€€€€€€ |  | a"
                + "\uD83D\uDE00\uD83D\uDE00\uD83D\uDE00\uD83D\uDE00\uD83D\uDE00\uD83D\uDE00",
                AnalyticsEventHelper.getEventContext(event));
    }
}
