/*
 * Helpers for decoding into reused bitmaps and for estimating bitmap memory. The size methods
 * chain: the two-argument form assumes ARGB_8888, and each form multiplies the pixel count by
 * getBytesPerPixel.
 */
package com.prilano.sport.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class BitmapUtils {

	// Constructor
	
	@Inject
	public BitmapUtils() { }
	
	// Public Interface
	
	public BitmapFactory.Options createOptionsToRecycle(Bitmap inBitmap, int sampleSize) {
		// inMutable makes the decoded bitmap mutable, so it can later be passed back as inBitmap.
		// A sampleSize of 2 decodes at half width and half height.
		BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        bitmapOptions.inBitmap         = inBitmap;
        bitmapOptions.inSampleSize     = sampleSize;
        bitmapOptions.inMutable        = true;
        return bitmapOptions;
	}
	
	public int getEstimatedBitmapSizeInBytes(int width, int height) {
		return getEstimatedBitmapSizeInBytes(width, height, Bitmap.Config.ARGB_8888);
	}
	
	public int getEstimatedBitmapSizeInBytes(int width, int height, Bitmap.Config bitmapConfig) {
		int bytesPerPixel = getBytesPerPixel(bitmapConfig);
        
		// The size is computed in int arithmetic; for example, 1920 x 1080 at ARGB_8888 gives
		// 1920*1080*4 = 8,294,400 bytes.
		return width * height * bytesPerPixel;
	}
	
	public int getBytesPerPixel(Bitmap.Config config) {
		int bytesPerPixel;
		
	    // Account for different configs.
        switch (config) {
            case ARGB_8888:
                bytesPerPixel = 4;
                break;
            case ARGB_4444:
                // On API 19 and up, ARGB_4444 is counted at 4 bytes per pixel, the same as
                // ARGB_8888; below API 19 it is counted at 2.
                bytesPerPixel = (Build.VERSION.SDK_INT >= 19) ? 4 : 2;
                break;
            case RGB_565:
                bytesPerPixel = 2;
                break;
            case ALPHA_8:
                bytesPerPixel = 1;
                break;
            // Any config not listed above throws here, and a null config fails with a
            // NullPointerException at the switch itself.
            default:
                throw new IllegalArgumentException("Unsupported config: " + config);
        }
        
        return bytesPerPixel;
	}
	
}
