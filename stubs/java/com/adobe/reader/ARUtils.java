// Stand-in for the native PDF reader engine's debug helpers: writes a bitmap as a PNG to external storage.
package com.adobe.reader;

import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ARUtils {

    public static void saveBitmapToSdCard(int index, Bitmap bitmap) {
        final File file = new File(Environment.getExternalStorageDirectory(), "bitmap_" + index + ".png");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Log.w("ARUtils", "Failed to save " + file, e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
