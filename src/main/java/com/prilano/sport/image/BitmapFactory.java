package com.prilano.sport.image;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.DisplayMetrics;

import com.prilano.sport.MainApplication;
import com.prilano.sport.configuration.SettingsService;
import com.prilano.sport.content.MemoryManager;
import com.prilano.sport.content.delegates.IContentLifecycle;
import com.prilano.sport.debug.log.DpsLog;
import com.prilano.sport.debug.log.DpsLogCategory;
import com.prilano.sport.foliomodel.Asset;
import com.prilano.sport.foliomodel.Dimension;
import com.prilano.sport.foliomodel.Overlay;
import com.prilano.sport.folioview.model.FolioViewModel;
import com.prilano.sport.model.Article;
import com.prilano.sport.utils.BitmapUtils;
import com.prilano.sport.utils.DeviceUtils;
import com.prilano.sport.utils.FileUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Factory for decoding and creating RefCountedBitmaps.
 */
@Singleton
public class BitmapFactory
{

	/** Maximum bitmap size, used when down sampling bitmaps. */
	public static final int MAX_BITMAP_SIZE = getMaxBitmapSize();

	/**
	 * Filled by Dagger member injection, both from the adapter and from the graph call in the
	 * constructor.
	 */
	@Inject
	FileUtils _fileUtils;

	/**
	 * Static field, so it is set by the static injection class rather than per instance; it is not
	 * available while MAX_BITMAP_SIZE is computed at class load.
	 */
	@Inject
	static DeviceUtils _deviceUtils;

	@Inject
	SettingsService _settingService;

	/** Bitmap utils */
	@Inject
	BitmapUtils _bitmapUtils;

	@Inject
	BitmapPool _bitmapPool;

	@Inject
	FolioViewModel _model;

	@Inject
	MemoryManager _memoryManager;


	/**
	 * Constructor.
	 */
	@Inject
	public BitmapFactory()
	{
		// Injects the fields through the application graph, so instances made with a plain new are
		// usable too.
		MainApplication.getApplication().getApplicationGraph().inject(this);
	}

	/**
	 * Decodes an asset without using the bitmap pool.
	 * @param article Article that contains the asset.
	 * @param overlay Overlay that contains the asset.
	 * @param contentState State of the content decoding.
	 * @param asset Asset the bitmap contains.
	 * @param options Bitmap options that may be updated.
	 * @return An Options object that has the new bitmap decoded into it.
	 */
	public android.graphics.BitmapFactory.Options decodeAssetWithoutBitmapPool(Article article, Overlay overlay, IContentLifecycle.LifecycleState contentState,
			Asset asset, Options options)
	{

		// Create bitmap or reuse previous bitmap in the options

		Bitmap bitmap = null;
		// With no options a fresh, mutable set is made so the decoded bitmap can serve as inBitmap
		// on the next call.
		if (options == null)
		{
			// create new options with mutable set to true so the bitmap can be reused to store more data.
			options = new Options();
			options.inMutable = true;
			// Downsamples oversized assets from the first decode onward.
			options.inSampleSize = this.getMinimumInSampleSize(asset.size);
		}
		else if (options.inBitmap != null)
		{
			// If the sample size or dimensions differ between the bitmap and asset then release the original and recompute the sample size.
			if (options.inSampleSize != 1 || asset.size.width != options.inBitmap.getWidth() || asset.size.height != options.inBitmap.getHeight())
			{
				// clean up old bitmap.
				options.inBitmap.recycle();
				// Cleared so the decoder allocates a new bitmap instead of writing into a recycled
				// one.
				options.inBitmap = null;

				options.inSampleSize = this.getMinimumInSampleSize(asset.size);
			}
		}

		String path = asset.uri.getPath();
		// Decoding may run out of memory.
		try
		{
			// With inBitmap set the decoder writes into that bitmap; with it null a new one is
			// allocated.
			bitmap = android.graphics.BitmapFactory.decodeFile(path, options);
		}
		catch (OutOfMemoryError error)
		{
			// On out of memory, bitmap stays null, so the returned options carry a null inBitmap.
			_memoryManager.onOutOfMemory(overlay, contentState);
		}
		// Stores the result so the caller reads the decoded bitmap from the options and can pass
		// them back in for reuse.
		options.inBitmap = bitmap;

		return options;
	}

	/**
	 * Decodes a file return a RefCountedBitmap containing the decoded bitmap.
	 * 
	 * @param pathName Absolute file path of the bitmap to decode.
	 * @return A RefCountedBitmap containing the decoded bitmap.
	 */
	public RefCountedBitmap decodeFile(String pathName)
	{
		String fixedFileName;
		RefCountedBitmap refCountedBitmap = null;

		// Correct utf-8 decomposed path name to single composed character
		fixedFileName = _fileUtils.normalizeUnicodeInFilePath(pathName);

		Dimension assetDimensions = getDimensions(fixedFileName);
		int inSampleSize = getMinimumInSampleSize(assetDimensions);
		Dimension scaledDimensions = getScaledDimensions(assetDimensions, inSampleSize);

		// Pooled bitmaps are only used for full-size decodes; downsampled decodes always allocate.
		if (inSampleSize == 1)
		{
			// Get bitmap from pool.
			refCountedBitmap = _bitmapPool.getBitmap(scaledDimensions, Config.ARGB_8888, false);

			if (refCountedBitmap != null)
			{
				// Setup BitmapFactory options
				Options opts = _bitmapUtils.createOptionsToRecycle(refCountedBitmap.getBitmap(), inSampleSize);

				// Decode file into bitmap and create RefCountedBitmap (must match size)
				Bitmap decodedBitmap = android.graphics.BitmapFactory.decodeFile(fixedFileName, opts);
				// The decode must land in the pooled bitmap itself; a null or different instance
				// means the reuse failed.
				if (decodedBitmap != null && decodedBitmap == refCountedBitmap.getBitmap())
				{
					refCountedBitmap.setOptions(opts);
				}
				else
				{
					// Drops the pooled reference on failure so the method returns null rather than
					// a bitmap with stale pixels.
					refCountedBitmap.release();
					refCountedBitmap = null;
				}
			}
		}
		else
		{
			// Setup BitmapFactory options to decode with down sampling
			Options opts = _bitmapUtils.createOptionsToRecycle(null, inSampleSize);

			// Decode file into bitmap and create RefCountedBitmap
			Bitmap decodedBitmap = android.graphics.BitmapFactory.decodeFile(fixedFileName, opts);
			// Wraps the freshly allocated bitmap; a null decode result is passed on as is.
			refCountedBitmap = _bitmapPool.refCountBitmap(decodedBitmap, opts);
		}

		// Report any problems
		if (refCountedBitmap == null)
			DpsLog.e(DpsLogCategory.BITMAP_POOLING, "BitmapFactory.decodeFile failed.");

		return refCountedBitmap;
	}

	/**
	 * Decodes a byte array and returns a RefCountedBitmap containing the decoded bitmap.
	 * 
	 * @param data The byte array containing the bitmap's data.
	 * @param offset The offset into the array where the data starts.
	 * @param length The number of bytes from the array that are the encoded data.
	 * @return A RefCountedBitmap containing the decoded bitmap.
	 */
	public RefCountedBitmap decodeByteArray(byte[] data, int offset, int length)
	{
		RefCountedBitmap refCountedBitmap = null;

		Dimension assetDimensions = getDimensions(data, offset, length);
		int inSampleSize = getMinimumInSampleSize(assetDimensions);
		Dimension scaledDimensions = getScaledDimensions(assetDimensions, inSampleSize);

		if (inSampleSize == 1)
		{
			// get bitmap from pool.
			refCountedBitmap = _bitmapPool.getBitmap(scaledDimensions, Config.ARGB_8888, false);
			// A null from the pool skips decoding entirely and the method returns null.
			if (refCountedBitmap != null)
			{
				// setup options for bitmap factory to decode the byte array
				Options options = _bitmapUtils.createOptionsToRecycle(refCountedBitmap.getBitmap(), 1);

				// decode byte array using bitmap factory
				Bitmap bitmap = android.graphics.BitmapFactory.decodeByteArray(data, offset, length, options);

				// check problems
				if (bitmap != null && bitmap == refCountedBitmap.getBitmap())
				{
					refCountedBitmap.setOptions(options);
				}
				else
				{
					DpsLog.e(DpsLogCategory.BITMAP_POOLING, "BitmapFactory.decodeByteArray failed.");

					// release the pooled bitmap if decoding failed.
					refCountedBitmap.release();
					refCountedBitmap = null;
				}
			}
		}
		else
		{
			// setup options for bitmap factory to decode the byte array
			Options options = _bitmapUtils.createOptionsToRecycle(null, inSampleSize);

			// decode byte array using bitmap factory
			Bitmap bitmap = android.graphics.BitmapFactory.decodeByteArray(data, offset, length, options);

			refCountedBitmap = _bitmapPool.refCountBitmap(bitmap, options);
		}

		// Report any problems
		if (refCountedBitmap == null)
			DpsLog.e(DpsLogCategory.BITMAP_POOLING, "BitmapFactory.decodeFile failed.");

		return refCountedBitmap;
	}

	/**
	 * Returns the minimum inSampleSize to be used for decoding the bitmap of the given size to prevent OOM errors.
	 * 
	 * @param size the Dimension object of the image for which the minimum sample size isto be calculated.
	 * @return An int value representing the minimum inSampleSize value that needs to be used for decoding the image.
	 */
	public int getMinimumInSampleSize(Dimension size)
	{
		// Example with MAX_BITMAP_SIZE 2048 and a 5000 x 3000 image: 5000 / 2048 gives 3, rounded
		// up to the power of two 4.
		int scaleFactor = 1;
		int maxDimensionFactor = 1;
		if (size.width > MAX_BITMAP_SIZE)
		{
			scaleFactor = (int) Math.ceil((double) size.width / (double) MAX_BITMAP_SIZE);
			// When both sides exceed the limit, the factor comes from the larger side.
			if (size.height > MAX_BITMAP_SIZE && size.height > size.width)
			{
				maxDimensionFactor = (int) Math.ceil((double) size.height / (double) MAX_BITMAP_SIZE);
				scaleFactor = maxDimensionFactor;
			}
		}
		else if (size.height > MAX_BITMAP_SIZE)
		{
			scaleFactor = (int) Math.ceil((double) size.height / (double) MAX_BITMAP_SIZE);
			if (size.width > MAX_BITMAP_SIZE && size.width > size.height)
			{
				maxDimensionFactor = (int) Math.ceil((double) size.width / (double) MAX_BITMAP_SIZE);
				scaleFactor = maxDimensionFactor;
			}
		}

		// A factor of 1 is returned unchanged, meaning no downsampling.
		if (scaleFactor > 1)
		{
			// round up to the next power of two.
			scaleFactor = (int) Math.ceil(Math.log(scaleFactor) / Math.log(2));
			scaleFactor = (int) Math.pow(2, scaleFactor);
		}

		return scaleFactor;
	}

	/**
	 * Returns the scaled dimensions of the sample size provided.
	 * 
	 * @param size Dimension object of the image to be scaled.
	 * @param inSampleSize the sample size to be used for scaling the image.
	 * @return new scaled Dimension object.
	 */
	public Dimension getScaledDimensions(Dimension size, int inSampleSize)
	{
		// A sample size of 1 returns the same Dimension instance, not a copy.
		Dimension scaledSize = size;
		if (inSampleSize >= 1)
		{
			// Integer division truncates: 5000 x 3000 at 4 gives 1250 x 750.
			if (inSampleSize != 1)
				scaledSize = new Dimension(size.width / inSampleSize, size.height / inSampleSize);
		}
		else
		{
			throw new IllegalArgumentException("inSample size must be greater than 0");
		}

		return scaledSize;
	}

	/**
	 * Creates a new ref counted bitmap that is a copy of the given ref counted bitmap and having given width and height.
	 * 
	 * @param srcBitmap the ref counted bitmap which is to be copied.
	 * @param width the width of the new bitmap.
	 * @param height the height of the new bitmap.
	 * @return new ref counted bitmap with given width and height, it returns the srcBitmap if new Bitmap dimension is same as src bitmap.
	 */
	public RefCountedBitmap createScaledBitmap(RefCountedBitmap srcBitmap, int width, int height)
	{
		Bitmap bitmap = srcBitmap.getBitmap();
		int originalWidth = bitmap.getWidth();
		int originalHeight = bitmap.getHeight();
		// When the size already matches, the source itself is returned and no new reference is
		// taken.
		RefCountedBitmap rcBitmap = srcBitmap;
		// Only resize when the requested dimensions differ from the source.
		if (width != originalWidth || height != originalHeight)
		{
			// The target comes from the pool and is drawn into, so it must be mutable at the
			// requested size.
			rcBitmap = _bitmapPool.getBitmap(new Dimension(width, height), Config.ARGB_8888, false);
			if (rcBitmap == null)
			{
				DpsLog.e(DpsLogCategory.BITMAP_POOLING, "BitmapFactory.createScaledBitmap failed.");
				return null;
			}

			Canvas canvas = new Canvas();
			Paint paint = new Paint();
			// Filtering smooths the result when the source is scaled up or down.
			paint.setFilterBitmap(true);

			canvas.setBitmap(rcBitmap.getBitmap());

			Rect rect = new Rect(0, 0, width, height);

			canvas.drawBitmap(bitmap, null, rect, paint);
			// Options are cleared because this bitmap was drawn into, not decoded.
			rcBitmap.setOptions(null);
		}
		return rcBitmap;
	}

	/**
	 * Reference counts a copy of the Bitmap.
	 * 
	 * @param image the bitmap to be copied.
	 * @return reference counted bitmap of the copied bitmap.
	 */
	public RefCountedPdfBitmap copyAndCreateRefCountedPdfBitmap(Bitmap image)
	{
		if (image != null)
		{
			// Makes room first so the copy is less likely to fail for lack of memory.
			if (!_bitmapPool.canCreateBitmap(image.getWidth(), image.getHeight(), image.getConfig()))
			{
				_bitmapPool.drain();// Drain the pool to make room for the copy.
			}
			// The copy keeps the source's config and mutability, so the caller may recycle the
			// original.
			Bitmap copy = image.copy(image.getConfig(), image.isMutable());
			Options options = _bitmapUtils.createOptionsToRecycle(copy, 1);
			return _bitmapPool.refCountPdfBitmap(copy, options);
		}
		return null;
	}

	/**
	 * Releases the resources of the bitmap pool.
	 * @param force passed on to the bitmap pool's release.
	 */
	public void releaseResources(boolean force)
	{
		_bitmapPool.releaseResources(force);
	}

	/**
	 * Gets the dimensions of a file.
	 * 
	 * @param pathName Path name to the file.
	 * @return Dimensions of the file.
	 */
	private Dimension getDimensions(String pathName)
	{
		Options options = new Options();
		// Bounds-only decode: no pixels are allocated, just outWidth and outHeight filled in.
		options.inJustDecodeBounds = true;
		android.graphics.BitmapFactory.decodeFile(pathName, options);
		return new Dimension(options.outWidth, options.outHeight);
	}

	/**
	 * Byte array form of the bounds-only decode.
	 */
	private Dimension getDimensions(byte[] data, int offset, int length)
	{
		Options options = new Options();
		options.inJustDecodeBounds = true;
		android.graphics.BitmapFactory.decodeByteArray(data, offset, length, options);
		return new Dimension(options.outWidth, options.outHeight);
	}

	/**
	 * Returns the maximum bitmap size, chosen from the largest screen dimension.
	 * @return Max bitmap size.
	 */
	private static int getMaxBitmapSize()
	{
		// Default limit; screens up to 2048 pixels on their longest side keep it.
		int maxSize = 2048;

		// Get the largest screen dimension
		DisplayMetrics display = Resources.getSystem().getDisplayMetrics();
		// Uses the longer side, so orientation does not change the result.
		int screenSize = Math.max(display.widthPixels, display.heightPixels);

		// If the screen is larger than 2048, use the next bitmap size
		if (screenSize > maxSize)
		{
				
			// Example: a 2560 pixel screen gives 4096.
			if (screenSize > maxSize && screenSize <= 4096)
			{
				// If the screen size fits in the next available bitmap size use it.
				maxSize = 4096;
			}
			else
			{
				// Screens above 4096 still get 4096 and an error is logged.
				maxSize = 4096;
				DpsLog.e(DpsLogCategory.BITMAP_POOLING, "BitmapFactory.getMaxBitmapSize NOT SUPPORTED(%d)", screenSize);
			}
			
		}

		DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapFactory.getMaxBitmapSize = %d", maxSize);

		return maxSize;
	}

}
