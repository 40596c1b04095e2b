/*
 * Identifies one preview image: a folio, an orientation and pixel dimensions derived from the
 * requested width. Height is scaled to the folio's target aspect when the folio has target
 * dimensions, otherwise to a fixed ratio. Equality compares folio, orientation and width only,
 * while the hash also mixes in the whole Dimension.
 */
package com.prilano.sport.library.preview;

import com.prilano.sport.foliomodel.Dimension;
import com.prilano.sport.foliomodel.TargetDimension;
import com.prilano.sport.model.Folio;
import com.prilano.sport.model.Orientation;

public class PreviewDescriptor {
    public final Folio folio;
    public final Orientation orientation;
    public final Dimension dimensions;

    public PreviewDescriptor(Folio folio, Orientation orientation, int desiredWidth) {
        this.folio = folio;
        this.orientation = orientation;

        // Rejects zero and negative widths before any scaling. A zero width would otherwise make
        // the scaling ratio infinite.
        if(desiredWidth <= 0) {
            throw new IllegalArgumentException("Preview requested for " + folio + " with 0 width.");
        }

        Dimension dimensions = null;
        TargetDimension targetDimensions = folio.getTargetDimensions();
        if(targetDimensions != null) {
            // Example: narrow 768, wide 1024 and desired width 384 give a ratio of 2.0 and a
            // height of (int)(1024 / 2.0) = 512.
            double calculatedScalingRatio = (double)targetDimensions.narrowDimension / (double)desiredWidth;
            int calculatedHeight = (int)((double)targetDimensions.wideDimension / calculatedScalingRatio);
            dimensions = new Dimension(desiredWidth, calculatedHeight);
        } else {
            // With no target dimensions, the height is the width times 1.777, truncated; for
            // example, 300 gives 533.
            dimensions = new Dimension(desiredWidth, (int)(desiredWidth * 1.777));
        }

        this.dimensions = dimensions;
    }

    public boolean equals(Object o) {
        boolean result = false;
        if(o != null) {
            if(o == this) {
                result = true;
            } else if(o instanceof  PreviewDescriptor) {
                PreviewDescriptor other = (PreviewDescriptor) o;
                // Height is not compared, so two descriptors with equal width but different
                // heights are equal.
                result = other.folio.equals(folio) && other.orientation.equals(orientation) && other.dimensions.width == dimensions.width;
            }
        }

        return result;
    }

    public int hashCode() {
        return ((((folio.hashCode() << 2) + orientation.hashCode()) << 2) + dimensions.hashCode());
    }

    public String toString() {
        return folio.getMagazineTitle() + ", " + orientation.toString() + ", " + dimensions.toString();
    }

}
