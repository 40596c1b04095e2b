/*
 * Drives the library activity against the test server. It checks sign-in through the dialog,
 * sign-out, and their effect on the priced folio's entitlement and download state. It also checks
 * that tapping the priced cover ends in the billing-unavailable alert, with the folio still for
 * sale. Each test starts with startLibrary and waits with FreshApp.await, taking a null current
 * state-changing operation to mean the model or folio has settled.
 */
package com.prilano.sport;

import static com.prilano.sport.FreshApp.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.prilano.sport.library.CoverView;
import com.prilano.sport.library.model.LibraryModel;
import com.prilano.sport.model.Folio;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Sign in from the sign-in dialog and sign out; buying the priced folio. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Product id of the priced folio, whose cover shows Sample Issue 2.
     */
    private static final String PRICED = "com.prilano.sport.sample2";

    /**
     * Gives each test a fresh database and mounted storage.
     */
    @Rule
    public final FreshApp app = new FreshApp();

    @Test
    public void signInFromDialogAppliesEntitlementsAndSignOutClearsThem() throws Exception {
        LibraryActivity activity = startLibrary();
        LibraryModel model = model();
        Dialog dialog = openSignIn(activity);
        TextView error = (TextView) dialog.findViewById(R.id.error_list);

        // A wrong password must fail with signin_failed, and the dialog stays open for another
        // try.
        submit(dialog, "reader@prilano.test", "wrong");
        await("the dialog's error", () -> activity.getString(R.string.signin_failed).equals(error.getText().toString())
                && model.getCurrentStateChangingOperation() == null);
        assertFalse(model.isSignedIn());
        assertTrue(dialog.isShowing());

        submit(dialog, "reader@prilano.test", "sport2014");
        // Signing in as this account makes the priced folio's entitlement type integrator, which
        // allows download, and removes the dialog fragment.
        await("signed in with entitlements", () -> model.isSignedIn() && "integrator".equals(folio(PRICED).getEntitlementType())
                && activity.getFragmentManager().findFragmentByTag("authDialog") == null);
        assertTrue(folio(PRICED).canDownload());
        View signInLine = activity.findViewById(R.id.library_info_view);
        await("the sign-in line hidden", () -> signInLine.getVisibility() == View.GONE);

        model.signOut();
        // Sign-out must undo all of it: the entitlement type goes back to an empty string,
        // download is refused, and the sign-in line shows again.
        await("signed out", () -> !model.isSignedIn() && model.getCurrentStateChangingOperation() == null
                && signInLine.getVisibility() == View.VISIBLE);
        assertEquals("", folio(PRICED).getEntitlementType());
        assertFalse(folio(PRICED).canDownload());
    }

    @Test
    public void buyingThePricedFolioEndsUnpaidAndSaysSo() throws Exception {
        LibraryActivity activity = startLibrary();
        View root = activity.getWindow().getDecorView();
        await("the priced cover", () -> cover(root, "Sample Issue 2") != null);
        CoverView cover = cover(root, "Sample Issue 2");
        // The button shows the price before the tap and, since the purchase fails, still shows it
        // afterwards.
        assertEquals("$1.99", ((TextView) cover.findViewById(R.id.cover_button)).getText().toString());

        cover.performClick();
        String unavailable = activity.getString(R.string.alert_billing_unavailable);
        await("the billing alert", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()
                && unavailable.equals(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString()));
        // The alert can appear before the purchase operation ends, so the folio is checked only
        // once it has ended.
        await("the purchase to end", () -> folio(PRICED).getCurrentStateChangingOperation() == null);
        Folio folio = folio(PRICED);
        // Having no entitlement may show as either null or empty.
        assertTrue(folio.getEntitlementType() == null || folio.getEntitlementType().isEmpty());
        assertTrue(folio.canPurchase());
        assertFalse(folio.canDownload());
        assertEquals("$1.99", ((TextView) cover.findViewById(R.id.cover_button)).getText().toString());
    }

    @Test
    public void signInDialogTellsAMissingPasswordAndAnUnreachableServerApart() throws Exception {
        LibraryActivity activity = startLibrary();
        LibraryModel model = model();
        Dialog dialog = openSignIn(activity);
        TextView error = (TextView) dialog.findViewById(R.id.error_list);

        submit(dialog, "reader@prilano.test", "");
        // A blank password is refused at once: running the queued main-looper work is enough, and
        // no model operation starts.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.invalid_sign_in_password), error.getText().toString());
        assertTrue(model.getCurrentStateChangingOperation() == null);

        // Starting the server and stopping it at once leaves sign-in nothing to reach. The dialog
        // must report that as the temporary failure, not as a wrong password.
        TestServer.start().stop();
        try {
            submit(dialog, "reader@prilano.test", "sport2014");
            await("the temporary error", () -> error.getText().length() > 0 && model.getCurrentStateChangingOperation() == null);
            assertEquals(activity.getString(R.string.signin_failed_temporary), error.getText().toString());
            assertFalse(model.isSignedIn());
        } finally {
            // Restarts the server over the stub content whether or not the assertions passed.
            TestServer.start(new File("stubs/server/content").getAbsoluteFile());
        }
    }

    private static LibraryActivity startLibrary() throws Exception {
        TestServer.start();
        LibraryActivity activity = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        // Waits until the priced folio is known and the library update has finished.
        await("the library update", () -> findFolio(PRICED) != null && model().getCurrentStateChangingOperation() == null);
        View root = activity.getWindow().getDecorView();
        // Gives the window a fixed 1024 by 768 layout before the tests look up and tap its views.
        root.measure(View.MeasureSpec.makeMeasureSpec(1024, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(768, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1024, 768);
        return activity;
    }

    /** Taps the library's "Sign in" link, which shows the sign-in dialog. */
    private static Dialog openSignIn(LibraryActivity activity) {
        TextView line = (TextView) activity.findViewById(R.id.library_info_view_msg);
        Spanned text = (Spanned) line.getText();
        // Takes the first clickable span in the line; if there is none, the array index throws.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(line);
        // Runs the posted work that shows the dialog fragment, so it can be looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return ((DialogFragment) activity.getFragmentManager().findFragmentByTag("authDialog")).getDialog();
    }

    private static void submit(Dialog dialog, String user, String password) {
        ((TextView) dialog.findViewById(R.id.auth_username)).setText(user);
        ((TextView) dialog.findViewById(R.id.auth_password)).setText(password);
        dialog.findViewById(R.id.signin_button).performClick();
    }

    private static LibraryModel model() {
        return FreshApp.get(LibraryModel.class);
    }

    private static Folio findFolio(String productId) {
        for (Folio folio : model().getFolios().values()) {
            if (productId.equals(folio.getProductId())) {
                return folio;
            }
        }
        return null;
    }

    private static Folio folio(String productId) {
        Folio folio = findFolio(productId);
        // Fails the test with the product id instead of a later NullPointerException.
        assertTrue("no folio " + productId, folio != null);
        return folio;
    }

    private static CoverView cover(View view, String number) {
        for (CoverView cover : FreshApp.views(view, CoverView.class)) {
            // Only visible covers count, matched on the number text they show; the first one in
            // view order wins.
            if (cover.getVisibility() == View.VISIBLE
                    && number.equals(((TextView) cover.findViewById(R.id.cover_folio_number)).getText().toString())) {
                return cover;
            }
        }
        return null;
    }
}
