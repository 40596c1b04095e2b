/*
 * Reference-counted bitmap that also carries an optional crop rectangle, which starts null;
 * counting, release and pool return work as in RefCountedBitmap.
 */
package com.prilano.sport.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

public class RefCountedPdfBitmap extends RefCountedBitmap
{
   private Rect _cropBox;
   private long _renderedDur;

   public RefCountedPdfBitmap(Bitmap bitmap, BitmapFactory.Options options, BitmapPool pool)
   {
      super(bitmap, options, pool);
      _cropBox = null;
      _renderedDur = 0;
   }

   public synchronized void setCropBox(Rect cropBox)
   {
      _cropBox = cropBox;
   }

   public synchronized Rect getCropBox()
   {
      return _cropBox;
   }
}
