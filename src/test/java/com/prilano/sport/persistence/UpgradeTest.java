/*
 * Checks that data stored by older releases survives the app's upgrade code. One test writes a
 * version 1 database by hand with the old folio and article schema. It then reads the rows back
 * through the model's DAOs, which use ApplicationOpenHelper. The other test signs a user in, sets
 * an older viewer version in UpgradePrefs and runs UpgradeHelper.upgradeViewer, counting ticket
 * writes.
 */
package com.prilano.sport.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import com.prilano.sport.FreshApp;
import com.prilano.sport.MainApplication;
import com.prilano.sport.TestServer;
import com.prilano.sport.entitlement.Entitlement;
import com.prilano.sport.entitlement.EntitlementService;
import com.prilano.sport.model.Article;
import com.prilano.sport.model.Folio;
import com.prilano.sport.utils.SharedPreferencesFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {
    @Rule
    public final FreshApp app = new FreshApp();

    /**
     * The folio table in its version 1 layout, keyed by localStorageId, with objects such as
     * localRoot stored as BLOBs.
     */
    private static final String OLD_FOLIO = "CREATE TABLE `folio` (`id` VARCHAR , `formatVersion` BLOB , `targetViewerVersion` BLOB , `orientation` VARCHAR , `isRightBinding` SMALLINT , `targetDimensions` BLOB , `downloadSize` BIGINT , `date` VARCHAR , `magazineTitle` VARCHAR , `folioNumber` VARCHAR , `description` TEXT , `subpath` VARCHAR , `filter` VARCHAR , `productId` VARCHAR , `isFree` SMALLINT , `landscapePreviewVersion` INTEGER , `portraitPreviewVersion` INTEGER , `issueId` VARCHAR , `price` VARCHAR , `entitlementType` VARCHAR , `subscriberId` VARCHAR , `subscriberType` VARCHAR , `folioScrollPosition` BLOB , `localStorageId` VARCHAR , `currentServerVersion` INTEGER , `installedVersion` INTEGER , `isInstalled` SMALLINT , `currentStateChangingOperation` VARCHAR , `tempFile` BLOB , `localRoot` BLOB , PRIMARY KEY (`localStorageId`) );";
    private static final String OLD_ARTICLE = "CREATE TABLE `article` (`articleScrollPosition` BLOB , `orientations` VARCHAR , `title` VARCHAR , `description` TEXT , `author` VARCHAR , `kicker` VARCHAR , `hasPhoto` SMALLINT , `hasVideo` SMALLINT , `hasAudio` SMALLINT , `hasSlideshow` SMALLINT , `isAdvertisement` SMALLINT , `hideFromToc` SMALLINT , `portraitPages` INTEGER , `landscapePages` INTEGER , `portraitSmoothScrolling` SMALLINT , `landscapeSmoothScrolling` SMALLINT , `targetDimensions` BLOB , `formatVersion` BLOB , `targetViewerVersion` BLOB , `portraitThumbnail` VARCHAR , `landscapeThumbnail` VARCHAR , `tocThumbnail` VARCHAR , `lastUpdated` VARCHAR , `alwaysDisplayOverlays` SMALLINT , `enableZooming` SMALLINT , `collectionData` TEXT , `index` INTEGER , `id` VARCHAR PRIMARY KEY , `folioId` VARCHAR , `section` VARCHAR , `downloadSize` BIGINT , `uncompressedSize` BIGINT , `md5` VARCHAR , `downloadPriority` VARCHAR , `currentServerVersion` INTEGER , `installedVersion` INTEGER , `isInstalled` SMALLINT , `currentStateChangingOperation` VARCHAR , `tempFile` BLOB , `localStorageId` VARCHAR , `localRoot` BLOB );";

    /**
     * Java serialization of an object, the form the old schema's BLOB columns such as localRoot
     * hold.
     */
    private static byte[] serialized(Object o) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(o);
        }
        return bytes.toByteArray();
    }

    private static SharedPreferences prefs(String name) {
        return FreshApp.get(SharedPreferencesFactory.class).getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    @Test
    public void versionOneDatabaseComesOutThroughTheModelAfterOnUpgrade() throws Exception {
        File rootA = new File("/old/library/folioA");
        File rootB = new File("/old/library/folioB");
        File path = MainApplication.getAppContext().getDatabasePath("com.prilano.sport.db");
        // A fresh app may have no databases directory, and openOrCreateDatabase needs the parent
        // to exist.
        path.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
        old.execSQL(OLD_FOLIO);
        old.execSQL(OLD_ARTICLE);
        String folioRow = "INSERT INTO `folio` (`localStorageId`, `id`, `magazineTitle`, `isFree`, `entitlementType`, `installedVersion`, `isInstalled`, `localRoot`) VALUES (?, ?, ?, ?, ?, ?, ?, ?);";
        // sample1 is free, installed at version 2 and has no entitlement type; sample2 is not
        // free, has entitlementType purchase, installedVersion -1 and isInstalled 0.
        old.execSQL(folioRow, new Object[] {"fA", "sample1", "Free issue", 1, null, 2, 1, serialized(rootA)});
        old.execSQL(folioRow, new Object[] {"fB", "sample2", "Priced issue", 0, "purchase", -1, 0, serialized(rootB)});
        old.execSQL("INSERT INTO `article` (`localStorageId`, `id`, `folioId`, `title`, `index`, `installedVersion`, `isInstalled`) VALUES (?, ?, ?, ?, ?, ?, ?);",
                new Object[] {"aA", "opening", "fA", "Opening", 0, 2, 1});
        // Marking the file as version 1 and closing it means the helper opens an old file and must
        // bring it up to date.
        old.setVersion(1);
        old.close();

        ApplicationOpenHelper helper = FreshApp.get(ApplicationOpenHelper.class);
        Folio a = Folio.getDao().queryForId("fA");
        Folio b = Folio.getDao().queryForId("fB");
        assertEquals("Free issue", a.getMagazineTitle());
        // The free, installed folio reads its download entitlement as free and its volume as
        // internal, and keeps the root that was stored.
        assertEquals("free", a.getDownloadEntitlementType());
        assertEquals("internal", a.getVolumeId());
        assertEquals(rootA, a.getRoot());
        // The uninstalled folio comes out with no entitlement type or volume, and its root is not
        // the one stored.
        assertNull(b.getDownloadEntitlementType());
        assertNull(b.getVolumeId());
        assertNotEquals(rootB, b.getRoot());
        // The article row is reached both through its folio and directly by its id.
        List<Article> articles = a.getArticles();
        assertEquals(1, articles.size());
        assertEquals("Opening", articles.get(0).getTitle());
        assertEquals("Opening", Article.getDao().queryForId("aA").getTitle());
        // 7 is the schema version the upgrade must reach.
        assertEquals(7, helper.getReadableDatabase().getVersion());
    }

    @Test
    public void viewerUpgradeFromBefore31_3KeepsTheSignedInUsersTicketValid() throws Exception {
        // Before the test changes it, the app has already stored its current viewer version here.
        assertEquals("32.4.0", prefs("UpgradePrefs").getString("oldViewerVersion", null));
        TestServer.start();
        EntitlementService entitlement = FreshApp.get(EntitlementService.class);
        // Signs in against the test server so there is a ticket to carry across the upgrade.
        assertTrue(entitlement.authenticate("reader@prilano.test", "sport2014", null));
        String ticket = entitlement.getTicket();
        SharedPreferences entitlementPrefs = prefs("EntitlementPrefs");
        AtomicInteger ticketWrites = new AtomicInteger();
        // Counts writes to the ticket key only. The local variable keeps the listener reachable,
        // since SharedPreferences holds its listeners weakly.
        SharedPreferences.OnSharedPreferenceChangeListener listener = (p, key) -> {
            if ("entitlementTicket".equals(key)) {
                ticketWrites.incrementAndGet();
            }
        };
        entitlementPrefs.registerOnSharedPreferenceChangeListener(listener);
        // Sets an older previous viewer version; commit writes it at once, so upgradeViewer reads
        // it.
        prefs("UpgradePrefs").edit().putString("oldViewerVersion", "31.2").commit();

        FreshApp.get(UpgradeHelper.class).upgradeViewer();
        // The upgrade stores the current version back.
        assertEquals("32.4.0", prefs("UpgradePrefs").getString("oldViewerVersion", null));
        // Ticket writes happen in the background. Exactly two are expected, and the final ticket
        // must be new yet still belong to the same signed-in user.
        FreshApp.await(() -> ticketWrites.get() >= 2);
        assertEquals(2, ticketWrites.get());
        assertNotNull(entitlement.getTicket());
        assertNotEquals(ticket, entitlement.getTicket());
        assertTrue(entitlement.isAuthenticated());
        assertEquals("reader@prilano.test", entitlement.getUserName());
        boolean ownsSample2 = false;
        // The entitlements held with the new ticket must still include the sample2 product.
        for (Entitlement e : entitlement.getEntitlements()) {
            ownsSample2 |= "com.prilano.sport.sample2".equals(e.productId);
        }
        assertTrue(ownsSample2);
    }
}
