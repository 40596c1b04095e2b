package com.prilano.sport.content.overlays.web;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;

import com.prilano.sport.analytics.overlays.ITrackableOverlay;
import com.prilano.sport.analytics.overlays.OverlayTracker;
import com.prilano.sport.content.IScalableContent;
import com.prilano.sport.content.delegates.ContentLifecycleDelegateFactory;
import com.prilano.sport.content.overlays.IOverlayDataStore;
import com.prilano.sport.content.overlays.IOverlayView;
import com.prilano.sport.foliomodel.Overlay;
import com.prilano.sport.foliomodel.WebviewOverlay;
import com.prilano.sport.foliomodel.parser.OverlayType;
import com.prilano.sport.model.Article;
import com.prilano.sport.signal.SignalFactory;
import com.prilano.sport.utils.ActivityLifecycleService;
import com.prilano.sport.webview.DpsAbstractWebView;

import javax.inject.Inject;

/**
 * Web Overlay class that displays web content as an overlay.
 *
 */
@SuppressLint("SetJavaScriptEnabled")
public class WebOverlayView extends DpsAbstractWebView implements ITrackableOverlay, IScalableContent, IOverlayView {
	private final OverlayTracker _tracker;
	private final WebviewOverlay _overlay;
	private final Article 		 _article;
	private float				 _localScalingFactor; /**< the scale of this overlay. This is needed so scaling based on pinch zoom can be done */
	private int					 _origHeight; /**< the web overlay's original height. This is used to perform scaling. */	 
	private int					 _origWidth;  /**< the web overlay's original width.  This is used to perform scaling. */
	
	@Inject ContentLifecycleDelegateFactory		_contentLifecycleDelegateFactory;
	
	public WebOverlayView( Context context, 					// the activity context
					    Article article,						// the article that contains this overlay 
					    WebviewOverlay overlay,					// the web overlay 
					    IOverlayDataStore overlayDS, 			// the Overlay DataStore
					    ActivityLifecycleService alService, // Activity Lifecycle Service
					    SignalFactory signalFactory
                        )
	{
		super( context, overlay.id, alService );						
		// One tracker per overlay instance, tied to this overlay and article and reported as a
		// WEBVIEW overlay.
		_tracker = new OverlayTracker( overlay, article, OverlayType.WEBVIEW );
		_overlay = overlay;
		_article = article;
		_uri = _overlay.uri; // set the uri used by DpsAbstractWebView
		
		// copy transferred object properties into local variables. These will be used later when load is called.
		_scaleContentToFit = _overlay.scaleContentToFit;
		_useTransparentBackground = _overlay.useTransparentBackground;
		_userInteractionEnabled = _overlay.userInteractionEnabled;
		if (_overlay.contentDescriptionForAutomation != null)
		{
			setContentDescription(_overlay.contentDescriptionForAutomation);
		}
		
		_lifecycleDelegate = _contentLifecycleDelegateFactory.createWebOverlayLifecycleDelegate( this, overlay.autoStart, overlay.autoStartDelay, _backgroundExecutor, alService, signalFactory );
		// The view registers itself as a visibility blocker on the delegate it has just created.
		_lifecycleDelegate.addVisibilityBlocker( this );
		
		// The reading API follows the overlay's isTrustedContent flag.
		setReadingApiEnabled( _overlay.isTrustedContent );
		
		setPivotX( 0 ); // Overlays assume no padding, and are positioned 
		setPivotY( 0 ); // at 0,0.  It is necessary to specify a scale relative to (0,0) - otherwise the view scales relative to its center which causes the entire overlay to flash. 
	} // constructor

	public WebviewOverlay getFolioOverlay()
	{
		return _overlay;
	} // getFolioOverlay() 

	/* ====================================================================================
	 * Overridden Methods
	 * ==================================================================================== */
	
	@Override
	public OverlayTracker getTracker()
	{
		return _tracker;
	} // getTracker.

	@Override
	public void unloadContent()
	{
		super.unloadContent();
		// Tracking stops every time content is unloaded, after the base class has unloaded it.
		_tracker.trackStop();
	} // unloadContent()
	
	@Override
	public Overlay getData()
	{
		return _overlay;
	}

	@Override
	public Article getArticle()
	{
		return _article;
	}
	
	// Pass on updates from the GestureDetector when scaling up/down.  This
	// view must ignore them and defer to the view.
	@Override
	public void scrollBy( int x, int y )
	{
		// Scroll updates are dropped while the central gesture detector reports a pinch, so
		// scaling does not also move the content.
		if( !_centralGestureDetector.isScaling() )
		{
			super.scrollBy( x, y );
		}
	}
	@Override
	public void scrollTo( int x, int y )
	{
		if( !_centralGestureDetector.isScaling() )
		{
			super.scrollTo( x, y );
		}
	}
	
	// The same container for the main text also surrounds overlays.  The
	// overlay scales itself by the ratio of the current to the base scaling
	// factor and resizes its layout to compensate.
	@Override
	public void setScalingFactor( float baseScalingFactor, float currentScalingFactor, Rect viewport, boolean animated )
	{
		super.setScalingFactor( baseScalingFactor, currentScalingFactor, viewport, animated );

		float prevScale = _localScalingFactor;
		// Ratio of current to base scale, relative to the containing view. For example, base 2.0
		// and current 3.0 give 1.5.
		_localScalingFactor = currentScalingFactor/baseScalingFactor;
		
		// Exact float comparison, so layout work happens only when the ratio actually changes. On
		// the first call prevScale is 0, so any nonzero ratio is applied.
		if( Float.compare( _localScalingFactor, prevScale ) != 0 )
		{	
			setScaleX( _localScalingFactor );
			setScaleY( _localScalingFactor );
			
			if( getLayoutParams() != null )
			{
				// A stored size below 1 counts as unset and is read again from the layout params.
				// Once a positive size is captured, it is kept for all later scale changes.
				if( _origHeight < 1 )
				{
					_origHeight = getLayoutParams().height; // store the original height of the web view if one was not already stored
				}
				
				if( _origWidth < 1 )
				{
					_origWidth = getLayoutParams().width; // store the original width of the web view if one was not already stored 
				}
				
				// Layout size is divided by the scale so the drawn size stays at the original. For
				// example, a 300px height at scale 1.5 becomes a 200px layout, drawn at 300px.
				getLayoutParams().height = Math.round( _origHeight / _localScalingFactor ); 
				getLayoutParams().width = Math.round( _origWidth / _localScalingFactor );
			} // if valid layout params
		} // if the scaling factor has changed
	} // setScalingFactor()
	
	// Overlays don't need any scaling adjustments made to them after
	// the scaling is complete.  As such, swallow the call and do nothing.
	@Override
	public void setViewportWhenScaled( Rect viewport, boolean animated )
	{
		
	}
    
}// WebOverlayView
