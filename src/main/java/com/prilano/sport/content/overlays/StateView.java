/*
 * Holds the child overlays of one multi-state overlay state in a view group and forwards every
 * lifecycle event of its delegate to them. The children are built once, on the first in-view,
 * near, far or outside event. Each child is created by the overlay factory from the portrait or
 * landscape child list and placed by unscaled margins stored in RelativeLayout params. Those
 * params are multiplied by the current scaling factor during measure and layout. Two
 * ContentReadyHandlers mirror child readiness into this view's delegate, and this view's own
 * visibility is pushed down to the children as a blocker keyed on the state view.
 */
package com.prilano.sport.content.overlays;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.prilano.sport.analytics.overlays.ITrackableOverlay;
import com.prilano.sport.analytics.overlays.OverlayTracker;
import com.prilano.sport.content.ContentReadyHandler;
import com.prilano.sport.content.IContent;
import com.prilano.sport.content.IPlayableContent;
import com.prilano.sport.content.IScalableContent;
import com.prilano.sport.content.LoadPriority;
import com.prilano.sport.content.delegates.ContentLifecycleDelegate;
import com.prilano.sport.content.delegates.IContentLifecycle;
import com.prilano.sport.content.overlays.binding.OverlayBindingActionService;
import com.prilano.sport.debug.log.DpsLog;
import com.prilano.sport.debug.log.DpsLogCategory;
import com.prilano.sport.foliomodel.MultiStateOverlay;
import com.prilano.sport.foliomodel.Overlay;
import com.prilano.sport.folioview.controller.FolioViewUtils;
import com.prilano.sport.folioview.controller.WindowLocation;
import com.prilano.sport.model.Article;
import com.prilano.sport.model.Orientation;
import com.prilano.sport.signal.SignalFactory;
import com.prilano.sport.utils.concurrent.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * StateView: ViewGroup containing the child overlays for a given state in a Multi-State Overlay.
 * Uses the same layout and coordinate system for child overlays as the parent overlay supporting
 * multi-state functionality (the "MSO").
 */
public class StateView extends ViewGroup implements IContent, IScalableContent {
    /* package */enum ActiveStateChange {
        BECOME_ACTIVE,      /* Activating new primary State View */
        BECOME_INACTIVE,    /* Deactivating old primary State View */
        /**
         * Used when the state neither gains nor loses primary status; onStateTransitionBegin only
         * unfocuses this view in that case.
         */
        NONE
    }

    /**
     * Used only by initializeChildOverlays to turn each child model overlay into content; it is
     * set from the constructor argument rather than injected.
     */
    OverlayFactory _overlayFactory;

    FolioViewUtils _folioViewUtils;

    ThreadUtils _threadUtils;

    /**
     * The two scaling factors last passed to setScalingFactor; addView applies them to children
     * added later, and onMeasure and onLayout multiply unscaled child params by _scalingFactor;
     * both start at 1.0, meaning unscaled.
     */
    private float _anchorScalingFactor = 1.0f;
    private float _scalingFactor = 1.0f;
    /**
     * Null until setScalingFactor or setViewportWhenScaled supplies a viewport; children added
     * before then receive null from addView.
     */
    private Rect _childViewport = null;
    private final Article _article;
    private final MultiStateOverlay.State _overlay;
    /**
     * Filled once by initializeChildOverlays in model order; every forwarding, layer, memory,
     * binding and measure or layout method iterates this list, so all of them act on nothing until
     * children are built.
     */
    private final List<IContent> _children;
    private final ContentLifecycleDelegate _lifecycleDelegate;
    private final OverlayTracker _parentTracker;
    private final Orientation _orientation;
    /**
     * Set the first time initializeChildOverlays runs, so children are built only once even though
     * four lifecycle events call it.
     */
    private boolean _isLoaded = false;

    /** Content ready listeners for children */
    private ContentReadyHandler _partialReadyHandler = null;
    /**
     * Both handlers stay null until initializeChildOverlays finds at least one child.
     */
    private ContentReadyHandler _fullReadyHandler = null;

    /**
     * The data store is not kept in a field; only the anonymous delegate captures it and hands it
     * to initializeChildOverlays.
     */
    StateView(
            final Context context,
            final Article article,
            final MultiStateOverlay.State state,
            final IOverlayDataStore store,
            final Orientation orientation,
            final OverlayFactory overlayFactory,
            final FolioViewUtils folioViewUtils,
            final ThreadUtils threadUtils,
            final OverlayTracker parentTracker,
            final SignalFactory signalFactory) {
        super(context);

        _article = article;
        _overlay = state;
        _orientation = orientation;

        _overlayFactory = overlayFactory;
        _folioViewUtils = folioViewUtils;
        _threadUtils = threadUtils;
        _parentTracker = parentTracker;

        _children = new ArrayList<IContent>();
        // Each override runs the base delegate handling first and then forwards the same event to
        // every child.
        _lifecycleDelegate = new ContentLifecycleDelegate(this, LoadPriority.ContentType.OVERLAY,
                signalFactory) {
            @Override
            public void onInView() {
                super.onInView();
                DpsLog.v(DpsLogCategory.MSO, "StateView onInView() article:%s, state:%s",
                        _article.getId(), _overlay.id);
                // Children are built before the forwarding loop, so the first event that reaches
                // this view also reaches them; later calls return at once because of _isLoaded.
                initializeChildOverlays(store);
                for (IContent child : _children) {
                    child.getLifecycleDelegate().onInView();
                }
            }

            @Override
            public void onNear(final int distance, final WindowLocation relativeWindowLocation) {
                super.onNear(distance, relativeWindowLocation);
                DpsLog.v(DpsLogCategory.MSO, "StateView onNear(%d) article:%s, state:%s", distance,
                        _article.getId(), _overlay.id);
                initializeChildOverlays(store);
                for (IContent child : _children) {
                    child.getLifecycleDelegate().onNear(distance, relativeWindowLocation);
                }
            }

            @Override
            public void onFar(final int distance, final WindowLocation relativeWindowLocation) {
                super.onFar(distance, relativeWindowLocation);
                DpsLog.v(DpsLogCategory.MSO, "StateView onFar(%d) article:%s, state:%s", distance,
                        _article.getId(), _overlay.id);
                initializeChildOverlays(store);
                for (IContent child : _children) {
                    child.getLifecycleDelegate().onFar(distance, relativeWindowLocation);
                }
            }

            @Override
            public void onOutside() {
                super.onOutside();
                DpsLog.v(DpsLogCategory.MSO, "StateView onOutside() article:%s, state:%s",
                        _article.getId(), _overlay.id);
                initializeChildOverlays(store);
                for (IContent child : _children) {
                    child.getLifecycleDelegate().onOutside();
                }
            }

            @Override
            public void onExitFar() {
                super.onExitFar();
                DpsLog.v(DpsLogCategory.MSO, "StateView onExitFar() article:%s, state:%s",
                        _article.getId(), _overlay.id);
                // onExitFar, onFocus and onUnfocus do not build children, so if they arrive before
                // any building event they forward to an empty list.
                for (IContent child : _children) {
                    child.getLifecycleDelegate().onExitFar();
                }
            }

            @Override
            public void onFocus() {
                super.onFocus();
                DpsLog.v(DpsLogCategory.MSO, "StateView onFocus() article:%s, state:%s",
                        _article.getId(), _overlay.id);
                for (IContent child : _children) {
                    child.getLifecycleDelegate().onFocus();
                }
            }

            @Override
            public void onUnfocus() {
                super.onUnfocus();
                DpsLog.v(DpsLogCategory.MSO, "StateView onUnfocus() article:%s, state:%s",
                        _article.getId(), _overlay.id);
                for (IContent child : _children) {
                    child.getLifecycleDelegate().onUnfocus();
                }
            }

            // This view's visibility is mapped onto the children with StateView.this as the
            // blocker key, which differs from the _children key used for readiness, so the two
            // blockers are added and removed independently.
            @Override
            protected void setContentVisibility(final Object blocker, final int visibility) {
                switch (visibility) {
                case View.VISIBLE:
                    // remove the custom visibility blockers when the content becomes visible
                    for (IContent child : _children) {
                        child.getLifecycleDelegate().removeVisibilityBlocker(StateView.this);
                    }
                    break;
                case View.INVISIBLE:
                    for (final IContent child : _children) {
                        // continue to "block" the children when they should not be displayed
                        child.getLifecycleDelegate().addVisibilityBlocker(StateView.this);
                    }
                    break;
                default:
                    // Only VISIBLE and INVISIBLE are handled; GONE or any other value throws
                    // before the base class applies it.
                    throw new IllegalStateException("Unhandled visibility type: " + visibility);
                }
                // The children are updated before the base class applies the visibility to this
                // view.
                super.setContentVisibility(blocker, visibility);
            }
        };
    }

    public String getName() {
        return _overlay.id;
    }

    /**
     * Initialize child overlays.
     *
     * @param dataStore The DataStore for passing to contents.
     */
    private synchronized void initializeChildOverlays(final IOverlayDataStore dataStore) {
        // Holding the lock and setting the flag first make the first caller build the children
        // while every later caller returns at once; an exception partway through leaves the flag
        // set, so the build is not retried.
        if (!_isLoaded) {
            _isLoaded = true;
            // The list is chosen by the orientation fixed at construction; any orientation other
            // than PORTRAIT uses the landscape list, and a null list yields no children.
            final List<Overlay> overlays = _orientation == Orientation.PORTRAIT ?
                    _overlay.portraitChildren : _overlay.landscapeChildren;

            if (overlays != null) {
                // Add child views to StateView
                for (final Overlay childOverlay : overlays) {
                    // Create contents for child and add as child view
                    final IOverlayView childContent = _overlayFactory.contentForOverlay(
                            getContext(), _article, childOverlay, dataStore, _orientation);
                    // A null result from the factory skips that child entirely, so _children may
                    // be shorter than the model list.
                    if (childContent != null) {
                        _children.add(childContent);
                        final View childView = childContent.getView();

                        // Window:Local position for overlay being created
                        final Rect overlayLayout = _folioViewUtils.getCurrentOverlayBounds(
                                childOverlay, _orientation);

                        // The params keep the unscaled size and offset; onLayout scales them. For
                        // example, bounds (10,20)-(110,70) at factor 2.0 are laid out at
                        // (20,40)-(220,140).
                        final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                overlayLayout.width(), overlayLayout.height());
                        params.leftMargin = overlayLayout.left;
                        params.topMargin = overlayLayout.top;

                        // This call ends in the overridden addView, which pushes the stored
                        // scaling values into a scalable child before it is attached.
                        addView(childView, params);

                        // The child's analytics tracker is linked to the parent tracker given at
                        // construction.
                        if (childView instanceof ITrackableOverlay) {
                            ((ITrackableOverlay) childView).getTracker().setParent(_parentTracker);
                        }
                    }
                }
            }

            // With no children nothing can ever report readiness, so the state is marked FULL at
            // once.
            if (_children.isEmpty()) {
                // if there are no children, the content is always full ready
                _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
            } else {
                // Block the children until all of them are fully ready.
                for (final IContent child : _children) {
                    // The child list itself is the blocker key, so the full-ready handler can
                    // later remove exactly this blocker and no other.
                    child.getLifecycleDelegate().addVisibilityBlocker(_children);
                }

                // Create partial and full ContentReadyHandlers to manage readiness for state view.
                _partialReadyHandler = new ContentReadyHandler(
                        this,
                        _children,
                        new ContentReadyHandler.ContentReadyListener() {
                            @Override
                            public void onShowContent(final Object object) {
                                // Partial readiness of the children is mirrored straight into this
                                // view; losing it drops this view back to NONE.
                                _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.PARTIAL);
                            }

                            @Override
                            public void onHideContent(final Object object) {
                                _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
                            }
                        },
                        IContentLifecycle.ReadyState.PARTIAL,
                        _threadUtils);

                _fullReadyHandler = new ContentReadyHandler(
                        this,
                        _children,
                        new ContentReadyHandler.ContentReadyListener() {
                            // When the children become fully ready, each child is unblocked before
                            // this view is marked FULL.
                            @Override
                            public void onShowContent(final Object object) {
                                for (final IContent child : _children) {
                                    child.getLifecycleDelegate().removeVisibilityBlocker(_children);
                                }
                                _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
                            }

                            @Override
                            public void onHideContent(final Object object) {
                                // Losing full readiness blocks the children again but leaves this
                                // view's ready state to the partial handler.
                                for (final IContent child : _children) {
                                    child.getLifecycleDelegate().addVisibilityBlocker(_children);
                                }
                            }
                        },
                        IContentLifecycle.ReadyState.FULL,
                        _threadUtils);
            }
        }
    }

    /**
     * Register this StateView's children for use with user actions.
     *
     * @param bindingService The binding service used to track overlays.
     */
    void registerChildrenForBinding(final OverlayBindingActionService bindingService) {
        // Each child is cast to IOverlayView, which holds for children built by
        // initializeChildOverlays because they come from contentForOverlay; before the build
        // nothing is registered.
        for (final IContent c : _children) {
            final IOverlayView view = (IOverlayView) c;
            bindingService.registerOverlay(view.getArticle(), view.getData(), view.getView());
        }
    }

    /**
     * Unregister this StateView's children for user action handling.
     *
     * @param bindingService The binding service used to track overlays.
     */
    void unregisterChildrenForBinding(final OverlayBindingActionService bindingService) {
        // Children are unregistered by the same article and data pair used at registration,
        // without the view.
        for (final IContent c : _children) {
            final IOverlayView view = (IOverlayView) c;
            bindingService.unregisterOverlay(view.getArticle(), view.getData());
        }
    }

    /**
     * Perform necessary state updates for a State View transition.
     *
     * @param event The type of state transition.
     */
    void onStateTransitionBegin(final ActiveStateChange event) {
        // BECOME_ACTIVE focuses this view and, through the delegate, its children; BECOME_INACTIVE
        // only pauses playable children and does not unfocus; NONE unfocuses.
        switch (event) {
            case BECOME_ACTIVE:
                _lifecycleDelegate.onFocus();
                break;

            case BECOME_INACTIVE:
                for (final IContent child : _children) {
                    if (child instanceof IPlayableContent) {
                        // Player overlays should be paused during MSO state transitions
                        ((IPlayableContent) child).getPlayDelegate().pause();
                    }
                }
                break;

            case NONE:
                _lifecycleDelegate.onUnfocus();
                break;
            default:
                break;
        }
    }

    /**
     * Return the {@link ContentLifecycleDelegate} for this state view.
     */
    @Override
    public ContentLifecycleDelegate getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    /**
     * Returns this StateView.
     */
    @Override
    public View getView() {
        return this;
    }

    @Override
    public boolean setLayerType(final int layerType) {
        boolean success = false;
        // simply apply the layer type on all children
        for (final IContent child : _children) {
            // The child's call sits before the || so that short-circuiting never skips a child;
            // the result is true if any child reported success and false when there are no
            // children.
            success = ((IOverlayView) child).setLayerType(layerType) || success;
        }
        return success;
    }

    @Override
    public int getMemoryEstimate(final IContentLifecycle.LifecycleState hypotheticalState) {
        // The result is the sum of the children's estimates for the hypothetical state, so it is
        // zero before children are built.
        int totalMemory = 0;
        // simply forward the response of memory estimate on all children
        for (final IContent child : _children) {
            totalMemory += child.getMemoryEstimate(hypotheticalState);
        }

        return totalMemory;
    }

    /**
     * Stores the scaling values and forwards them to the scalable children. Children's
     * setViewportWhenScaled() is not called from here.
     */
    @Override
    public void setScalingFactor(final float anchorSF, final float sf, final Rect viewport,
            final boolean isNewViewport) {
        // The update runs only when the viewport is new or sf differs from the stored factor; a
        // change in anchorSF alone is ignored.
        if (isNewViewport || sf != _scalingFactor) {
            _anchorScalingFactor = anchorSF;
            _childViewport = viewport;
            _scalingFactor = sf;

            // The loop walks the attached child views rather than _children, so only views already
            // added receive the values; later children get them through addView.
            final int numChildren = this.getChildCount();
            for (int i = 0; i < numChildren; ++i) {
                final View child = this.getChildAt(i);

                if (child instanceof IScalableContent) {
                    ((IScalableContent) child).setScalingFactor(anchorSF, sf, viewport, isNewViewport);
                }
            }
            // A new layout pass is requested so that onMeasure and onLayout run again with the new
            // factor.
            requestLayout();
        }
    }

    @Override
    public void setViewportWhenScaled(final Rect viewport, final boolean needsRefresh) {
        // The viewport is stored so that children added later receive it through addView; the
        // scaling factors stay unchanged.
        _childViewport = viewport;

        final int numChildren = this.getChildCount();
        for (int i = 0; i < numChildren; ++i) {
            final View child = this.getChildAt(i);

            if (child instanceof IScalableContent) {
                ((IScalableContent) child).setViewportWhenScaled(_childViewport, needsRefresh);
            }
        }
        requestLayout();
    }

    /**
     * Override to apply the current scaling factor to all overlay views before they're added to
     * the new state view.
     */
    @Override
    public void addView(final View child,
            final int index,
            final LayoutParams params) {
        // Each child added after scaling was set receives the stored values with isNewViewport set
        // to true, so its scale matches its siblings.
        if (child instanceof IScalableContent) {
            ((IScalableContent) child).setScalingFactor(_anchorScalingFactor, _scalingFactor,
                    _childViewport, true);
        }

        super.addView(child, index, params);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Measure all children views (already sub-scaled).
        for (final IContent child : _children) {
            final View childView = child.getView();
            final LayoutParams childParams = childView.getLayoutParams();
            // Child params are unscaled, so each child is measured at exactly its params size
            // times the factor; for example, 100x50 at 1.5 measures 150x75.
            final int width = Math.round(childParams.width * _scalingFactor);
            final int height = Math.round(childParams.height * _scalingFactor);
            childView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }

        // The size only depends on the parent overlay bounds, not the positions of
        // children overlays.
        final Rect currentOverlayRect = _folioViewUtils.getCurrentOverlayBounds(
                _overlay.parent, _orientation);
        // The size of this view depends only on the parent overlay's bounds for the current
        // orientation, scaled the same way as the children.
        final int width = Math.round(currentOverlayRect.width() * _scalingFactor);
        final int height = Math.round(currentOverlayRect.height() * _scalingFactor);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r,
            final int b) {
        // Position each visible child at its scaled margins.
        for (final IContent child : _children) {
            final View childView = child.getView();

            // GONE children are skipped, and children whose params are not
            // RelativeLayout.LayoutParams are not positioned.
            if (childView.getVisibility() != View.GONE) {
                // Window:Local position for overlay being created
                final ViewGroup.LayoutParams childParams = childView.getLayoutParams();

                if (childParams instanceof RelativeLayout.LayoutParams) {
                    final RelativeLayout.LayoutParams params =
                            (RelativeLayout.LayoutParams) childParams;

                    // Each edge is scaled and rounded on its own, so the laid-out width can differ
                    // by one pixel from the measured width; for example, left 1 and width 1 at 0.5
                    // give a layout width of 0 but a measured width of 1.
                    final int left = Math.round(params.leftMargin * _scalingFactor);
                    final int top = Math.round(params.topMargin * _scalingFactor);
                    final int right = Math.round((params.leftMargin + params.width)
                            * _scalingFactor);
                    final int bottom = Math.round((params.topMargin + params.height)
                            * _scalingFactor);
                    childView.layout(left, top, right, bottom);
                }
            }
        }
    }

    /**
     * Resets the state view to its initial state: fully opaque.
     */
    void resetToInitialState() {
        // Only alpha is restored, the property SlideshowAnimator fades; blockers, focus and
        // scaling are left as they are.
        setAlpha(1.0f);
    }
}
