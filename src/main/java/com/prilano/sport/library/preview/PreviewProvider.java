/*
 * Looks up a preview by descriptor, may throw InterruptedException, and is implemented by both the
 * memory cache and the remote provider.
 */
package com.prilano.sport.library.preview;

import com.prilano.sport.image.RefCountedBitmap;

//internal Interface
interface PreviewProvider {
    public RefCountedBitmap getPreview(PreviewDescriptor descriptor) throws InterruptedException;
}
