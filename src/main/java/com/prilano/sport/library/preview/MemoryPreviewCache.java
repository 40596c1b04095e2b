/*
 * Keeps decoded previews in memory, grouped by folio id, with each folio holding a short list of
 * entries keyed by orientation, width, height and the folio's preview version for that
 * orientation. Both lookup and insertion read that version from the folio at call time. So when a
 * folio's preview version changes, old entries simply stop matching, and the new image is added
 * beside them rather than replacing them. Each stored bitmap is retained once when it is inserted
 * and released only when trimCache drops the whole folio. Every public method synchronizes on the
 * cache instance, so the map and its lists are touched only under that lock.
 */
package com.prilano.sport.library.preview;

import com.prilano.sport.image.RefCountedBitmap;
import com.prilano.sport.model.Folio;
import com.prilano.sport.model.Orientation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A PreviewCache that stores a hard reference to all cached images.
 * This is a dumb cache; it will cache anything put into it with no regard for memory.
 */
class MemoryPreviewCache implements PreviewCache {
    /**
     * A list exists for a folio id only after the first cachePreview for that id, and
     * uncachePreviewsByFolioId removes it as a whole.
     */
    private final HashMap<String, List<CacheEntry>> _folioIdToCacheEntries = new HashMap<String, List<CacheEntry>>();

    /**
     * Hands back the cached bitmap without retaining it. Returns null when the folio has no list
     * or when no entry matches all four keys.
     */
    public synchronized RefCountedBitmap getPreview(PreviewDescriptor descriptor) {
        final Folio folio = descriptor.folio;
        final Orientation orientation = descriptor.orientation;
        final int width = descriptor.dimensions.width;
        final int height = descriptor.dimensions.height;
        // This version rule must stay identical to the one in cachePreview, or stored entries
        // would never be found again.
        final int version = (descriptor.orientation == Orientation.PORTRAIT) ?
                descriptor.folio.getPortraitPreviewVersion() :
                descriptor.folio.getLandscapePreviewVersion();

        final List<CacheEntry> cacheEntries = _folioIdToCacheEntries.get(folio.getId());

        if(cacheEntries != null) {
            for(CacheEntry cacheEntry : cacheEntries) {
                if(cacheEntry.width == width && cacheEntry.height == height && cacheEntry.orientation == orientation
                        && cacheEntry.version == version) {
                    return cacheEntry.bitmapRefCounter;
                }
            }
        }

        return null;
    }

    /**
     * Always returns true, including when an equal entry already exists. In that case the supplied
     * bitmap is neither stored nor retained.
     */
    public synchronized boolean cachePreview(RefCountedBitmap refBitmap, PreviewDescriptor descriptor) {
        final Folio folio = descriptor.folio;
        final Orientation orientation = descriptor.orientation;
        final int width = descriptor.dimensions.width;
        final int height = descriptor.dimensions.height;
        final int version = (descriptor.orientation == Orientation.PORTRAIT) ?
                descriptor.folio.getPortraitPreviewVersion() :
                descriptor.folio.getLandscapePreviewVersion();
        boolean isAlreadyCached = false;


        final String folioId = folio.getId();
        List<CacheEntry> cacheEntries = _folioIdToCacheEntries.get(folioId);
        if(cacheEntries != null) {
            for(CacheEntry cacheEntry : cacheEntries) {
                if(height == cacheEntry.height && width == cacheEntry.width && orientation == cacheEntry.orientation
                        && version == cacheEntry.version) {
                    isAlreadyCached = true;
                    break;
                }
            }
        } else {
            // A capacity of two fits one entry per orientation at a single size; the list grows if
            // more sizes or versions arrive.
            cacheEntries = new ArrayList<CacheEntry>(2);
            _folioIdToCacheEntries.put(folioId, cacheEntries);
        }

        if(!isAlreadyCached) {
            // The cache takes its own reference here, which is balanced by the single release in
            // uncachePreviewsByFolioId.
            refBitmap.retain();
            cacheEntries.add(new CacheEntry(refBitmap, orientation, width, height, version));
        }

        return true;
    }

    @Override
    public synchronized boolean isCached(PreviewDescriptor descriptor) {
        return getPreview(descriptor) != null;
    }

    /**
     * Collects orphaned ids into a separate list before removing any of them, because removing
     * from the map while iterating its keySet would throw ConcurrentModificationException. An
     * empty collection clears every folio, and duplicate folios collapse in the set.
     */
    public synchronized void trimCache(Collection<Folio> retainedFolios) {
        Set<String> folioIds = new HashSet<String>(retainedFolios.size());
        for(Folio folio : retainedFolios) {
            folioIds.add(folio.getId());
        }

        List<String> orphanedFolioIds = new ArrayList<String>();
        for(String cachedFolioId : _folioIdToCacheEntries.keySet()) {
            if(!folioIds.contains(cachedFolioId)) {
                orphanedFolioIds.add(cachedFolioId);
            }
        }

        for(String orphanedFolioId : orphanedFolioIds) {
            uncachePreviewsByFolioId(orphanedFolioId);
        }
    }

    /**
     * Removes the list before releasing, then releases each entry exactly once to match its one
     * retain. An id with no list is ignored.
     */
    private synchronized void uncachePreviewsByFolioId(String folioId) {
        final List<CacheEntry> cacheEntries = _folioIdToCacheEntries.remove(folioId);
        if(cacheEntries == null) {
            return;
        }

        for(CacheEntry cacheEntry : cacheEntries) {
            cacheEntry.bitmapRefCounter.release();
        }
    }

    /**
     * Holds one bitmap together with the four values it is matched on; all fields are final.
     */
    private static class CacheEntry {
        public final RefCountedBitmap bitmapRefCounter;
        public final Orientation orientation;
        public final int width;
        public final int height;
        public final int version;

        CacheEntry(RefCountedBitmap bitmapRefCounter, Orientation orientation, int width, int height, int version) {
            this.bitmapRefCounter = bitmapRefCounter;
            this.orientation = orientation;
            this.width = width;
            this.height = height;
            this.version = version;
        }
    }
}
