// Stand-in for the native PDF reader engine's callback interface for page bitmap requests.
package com.adobe.reader;

import android.graphics.Bitmap;
import android.graphics.Rect;

public interface IPdfDocumentAdviseSink {

    void onPageBitmapReady(int status, int pageNum, Bitmap bitmap, Rect cropBox);
}
