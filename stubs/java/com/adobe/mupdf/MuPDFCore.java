// Stand-in for the MuPDF engine's Java core (native, no registry serves it). It reads the file only to
// count its pages and draws each requested patch as a plain page placeholder: no PDF is rendered.
package com.adobe.mupdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MuPDFCore {

    private static final Pattern PAGE_OBJECT = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");

    private final int _pageCount;
    private final Paint _border = new Paint();

    public MuPDFCore(Context context, String path) throws IOException {
        // Fails like the engine on a missing or unreadable file.
        final String text = new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.ISO_8859_1);
        final int header = text.indexOf("%PDF-");
        if (header < 0 || header > 1024) {
            throw new IOException("Not a PDF file: " + path);
        }
        int count = 0;
        for (Matcher m = PAGE_OBJECT.matcher(text); m.find(); ) {
            count++;
        }
        // Page objects inside compressed object streams are not visible here.
        _pageCount = Math.max(count, 1);
        _border.setColor(Color.LTGRAY);
        _border.setStyle(Paint.Style.STROKE);
        _border.setStrokeWidth(1f);
    }

    public int countPages() {
        return _pageCount;
    }

    /**
     * Fills the patch (patchX, patchY, patchW, patchH) of a page drawn at pageW x pageH: white, with a
     * thin grey line along the page edges that fall inside the patch.
     */
    public void drawPage(Bitmap bitmap, int page, int pageW, int pageH, int patchX, int patchY, int patchW, int patchH, boolean isOverlay) {
        final Canvas canvas = new Canvas(bitmap);
        canvas.clipRect(0, 0, patchW, patchH);
        canvas.drawColor(Color.WHITE);
        canvas.translate(-patchX, -patchY);
        canvas.drawRect(0.5f, 0.5f, pageW - 0.5f, pageH - 0.5f, _border);
    }

    public void onDestroy() {
    }
}
