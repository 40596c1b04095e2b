/*
 * Launches the library once for inspection rather than assertion. It pumps the main looper until
 * the cover grid has items and a cover preview has a drawable. It then lays the window out at
 * exactly 1024 by 768, matching the configured qualifier, before it prints the shown texts and
 * draws the screenshot.
 */
package com.prilano.sport;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import localserver.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command's host (not a test): starts the local server, launches LibraryActivity under
 * Robolectric, waits for the library update, prints the library screen's visible texts and writes
 * its screenshot to target/library.png. Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1024dp-h768dp")
public class StartApp {
    @Test
    public void start() throws Exception {
        // The server is stopped in finally whether or not the capture succeeds.
        LocalServer server = TestServer.start();
        try {
            LibraryActivity activity = Robolectric.buildActivity(LibraryActivity.class).setup().get();
            View root = activity.getWindow().getDecorView();
            // At most 300 rounds of idle plus 100 ms of sleep, about 30 seconds, give background
            // loads time to post results to the main looper. When the limit runs out, the screen
            // is captured as it stands rather than failing.
            for (int i = 0; i < 300 && !coversShown(root, R.id.cover_preview); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(100);
            }
            // A last idle runs whatever the final check left queued.
            shadowOf(Looper.getMainLooper()).idle();
            // An explicit measure and layout at the qualifier's size give every view its bounds
            // before the texts are read and the root is drawn.
            root.measure(View.MeasureSpec.makeMeasureSpec(1024, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(768, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1024, 768);
            StringBuilder texts = new StringBuilder();
            for (TextView text : FreshApp.views(root, TextView.class)) {
                // isShown needs the view and all its ancestors to be visible; empty texts are left
                // out of the list.
                if (text.isShown() && text.getText().length() > 0) {
                    texts.append("\n  ").append(text.getText());
                }
            }
            System.out.println("Library screen shows:" + texts);
            Bitmap bitmap = Bitmap.createBitmap(1024, 768, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/library.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, and Android ignores the quality argument for that format.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + png.getAbsolutePath());
        } finally {
            server.stop();
        }
    }

    private static boolean coversShown(View root, int previewId) {
        // findViewById returns the first preview it finds, so one drawn cover is enough to stop
        // the wait.
        ListView grid = (ListView) root.findViewById(R.id.cover_grid_view);
        View preview = root.findViewById(previewId);
        return grid != null && grid.getAdapter() != null && grid.getAdapter().getCount() > 0
                && preview instanceof ImageView && ((ImageView) preview).getDrawable() != null;
    }
}
