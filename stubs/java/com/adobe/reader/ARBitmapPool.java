// Stand-in for the native PDF reader engine's bitmap pool (engine absent: JNIInitializer.ensureInit answers
// false, so no document of that engine is opened). It holds no bitmaps of its own.
package com.adobe.reader;

import com.prilano.sport.image.BitmapPool;

public class ARBitmapPool {

    public ARBitmapPool(BitmapPool bitmapPool) {
    }

    public void onNewPDFDocument() {
    }

    public void releaseResource() {
    }

    public void clear() {
    }
}
