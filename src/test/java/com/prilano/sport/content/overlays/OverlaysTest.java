/*
 * Opens the sample1 folio in FolioActivity through FreshApp.reader, finds overlays by their data
 * id, and drives them with synthetic touches. Time moves forward only through idle, which advances
 * the paused main looper's clock, so timer-based behaviour such as slideshows and playback
 * progress is deterministic. ShadowMediaPlayer fakes all media, and its create listener collects
 * each player so the audio test can check the real MediaPlayer behind an overlay. Every gesture
 * ends with idle time, so posted click and state handlers have run before the test looks.
 */
package com.prilano.sport.content.overlays;

import static com.prilano.sport.FreshApp.await;
import static com.prilano.sport.FreshApp.touch;
import static com.prilano.sport.FreshApp.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.prilano.sport.FreshApp;
import com.prilano.sport.R;
import com.prilano.sport.content.AssetView;
import com.prilano.sport.content.delegates.IPlayable;
import com.prilano.sport.content.overlays.web.WebOverlayView;
import com.prilano.sport.folioview.FolioActivity;
import com.prilano.sport.folioview.view.ScrollView2D;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Each overlay of the sample folio comes up in the reader and answers its interaction. */
@RunWith(RobolectricTestRunner.class)
public class OverlaysTest {
    @Rule
    public final FreshApp app = new FreshApp();
    /**
     * The create listener fills this list in creation order, so the audio test expects exactly one
     * entry.
     */
    private final List<MediaPlayer> _players = new ArrayList<MediaPlayer>();

    @Before
    public void media() {
        // The host has no decoder: every sample clip plays as one minute of media.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 10));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> _players.add(player));
    }

    @Test
    public void buttonsChangeTheScoreboardState() throws Exception {
        // The nav target picks where the reader opens; the scoreboard and its buttons are looked
        // up in that view.
        FolioActivity activity = open("navto://raster").get();
        MultiStateOverlayView scoreboard = overlay(activity, MultiStateOverlayView.class, "scoreboard");
        ButtonOverlayView home = overlay(activity, ButtonOverlayView.class, "btn-home");
        ButtonOverlayView away = overlay(activity, ButtonOverlayView.class, "btn-away");
        // The two buttons act as a pair: exactly one is pressed, and it matches the scoreboard's
        // shown state.
        await(() -> "home".equals(shownState(scoreboard)) && home.isPressed() && !away.isPressed());

        tap(activity, away);
        await(() -> "away".equals(shownState(scoreboard)) && away.isPressed() && !home.isPressed());
        tap(activity, home);
        await(() -> "home".equals(shownState(scoreboard)) && home.isPressed() && !away.isPressed());
        // A 150 px leftward drag over the scoreboard moves it to the next state, and the matching
        // button follows.
        swipe(activity, scoreboard, -150, 0);
        await(() -> "away".equals(shownState(scoreboard)) && away.isPressed());
    }

    @Test
    public void slideshowAdvancesAndItsButtonsPickASlide() throws Exception {
        FolioActivity activity = open("navto://raster#1").get();
        MultiStateOverlayView gallery = overlay(activity, MultiStateOverlayView.class, "gallery");
        await(() -> "s1".equals(shownState(gallery)));
        // 3100 ms of looper time carries the slideshow to its next slide. After the dot's tap,
        // 7000 ms more with no change shows the show has stopped.
        idle(3100);
        await(() -> "s2".equals(shownState(gallery)));

        // The dot's tap is the dot's alone (the gallery's own tap would move on), and it stops the show.
        ButtonOverlayView dot = overlay(activity, ButtonOverlayView.class, "gallery-button-s1");
        tap(activity, dot);
        await(() -> "s1".equals(shownState(gallery)) && dot.isPressed());
        idle(7000);
        assertEquals("s1", shownState(gallery));
    }

    @Test
    public void videoPlaysInlineAndFullscreen() throws Exception {
        FolioActivity activity = open("navto://raster#1").get();
        VideoOverlayView clip = overlay(activity, VideoOverlayView.class, "clip");
        CustomVideoView inline = (CustomVideoView) clip.findViewById(R.id.inline_video_view);
        tap(activity, clip);
        await(() -> inline.getState() == CustomVideoView.State.PLAYING);
        // One second of looper time must advance the inline player's position past zero.
        idle(1000);
        int progress = inline.getProgress();
        assertTrue(progress > 0);

        // The clip is tapped again before the fullscreen button is tapped. The button must be on
        // screen, because swipe asserts that the view has a visible rectangle.
        tap(activity, clip);
        tap(activity, clip.findViewById(R.id.btnFullscreen));
        // Robolectric only records the started activity, so the test builds
        // FullscreenVideoActivity itself from the recorded intent.
        Intent fullscreen = shadowOf(activity).getNextStartedActivity();
        assertEquals(FullscreenVideoActivity.class.getName(), fullscreen.getComponent().getClassName());
        assertTrue(inline.getState() != CustomVideoView.State.PLAYING);
        FullscreenVideoActivity player = Robolectric.buildActivity(FullscreenVideoActivity.class, fullscreen).setup().get();
        CustomVideoView video = (CustomVideoView) player.findViewById(R.id.video_fullscreen_video);
        // The fullscreen player resumes no earlier than the inline position, so playback carries
        // on instead of restarting.
        await(() -> video.getState() == CustomVideoView.State.PLAYING && video.getProgress() >= progress);
    }

    @Test
    public void audioKeepsPlayingInTheBackgroundService() throws Exception {
        ActivityController<FolioActivity> reader = open("navto://raster#1");
        AudioOverlayView chant = overlay(reader.get(), AudioOverlayView.class, "chant");
        tap(reader.get(), chant);
        // Exactly one player must exist and be playing before the reader is torn down.
        await(() -> chant.getPlayDelegate().getPlayState() == IPlayable.PlayState.PLAYING && _players.size() == 1 && _players.get(0).isPlaying());
        Application app = RuntimeEnvironment.getApplication();
        Intent service = shadowOf(app).getNextStartedService();
        // Other started services are skipped until the intent for BackgroundAudioService appears.
        while (service != null && !new ComponentName(app, BackgroundAudioService.class).equals(service.getComponent())) {
            service = shadowOf(app).getNextStartedService();
        }
        assertNotNull(service);

        // Even after the reader is destroyed, the same player keeps playing, and its position
        // moves with looper time.
        reader.pause().stop().destroy();
        MediaPlayer player = _players.get(0);
        int position = player.getCurrentPosition();
        idle(1000);
        assertTrue(player.isPlaying() && player.getCurrentPosition() > position);

        // Robolectric does not run started services, so the service is created from the recorded
        // intent with start id 1.
        BackgroundAudioService notifier = Robolectric.buildService(BackgroundAudioService.class, service).create().startCommand(0, 1).get();
        assertNotNull(shadowOf(notifier).getLastForegroundNotification());
        // Headphones unplugged: the manifest's media receiver pauses it; the notification's toggle plays on.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        // The idle lets the receiver handle the noisy broadcast.
        idle(100);
        assertFalse(player.isPlaying());
        // The notification's actions are delivered by calling onStartCommand directly, with start
        // ids following the first.
        notifier.onStartCommand(new Intent("TOGGLE_BACKGROUND_AUDIO"), 0, 2);
        assertTrue(player.isPlaying());
        notifier.onStartCommand(new Intent("STOP_BACKGROUND_AUDIO"), 0, 3);
        // Stopping resets the overlay's play delegate and makes the service stop itself.
        assertEquals(IPlayable.PlayState.RESET, chant.getPlayDelegate().getPlayState());
        assertTrue(shadowOf(notifier).isStoppedBySelf());
    }

    @Test
    public void oneMediaPlaysAtATime() throws Exception {
        FolioActivity activity = open("navto://raster#1").get();
        AudioOverlayView chant = overlay(activity, AudioOverlayView.class, "chant");
        VideoOverlayView clip = overlay(activity, VideoOverlayView.class, "clip");
        CustomVideoView video = (CustomVideoView) clip.findViewById(R.id.inline_video_view);
        tap(activity, chant);
        await(() -> chant.getPlayDelegate().getPlayState() == IPlayable.PlayState.PLAYING);
        tap(activity, clip);
        await(() -> video.getState() == CustomVideoView.State.PLAYING);
        // Starting the video pauses the audio, and starting the audio again stops the video, so at
        // most one of them plays.
        assertEquals(IPlayable.PlayState.PAUSED, chant.getPlayDelegate().getPlayState());
        tap(activity, chant);
        await(() -> chant.getPlayDelegate().getPlayState() == IPlayable.PlayState.PLAYING && video.getState() != CustomVideoView.State.PLAYING);
    }

    @Test
    public void sequencePanAndScrollableFrameRespond() throws Exception {
        FolioActivity activity = open("navto://pdf").get();
        ImageSequenceOverlayView badge = overlay(activity, ImageSequenceOverlayView.class, "badge");
        Set<Integer> frames = new HashSet<Integer>();
        // Each round gives 50 ms of looper time plus 10 ms of real sleep for frame decoding, for
        // up to 400 rounds, until frames 0 to 3 have all been seen.
        for (int i = 0; i < 400 && frames.size() < 4; i++) {
            idle(50);
            Thread.sleep(10);
            frames.add(frame(badge));
        }
        assertTrue(frames.containsAll(Arrays.asList(0, 1, 2, 3)));
        tap(activity, badge);
        int stopped = -1;
        // Sampling stops once two readings about 700 ms apart agree, for at most 20 rounds, and
        // that agreed frame must then hold.
        for (int i = 0; i < 20 && stopped != frame(badge); i++) {
            // A frame decoded as the tap came still lands; then the sequence stays.
            stopped = frame(badge);
            idle(600);
            Thread.sleep(100);
        }
        assertEquals(stopped, frame(badge));
        int still = stopped;
        // A drag over the stopped sequence must move it to a different frame.
        swipe(activity, badge, -60, 0);
        await(() -> frame(badge) != still);

        // The roster's scroll view is the grandparent of the player-1 image overlay.
        ScrollView2D roster = (ScrollView2D) overlay(activity, ImageOverlayView.class, "player-1").getParent().getParent();
        swipe(activity, roster, 0, -100);
        // Dragging up by 100 px must scroll the roster down.
        assertTrue(roster.getScrollY() > 0);

        ScrollView2D pan = null;
        // The last scroll view whose content starts with an AssetView is taken. If there is none,
        // pan stays null and the next line throws.
        for (ScrollView2D view : views(activity.getWindow().getDecorView(), ScrollView2D.class)) {
            pan = view.getContentView().getChildAt(0) instanceof AssetView ? view : pan;
        }
        View picture = pan.getContentView();
        int x = pan.getScrollX(), y = pan.getScrollY();
        // The pan picture is hidden until the first tap shows it.
        assertEquals(View.INVISIBLE, picture.getVisibility());
        tap(activity, pan);
        assertEquals(View.VISIBLE, picture.getVisibility());
        swipe(activity, pan, -60, -40);
        assertTrue(pan.getScrollX() > x && pan.getScrollY() > y);
    }

    @Test
    public void webOverlayLoads() throws Exception {
        // With no nav target, the reader opens at its default place.
        FolioActivity activity = open(null).get();
        WebOverlayView scores = overlay(activity, WebOverlayView.class, "scores");
        await(() -> scores.getVisibility() == View.VISIBLE);
        assertTrue(shadowOf(scores).getLastLoadedUrl().endsWith("sample1/html/web/scores.html"));
    }

    // Helpers

    private static ActivityController<FolioActivity> open(String navTo) throws Exception {
        // The reader loads the sample1 folder straight from the stubs; no server copy is involved.
        return FreshApp.reader(new File("stubs/server/content/sample1"), navTo);
    }

    private static void idle(long ms) {
        // idleFor moves the paused looper's clock forward and runs every task that falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static <T extends View> T overlay(Activity activity, Class<T> type, String id) {
        for (T view : views(activity.getWindow().getDecorView(), type)) {
            // The match is on the overlay data's id, and the first view of the type that matches
            // wins.
            if (view instanceof IOverlayView && id.equals(((IOverlayView) view).getData().id)) {
                return view;
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " " + id);
    }

    private static String shownState(MultiStateOverlayView view) {
        String shown = null;
        for (StateView state : views(view, StateView.class)) {
            if (state.getVisibility() == View.VISIBLE) {
                // More than one visible state view fails the test, so a state counts only when it
                // is shown alone.
                assertEquals(null, shown);
                shown = state.getName();
            }
        }
        return shown;
    }

    private static int frame(ImageSequenceOverlayView view) {
        try {
            // The current frame is read by reflection from the private _shownFrame field.
            Field shown = ImageSequenceOverlayView.class.getDeclaredField("_shownFrame");
            shown.setAccessible(true);
            return shown.getInt(view);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Drags from the view's centre by dx, dy (a tap when both are 0). */
    private static void swipe(Activity activity, View view, float dx, float dy) {
        Rect shown = new Rect();
        assertTrue(view.getGlobalVisibleRect(shown));
        float x = shown.exactCenterX(), y = shown.exactCenterY();
        // All events of one gesture share this down time, which is how they form a single gesture.
        long down = SystemClock.uptimeMillis();
        touch(activity, down, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, x, y);
        // A drag moves in ten steps 20 ms apart, each a tenth of the distance; dx of -150 gives
        // steps of -15 px. A tap sends no moves.
        for (int i = 1; i <= 10 && (dx != 0 || dy != 0); i++) {
            idle(20);
            touch(activity, down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10);
        }
        idle(50);
        touch(activity, down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x + dx, y + dy);
        // The 400 ms after the release let the click and state handlers posted by the gesture run.
        idle(400);
    }

    private static void tap(Activity activity, View view) {
        swipe(activity, view, 0, 0);
    }
}
