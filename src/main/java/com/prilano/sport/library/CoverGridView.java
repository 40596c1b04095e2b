/*
 * ListView that shows library covers as a grid by handing each row to a CoverAdapter. It picks the
 * column count from its measured width in dp and the device orientation. At construction it
 * injects its services, reads the spacing attributes, adds header rows (an optional entitlement
 * banner and a spacer), and subscribes to library model changes. The banner is shown or hidden as
 * the signed-in state changes, with each visibility change posted to the UI thread.
 */
package com.prilano.sport.library;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.prilano.sport.MainApplication;
import com.prilano.sport.R;
import com.prilano.sport.configuration.SettingsService;
import com.prilano.sport.library.model.LibraryModel;
import com.prilano.sport.model.Orientation;
import com.prilano.sport.model.PropertyChange;
import com.prilano.sport.signal.Signal;
import com.prilano.sport.utils.AssetUtils;
import com.prilano.sport.utils.DeviceUtils;

import java.util.List;

import javax.inject.Inject;

public class CoverGridView extends ListView {
    @Inject
    DeviceUtils _deviceUtils;
    @Inject
    SettingsService _settingsService;
    @Inject
    LibraryModel _libraryModel;
    @Inject
    AssetUtils _assetUtils;
    
	private int _verticalSpacing = 0;
	private int _horizontalSpacing = 0;
	private float _dpiMultiplier;
	private CoverAdapter _adapter;

	private EntitlementBannerView _entitlementBanner;
	/**
	 * canShowEntitlementBanner treats a null value the same as false.
	 */
	private Boolean _bannerAutoHide;
	private boolean _bannerAvailable = false;
	
	private Context _context;
	private AttributeSet _attrs;

    public CoverGridView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        ((MainApplication)context.getApplicationContext()).getApplicationGraph().inject(this);

        _context = context;
        _attrs = attrs;
        // This call must come after injection, because it reads the settings and asset services.
        processAttributes();

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Pixels per dp, computed as horizontal dpi over 160: at xdpi 320 the multiplier is 2, so
        // a 1080 px width measures as 540 dp.
        _dpiMultiplier = metrics.xdpi / DisplayMetrics.DENSITY_DEFAULT;
        
    	// _changeHandler is a field initializer, so it is already set here; field initializers run
    	// right after the superclass constructor returns.
    	_libraryModel.getChangedSignal().add(_changeHandler);
    }

    public CoverGridView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        ((MainApplication)context.getApplicationContext()).getApplicationGraph().inject(this);

        _context = context;
        _attrs = attrs;
        processAttributes();
        
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        _dpiMultiplier = metrics.xdpi / DisplayMetrics.DENSITY_DEFAULT;
        
    	_libraryModel.getChangedSignal().add(_changeHandler);
    }
    
    private void processAttributes(){
    	_bannerAutoHide = _settingsService.getBoolean("AutoHideEntitlementBanner");
    	_bannerAvailable = _assetUtils.evaluateBannerAvailability();
    	
    	TypedArray a = _context.obtainStyledAttributes(_attrs, R.styleable.CoverGridView);
        _horizontalSpacing = a.getDimensionPixelOffset(R.styleable.CoverGridView_android_horizontalSpacing, 0);
        _verticalSpacing = a.getDimensionPixelOffset(R.styleable.CoverGridView_android_verticalSpacing, 0);
        // Spacing is read before the headers are added, so the spacer row gets the height from the
        // attribute.
        addHeaders();
        a.recycle();
    }

    @Override
    public void setAdapter(final ListAdapter adapter) {
        // An adapter that is not a CoverAdapter is dropped without calling super, and the current
        // adapter stays in place.
        if (adapter instanceof CoverAdapter) {
            ((CoverAdapter) adapter).setSpacing(_horizontalSpacing, _verticalSpacing);
            super.setAdapter(adapter);
            _adapter = (CoverAdapter)adapter;
        }
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Example: 540 dp picks 3 columns in portrait (512 to 1023 dp) and 4 in landscape (500 to
        // 699 dp).
        final float dpWidth = getMeasuredWidth()/ _dpiMultiplier;

        if (_adapter != null) {
            if (_deviceUtils.getCurrentOrientation() == Orientation.PORTRAIT) {
                if (dpWidth < 300) {
                    _adapter.setNumColumns(1);
                } else if (dpWidth < 512) {
                    _adapter.setNumColumns(2);
                } else if (dpWidth < 1024) {
                    _adapter.setNumColumns(3);
                } else {
                    _adapter.setNumColumns(4);
                }
            } else {
                if (dpWidth < 400) {
                    _adapter.setNumColumns(2);
                } else if (dpWidth < 500) {
                    _adapter.setNumColumns(3);
                } else if (dpWidth < 700) {
                    _adapter.setNumColumns(4);
                } else if (dpWidth < 1024) {
                    _adapter.setNumColumns(5);
                } else {
                    _adapter.setNumColumns(6);
                }
            }
        }
    }
    
    private void addHeaders()
    {
    	addEntitlementBanner();

        View emptyTopRow = new View(getContext());
        // Blank first row as tall as the vertical spacing, so the first row of covers gets the
        // same top gap as the gaps between rows.
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, _verticalSpacing);

        emptyTopRow.setLayoutParams(params);
        addHeaderView(emptyTopRow);
    }
    
    private void addEntitlementBanner(){
    	// The banner row is added hidden and shown only if the current sign-in state allows it.
    	// When the banner is not configured, _entitlementBanner stays null and no banner row is
    	// added.
    	if(entitlementBannerConfigured()){
        	View entitlementBannerRow = ((LayoutInflater)getContext()
    		        .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.layout_entitlement_banner, null);
    		
        	_entitlementBanner = (EntitlementBannerView)entitlementBannerRow.findViewById(R.id.entitlement_banner);
        	_entitlementBanner.setVisibility(View.GONE);
        	
        	addHeaderView(entitlementBannerRow);  		
	
        	if(canShowEntitlementBanner()){
        		_entitlementBanner.setVisibility(View.VISIBLE);
        	}        	        	        	
    	}
    }
    
    private boolean canShowEntitlementBanner(){
    	// The banner shows when signed out, or when signed in with auto-hide false or unset; it is
    	// hidden only for signed-in users with auto-hide on.
    	return entitlementBannerConfigured() && (!_libraryModel.isSignedIn() || _bannerAutoHide==null || !_bannerAutoHide);
    }
    
    private boolean entitlementBannerConfigured(){
    	// Requires an available banner asset and the settings service's content-viewer check
    	// returning false.
    	return _bannerAvailable && !_settingsService.isAdobeContentViewer();
    }
    
    private boolean isShowingEntitlementBanner(){
    	return entitlementBannerConfigured() && _entitlementBanner.getVisibility() != View.GONE;
    }
    
	private final Signal.Handler<List<PropertyChange<LibraryModel>>> _changeHandler = new Signal.Handler<List<PropertyChange<LibraryModel>>>() {

		@Override
		public void onDispatch(List<PropertyChange<LibraryModel>> object) {
			
			for(PropertyChange<LibraryModel> change : object){
				if(change.getPropertyName().equals("isSignedIn")){
					// Only isSignedIn changes are acted on, and a toggle is posted only when the
					// wanted state differs from the current one. Both sides are false for an
					// unconfigured banner, so the banner view always exists by the time the post
					// runs.
					if (canShowEntitlementBanner() != isShowingEntitlementBanner()){
						post(new Runnable() {

							@Override
							public void run() {
								
								// Flips the visibility as it stands when the runnable runs, rather
								// than applying the state computed earlier.
								if(isShowingEntitlementBanner()){
									_entitlementBanner.setVisibility(View.GONE);
								} else {
									_entitlementBanner.setVisibility(View.VISIBLE);
								}											
							}
						});				
					}
				}
			}
		}
	};
}
