package com.prilano.sport.folioview.controller;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;

import com.prilano.sport.InAppBrowserActivity;
import com.prilano.sport.LibraryActivity;
import com.prilano.sport.MainApplication;
import com.prilano.sport.debug.log.DpsLog;
import com.prilano.sport.debug.log.DpsLogCategory;
import com.prilano.sport.foliomodel.Dimension;
import com.prilano.sport.foliomodel.LayoutType;
import com.prilano.sport.foliomodel.Tile;
import com.prilano.sport.folioview.FolioActivity;
import com.prilano.sport.folioview.model.FolioViewModel;
import com.prilano.sport.model.Article;
import com.prilano.sport.model.Folio;
import com.prilano.sport.model.ScrollPosition;
import com.prilano.sport.signal.Signal;
import com.prilano.sport.signal.collection.SignalingList;
import com.prilano.sport.utils.ExternalIntentHandler;
import com.prilano.sport.utils.UriUtils;

import java.util.List;
import java.util.Locale;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 *  This class provides methods for navigating to sub-locations within 
 *  the contents of a folio list.
 * 
 */
@Singleton
public class NavigationController {
	@Inject ViewControllerFactory _controllerFactory;	
	@Inject FolioViewUtils _folioViewUtils;
	@Inject FolioViewModel _folioViewModel;	
	@Inject ExternalIntentHandler _externalIntentHandler;
	
	/**
	 * Null until setCurrentFolio runs; verifyInitialized throws IllegalStateException while it is
	 * null. Volatile so a folio set on one thread is seen by callers on another.
	 */
	private volatile Folio _folio = null;
    private volatile FolioBackStackManager _backStackManager = null;
	
	public static enum ArticleBoundary {
		FIRST,
		LAST,
	}
	public static enum SetFolioPositionOptions {
		NONE,
		RESET_ARTICLE_POSITION,
	}
	
	@Inject
	public NavigationController()
	{
	}
    /**
	 * you must call this method before using the controller
	 */
	public void setCurrentFolio(Folio folioToEdit)
	{
		_folio = folioToEdit;
        // The back-stack manager is rebuilt for each folio, so switching folios drops the saved
        // positions of the previous one.
        _backStackManager = _controllerFactory.createBackStackManager(_folio);
	}
	
	/**
	 * Jumps to the first or last scroll position in a
	 * given article.
	 * 
	 * @param article The article to instantly navigate to.
	 * @param boundary The first or last page within the article to navigate to.
	 * @param options Additional actions to take during navigation.
	 * 
	 * Only articles that are part of the folio will work.
	 */
	public void setArticlePosition( Article article, ArticleBoundary boundary, ScrollPosition.ScrollPositionOptions options )
	{
		verifyInitialized();
		
		// Input Validation
		if( boundary == null ) {
			throw new IllegalArgumentException( "boundary argument should not be null." );
		} else if( article == null ) {
			throw new IllegalArgumentException( "article argument should not be null." );
		}
		
		List<Tile> tiles = _folioViewUtils.getCurrentArticleTiles( article );
		if( tiles == null ) {
			DpsLog.w( DpsLogCategory.FOLIO_VIEW, "Unable to navigate to find tiles for current orientation in article %s.", article.getId() );
		} else {
			// An empty tile list gives focusIndex -1 for LAST; getOffsetForTileIndex then returns
			// -1 and the position is left unchanged.
			int focusIndex = (boundary == ArticleBoundary.FIRST) ? 0 : tiles.size() - 1;
			int scrollOffset = getOffsetForTileIndex( article, focusIndex );
			// getOffsetForTileIndex also returns -1 when tiles are null or the index is out of
			// range, so this check covers an empty article as well.
			if( scrollOffset >= 0 ) // will be -1 if 'tiles' is invalid
			{
	            // create a new scroll position pointing to the first or last page
	            // of the article
	            ScrollPosition position = new ScrollPosition( scrollOffset, focusIndex, focusIndex, focusIndex );
	            position.setOptions(options);
	
	            // The controller passes itself as the source of the change, so listeners can tell
	            // navigation-driven scrolls from user scrolls.
	            article.setScrollPosition( position, this, true );
			}
		}
	}
	
    /**
     * Jumps to the first or last scroll position in a
     * given article.
     * 
     * @param article The article to instantly navigate to.
     * @param boundary The first or last page within the article to navigate to.
     * 
     * Only articles that are part of the folio will work.
     */
	public void setArticlePosition( Article article, ArticleBoundary boundary )
	{
	    this.setArticlePosition( article, boundary, ScrollPosition.ScrollPositionOptions.NONE );
	}
	
	/**
	 * Moves the focus of the given article to the given page number.  If hardswipe is being followed,
	 * then that logic is also applied.  If the article is paged horizontally, then the pages, when
	 * flattened, are read top to bottom; a page value of 0.5 is midway between the base of the first page and
	 * apex of the second page.  Note that fractional offsets when the article is single-page horizontal or
	 * is vertical will result in a scroll offset that does not match the apex of a given page.
	 * 
	 * @param articleIndex the flat index of the article to scroll.
	 * @param pageNumber The page to navigate to.
	 * @param applyHardswipe whether hardswiping rules apply.
	 */
    public void setArticlePosition( int articleIndex, double pageNumber, boolean applyHardswipe )
	{
		verifyInitialized();
		
		// Verify input parameters.
		if( pageNumber < 0 ) {
			DpsLog.w( DpsLogCategory.FOLIO_VIEW, "Ignoring request to navigate to page %f in article index %s.", pageNumber, articleIndex );
			return;
		} else if( !isArticleIndexValid( articleIndex ) ) {
			DpsLog.w( DpsLogCategory.FOLIO_VIEW, "Ignoring request to navigate to invalid article index %s.", articleIndex );
			return;
		}
		
		// Turn our target page number into a location.
		Article article = _folio.getArticles().get( articleIndex );
		List<Tile> tiles = _folioViewUtils.getCurrentArticleTiles( article );
		if( tiles == null ) {
			DpsLog.w( DpsLogCategory.FOLIO_VIEW, "Unable to navigate to find tiles for current orientation in article index %s.", articleIndex );
			return;
		} else if( pageNumber >= tiles.size() ) {
			DpsLog.w( DpsLogCategory.FOLIO_VIEW, "Ignoring request to navigate to page %f in article index %s.", pageNumber, articleIndex );
			return;
		}		
		
		// Adjust the page number to honor hard-swiping rules.
		if( applyHardswipe && _folioViewUtils.getCurrentArticleLayoutPolicy( article ) == LayoutType.HORIZONTAL ) {
			// Mirrors the page for horizontal hard-swipe. With 5 tiles, page 0 becomes 4 and page
			// 1.25 becomes 2.75; a mirrored value below 0, such as from page 4.5, is held at 0.
			pageNumber = Math.max( 0, tiles.size() - pageNumber - 1 );
		}
		
		// Calculate the scroll for the given focus index.
		double focusIndex = Math.floor(pageNumber);
		// Splits the page into tile index and fraction. For 2.75, the tile is 2 and the fraction
		// is 0.75 of that tile's width or height.
		double fractionalPart = pageNumber - focusIndex;
		Rect rect = tiles.get( (int)focusIndex ).bounds;		
		int scrollOffset = 0;
		if( _folioViewUtils.getCurrentArticleLayoutPolicy( article ) == LayoutType.HORIZONTAL ) {
			// With rect.left 2048, width 1024 and fraction 0.5, the offset is 2048 + 512 = 2560.
			scrollOffset = rect.left + (int)Math.round(fractionalPart * rect.width());
		} else {			
			scrollOffset = rect.top + (int)Math.round(fractionalPart * rect.height());
		}
		
        // create a new scroll position pointing to the requested page
        ScrollPosition position = new ScrollPosition( scrollOffset, (int)pageNumber, (int)pageNumber, (int)pageNumber );
        position.setOptions(ScrollPosition.ScrollPositionOptions.FORCE_RESET_SCALE_AND_UPDATE_LIFECYCLE);

        article.setScrollPosition( position, this, true );
	}
	
	/**
	 * Requests that the application navigate to the provided article.
	 * 
	 * @param article the article to navigate to.
	 */
	public void setFolioPosition( Article article )
	{
		this.setFolioPosition( article, SetFolioPositionOptions.NONE );
	}
	
	/**
	 * Navigate to the given article.
	 * 
	 * @param article the article to navigate to.
	 */
	public void setFolioPosition( Article article, SetFolioPositionOptions options )
	{
		verifyInitialized();
		
		// An unknown id gives index -1, which the index overload ignores, so the call does
		// nothing.
		this.setFolioPosition( this.getArticleIndexById( _folio, article.getId() ), options );
	}
	
	/**
	 * Navigate to the article at the given index.
	 * 
	 * @param articleIndex flat index of the article to navigate to
	 */
	public void setFolioPosition( int articleIndex, SetFolioPositionOptions options ) {
		verifyInitialized();
		
		// Out-of-range indices are ignored without a warning.
		if( articleIndex > -1 && articleIndex < _folio.getArticles().size() ) {
		    // Reset the position within the target article.
	        Article article = _folio.getArticles().get( articleIndex );
			// The article's own position is reset before the folio scrolls to it, so it opens at
			// its start. For a right-binding horizontal article the start is its last tile.
			if( options == SetFolioPositionOptions.RESET_ARTICLE_POSITION ) {
                if( this.isFlattenedAndRightBinding( article) ) {
				    this.setArticlePosition( article, ArticleBoundary.LAST, ScrollPosition.ScrollPositionOptions.FORCE_RESET_SCALE_AND_UPDATE_LIFECYCLE );
			    } else {
				    this.setArticlePosition( article, ArticleBoundary.FIRST, ScrollPosition.ScrollPositionOptions.FORCE_RESET_SCALE_AND_UPDATE_LIFECYCLE );
			    }
			}
						
			Dimension dim = _folioViewUtils.getCurrentFolioDimensions(_folio);
			// Articles sit side by side at one folio width each. With width 768 and index 3 the
			// offset is 2304.
			ScrollPosition position = new ScrollPosition( dim.width * articleIndex, articleIndex, articleIndex, articleIndex );			
			_folio.setScrollPosition( position, this, true );
		}
	}
	
	/**
	 * Translates the given target address into a location in the Folio.  If the navto's
	 * fragment is set, then the destination article will jump to that fragment.
	 *  
	 * The relative path qualifier may be first or last, indicating the extremes.  It may be a
	 * zero-based index, one of the previous or next relative locations, current or reset.
	 */
	public void handleNavToUri( Uri navTo ) {
		verifyInitialized();
		
		// The navto scheme should always be targeted at the folio.
		if( !"navto".equalsIgnoreCase( navTo.getScheme() ) ) {
			DpsLog.w( DpsLogCategory.FOLIO_VIEW, "Not a navto: %s", navTo );
			return;
		}
		
		// For NavTos, the authority always corresponds to an article id.
		String articleId = navTo.getAuthority();
		// Looked up before the relative check; for a "relative" authority no article has that id,
		// so the value is overwritten by each qualifier branch.
		int articleIndex = this.getArticleIndexById( _folio, articleId );
	    List<String> qualifierSegments = navTo.getPathSegments();
		// the fragment corresponds to a page number or an anchor, if the article is an html
		String fragment = navTo.getFragment();
		// A fragment sets the position in the target article, which the move then keeps.
		SetFolioPositionOptions fragmentOptions = ( fragment == null ) ? SetFolioPositionOptions.RESET_ARTICLE_POSITION : SetFolioPositionOptions.NONE;
		
		// Any other authority, or "relative" with no path, falls through to the else branch and is
		// treated as an article id.
		if( articleId.equalsIgnoreCase("relative") && qualifierSegments != null && !qualifierSegments.isEmpty() )
		{
			DpsLog.d( DpsLogCategory.FOLIO_VIEW, "[%s] NAVTO ", navTo);
			
			// This uri includes an internal relative path qualifier and the authority
			// indicates a path to a location within the Folio.  Parse out the qualifier
			// and determine what kind of action needs to be taken.
			if( qualifierSegments.size() != 1 )
			{
				DpsLog.w( DpsLogCategory.FOLIO_VIEW, "[%s] NAVTO qualifierSeqments not equals 1", navTo, qualifierSegments.size() );
				return;
			}
			String qualifier = qualifierSegments.get(0);
			DpsLog.d( DpsLogCategory.FOLIO_VIEW, "[%s] NAVTO qualifier [%s]", navTo, qualifier);
			
			// Get the current position in the folio.
			int currentFolioPos = _folio.getScrollPosition().getFocusIndex();
			if( qualifier.equalsIgnoreCase("first") )
			{
			    DpsLog.d( DpsLogCategory.FOLIO_VIEW, "[%s] NAVTO PATH_TO_FIRST [%s]", navTo, qualifier );
			    // In right-binding folios the reading order is reversed, so "first" is the highest
			    // index.
			    articleIndex = ( _folio.isRightBinding() ) ? _folio.getArticles().size() -1 : 0;
				if( articleIndex != currentFolioPos )
				{
				    handleFragments( fragment, articleIndex );
				    setFolioPosition( articleIndex, fragmentOptions );
				}
			}
			else if( qualifier.equalsIgnoreCase("last") )
			{
				DpsLog.d( DpsLogCategory.FOLIO_VIEW, "[%s] NAVTO PATH_TO_LAST [%s]", navTo, qualifier );
				articleIndex = ( _folio.isRightBinding() ? 0 : _folio.getArticles().size() -1 );
				if( articleIndex != currentFolioPos )
				{
					handleFragments( fragment, articleIndex );
					this.setFolioPosition( articleIndex, fragmentOptions );
				}
			}
			else if( qualifier.equalsIgnoreCase("next") )
			{
				// For next/previous, we always force the relative location in the list
			    // and specify the fragment.
			    DpsLog.d( DpsLogCategory.FOLIO_VIEW, "[%s] NAVTO PATH_TO_NEXT [%s] currentFolioPos [%s]", navTo, qualifier, _folio.getScrollPosition().getFocusIndex() );
				// Going "next" in a right-binding folio moves to a lower index. At either end the
				// result is out of range and the request is ignored.
				articleIndex = (_folio.isRightBinding() ? currentFolioPos -1 : currentFolioPos +1 );
				if( ( isArticleIndexValid( articleIndex ) ) && ( articleIndex != currentFolioPos ) )
				{
				    handleFragments( fragment, articleIndex );
				    this.setFolioPosition( articleIndex, fragmentOptions );
				}
			}
			else if( qualifier.equalsIgnoreCase("previous") )
			{
			    // For next/previous, we always force the relative location in the list
			    // and specify the fragment.
			    DpsLog.d( DpsLogCategory.FOLIO_VIEW, "[%s] NAVTO PATH_TO_PREVIOUS [%s]", navTo, qualifier );
			    articleIndex = (_folio.isRightBinding() ? currentFolioPos +1 : currentFolioPos -1 );
			    if( ( isArticleIndexValid( articleIndex ) ) && ( articleIndex != currentFolioPos ) )
			    {
			        handleFragments( fragment, articleIndex );
                    this.setFolioPosition( articleIndex, fragmentOptions );
			    }
			}
			else if( isInteger( qualifier ) )
			{
			    DpsLog.d( DpsLogCategory.FOLIO_VIEW, "[%s] NAVTO path to a number [%s]", navTo, qualifier );
				// Absolute index, mirrored for right-binding folios.
				articleIndex = (_folio.isRightBinding() ? _folio.getArticles().size() - Integer.parseInt(qualifier) - 1 : Integer.parseInt( qualifier ) );				
				if( ( isArticleIndexValid( articleIndex ) ) && ( articleIndex != currentFolioPos ) )
				{
				    handleFragments( fragment, articleIndex );
                    this.setFolioPosition( articleIndex, fragmentOptions );
                }
			}
			else if( qualifier.equalsIgnoreCase("current") )
			{
			    DpsLog.d( DpsLogCategory.FOLIO_VIEW, "[%s] NAVTO PATH_TO_CURRENT [%s]", navTo, qualifier );
				// The current qualifier only applies to the fragment.
				currentFolioPos = _folio.getScrollPosition().getFocusIndex();
				// Only the "current" qualifier lets the fragment be "next" or "previous", meaning
				// a page step within the current article.
				this.handleFragments( fragment, currentFolioPos, true );
				// No fragment? Then we need to force article beginning.
				this.setFolioPosition( currentFolioPos, fragmentOptions );
			}
			else if( qualifier.equalsIgnoreCase("reset") )
			{
			    DpsLog.d( DpsLogCategory.FOLIO_VIEW, "[%s] NAVTO PATH_TO_RESET [%s]", navTo, qualifier );
			    this.resetToBeginningOfFolio();
			}
			else
			{
				DpsLog.w( DpsLogCategory.FOLIO_VIEW, "[%s] NAVTO unrecognized qualifier", navTo, qualifier );
			}
		}
		else
		{
			// The relative path does not exist so we use the authority as an id.
			// First the specified article's fragment, if present, should be applied.
			// Then, scroll to it.
			this.handleFragments( fragment, articleIndex );
			// When a fragment was applied, NONE keeps the position it set; without one, the
			// article is reset to its start.
			this.setFolioPosition( articleIndex, fragmentOptions );
		}
	}
	
	/**
	 * We check the mime type of the specified Uri.  If an article is open and the mime type
	 * is html or unknown, we'll send it to the internal browser.  Otherwise we'll send it to
	 * the external intent handler for processing.
	 */
	public void handleUri( Uri uri, boolean isArticleOpen )
	{

		String mimeType = UriUtils.getMimeType( uri );
		// Non-HTML types go to the external handler. A null mime type with an open article goes to
		// the in-app browser. With no open article, everything goes to the external handler.
		if( !isArticleOpen || (mimeType != null && !mimeType.toLowerCase( Locale.ENGLISH).contains( "html" )) )
		{
			_externalIntentHandler.handleUri( uri );
		}
		else
		{
			Activity activity = MainApplication.getCurrentActivity();
			if( activity != null )
			{
				Intent intent = new Intent( activity, InAppBrowserActivity.class );
				intent.putExtra( "url", uri.toString() );
				// REORDER_TO_FRONT brings an existing browser activity forward instead of stacking
				// another one.
				intent.addFlags( Intent.FLAG_ACTIVITY_REORDER_TO_FRONT );
				activity.startActivity( intent );
			}
			else
			{
				DpsLog.e( DpsLogCategory.ACTIVITY, "Cannot open HTTP uri because the currentActivity is null" );
			}
		}
	}
	
	public void handleGoToUri( Uri uri ) {
		verifyInitialized();
		
		if( !"goto".equalsIgnoreCase( uri.getScheme() ) ) {
			DpsLog.w( DpsLogCategory.FOLIO_VIEW, "Not a goto: %s", uri );
			return;
		}
		
		String authority = uri.getAuthority();
		String path = uri.getPath();
		// Both authority and path must match exactly, case-sensitive. Other goto targets are
		// silently ignored. A missing authority or path throws NullPointerException here.
		if( authority.compareTo( "ApplicationViewState" ) == 0 && path.compareTo( "/library" ) == 0 ) {
			this.gotoLibrary();
		} else if( authority.compareTo( "FolioNavigation" ) == 0 && path.compareTo( "/lastview" ) == 0 ) {
			this.goToLastSavedPosition();
		}
	}

    /**
     * Returns the application to the library view.
     */
	public void gotoLibrary()
	{
	    // Clear the activities above the library activity.
	    
		Activity activity = MainApplication.getCurrentActivity();
		if( activity != null )
		{
			Intent intent = new Intent( activity, LibraryActivity.class );
			// CLEAR_TOP finishes the activities above the library. SINGLE_TOP reuses the existing
			// library instance instead of recreating it.
			intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP );
			activity.startActivity( intent );
		}
		else
		{
			DpsLog.e( DpsLogCategory.ACTIVITY, "Cannot goto Library because the currentActivity is null" );
		}
	}
	
	public void goToLastSavedPosition() {
        verifyInitialized();
        _backStackManager.goBackToLastSavedLocation();
	}
	
    public boolean canGoToPreviousReadingPosition()
    {
        verifyInitialized();
        return _backStackManager.canGoToPreviousReadingPosition();
    }
    
    public Signal<Void> getNewPositionSavedSignal() {
        verifyInitialized();
        return _backStackManager.getNewPositionSavedSignal();
    }

    public Signal<Void> getNavigatedBackSignal() {
        verifyInitialized();
        return _backStackManager.getNavigatedBackSignal();
    }
	
	/////////////////////////////////////////////////
	//
	//  Private Methods
	//
	private void handleFragments( String fragment, int articleIndex ) {
		this.handleFragments( fragment, articleIndex, false );
	}

    private void handleFragments( String fragment, int articleIndex, boolean isCurrentQualifier ) {
	    // A null fragment leaves the article's position untouched.
	    if( fragment != null ) {
	        if( !this.isArticleIndexValid( articleIndex ) ) {
	            DpsLog.w( DpsLogCategory.FOLIO_VIEW, "Ignoring request to handle fragment %s page of unknown article index %s.", fragment, articleIndex );
	        } else {
    		    // The article navto has a fragment of some type to handle.  There are a few types:
    		    //   * anchor
    		    //   * location first/last
    		    //   * location relative next/previous
    		    //   * page number
        	    Article article = _folio.getArticles().get( articleIndex );
    		    
    		    // Is the Article an HTML article?  If yes, we set the named anchor and move on
    		    // with life.
    		    if( _folioViewUtils.isCurrentArticleHTML( article ) ) {
    	            // HTML articles take any fragment as a named anchor, so "first", "last" and
    	            // page numbers are not interpreted for them.
    	            article.setNamedAnchor( fragment );
	           } else { 
	               ArticleBoundary bnd = parseBoundary( fragment );
	                if( bnd != null ) {
	                    // Boundaries are mirrored for right-binding horizontal articles, so
	                    // "first" means the visually first page, which is the last tile.
	                    if ( this.isFlattenedAndRightBinding( article ) ) {
	                        if ( bnd == ArticleBoundary.FIRST ) {
	                            bnd = ArticleBoundary.LAST;
	                        } else {
	                            bnd = ArticleBoundary.FIRST;
	                        }
	                  }
	                    this.setArticlePosition( article, bnd, ScrollPosition.ScrollPositionOptions.NONE );	                    
	                } else if( isCurrentQualifier && fragment.equalsIgnoreCase("next") ) {
	                    int destinationPage = this.getCurrentFocusedPageNumber( article ) + 1;
	                    // The bound uses <= the page count. A page equal to the count is then
	                    // dropped by the tile-count check in setArticlePosition.
	                    if( destinationPage >= 0 && destinationPage <= _folioViewUtils.getCurrentArticleNumberOfPages( article ) ) {
	                        this.setArticlePosition( articleIndex, destinationPage, _folio.isRightBinding() );
	                    }
	                } else if( isCurrentQualifier && fragment.equalsIgnoreCase("previous") ) {
	                    int destinationPage = this.getCurrentFocusedPageNumber( article ) - 1;
	                    if( destinationPage >= 0 && destinationPage <= _folioViewUtils.getCurrentArticleNumberOfPages( article ) ) {
	                        this.setArticlePosition( articleIndex, destinationPage, _folio.isRightBinding() );
	                    }
	                } else {
    	                try {
    	                    // Fragments may be fractional, such as "1.5". Passing isRightBinding
    	                    // as applyHardswipe mirrors the page only for horizontal layouts.
    	                    this.setArticlePosition( articleIndex, Double.valueOf(fragment), _folio.isRightBinding() );
    	                } catch( NumberFormatException e ) {
    	                    DpsLog.w( DpsLogCategory.FOLIO_VIEW, "Unable to parse navto fragment." );
    	                }
    	            }
    	        }    		
    		}
	    }
	}
        
    private int getOffsetForTileIndex( Article article, int idx ) {
        List<Tile> tiles = _folioViewUtils.getCurrentArticleTiles( article );
        int offset = -1;
        if( tiles != null && idx >= 0 && idx < tiles.size() ) {
            // Horizontal articles scroll along x, so the tile's left edge is the offset; vertical
            // ones use the top edge.
            offset = _folioViewUtils.getCurrentArticleLayoutPolicy( article ) == LayoutType.HORIZONTAL ? tiles.get(idx).bounds.left : tiles.get(idx).bounds.top;
        }
        return offset;
    }

    private int getArticleIndexById( Folio folio, String id )
    {
           int index = -1;

           SignalingList articles = folio.getArticles();
           for(int i = 0; i < articles.size(); i++)
           {
                  // Ids match case-insensitively, and the first match wins when duplicates exist.
                  if(((Article)articles.get(i)).getId().equalsIgnoreCase(id))
                  {
                         index = i;
                         break;
                  }
           }
           return index;
    }

	private void verifyInitialized() {
		if( _folio == null ) {
			throw new IllegalStateException( "Attempted to use NavigationController before setting the folio!" );
		}
	}

	private static ArticleBoundary parseBoundary( String boundary ) {
		if( boundary.equalsIgnoreCase("first") ) {
			return ArticleBoundary.FIRST;
		} else if( boundary.equalsIgnoreCase("last") ) {
			return ArticleBoundary.LAST;
		} else {
			return null;
		}
	}
	
	private boolean isInteger(String input)
	{
		boolean parsed=true ;
		try{  Integer.parseInt(input); } catch(NumberFormatException e){ parsed=false; }
		return parsed;
	}
	
	private boolean isArticleIndexValid( int articleIndex ) {
	    return _folio != null && articleIndex >=0 && articleIndex < _folio.getArticles().size();
    }
    
    private void resetToBeginningOfFolio() {
        // Set Folio back to first article.
	    // Right-bound Folios and Articles obey different rules.
        if( _folio.isRightBinding() ) {
            // Before the loop below, the folio jumps to its first reading article.
            this.setFolioPosition( _folio.getArticles().size() -1, SetFolioPositionOptions.RESET_ARTICLE_POSITION );
        } else {
            this.setFolioPosition( 0, SetFolioPositionOptions.RESET_ARTICLE_POSITION );
        }
        
        // Reset all articles to top.
        for( Article a : _folio.getArticles() ) {
            if( this.isFlattenedAndRightBinding( a ) ) {
                this.setArticlePosition( a, ArticleBoundary.LAST, ScrollPosition.ScrollPositionOptions.FORCE_RESET_SCALE_AND_UPDATE_LIFECYCLE );
            } else {
                this.setArticlePosition( a, ArticleBoundary.FIRST, ScrollPosition.ScrollPositionOptions.FORCE_RESET_SCALE_AND_UPDATE_LIFECYCLE );
            }
        }
        
        // Reopen the folio activity.
        this.reopenFolioActivity();
    }
    
    private void reopenFolioActivity() {        
        Activity activity = MainApplication.getCurrentActivity();
        if( activity != null ) {
            Intent intent = new Intent( activity, FolioActivity.class );
            intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
            // The "isResetActivity" extra tells the reopened FolioActivity that this launch comes
            // from a reset.
            intent.putExtra( "folioId", _folio.getId() );
            intent.putExtra( "isResetActivity", true );
            activity.startActivity( intent );
        } else {
            DpsLog.e( DpsLogCategory.ACTIVITY, "Cannot reopen Folio activity because the currentActivity is null" );
        }
    }
	    
    private int getCurrentFocusedPageNumber( Article article ) {
        int currentPage;
        ScrollPosition pos = article.getScrollPosition();
        if( this.isFlattenedAndRightBinding( article ) ) {
            // Converts a tile index to reading order: with 6 pages and focus index 5, the page
            // number is 0.
            currentPage = _folioViewUtils.getCurrentArticleNumberOfPages( article ) - pos.getFocusIndex() - 1;
        } else {
            currentPage = pos.getFocusIndex();
        }
        return currentPage;
    }
    
    private boolean isFlattenedAndRightBinding( Article article ) {
        // Only a folio that is right-binding and an article laid out horizontally count; vertical
        // articles keep top-to-bottom order even in right-binding folios.
        return _folio.isRightBinding() && _folioViewUtils.getCurrentArticleLayoutPolicy( article ) == LayoutType.HORIZONTAL;
    }
}
