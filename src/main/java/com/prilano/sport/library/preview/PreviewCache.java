package com.prilano.sport.library.preview;

import com.prilano.sport.image.RefCountedBitmap;
import com.prilano.sport.model.Folio;

import java.util.Collection;

/**
 * A PreviewProvider that also stores previews; getPreview returns null on a miss.
 */
public interface PreviewCache extends PreviewProvider {
    /**
     * Caches the preview denoted by the supplied descriptor.
     * @param refBitmap The bitmap to cache.
     * @param descriptor The descriptor.
     * @return True if the Bitmap was successfully cached, otherwise false.
     */
    public boolean cachePreview(RefCountedBitmap refBitmap, PreviewDescriptor descriptor);

    /**
     * True when a bitmap matching this descriptor, including its current preview version, is
     * stored.
     */
    public boolean isCached(PreviewDescriptor descriptor);

    /**
     * Removes the cached previews of any folios which are not retained in this list.
     * @param retainedFolios The list of folios to retain.
     */
    public void trimCache(Collection<Folio> retainedFolios) throws InterruptedException;
}
