/*
 * Identifies a pool list by bitmap dimension and config. Two keys are equal only when they have
 * the same config and equal Dimension values.
 */
package com.prilano.sport.image;

import android.graphics.Bitmap;

import com.prilano.sport.foliomodel.Dimension;

public class BitmapPoolKey
{
   private final Dimension _dimension;
   private final Bitmap.Config _config;
   
   public BitmapPoolKey(Dimension dimension, Bitmap.Config config)
   {
      _dimension = dimension;
      _config = config;
   }
   
   public Dimension getDimension()
   {
      return _dimension;
   }
   
   public Bitmap.Config getConfig()
   {
      return _config;
   }
   
   @Override
   public boolean equals(Object object)
   {
      boolean result = false;
      if (object instanceof BitmapPoolKey)
      {
         result = true;
         BitmapPoolKey key = (BitmapPoolKey)object;
         
         // Check referenece.
         if (key != this)
         {
            result = (_config == key._config) && _dimension.equals(key._dimension);
         }
      }
      
      return result;
   }
   
   @Override
   public int hashCode()
   {
      int hashCode = 0;

      // Optimization for ARGB_8888 format
      if (_config == Bitmap.Config.ARGB_8888)
      {
         // Every ARGB_8888 key hashes to 5,476 whatever its dimension, so such keys share one hash
         // bucket and equals alone tells them apart. Other configs use Dimension.hashCode plus
         // 2,738.
         hashCode = (74 * 74);
      }
      // Try to spread the hashcode among the range.
      else
      {
         hashCode = (_dimension.hashCode() + 37 * 74);
      }
      
      return hashCode;
   }
}
