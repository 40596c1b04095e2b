/*
 * Hands out reusable mutable bitmaps wrapped in reference-counted holders, and takes them back
 * when the last reference is released. getBitmap first reuses a pooled bitmap with the same
 * dimension and config. If there is none, it creates one when heap usage plus the bitmap's
 * estimated size stays under the drain threshold, and otherwise drains the pool before deciding.
 * Every bitmap wrapped by createRefCountedBitmap is tracked in a weak set until returnBitmap
 * removes it. Returned bitmaps with a sample size of 1 go back into per-key lists and count toward
 * a retained-bytes cap that trim enforces; other returned bitmaps are recycled. All public methods
 * synchronize on the pool instance.
 */
package com.prilano.sport.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory.Options;

import com.adobe.reader.ARUtils;
import com.prilano.sport.MainApplication;
import com.prilano.sport.debug.log.DpsLog;
import com.prilano.sport.debug.log.DpsLogCategory;
import com.prilano.sport.foliomodel.Dimension;
import com.prilano.sport.utils.BitmapUtils;
import com.prilano.sport.utils.DeviceUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class BitmapPool
{
   @Inject DeviceUtils _deviceUtils;
   @Inject BitmapUtils _bitmapUtils;

   /**
    * Idle bitmaps grouped by exact dimension and config. A key whose list has been emptied stays
    * in the map until drain clears the map.
    */
   private Map<BitmapPoolKey, BitmapPoolList> _retainedBitmapMap = new HashMap<BitmapPoolKey, BitmapPoolList>();
   /**
    * Bitmaps currently handed out. The set is backed by a WeakHashMap, so an entry disappears once
    * its bitmap is garbage collected without being returned, and the set never keeps a bitmap
    * alive.
    */
   private final Set<Bitmap> _weakReferencedBitmapSet = Collections.newSetFromMap(new WeakHashMap<Bitmap, Boolean>());
   private int _maxMemoryUsage = 0;
   /**
    * Running count of pooled bytes. It is added to on return, subtracted on a pool hit and by
    * trim, zeroed by drain, and recomputed from the lists after trimming.
    */
   private int _curMemoryRetained = 0;
   private final int _maxMemoryBeforeBitmapPoolDrain;

   @Inject
   public BitmapPool()
   {
      // Fills the injected fields now, because the next lines read _deviceUtils inside the
      // constructor; without this call the field would still be null here.
      MainApplication.getApplication().getApplicationGraph().inject(this);
      
      // getMaxMemory is scaled by 1024*1024, so it is treated as megabytes. With 64 the drain
      // threshold is 67,108,864 * 0.80 = 53,687,091 bytes after truncation, and the retained cap
      // below is 33,554,432.
      _maxMemoryBeforeBitmapPoolDrain = (int)(_deviceUtils.getMaxMemory() * 1024 * 1024 * 0.80f);

      // Cap the retained bitmap memory to half of max memory.
      _maxMemoryUsage = (_deviceUtils.getMaxMemory() * 1024 * 1024) / 2;
   }
   
   /**
    * Tries, in order, reuse, creation within budget, then a drain. After a drain, force set to
    * true creates a bitmap only if the budget check now passes and otherwise returns null; force
    * set to false creates one without checking again. Null is also returned when the dimension is
    * invalid or creation yields null.
    */
   public synchronized RefCountedBitmap getBitmap(Dimension dimension, Bitmap.Config config, boolean force)
   {
      RefCountedBitmap refBitmap = null;
      Bitmap bitmap = null;
      BitmapPoolKey key = new BitmapPoolKey(dimension, config);
      BitmapPoolList list = _retainedBitmapMap.get(key);
      
      if (list != null)
      {
         // Poach the bitmap...
         bitmap = list.getBitmap();
      }

      // Check bitmap cache first
      if (bitmap != null)
      {
         // The reused bitmap leaves the pool, so its bytes no longer count as retained. Wrapping
         // it below adds it to the in-use weak set.
         _curMemoryRetained -= bitmap.getByteCount();
         DpsLog.v(DpsLogCategory.BITMAP_POOLING,
               "BitmapPool.getBitmap((%d, %d, %b), %s) return existing bitmap", dimension.width,
               dimension.height, force, config);
         refBitmap = createRefCountedBitmap(bitmap, null, false);
      }
      // Create new bitmap if possible
      else if (canCreateBitmap(dimension, config))
      {
         DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapPool.getBitmap((%d, %d, %b), %s) return new bitmap",
               dimension.width, dimension.height, force, config);
         refBitmap = createBitmap(dimension, config);
      }
      // Drain if new bitmap can't be created
      else
      {
         drain();

         // Check again after draining.
         if (force)
         {
            if (canCreateBitmap(dimension, config))
            {
               DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapPool.getBitmap((%d, %d, %b), %s) return new bitmap",
                     dimension.width, dimension.height, force, config);
               refBitmap = createBitmap(dimension, config);
            }
         }
         else
         {
            refBitmap = createBitmap(dimension, config);
         }
      }

      return refBitmap;
   }

   /*
    * Short-cut to determine whether a pooled bitmap is available without having to call getBitmap().
    */
   public synchronized boolean canGetBitmap(Dimension dimension, Bitmap.Config config)
   {
      BitmapPoolKey key = new BitmapPoolKey(dimension, config);
      BitmapPoolList list = _retainedBitmapMap.get(key);

      // There is a list and it is not empty.
      return (list != null && (!list.isEmpty()));
   }
   
   /**
    * Compares current heap usage plus the BitmapUtils size estimate against the drain threshold,
    * not against pooled bytes. Example: with a threshold of 53,687,091, usage of 50,000,000 and an
    * estimate of 4,000,000 sum to 54,000,000, so it returns false.
    */
   public synchronized boolean canCreateBitmap(Dimension dimension, Bitmap.Config config)
   {
      boolean canCreate = true;
      int currentMemoryHeapUsage = _deviceUtils.getCurrentMemoryUsage();
      int estimatedBitmapByteCount = _bitmapUtils.getEstimatedBitmapSizeInBytes(dimension.width, dimension.height, config);

      if (currentMemoryHeapUsage + estimatedBitmapByteCount > _maxMemoryBeforeBitmapPoolDrain)
      {
         canCreate = false;
      }

      DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapPool.canCreateBitmap returns %b %d/%d/%d/%d", canCreate,
            currentMemoryHeapUsage,_maxMemoryBeforeBitmapPoolDrain, getInUseBitmapByteCount(),getRetainedBitmapByteCount());

      return canCreate;
   }

   public synchronized boolean canCreateBitmap(int width, int height, Bitmap.Config config)
   {
      return canCreateBitmap(new Dimension(width, height), config);
   }

   public synchronized RefCountedBitmap refCountBitmap(Bitmap bitmap, Options options)
   {
      // Only sampled-down bitmaps are tracked here; they are not kept in the pool when returned.
      RefCountedBitmap refCountedBitmap = null;
      
      if (bitmap != null)
      {
         // options is read whenever bitmap is non-null, so callers must pass options in that case.
         // An inSampleSize of 1 returns null.
         if (options.inSampleSize != 1)
         {
            refCountedBitmap = createRefCountedBitmap(bitmap, options, false);
         }
      }
      
      return refCountedBitmap;
   }
   
   public synchronized RefCountedPdfBitmap refCountPdfBitmap(Bitmap bitmap, Options options)
   {
      RefCountedPdfBitmap refCountedBitmap = null;
      
      if (bitmap != null)
      {
         // This is the opposite filter from refCountBitmap: only full-size decodes are wrapped.
         // The cast holds because createRefCountedBitmap builds a RefCountedPdfBitmap when its
         // flag is true.
         if (options.inSampleSize == 1)
         {
            refCountedBitmap = (RefCountedPdfBitmap)createRefCountedBitmap(bitmap, options, true);
         }
      }
      
      return refCountedBitmap;
   }
   
   /**
    * Called from RefCountedBitmap.release when the count reaches zero. Returns true only when the
    * bitmap was pooled; false means it has already been recycled here.
    */
   public synchronized boolean returnBitmap(Bitmap bitmap, Options options)
   {
      if (bitmap == null || bitmap.isMutable() == false)
      {
         throw new IllegalArgumentException("BitmapPool.returnBitmap bitmap is null or is not mutable!");
      }

      boolean isBitmapReturned = false;
      Dimension dimension = new Dimension(bitmap.getWidth(), bitmap.getHeight());

      // A miss, such as for a bitmap this pool never wrapped, is only logged, and the bitmap is
      // still pooled or recycled below.
      if (removeWeakReferencedBitmap(bitmap) == false)
      {
         DpsLog.w(DpsLogCategory.BITMAP_POOLING,
               "BitmapPool.returnBitmap((%d, %d), %s) bitmap is NOT weak referenced by BitmapPool",
               dimension.width, dimension.height, bitmap.getConfig());
      }

      if (options != null && options.inSampleSize == 1)
      {
         BitmapPoolKey key = new BitmapPoolKey(dimension, bitmap.getConfig());
         BitmapPoolList list = _retainedBitmapMap.get(key);
         if (list == null)
         {
            list = new BitmapPoolList();
            _retainedBitmapMap.put(key, list);
         }
         // The bitmap is erased and put at the front of its list. trim may then recycle it or
         // other bitmaps at once if the cap is now reached.
         list.returnBitmap(bitmap);
         _curMemoryRetained += bitmap.getByteCount();
         trim();
         isBitmapReturned = true;

         DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapPool.returnBitmap((%d, %d), %s)", dimension.width,
               dimension.height, bitmap.getConfig());
      }
      else
      {
         // Bitmaps without options or with a sample size other than 1 are not pooled.
         bitmap.recycle();
      }

      return isBitmapReturned;
   }
   
   /**
    * Recycles every idle bitmap in every list and forgets all keys; bitmaps currently handed out
    * are not touched. Returns the bytes recycled, summed from each list.
    */
   public synchronized int drain()
   {
      int byteDrained = 0;
      
      for(Map.Entry<BitmapPoolKey, BitmapPoolList> entry : _retainedBitmapMap.entrySet())
      {
         BitmapPoolKey key = entry.getKey();  
         BitmapPoolList list = entry.getValue(); 

         DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapPool.drain((%d, %d), %s)", key.getDimension().width,
               key.getDimension().height, key.getConfig());

         byteDrained += list.drain();
      }

      // Only request a garbage collection when something was drained.
      if (byteDrained > 0)
      {
         System.gc();
      }
      
      // Clear them all up.
      _retainedBitmapMap.clear();
      _curMemoryRetained = 0;
      
      DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapPool.drain byteDrained=%d", byteDrained);
      return byteDrained; // total byte for cleared bitmap.
   }
   
   /**
    * Recomputes pooled bytes from the lists. trim uses this value to correct the running counter.
    */
   public synchronized int getRetainedBitmapByteCount() 
   {
      int byteCount = 0;
      
      for (BitmapPoolList list : _retainedBitmapMap.values())
      {
         byteCount += list.getByteCount();
      }
      
      return byteCount;
   }

   /**
    * Drains the pool and always ends up requesting a garbage collection, because drain requests
    * one only when it freed bytes. The in-use total is only logged; when dumpBitmaps is true, each
    * in-use bitmap is written out through ARUtils.
    */
   public synchronized void releaseResources(boolean dumpBitmaps)
   {
      // First attempt to drain the retained bitmap pool to clean up some memory.
      int byteDrained = drain();
      
      if (byteDrained == 0)
      {
         // Nothing was drained; request a garbage collection anyway.
         System.gc();
      }
      
      // This is just a count on how much is left.
      int totalWeakReferencePoolMemory = 0;
      for (Bitmap bitmap : _weakReferencedBitmapSet)
      {
         totalWeakReferencePoolMemory += bitmap.getByteCount();
      }
      
      DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapPool.ReleaseResource drained=%d, weakReferencedBytes=%d",
            byteDrained, totalWeakReferencePoolMemory);

      if (dumpBitmaps)
      {
         dumpWeakReferencedBitmaps();
      }
   }
   
   /**
    * A null options is replaced by one from BitmapUtils, so the wrapper always carries options for
    * its later return. Every wrapped bitmap enters the weak set, which is how returnBitmap and the
    * in-use count find it.
    */
   private synchronized RefCountedBitmap createRefCountedBitmap(Bitmap bitmap, Options options, boolean pdfBitmap)
   {
      RefCountedBitmap refBitmap = pdfBitmap ? 
            new RefCountedPdfBitmap(bitmap, options != null ? options : _bitmapUtils.createOptionsToRecycle(bitmap, 1), this) :
               new RefCountedBitmap(bitmap, options != null ? options : _bitmapUtils.createOptionsToRecycle(bitmap, 1), this);
      
      // Keep a weak reference in the event a retained bitmap is not returned back to the pool, 
      // and is automatically garbage collected.
      _weakReferencedBitmapSet.add(bitmap);
      return refBitmap;
   }
   
   private synchronized boolean removeWeakReferencedBitmap(Bitmap bitmap)
   {
      return _weakReferencedBitmapSet.remove(bitmap);
   }
   
   /**
    * Returns null without allocating when Dimension.isValid fails. Otherwise the new bitmap goes
    * through createRefCountedBitmap with null options.
    */
   private synchronized RefCountedBitmap createBitmap(Dimension dimension, Bitmap.Config config)
   {
      RefCountedBitmap refBitmap = null;
      
      if (dimension.isValid() == false)
      {
         DpsLog.w(DpsLogCategory.BITMAP_POOLING, "BitmapPool.createBitmap((%d, %d), %s) return null", dimension.width,
               dimension.height, config);
      }
      else
      {
         Bitmap bitmap = Bitmap.createBitmap(dimension.width, dimension.height, config);
         if (bitmap != null)
         {
            DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapPool.createBitmap((%d, %d), %s) return bitmap",
                  dimension.width, dimension.height, config);
            refBitmap = createRefCountedBitmap(bitmap, null, false);
         }
         else
         {
            DpsLog.e(DpsLogCategory.BITMAP_POOLING, "BitmapPool.createBitmap((%d, %d), %s) return null",
                  dimension.width, dimension.height, config);
         }
      }
      
      return refBitmap;
   }

   /**
    * Runs only once the counter reaches the cap, and repeatedly trims the least recently accessed
    * non-empty list by the current excess. Example: with a cap of 33,554,432 and 34,000,000
    * retained, the excess is 445,568, and that list recycles front bitmaps until at least that
    * much is freed or it empties. At exactly the cap the excess is 0, yet one bitmap is still
    * recycled.
    */
   private synchronized void trim()
   {
      if (_curMemoryRetained >= _maxMemoryUsage)
      {
         DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapPool.trim _curMemoryRetained=%d _maxMemoryUsage=%d)",
               _curMemoryRetained, _maxMemoryUsage);
         
         do
         {
            BitmapPoolList list = getBitmapListToBeTrimmed();
            if (list == null)
            {
               // Nothing to trim.
               break;
            }

            int bytesToFree = _curMemoryRetained - _maxMemoryUsage;
            _curMemoryRetained -= list.trim(bytesToFree);
         }
         while (_curMemoryRetained > _maxMemoryUsage);

         // Recalculate the retained size.
         _curMemoryRetained = getRetainedBitmapByteCount();
      }
   }

   /**
    * Picks the non-empty list with the oldest last access time. Empty lists are skipped, and null
    * means there is nothing to trim. On a tie, the list seen first in map iteration order is kept.
    */
   private synchronized BitmapPoolList getBitmapListToBeTrimmed()
   {
      BitmapPoolList bitmapListInQuestion = null;

      for (BitmapPoolList list : _retainedBitmapMap.values())
      {
         if (bitmapListInQuestion == null)
         {
            bitmapListInQuestion = (list.isEmpty()) ? null : list;
         }
         // Use least used or untouched.
         else if (list.isEmpty() == false && list.getLastAccessTime().before(bitmapListInQuestion.getLastAccessTime()))
         {
            bitmapListInQuestion = list;
         }
      }
      
      return bitmapListInQuestion;
   }
   
   /**
    * Bytes of bitmaps that were handed out and have been neither returned nor collected; used only
    * for logging.
    */
   private synchronized int getInUseBitmapByteCount() 
   {
      int byteCount = 0;
      
      for (Bitmap bitmap : _weakReferencedBitmapSet)
      {
         byteCount += bitmap.getByteCount();
      }
      
      return byteCount;
   }
   
   private synchronized void dumpWeakReferencedBitmaps()
   {
      int index = 0;
      for (Bitmap bitmap : _weakReferencedBitmapSet)
      {
         ARUtils.saveBitmapToSdCard(index++, bitmap);
      }
   }
   
}
