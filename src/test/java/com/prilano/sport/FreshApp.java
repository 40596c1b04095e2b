/*
 * Wraps each test, and offers helpers for waiting, finding views, touching, opening the reader and
 * copying folders. before() requires exactly one database helper use, the current app's. It then
 * clears cached DAOs and gives external storage a mounted state and free space. after() stops
 * background audio, waits for background work to wind down and releases the database. await is the
 * tests' way to sync: it advances the main looper's clock in steps and lets real background
 * threads run between them.
 */
package com.prilano.sport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.prilano.sport.content.MediaPlaybackManager;
import com.prilano.sport.folioview.FolioActivity;
import com.prilano.sport.folioview.controller.NavigationController;
import com.prilano.sport.library.operation.FolioArchive;
import com.prilano.sport.library.operation.FolioDownload;
import com.prilano.sport.library.operation.FolioUpdate;
import com.prilano.sport.library.operation.SectionDownload;
import com.prilano.sport.library.operation.SectionUpdate;
import com.prilano.sport.model.Article;
import com.prilano.sport.model.Folio;
import com.prilano.sport.model.OtherFolioPart;
import com.prilano.sport.model.Section;
import com.prilano.sport.model.Subscription;
import com.prilano.sport.persistence.ApplicationOpenHelper;
import com.prilano.sport.utils.concurrent.BackgroundExecutor;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Each test's app on a device with mounted storage and free space, and on its own database: the app keeps one
 * database helper a process (OpenHelperManager, ApplicationOpenHelper's count), its DAOs and the background
 * audio in statics, which Robolectric's sandbox would carry into the next test's app.
 */
public class FreshApp extends ExternalResource {
    @Override
    protected void before() throws Throwable {
        // Each app's graph takes the helper once; more means an earlier app's helper (and database) is shared.
        Object helpers = field(OpenHelperManager.class, "instanceCount").get(null);
        // The static int is read back as an Integer. On any count but one, the database is
        // released first so the failure does not spill into later tests.
        if (!Integer.valueOf(1).equals(helpers)) {
            releaseDatabase();
            throw new IllegalStateException(helpers + " database helper users: an earlier test started the app without FreshApp");
        }
        forgetDaos();
        File storage = MainApplication.getAppContext().getExternalFilesDir(null);
        ShadowEnvironment.setExternalStorageState(storage, Environment.MEDIA_MOUNTED);
        // Registers the storage directory with 100000 blocks, 50000 free and 50000 available, so
        // free-space checks pass.
        ShadowStatFs.registerStats(storage, 100000, 50000, 50000);
    }

    @Override
    protected void after() {
        try {
            // The manager keeps the background audio in a static: stopped here, not heard in the next test.
            if (field(MediaPlaybackManager.class, "_backgroundAudioPlayable").get(null) != null) {
                get(MediaPlaybackManager.class).setBackgroundAudioPlayable(null);
            }
            // Reads the executor that the graph's BackgroundExecutor holds, to see how many of its
            // threads are busy.
            ThreadPoolExecutor background = (ThreadPoolExecutor) field(BackgroundExecutor.class, "_instance")
                    .get(get(BackgroundExecutor.class));
            // Polls at most 400 times at 50 ms each, 20 s in all, then goes on even if work is
            // still running.
            for (int i = 0; i < 400 && background.getActiveCount() > 0; i++) {
                Thread.sleep(50);
            }
            // Comes after the wait, so background work has a chance to finish with the database
            // first.
            releaseDatabase();
        } catch (Exception e) {
            // after() cannot throw checked exceptions, so reflection failures are wrapped.
            throw new RuntimeException(e);
        }
    }

    public static <T> T get(Class<T> type) {
        return MainApplication.getApplication().getApplicationGraph().get(type);
    }

    /** Runs the main looper, 50 ms of its clock at a time, until the condition holds, at most 20 s. */
    public static void await(Callable<Boolean> condition) throws Exception {
        await("the condition", condition);
    }

    public static void await(String what, Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 400; i++) {
            // Advances the main looper's clock by 50 ms, running whatever falls due, before each
            // check.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.call()) {
                return;
            }
            // Gives background threads real time between steps; 400 rounds mean 20 s of looper
            // clock and about as much wall time.
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** The view and its descendants of the given type, in drawing order. */
    public static <T extends View> List<T> views(View view, Class<T> type) {
        List<T> found = new ArrayList<T>();
        // A view is listed before its descendants, and children in index order.
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) view).getChildAt(i), type));
            }
        }
        return found;
    }

    public static void touch(Activity activity, long down, long time, int action, float x, float y) {
        // The last argument is metaState 0. The event is recycled after dispatch, so the activity
        // must not keep it.
        MotionEvent event = MotionEvent.obtain(down, time, action, x, y, 0);
        activity.dispatchTouchEvent(event);
        event.recycle();
    }

    /** The reader over an unpacked folio folder, moved by the given link when there is one. */
    public static ActivityController<FolioActivity> reader(File folder, String navTo) {
        Intent intent = new Intent().putExtra("folio_dir", Uri.fromFile(folder.getAbsoluteFile()));
        ActivityController<FolioActivity> reader = Robolectric.buildActivity(FolioActivity.class, intent).setup();
        // Lets the reader's setup run for 500 ms of looper clock, and then navigation for 1000 ms
        // more.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        if (navTo != null) {
            get(NavigationController.class).handleNavToUri(Uri.parse(navTo));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        }
        return reader;
    }

    /** Copies a folder with all it holds. */
    public static void copy(File from, File to) throws Exception {
        to.mkdirs();
        // from must be an existing directory, since listFiles gives null otherwise; Files.copy
        // fails if a target file already exists.
        for (File file : from.listFiles()) {
            if (file.isDirectory()) {
                copy(file, new File(to, file.getName()));
            } else {
                Files.copy(file.toPath(), new File(to, file.getName()).toPath());
            }
        }
    }

    private static void releaseDatabase() throws Exception {
        // Each release drops one use of ORMLite's shared helper, which is cleared once its count
        // reaches zero; there are at most 100 releases.
        for (int i = 0; i < 100 && field(OpenHelperManager.class, "helper").get(null) != null; i++) {
            OpenHelperManager.releaseHelper();
        }
        ((AtomicInteger) field(ApplicationOpenHelper.class, "_instanceCount").get(null)).set(0);
        forgetDaos();
    }

    private static void forgetDaos() throws Exception {
        for (Class<?> type : new Class<?>[] {Folio.class, Section.class, Article.class, OtherFolioPart.class,
                Subscription.class, FolioDownload.class, FolioUpdate.class, FolioArchive.class,
                SectionDownload.class, SectionUpdate.class}) {
            // Clears each class's static _dao so the next app builds its DAOs on its own database.
            field(type, "_dao").set(null, null);
        }
    }

    private static Field field(Class<?> type, String name) throws Exception {
        // getDeclaredField sees only fields the class itself declares, not inherited ones.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
