/*
 * Wraps a bitmap with a reference count that starts at 1, plus a viewport and scaling factor for
 * the caller. When release brings the count to zero, the bitmap is offered back to the pool. It is
 * recycled instead if there is no pool or the pool declines it, and the wrapper then holds null.
 */
package com.prilano.sport.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

public class RefCountedBitmap
{
   private Bitmap _bitmap;
   private BitmapFactory.Options _options;
   private int _referenceCount;
   private Rect _viewport;
   private float _scalingFactor;
   private final BitmapPool _pool;

   public RefCountedBitmap(Bitmap bitmap, BitmapFactory.Options options, BitmapPool pool)
   {
      _referenceCount = 1;
      _viewport = null;
      _scalingFactor = 1.0f;

      if (bitmap == null)
      {
         throw new NullPointerException("Must pass in a non-null bitmap!");
      }

      _bitmap = bitmap;
      _options = options;
      _pool = pool;
   }

   public synchronized Bitmap getBitmap()
   {
      return _bitmap;
   }

   public synchronized void retain()
   {
      ++_referenceCount;
   }

   /**
    * Releasing past zero throws. After the final release, getBitmap returns null and any further
    * release call throws.
    */
   public synchronized void release()
   {
      if (_referenceCount == 0)
      {
         throw new IllegalStateException("Cannot release a bitmap that has already reached a reference count of 0!");
      }

      --_referenceCount;

      if (_referenceCount == 0 && _bitmap != null)
      {
         boolean isBitmapReturned = (_pool != null && _pool.returnBitmap(_bitmap, _options));

         if (isBitmapReturned == false)
         {
            _bitmap.recycle();
         }

         // Bitmap is out of our hands immediately.
         _bitmap = null;
      }
   }
   
   public void setOptions(BitmapFactory.Options options)
   {
      _options = options;
   }

   public void setViewport(Rect viewport)
   {
      _viewport = viewport;
   }

   public Rect getViewport()
   {
      return _viewport;
   }

   public void setScalingFactor(float scalingFactor)
   {
      _scalingFactor = scalingFactor;
   }

   public float getScalingFactor()
   {
      return _scalingFactor;
   }
   
   /**
    * Moves the bitmap into a new PDF wrapper whose count starts at 1, copying the options, pool,
    * viewport and scale. This wrapper keeps its count but holds null, so its own final release
    * neither returns nor recycles the bitmap. Calling this when the bitmap is already null throws
    * NullPointerException.
    */
   public RefCountedPdfBitmap toPdf()
   {
      RefCountedPdfBitmap pdfBitmap = new RefCountedPdfBitmap(_bitmap, _options, _pool);
      pdfBitmap.setScalingFactor(_scalingFactor);
      pdfBitmap.setViewport(_viewport);
      _bitmap = null;
      
      return pdfBitmap;
   }
}
