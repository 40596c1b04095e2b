/*
 * Holds idle bitmaps of one size and config and records when the list was last used; BitmapPool
 * uses that time to choose which list to trim. Bitmaps are taken from and returned to the front,
 * so the most recently returned one is reused first and also recycled first.
 */
package com.prilano.sport.image;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.format.Time;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BitmapPoolList
{
   private Time _lastAccessTime;
   private List<Bitmap> _bitmaps;

   public BitmapPoolList()
   {
      _lastAccessTime = new Time();
      _bitmaps = new ArrayList<Bitmap>();
      _lastAccessTime.setToNow();
   }

   /**
    * Returns null when the list is empty. Only a successful take updates the access time.
    */
   public synchronized Bitmap getBitmap()
   {
      Bitmap bitmap = null;

      if (_bitmaps.size() > 0)
      {
         bitmap = _bitmaps.remove(0);
      }

      // Update time an access.
      if (bitmap != null)
      {
         _lastAccessTime.setToNow();
      }

      return bitmap;
   }

   /**
    * Clears the pixels to transparent so a reused bitmap starts blank. Throws for an immutable
    * bitmap, and returns false only for null.
    */
   public synchronized boolean returnBitmap(Bitmap bitmap)
   {
      boolean result = false;
      
      if (bitmap != null)
      {
         if (bitmap.isMutable() == false)
         {
            throw new IllegalArgumentException("Bitmap must be mutable!");
         }

         bitmap.eraseColor(Color.TRANSPARENT);
         _bitmaps.add(0, bitmap);
         _lastAccessTime.setToNow();
         result = true;
      }
      
      return result;
   }

   /**
    * Returns the live Time object, which later accesses update in place.
    */
   public Time getLastAccessTime()
   {
      return _lastAccessTime;
   }

   /**
    * Recycles and removes every bitmap and returns their total bytes; the access time stays
    * unchanged.
    */
   public synchronized int drain()
   {
      int total = 0;
      Iterator<Bitmap> iterator = _bitmaps.iterator();
      while (iterator.hasNext())
      {
         Bitmap bitmap = iterator.next();
         total += bitmap.getByteCount();
         bitmap.recycle();
         iterator.remove();
      }

      _bitmaps.clear();
      return total;
   }

   /**
    * Recycles front bitmaps until at least bytesToFree bytes are freed or the list is empty. Returns
    * the bytes freed, which can exceed bytesToFree.
    */
   public synchronized int trim(int bytesToFree)
   {
      int total = 0;
      Iterator<Bitmap> iterator = _bitmaps.iterator();
      while (iterator.hasNext())
      {
         Bitmap bitmap = iterator.next();
         total += bitmap.getByteCount();
         bitmap.recycle();
         iterator.remove();

         // The check comes after removal, so a bytesToFree of 0 or less still recycles one bitmap
         // when the list is not empty.
         if (total >= bytesToFree)
         {
            break;
         }
      }

      return total;
   }

   public synchronized int getByteCount()
   {
      int count = 0;
      for (Bitmap bitmap : _bitmaps)
      {
         count += bitmap.getByteCount();
      }
      return count;
   }
   
   public synchronized boolean isEmpty()
   {
      return _bitmaps.isEmpty();
   }
}
