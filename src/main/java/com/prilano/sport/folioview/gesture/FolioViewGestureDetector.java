/*
 * Routes each touch event first to the scale detector and treats it as consumed while a
 * two-pointer scale is in progress; otherwise the base gesture detector handles it. It also tracks
 * whether a touch sequence is active (from down until up or cancel) and whether scaling happened.
 * The scaling flag stays set for 100 ms after up, so a check made just after the fingers lift
 * still reports the scale. The next down clears it at once and cancels the pending reset.
 */
package com.prilano.sport.folioview.gesture;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class FolioViewGestureDetector extends GestureDetector
{
    private FolioViewGestureListener _gestureListener;
    private FolioViewScaleGestureDetector _scaleGestureDetector;
    private boolean _dpsHandlingPointer = false;
    private boolean _isScaling = false;

    // Shared so that a pending reset can be cancelled on the next ACTION_DOWN.
    private final Handler _handler = new Handler( Looper.getMainLooper() );

    // _isScaling is cleared shortly after ACTION_UP rather than immediately.
    private Runnable _resetIsScaling = new Runnable()
    {
        @Override
        public void run()
        {
            _isScaling = false;
        }
    };

    @Inject
    public FolioViewGestureDetector( Context context, FolioViewGestureListener listener )
    {
        super( context, listener );

        if ( listener == null )
        {
            throw new IllegalArgumentException( "Listener must not be null." );
        }

        setIsLongpressEnabled( false );

        _gestureListener = listener;

        _scaleGestureDetector = new FolioViewScaleGestureDetector( context, _gestureListener );
    }

    @Override
    public boolean onTouchEvent( MotionEvent ev )
    {
        boolean result = false;

        _scaleGestureDetector.onTouchEvent( ev );

        // A scale that continues with three or more pointers falls through to the base detector.
        if ( _scaleGestureDetector.isInProgress() && ev.getPointerCount() == 2 )
        {
            _isScaling = true;

            result = true;
        }
        else
        {
            result = super.onTouchEvent( ev );
        }

        final int action = ev.getActionMasked();
        final Handler handler = _handler;

        if ( action == MotionEvent.ACTION_DOWN )
        {
            _dpsHandlingPointer = true;
            _isScaling = false;
            handler.removeCallbacks( _resetIsScaling );

        }
        else if ( action == MotionEvent.ACTION_UP )
        {
            // Consumed if either the earlier handling or the listener's onUp returns true.
            result |= _gestureListener.onUp( ev );
            _dpsHandlingPointer = false;
            handler.postDelayed( _resetIsScaling, 100 );
        }
        else if ( action == MotionEvent.ACTION_CANCEL )
        {
            // No reset is scheduled here, so _isScaling stays as it was until the next down.
            _dpsHandlingPointer = false;
        }

        return result;
    }

    public boolean isDpsHandlingPointer()
    {
        return _dpsHandlingPointer;
    }

    /**
     * The next down, up or cancel event overwrites the value set here.
     */
    public void setDpsHandlingPointer( boolean value )
    {
        _dpsHandlingPointer = value;
    }

    public boolean isScaling()
    {
        return _isScaling;
    }
}
