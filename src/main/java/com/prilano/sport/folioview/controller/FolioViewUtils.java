package com.prilano.sport.folioview.controller;

import android.graphics.Rect;

import com.prilano.sport.foliomodel.Dimension;
import com.prilano.sport.foliomodel.HtmlAsset;
import com.prilano.sport.foliomodel.LayoutType;
import com.prilano.sport.foliomodel.Overlay;
import com.prilano.sport.foliomodel.SupportedOrientations;
import com.prilano.sport.foliomodel.TargetDimension;
import com.prilano.sport.foliomodel.Tile;
import com.prilano.sport.model.Article;
import com.prilano.sport.model.Folio;
import com.prilano.sport.model.Orientation;
import com.prilano.sport.utils.DeviceUtils;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Helpers that pick portrait or landscape values for a folio or article according to the current
 * orientation.
 */
@Singleton
public class FolioViewUtils {

    /**
     * Set through Dagger static injection. Every method that reads the orientation needs this to
     * be injected before it is first called.
     */
    @Inject
    static DeviceUtils _deviceUtils;

    @Inject
    public FolioViewUtils() {

    }
    
    /**
     * Only folios that support both orientations ask the device. Landscape-only folios report
     * landscape, and any other value reports portrait.
     */
    public Orientation getCurrentFolioOrientation(Folio folio) {
		Orientation currentOrientation = Orientation.PORTRAIT;
    	if (folio.getSupportedOrientations() == SupportedOrientations.BOTH) {
    		//If the folio supports both portrait and landscape, get the current orientation
    		currentOrientation = _deviceUtils.getCurrentOrientation();
    	}
    	else if (folio.getSupportedOrientations() == SupportedOrientations.LANDSCAPE_ONLY) {
    		//If the folio only supports landscape, use that
    		currentOrientation = Orientation.LANDSCAPE;
    	} 
        //Else if the folio supports only portrait, use that (default)
		return currentOrientation;
	}

	public Rect getCurrentOverlayBounds(Overlay overlay, Orientation orientation) {
		Rect currentOverlayBounds;
		if (orientation == Orientation.PORTRAIT) {
			currentOverlayBounds = overlay.portraitBounds;
		}
		else {
			currentOverlayBounds = overlay.landscapeBounds;
		}
		return currentOverlayBounds;
	}
	
	public Rect getCurrentOverlayBounds(Overlay overlay, Article article) {
		return getCurrentOverlayBounds(overlay, getArticleOrientation(article));
	}

    /**
     * An article always takes its folio's orientation.
     */
    public Orientation getArticleOrientation(Article article) {
		return (getCurrentFolioOrientation(article.getFolio()));
	}

    public boolean articleIsPortrait (Article article) {
        return (getArticleOrientation(article) == Orientation.PORTRAIT);
    }

    /**
     * Portrait puts the narrow side as the width, for example 768 by 1024; landscape swaps the
     * two.
     */
    public Dimension getCurrentFolioDimensions(Folio folio) {
		Dimension dim;
		TargetDimension targetDim = folio.getTargetDimensions();
		Orientation orientation = getCurrentFolioOrientation(folio);
		if (orientation == Orientation.PORTRAIT) {
			dim = new Dimension(targetDim.narrowDimension, targetDim.wideDimension);
		}
		else {
			dim = new Dimension(targetDim.wideDimension, targetDim.narrowDimension);
		}
		return dim;	
	}

    public List<Tile> getCurrentArticleTiles (Article article) {
        return (
        	articleIsPortrait(article) ?
        			article.getPortraitTiles() : article.getLandscapeTiles()
        );
    }

    /**
     * Returns the number of pages in given article in the current orientation
     */
    public int getCurrentArticleNumberOfPages(Article article) {

    	int numPages;
    	if(articleIsPortrait(article)) {
    		numPages = article.getPortraitPages();
    		//if the page count is unset (-1), fall back to the number of tiles in this orientation
    		if(numPages == -1) {
    			List<Tile> tiles;
				tiles = article.getPortraitTiles();
				if(tiles != null) {
					numPages = tiles.size();    			
				}
    		}
    	} 
    	else {
    		numPages = article.getLandscapePages();
    		//if the page count is unset (-1), fall back to the number of tiles in this orientation
    		if(numPages == -1) {
    			List<Tile> tiles;
				tiles = article.getLandscapeTiles();
				if(tiles != null) {
					numPages = tiles.size();    			
				}
    		}
    	}

    	return numPages;
    }

    public LayoutType getCurrentArticleLayoutPolicy (Article article) {
        return (
        	articleIsPortrait(article) ?
        			article.getPortraitLayoutPolicy() : article.getLandscapeLayoutPolicy()
        );
    }

    public boolean isCurrentArticleSmoothscrolling (Article article) {
        return (
        	articleIsPortrait(article) ?
        			article.isPortraitSmoothscrolling() : article.isLandscapeSmoothscrolling()
        );
    }

    /**
     * Gets the target dimensions for the given article.
     *
     * @param article the article to get the target dimensions of
     * @return the dimensions
     */
    public Dimension getCurrentArticleDimensions(Article article) {
        Dimension dim;
        TargetDimension targetDim = article.getTargetDimensions();
        if (articleIsPortrait(article)) {
            dim = new Dimension(targetDim.narrowDimension, targetDim.wideDimension);
        }
        else {
            dim = new Dimension(targetDim.wideDimension, targetDim.narrowDimension);
        }
        return dim;
    }

    /**
     * True if any tile in the current orientation holds HTML content. A null tile list gives
     * false.
     */
    public boolean isCurrentArticleHTML(Article article) {
    	boolean result = false;
    	List<Tile> tiles = getCurrentArticleTiles(article);
    	
    	if (tiles != null) {
    		for (Tile tile : tiles) {
    			if (tile.content instanceof HtmlAsset) {
    				result = true;
    				break;
    			}
    		}
    	}
    	
    	return result;
    }
}
