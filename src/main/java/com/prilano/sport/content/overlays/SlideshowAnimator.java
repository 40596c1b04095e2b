package com.prilano.sport.content.overlays;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Build;
import android.view.View;

import com.prilano.sport.MainApplication;
import com.prilano.sport.signal.Signal;
import com.prilano.sport.signal.SignalFactory;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collection;

import javax.inject.Inject;

/**
 * An animator implementation that performs cross-fade between two views.
 * <p/>
 * It is tied to the life cycle of a multi-state overlay.
 * <p/>
 * On API level 15 the SOFTWARE layer type is applied to both views while the animation runs,
 * and the HARDWARE layer type is restored when the animation is canceled.
 * <p/>
 * Each instance of {@link SlideshowAnimator} cannot be restarted.
 */
public class SlideshowAnimator implements Animator.AnimatorListener {
    @Inject
    AnimatorSetFactory _animatorSetFactory;

    private Signal.Handler<StateView> _handler;
    private final MultiStateOverlayView _msoView;
    private final StateView _fadeInView;
    private final StateView _fadeOutView;
    private final boolean _needsSoftwareRendering;
    private final Object _synchronizer;
    private final AnimatorSet _animatorSet;
    private boolean _isCanceled = false;
    private boolean _isTerminated = false;

    /**
     * Creates a new animator, used to fade between two views on the same layer.
     *
     * @param msoView the multi-state overlay view that controls this {@link SlideshowAnimator}.
     * @param fadeInView the state view that becomes visible by the end of the
     * animation.
     * @param fadeOutView the state view that becomes invisible by the end of the
     * animation.
     * @param duration the duration of the animation, in milliseconds.
     * @param signalFactory the signal factory
     * @param synchronizer the object used to synchronize choices for the animation
     */
    public SlideshowAnimator(final MultiStateOverlayView msoView, final StateView fadeInView,
            final StateView fadeOutView, final int duration, final SignalFactory signalFactory,
            final Object synchronizer) {
        // Injection has to run before anything else, because _animatorSetFactory is read a few
        // lines below and stays null until then.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        // One of the two views may be null, so the animator can fade in only or fade out only, but
        // an animator with no view at all is rejected.
        if (fadeInView == null && fadeOutView == null) {
            throw new InvalidParameterException(
                    "Cannot create a crossfade animation without at least one view object.");
        }

        _msoView = msoView;
        _fadeInView = fadeInView;
        _fadeOutView = fadeOutView;
        _synchronizer = synchronizer;

        // When a view is missing, the set holds a single animator; both animators share the same
        // duration, so they start and finish together.
        _animatorSet = _animatorSetFactory.createAnimatorSet();
        final Collection<Animator> animations = new ArrayList<>();
        if (fadeInView != null) {
            Animator animator = ObjectAnimator.ofFloat(_fadeInView, "alpha", 0.0f, 1.0f);
            animator.setDuration(duration);
            animations.add(animator);
        }
        if (fadeOutView != null) {
            Animator animator = ObjectAnimator.ofFloat(_fadeOutView, "alpha", 1.0f, 0.0f);
            animator.setDuration(duration);
            animations.add(animator);
        }
        // The listener is added before playTogether so that the set's end event reaches
        // terminate(true) and fires the completion handler.
        _animatorSet.addListener(this);
        _animatorSet.playTogether(animations);
        // The software layer is used only on API 15; on every other level the layer type is left
        // unchanged.
        _needsSoftwareRendering = Build.VERSION.SDK_INT
                == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1;
    }

    /**
     * Sets the handler that will be notified when the slideshow animations have finished.
     *
     * @param handler the completed animations handler.
     */
    public void setAnimationsCompleteHandler(final Signal.Handler<StateView> handler) {
        _handler = handler;
    }

    /**
     * Starts the animation if it has not already been terminated.
     */
    public void start() {
        // Guarding on _isTerminated under the shared lock means a start() that arrives after
        // cancel() or after completion does nothing. This is why an instance cannot be restarted.
        synchronized (_synchronizer) {
            if (!_isTerminated) {
                if (_fadeInView != null) {
                    if (_needsSoftwareRendering) {
                        _fadeInView.setLayerType(View.LAYER_TYPE_SOFTWARE);
                    }
                    // let the incoming state view become visible
                    _fadeInView.getLifecycleDelegate().removeVisibilityBlocker(_msoView);
                }
                // The outgoing view keeps its visibility while it fades; its blocker is added back
                // only once the animation terminates.
                if (_fadeOutView != null && _needsSoftwareRendering) {
                    _fadeOutView.setLayerType(View.LAYER_TYPE_SOFTWARE);
                }
                _animatorSet.start();
            }
        }
    }

    /**
     * Cancels the animation and ready {@link StateView} pair to be managed by the
     * content controller again. The state of the alpha for both pages has to be reset
     * by the parent.
     * Make sure {@link #isCanceled()} returns false or {@link #onAnimationEnd(Animator)}
     * is not yet informed before calling this function.
     */
    public void cancel() {
        terminate(false);
    }

    /**
     * Returns whether this {@link SlideshowAnimator} was canceled or not (via a call to
     * {@link #cancel()}).
     *
     * @return true if the animation was canceled using {@link #cancel()}, false otherwise.
     */
    public boolean isCanceled() {
        return _isCanceled;
    }

    /**
     * Terminates the animation.
     *
     * @param isAnimationComplete whether the animation is complete, or whether it was terminated
     * midway.
     */
    private void terminate(final boolean isAnimationComplete) {
        // _isCanceled is never reset, so after cancel() every later terminate call is ignored.
        // This includes the onAnimationEnd that end() triggers below, so the handler does not run
        // for a canceled animation.
        synchronized (_synchronizer) {
            if (!_isCanceled) {
                // A normal completion sets _isTerminated but not _isCanceled, so a cancel() after
                // completion still runs the cancel branch a second time.
                _isTerminated = true;
                if (!isAnimationComplete) {
                    _isCanceled = true;
                    // end() jumps both alphas to their final values and fires onAnimationEnd
                    // synchronously; _isCanceled is already true at that point, which makes the
                    // nested terminate(true) do nothing.
                    if (_animatorSet.isRunning()) {
                        _animatorSet.end();
                    }
                    if (_fadeInView != null && _needsSoftwareRendering) {
                        _fadeInView.setLayerType(View.LAYER_TYPE_HARDWARE);
                    }
                    if (_fadeOutView != null && _needsSoftwareRendering) {
                        _fadeOutView.setLayerType(View.LAYER_TYPE_HARDWARE);
                    }
                }
                // The outgoing view is blocked again on both the cancel path and the completion
                // path, which hides it whichever way the fade ends.
                if (_fadeOutView != null) {
                    _fadeOutView.getLifecycleDelegate().addVisibilityBlocker(_msoView);
                }
                // The handler receives the incoming view, which may be null when only a fade-out
                // was set up.
                if (isAnimationComplete && _handler != null) {
                    _handler.onDispatch(_fadeInView);
                }
            }
        }
    }

    /* (non-Javadoc)
     * @see android.animation.Animator.AnimatorListener#onAnimationStart(android.animation.Animator)
     */
    @Override
    public void onAnimationStart(final Animator animation) {
        // nothing to do
    }

    /* (non-Javadoc)
     * @see android.animation.Animator.AnimatorListener#onAnimationCancel(android.animation.Animator)
     */
    @Override
    public void onAnimationCancel(final Animator animation) {
        // do nothing, terminate already handles cancel events
    }

    /* (non-Javadoc)
     * @see android.animation.Animator.AnimatorListener#onAnimationRepeat(android.animation.Animator)
     */
    @Override
    public void onAnimationRepeat(final Animator animation) {
        // nothing to do
    }

    /* (non-Javadoc)
     * @see android.animation.Animator.AnimatorListener#onAnimationEnd(android.animation.Animator)
     */
    @Override
    public void onAnimationEnd(final Animator animation) {
        // This is also reached by way of _animatorSet.end() inside terminate(false); in that case
        // the _isCanceled check stops the completion work.
        terminate(true);
    }
}
