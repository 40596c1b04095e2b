/*
 * Drives the settings screen by tapping its list rows, with a fake secondary storage mount so the
 * storage choice can be exercised. useDeviceWithCard must run before the screen opens: it replaces
 * the DeviceUtils inside the StorageUtils the test reads, so the SECONDARY_STORAGE variable
 * follows _cardPath. The tests then flip the analytics switch, pick locations in the selector
 * dialog and send media removed and mounted broadcasts. After each step they check TrackerService,
 * StorageUtils and the preference summary.
 */
package com.prilano.sport.library.settings;

import static com.prilano.sport.FreshApp.await;
import static com.prilano.sport.FreshApp.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.view.View;
import android.widget.ListView;

import com.prilano.sport.FreshApp;
import com.prilano.sport.MainApplication;
import com.prilano.sport.analytics.TrackerService;
import com.prilano.sport.utils.DeviceUtils;
import com.prilano.sport.utils.StorageLocation;
import com.prilano.sport.utils.StorageUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.function.Predicate;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();
    @Rule
    public final FreshApp app = new FreshApp();

    private StorageUtils _storage;
    /**
     * Read on every getEnv call, so setting it to null or back to the card path changes what the
     * device reports without building a new fake.
     */
    private String _cardPath;

    /** The device's environment names a secondary storage mount (the SD card) at _cardPath, or none. */
    private void useDeviceWithCard(File card) throws Exception {
        _cardPath = card == null ? null : card.getPath();
        if (card != null) {
            // Marks the card directory as mounted in Robolectric's environment.
            ShadowEnvironment.setExternalStorageState(card, Environment.MEDIA_MOUNTED);
        }
        // The graph gives StorageUtils only to its members: take the settings screen's own.
        _storage = new SettingsFragment()._storageUtils;
        // The original DeviceUtils is kept, so every other variable still comes from it.
        Field field = StorageUtils.class.getDeclaredField("_deviceUtils");
        field.setAccessible(true);
        final DeviceUtils device = (DeviceUtils) field.get(_storage);
        field.set(_storage, new DeviceUtils() {
            @Override
            public String getEnv(String name) {
                // EXTERNAL_STORAGE2 is forced to null, so SECONDARY_STORAGE is the only variable
                // naming a card.
                return "SECONDARY_STORAGE".equals(name) ? _cardPath : "EXTERNAL_STORAGE2".equals(name) ? null : device.getEnv(name);
            }
        });
    }

    private static ListView findList(View view) {
        return FreshApp.views(view, ListView.class).get(0);
    }

    /** Taps the first row whose item matches. */
    private static void tap(ListView list, Predicate<Object> row) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (row.test(list.getAdapter().getItem(i))) {
                // Passes the adapter's row view and position to the list as a user click would;
                // idling the looper then runs the work the click posted.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // No matching row fails the test.
        throw new AssertionError("no such row");
    }

    private SettingsFragment openSettings() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Idling lets the activity add its fragment to android.R.id.content before the lookup.
        shadowOf(Looper.getMainLooper()).idle();
        return (SettingsFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Opens the storage selector from the settings list and picks the first location that matches. */
    private static void chooseStorage(SettingsFragment settings, final boolean internal) throws Exception {
        final Preference storage = settings.findPreference("storage_location");
        tap(findList(settings.getView()), item -> item == storage);
        final StorageSelectorFragment selector = (StorageSelectorFragment) settings.getFragmentManager()
                .findFragmentByTag("storageSelectorFragmentTag");
        // The selector fills its adapter later; more than one entry means the card is listed
        // beside internal storage.
        await(() -> selector._storageAdapter.getCount() > 1);
        // The selector is a dialog, so its list is found under the dialog's window rather than the
        // fragment's view.
        tap(findList(selector.getDialog().getWindow().getDecorView()), item -> ((StorageLocation) item).isInternal() == internal);
        // Picking a location must dismiss the selector.
        assertNull(settings.getFragmentManager().findFragmentByTag("storageSelectorFragmentTag"));
    }

    private static boolean showsWritableCard(Preference storage) {
        // Matches a summary such as "SD card (12.5 GB)", which has a number and a space inside the
        // parentheses; "SD card (read only)" does not match.
        return storage.getSummary().toString().matches("SD card \\([0-9.,]+ .*\\)");
    }

    private static String volumeId(File card) throws Exception {
        // The first line of the card's .volumeid marker file.
        return Files.readAllLines(new File(card, "Android/data/com.prilano.sport/files/.volumeid").toPath()).get(0);
    }

    @Test
    public void analyticsSwitchAndStorageSelectorChangeWhatTrackerAndStorageRead() throws Exception {
        File card = _tmp.newFolder("card");
        useDeviceWithCard(card);
        TrackerService tracker = get(TrackerService.class);
        SettingsFragment settings = openSettings();
        ListView list = findList(settings.getView());

        final Preference analytics = settings.findPreference("analytics_enabled");
        // Tracking starts off, and each tap on the switch row toggles it.
        assertFalse(tracker.getTrackerEnabled());
        tap(list, item -> item == analytics);
        assertTrue(tracker.getTrackerEnabled());
        tap(list, item -> item == analytics);
        assertFalse(tracker.getTrackerEnabled());

        Preference storage = settings.findPreference("storage_location");
        // Before any choice, the internal volume is selected.
        assertEquals("internal", _storage.getSelectedLocationVolumeId());
        assertEquals("On device", storage.getSummary());
        chooseStorage(settings, false);
        assertEquals(volumeId(card), _storage.getSelectedLocationVolumeId());
        assertEquals(new File(card, "Android/data/com.prilano.sport/files"),
                _storage.getLocation(_storage.getSelectedLocationVolumeId()).getFile());
        assertTrue(showsWritableCard(storage));
    }

    @Test
    public void removedCardStaysSelectedReadOnlyUntilRemountedOrInternalIsChosen() throws Exception {
        File card = _tmp.newFolder("card");
        useDeviceWithCard(card);
        SettingsFragment settings = openSettings();
        Preference storage = settings.findPreference("storage_location");
        chooseStorage(settings, false);
        String id = volumeId(card);

        // The card leaves the environment before the removal broadcast, so the refresh that
        // follows no longer finds it.
        _cardPath = null;
        MainApplication.getAppContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_REMOVED, Uri.fromFile(card)));
        shadowOf(Looper.getMainLooper()).idle();
        // The card stays selected, shown as read only and still enabled, so another location can
        // still be chosen.
        assertEquals(id, _storage.getSelectedLocationVolumeId());
        assertEquals("SD card (read only)", storage.getSummary());
        assertTrue(storage.isEnabled());

        // The card's marker file gives it back its volume id.
        _cardPath = card.getPath();
        MainApplication.getAppContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(card)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(id, _storage.getSelectedLocationVolumeId());
        assertTrue(showsWritableCard(storage));

        chooseStorage(settings, true);
        assertEquals("internal", _storage.getSelectedLocationVolumeId());
        assertEquals("On device", storage.getSummary());
    }

    @Test
    public void withoutCardTheStorageChoiceIsHidden() throws Exception {
        useDeviceWithCard(null);
        // With no secondary mount, the storage preference is absent from the screen.
        assertNull(openSettings().findPreference("storage_location"));
    }
}
