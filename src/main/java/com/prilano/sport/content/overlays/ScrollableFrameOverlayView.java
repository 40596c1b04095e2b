package com.prilano.sport.content.overlays;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.widget.RelativeLayout;

import com.prilano.sport.MainApplication;
import com.prilano.sport.analytics.overlays.ITrackableOverlay;
import com.prilano.sport.analytics.overlays.OverlayTracker;
import com.prilano.sport.content.OnImmediateScreenChangeListener;
import com.prilano.sport.content.delegates.ContentLifecycleDelegate;
import com.prilano.sport.content.delegates.IContentLifecycle;
import com.prilano.sport.debug.log.DpsLog;
import com.prilano.sport.debug.log.DpsLogCategory;
import com.prilano.sport.foliomodel.Overlay;
import com.prilano.sport.foliomodel.ScrollableFrameOverlay;
import com.prilano.sport.foliomodel.parser.OverlayType;
import com.prilano.sport.folioview.controller.FolioViewUtils;
import com.prilano.sport.folioview.controller.WindowLocation;
import com.prilano.sport.folioview.view.ScrollView2D;
import com.prilano.sport.model.Article;
import com.prilano.sport.model.Orientation;
import com.prilano.sport.signal.SignalFactory;
import com.prilano.sport.utils.factories.ViewFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

/**
 * The view implementation for {@link ScrollableFrameOverlay}.  This class provides the
 * appearance and behavior of a scrollable viewport containing {@link Overlay}s
 */
public class ScrollableFrameOverlayView implements
    ITrackableOverlay,
    OnImmediateScreenChangeListener,
    IOverlayDataStore,
    IOverlayView,
    ScrollView2D.ScrollListener {
    private final Article _article;
    private final ScrollableFrameOverlay _overlay;
    private final Orientation _orientation;
    private final Context _context;
    private final ScrollView2D _scrollView;
    private final ContentLifecycleDelegate _lifecycleDelegate;
    private final Overlay[][][] _overlayChunkGrid;
    private final Rect _scrollableBounds;
    private final int _horizontalChunkCount;
    private final int _verticalChunkCount;
    private final Map<Overlay, Object> _overlayDataStore;
    private final Map<Overlay, IOverlayView> _inViewContent;
    private final OverlayTracker _tracker;
    private Map<Overlay, IOverlayView> _addedContent;
    private int _horizontalFocusChunkIndex;
    private int _verticalFocusChunkIndex;

    private int _leftChunkIndex;
    private int _rightChunkIndex;
    private int _topChunkIndex;
    private int _bottomChunkIndex;
    private Window _window;

    @Inject
    OverlayFactory _overlayFactory;
    @Inject
    FolioViewUtils _folioViewUtils;
    @Inject
    ViewFactory _viewFactory;

    public ScrollableFrameOverlayView(Context context,
                                      Article article,
                                      ScrollableFrameOverlay overlay,
                                      Orientation orientation,
                                      SignalFactory signalFactory) {
        _overlayDataStore = new HashMap<>();
        _inViewContent = new HashMap<>();
        _addedContent = new HashMap<>();

        // Focus and edge indexes start at -1 so the first onScrollChanged call sees every chunk
        // index as changed and loads the first viewport.
        _horizontalFocusChunkIndex = -1;
        _verticalFocusChunkIndex = -1;
        _leftChunkIndex = -1;
        _rightChunkIndex = -1;
        _topChunkIndex = -1;
        _bottomChunkIndex = -1;
        // OUTSIDE has inView 0, so no overlay is reported in view until the lifecycle delegate
        // widens the window.
        _window = Window.OUTSIDE;

        if (context == null || article == null || overlay == null || orientation == null) {
            throw new IllegalArgumentException("Context, article, overlay, and orientation must not be null");
        }

        // Injection must happen before _viewFactory and _folioViewUtils are used below; until this
        // call returns, the @Inject fields are null.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _article = article;
        _context = context;
        _overlay = overlay;
        _tracker = new OverlayTracker(_overlay, _article, OverlayType.SCROLLABLE_FRAME);
        _orientation = orientation;
        // Only LANDSCAPE and PORTRAIT have bounds and a chunk grid; any other orientation is
        // rejected, because both final fields must be assigned.
        if (_orientation == Orientation.LANDSCAPE) {
            _scrollableBounds = _overlay.landscapeScrollableBounds;
            _overlayChunkGrid = _overlay.landscapeOverlayChunkGrid;
        } else if (_orientation == Orientation.PORTRAIT) {
            _scrollableBounds = _overlay.portraitScrollableBounds;
            _overlayChunkGrid = _overlay.portraitOverlayChunkGrid;
        } else {
            throw new IllegalArgumentException("Unexpected orientation: " + _orientation);
        }

        _lifecycleDelegate = new OverlayLifecycleDelegate(
            this,
            null,
            signalFactory) {

            @Override
            public void onInView() {
                super.onInView();

                _tracker.trackView();
                setWindowSize(Window.IN_VIEW);
            }

            @Override
            public void onNear(int distance, WindowLocation windowLocation) {
                // The state is read before super.onNear changes it, so a move from IN_VIEW to NEAR
                // can be told apart from other moves into NEAR.
                IContentLifecycle.LifecycleState currentState = getLifecycleState();

                super.onNear(distance, windowLocation);

                if (currentState == IContentLifecycle.LifecycleState.IN_VIEW) {
                    // On leaving view, the chunk indexes are re-read from the scroll view so the
                    // NEAR window is centred on where the viewport actually is.
                    resetChunkIndexes();
                }

                setWindowSize(Window.NEAR);
            }

            @Override
            public void onFar(int distance, WindowLocation windowLocation) {
                super.onFar(distance, windowLocation);

                setWindowSize(Window.FAR);
            }

            @Override
            public void onOutside() {
                super.onOutside();

                setWindowSize(Window.OUTSIDE);
            }

            @Override
            public void onExitFar() {
                super.onExitFar();

                // The keys are copied first because removeAndUnloadOverlay removes entries from
                // _addedContent while this loop runs.
                for (Overlay overlay : _addedContent.keySet().toArray(new Overlay[_addedContent.size()])) {
                    removeAndUnloadOverlay(overlay);
                }
                _inViewContent.clear();
            }

            @Override
            public void onFocus() {
                super.onFocus();

                // The focus pass may create children, so it runs before focus is forwarded, which
                // lets new views receive onFocus as well.
                loadVisibleContent();

                for (IOverlayView view : _addedContent.values()) {
                    if (view != null) {
                        view.getLifecycleDelegate().onFocus();
                    }
                }
            }

            @Override
            public void onUnfocus() {
                super.onUnfocus();

                // Stored child data is dropped on unfocus, so children start fresh the next time
                // this frame gets focus.
                _overlayDataStore.clear();

                resetScrollPosition();

                for (IOverlayView view : _addedContent.values()) {
                    if (view != null) {
                        view.getLifecycleDelegate().onUnfocus();
                    }
                }
            }

            @Override
            public IContentLifecycle.ReadyState getReadyState() {
                return IContentLifecycle.ReadyState.FULL;
            }
        };

        _scrollView = _viewFactory.createScrollView(_context);
        _scrollView.setContentDescription(_overlay.contentDescriptionForAutomation);
        _scrollView.setScalingEnabled(false);
        _scrollView.setDoubletapEnabled(false);
        _scrollView.addScrollListener(this);

        Rect currentContentBounds = _folioViewUtils.getCurrentOverlayBounds(_overlay, _orientation);

        int widthOfScrollableContent = currentContentBounds.width();
        int heightOfScrollableContent = currentContentBounds.height();

        // We calculate the scrollable number of chunks to determine whether scrollbar should display
        float scrollableHorizontalTotalChunks =
            (float) _scrollableBounds.width()
                  / widthOfScrollableContent;
        float scrollableVerticalTotalChunks =
            (float) _scrollableBounds.height()
                  / heightOfScrollableContent;

        _scrollView.setDimensionsOfScrollableContent(
            ScrollView2D.SnappingType.NONE,
            widthOfScrollableContent,
            scrollableHorizontalTotalChunks,
            heightOfScrollableContent,
            scrollableVerticalTotalChunks);

        // A partial chunk counts as a whole chunk
        _horizontalChunkCount = (int) Math.ceil(scrollableHorizontalTotalChunks);
        _verticalChunkCount = (int) Math.ceil(scrollableVerticalTotalChunks);

        // Scroll indicators show only when there is more than one chunk on that axis.
        _scrollView.setVerticalScrollBarEnabled(_overlay.showScrollIndicators && _verticalChunkCount > 1);
        _scrollView.setHorizontalScrollBarEnabled(_overlay.showScrollIndicators && _horizontalChunkCount > 1);

        // The scroll view must be at the top-left corner before onScrollChanged below reads the
        // chunk indexes.
        resetScrollPosition();

        // Load initial overlays
        onScrollChanged(_scrollView, -_scrollableBounds.left, -_scrollableBounds.top, 0, 0);
    }

    /**
     * Positions the ScrollView to show the top, left corner of the scrollable content
     */
    private void resetScrollPosition() {
        _scrollView.finishAnimation();
        _scrollView.scrollToScaledPosition(-_scrollableBounds.left, -_scrollableBounds.top);
    }

    private void resetChunkIndexes() {
        _topChunkIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.TOP);
        _bottomChunkIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.BOTTOM);
        _leftChunkIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.LEFT);
        _rightChunkIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.RIGHT);

        _horizontalFocusChunkIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.INNER_HORIZONTAL);
        _verticalFocusChunkIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.INNER_VERTICAL);
        // Only the far edge is checked; a focus index below the near edge is not detected here.
        if (_horizontalFocusChunkIndex > _rightChunkIndex) {
            throw new IllegalStateException("Horizontal focus " + _horizontalFocusChunkIndex + " did not fall between " +
                _leftChunkIndex + " and " + _rightChunkIndex);
        } else if (_verticalFocusChunkIndex > _bottomChunkIndex) {
            throw new IllegalStateException("Vertical focus " + _verticalFocusChunkIndex + " did not fall between " +
                _topChunkIndex + " and " + _bottomChunkIndex);
        }
    }

    /**
     * The window is stored before both loads run, because both read _window.
     */
    private void setWindowSize(Window window) {
        _window = window;

        // The visible pass runs first so that _inViewContent is current when loadDisplayedContent
        // keeps in-view entries.
        loadVisibleContent();
        loadDisplayedContent();
    }

    @Override
    public void onScrollChanged(View view, int left, int top, int oldLeft, int oldTop) {
        boolean visibleBoundsChanged = false;
        boolean focusBoundsChanged = false;

        // Check if we crossed a horizontal boundary
        int newLeftChunkIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.LEFT);
        int newRightChunkIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.RIGHT);
        if (newLeftChunkIndex > _horizontalFocusChunkIndex) {
            _horizontalFocusChunkIndex = newLeftChunkIndex;
            _verticalFocusChunkIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.INNER_VERTICAL);
            focusBoundsChanged = true;
        } else if (newRightChunkIndex < _horizontalFocusChunkIndex) {
            _horizontalFocusChunkIndex = newRightChunkIndex;
            _verticalFocusChunkIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.INNER_VERTICAL);
            focusBoundsChanged = true;
        }

        // Check if we crossed a vertical boundary
        int newTopChunkIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.TOP);
        int newBottomChunkIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.BOTTOM);
        if (newTopChunkIndex > _verticalFocusChunkIndex) {
            _verticalFocusChunkIndex = newTopChunkIndex;
            _horizontalFocusChunkIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.INNER_HORIZONTAL);
            focusBoundsChanged = true;
        } else if (newBottomChunkIndex < _verticalFocusChunkIndex) {
            _verticalFocusChunkIndex = newBottomChunkIndex;
            _horizontalFocusChunkIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.INNER_HORIZONTAL);
            focusBoundsChanged = true;
        }

        // The edge indexes are always refreshed on change, even if focus did not move, because
        // getVisibleContent reads them.
        if (newLeftChunkIndex != _leftChunkIndex ||
            newRightChunkIndex != _rightChunkIndex ||
            newTopChunkIndex != _topChunkIndex ||
            newBottomChunkIndex != _bottomChunkIndex) {
            visibleBoundsChanged = true;

            _leftChunkIndex = newLeftChunkIndex;
            _rightChunkIndex = newRightChunkIndex;
            _topChunkIndex = newTopChunkIndex;
            _bottomChunkIndex = newBottomChunkIndex;
        }

        if (visibleBoundsChanged) {
            loadVisibleContent();
        }

        if (focusBoundsChanged) {
            loadDisplayedContent();
        }

        // Tracking starts only for user gestures that moved the content; programmatic scrolls and
        // no-op callbacks are ignored.
        if (_scrollView.isGestureActive() && (left != oldLeft || top != oldTop)) {
            _tracker.trackStart(false);
        }
    }

    @Override
    public void onImmediateScreenEnter() {
        DpsLog.d(DpsLogCategory.FOLIO_VIEW, "onImmediateScreenEnter %s : %d : %s", getClass().getSimpleName(), hashCode(), _overlay.id);

        // Forward the enter event to the overlays currently in view
        List<Overlay> visibleContent = getVisibleContent();
        for (int i = 0; i < visibleContent.size(); i++) {
            Overlay overlay = visibleContent.get(i);

            IOverlayView listenableOverlayView = _addedContent.get(overlay);

            if (listenableOverlayView instanceof OnImmediateScreenChangeListener) {
                OnImmediateScreenChangeListener listener = (OnImmediateScreenChangeListener) listenableOverlayView;
                listener.onImmediateScreenEnter();
            }
        }
    }

    @Override
    public void onImmediateScreenExit() {}

    /**
     * Within the affected ScrollView's frame, the overlays which are meant to be shown to the user are loaded, as well
     * as unloaded, based on which ones are in view and which ones are not.
     */
    private void loadVisibleContent() {
        // An inView count below 1 means nothing is in view, so tracking is cleared without sending
        // exit events.
        if (_window.inView < 1) {
            _inViewContent.clear();
        } else {
            List<Overlay> visibleContent = getVisibleContent();

            // Exit view those overlays that are no longer visible
            for (Overlay overlay : _inViewContent.keySet().toArray(new Overlay[_inViewContent.size()])) {
                if (!visibleContent.contains(overlay)) {
                    IOverlayView inViewOverlay = _inViewContent.get(overlay);
                    if (inViewOverlay instanceof OnImmediateScreenChangeListener) {
                        OnImmediateScreenChangeListener listener = (OnImmediateScreenChangeListener) inViewOverlay;
                        listener.onImmediateScreenExit();
                    }

                    _inViewContent.remove(overlay);
                }
            }

            // Load the new overlays which are now visible
            for (int i = 0; i < visibleContent.size(); i++) {
                Overlay overlay = visibleContent.get(i);
                IOverlayView inViewOverlay = _inViewContent.get(overlay);
                // Only handle overlays which are not yet tracked as in view
                if (inViewOverlay == null) {
                    IOverlayView initializedOverlay = _addedContent.get(overlay);
                    // Call onImmediateScreenEnter() before calling onInView()
                    if (initializedOverlay instanceof OnImmediateScreenChangeListener) {
                        OnImmediateScreenChangeListener listener = (OnImmediateScreenChangeListener) initializedOverlay;
                        listener.onImmediateScreenEnter();
                    }

                    // onInView is skipped for content that is already in view, so it is not
                    // entered twice.
                    if (initializedOverlay.getLifecycleDelegate().getLifecycleState() != IContentLifecycle.LifecycleState.IN_VIEW) {
                        initializedOverlay.getLifecycleDelegate().onInView();
                    }

                    _inViewContent.put(overlay, initializedOverlay);
                }
            }
        }
    }

    /**
     * Creates a List of Overlays which, based on the current scrolled position of the ScrollView, should be shown to
     * the user and be added to the ScrollView so that they may be interacted with.
     */
    private List<Overlay> getVisibleContent() {
        List<Overlay> visibleContent = new ArrayList<>();
        Overlay[] overlays;

        // Create overlays and add them to the list of visible overlays
        for (int horizontalIndex = _leftChunkIndex; horizontalIndex <= _rightChunkIndex; horizontalIndex++) {
            for (int verticalIndex = _topChunkIndex; verticalIndex <= _bottomChunkIndex; verticalIndex++) {
                overlays = _overlayChunkGrid[horizontalIndex][verticalIndex];

                createAndPlaceOverlays(overlays);

                for (Overlay overlay : overlays) {
                    if (_addedContent.containsKey(overlay)) {
                        if (!visibleContent.contains(overlay)) {
                            visibleContent.add(overlay);
                        }
                    }
                }
            }
        }
        return visibleContent;
    }

    /**
     * Using the currently focused chunk as the center of rendering, the overlays within that square are either added to
     * the list of overlays which are, or soon to be, visible or not, and placed accordingly on the {@link ScrollView2D}.
     * The focused chunk is shifted, causing the reloading of overlays, as the user scrolls the ScrollableFrameOverlay,
     * and shows more overlays.
     */
    private void loadDisplayedContent() {
        Overlay[] overlays;
        int horizontalIndex;
        int verticalIndex;

        Map<Overlay, IOverlayView> displayedContent = new HashMap<>();

        // Ranges are cumulative chunk radii from the focus chunk. For the IN_VIEW window (1, 1, 1,
        // 0), the radii are: in view 0, near 1, far 2, removed 2.
        int calculatedInViewWindowBounds = _window.inView - 1;  // exclude the center
        int onScreenWindowBounds = calculatedInViewWindowBounds + _window.near;
        int offScreenWindowBounds = onScreenWindowBounds + _window.far;
        int removedWindowBounds = offScreenWindowBounds + _window.outside;

        // A single window location, taken from this frame's own lifecycle, is passed to every
        // child.
        WindowLocation windowLocation = _lifecycleDelegate.getWindowLocation();

        // Find starting and ending chunk indexes
        int startHorizontalChunkIndex = _horizontalFocusChunkIndex - (removedWindowBounds);
        int endHorizontalChunkIndex = _horizontalFocusChunkIndex + (removedWindowBounds);
        int startVerticalChunkIndex = _verticalFocusChunkIndex - (removedWindowBounds);
        int endVerticalChunkIndex = _verticalFocusChunkIndex + (removedWindowBounds);

        // Ensure that we only load horizontally valid chunks
        startHorizontalChunkIndex = Math.max(0, startHorizontalChunkIndex);
        endHorizontalChunkIndex = Math.min(_horizontalChunkCount - 1, endHorizontalChunkIndex);

        // Ensure that we only load vertically valid chunks
        startVerticalChunkIndex = Math.max(0, startVerticalChunkIndex);
        endVerticalChunkIndex = Math.min(_verticalChunkCount - 1, endVerticalChunkIndex);

        // Load all overlays within the removedWindowBounds square
        for (horizontalIndex = startHorizontalChunkIndex; horizontalIndex <= endHorizontalChunkIndex; horizontalIndex++) {
            for (verticalIndex = startVerticalChunkIndex; verticalIndex <= endVerticalChunkIndex; verticalIndex++) {
                overlays = _overlayChunkGrid[horizontalIndex][verticalIndex];

                if ((overlays != null) && (overlays.length != 0)) {
                    // Load and position all overlays in this chunk
                    createAndPlaceOverlays(overlays);

                    // Determine the rectangular distance (since we are calculating chunks, not scaled pixels)
                    int currentChunkDistance = Math.max(
                        Math.abs(_horizontalFocusChunkIndex - horizontalIndex),
                        Math.abs(_verticalFocusChunkIndex - verticalIndex));

                    // Emit signals
                    for (Overlay overlay : overlays) {
                        IOverlayView content = _addedContent.get(overlay);

                        // Skip overlays that could not be added
                        if (content == null) {
                            continue;
                        }

                        // Content already tracked as in view keeps its state, even when its chunk
                        // is outside the in-view radius.
                        if (_inViewContent.containsKey(overlay)) {
                            displayedContent.put(overlay, content);
                        } else if (currentChunkDistance <= calculatedInViewWindowBounds) {
                            // Track our new in view content
                            if (!displayedContent.containsKey(overlay)) {
                                displayedContent.put(overlay, content);

                                if (content.getLifecycleDelegate().getLifecycleState() != IContentLifecycle.LifecycleState.IN_VIEW) {
                                    content.getLifecycleDelegate().onInView();
                                }
                            }
                        } else if (currentChunkDistance <= onScreenWindowBounds) {
                            // Track our new near content
                            if (!displayedContent.containsKey(overlay)) {
                                displayedContent.put(overlay, content);
                                // This is the distance past the in-view ring. For example, with
                                // IN_VIEW and distance 1, the value passed is 0.
                                content.getLifecycleDelegate().onNear(
                                    currentChunkDistance - _window.inView,
                                    windowLocation);
                            }
                        } else if (currentChunkDistance <= offScreenWindowBounds) {
                            // Track our new far content
                            if (!displayedContent.containsKey(overlay)) {
                                displayedContent.put(overlay, content);
                                // This is the distance past the in-view and near rings.
                                content.getLifecycleDelegate().onFar(
                                    currentChunkDistance - _window.inView - _window.near,
                                    windowLocation);
                            }
                        } else if (currentChunkDistance <= removedWindowBounds) {
                            if (!displayedContent.containsKey(overlay)) {
                                displayedContent.put(overlay, content);
                                content.getLifecycleDelegate().onOutside();
                            }
                        }
                    }
                }
            }
        }

        // Unload content which is no longer within the window
        for (Overlay overlay : _addedContent.keySet().toArray(new Overlay[_addedContent.size()])) {
            if (!displayedContent.containsKey(overlay)) {
                removeAndUnloadOverlay(overlay);
            }
        }
        _addedContent = displayedContent;
    }

    /**
     * Adds, and sets z order of, all {@link Overlay}'s within an array on the {@link ScrollView2D}
     *
     * @param overlaysToPlace An array of {@link Overlay}'s which need to be added (some will be duplicates)
     */
    private void createAndPlaceOverlays(Overlay[] overlaysToPlace) {
        // We need to add and reorder from the last index in order to maintain the proper z-index
        int previousIndexOfOverlay = -1;
        int currentIndexOfOverlay;
        for (int i = overlaysToPlace.length - 1; i >= 0; i--) {
            currentIndexOfOverlay = createAndPlaceOverlay(overlaysToPlace[i], previousIndexOfOverlay);

            // Track the zlevel we just placed the new overlay at so the index
            // to place the next overlay will be correct
            if (currentIndexOfOverlay != -1) {
                previousIndexOfOverlay = currentIndexOfOverlay;
            }
        }
    }

    /**
     * Instantiates the IOverlayView for the overlay, if not yet added, and adds the created {@link View} to the
     * {@link ScrollView2D}.
     *
     * @param overlay  the data model overlay with which to decide which type of {@link IOverlayView}
     *                 to create, and then which {@link IOverlayView} to create in order to create
     *                 the proper {@link View}
     * @param zLevel the z-index at which to set the overlay
     *
     * @return zLevel which was just used, or -1 if overlay isn't added
     */
    private int createAndPlaceOverlay(Overlay overlay, int zLevel) {
        int usedZLevel = zLevel;

        // Negative z index of overlay
        if (zLevel < -1) {
            throw new IllegalArgumentException("Unsupported z level " + zLevel);
        }

        // The overlay to be added matches an overlay which is already added to the ScrollView
        if (_addedContent.containsKey(overlay)) {
            // Report the index of the overlay already added
            IOverlayView alreadyAddedContentToModify = _addedContent.get(overlay);
            // Already-added content reports its current child index so that earlier overlays get
            // inserted beneath it.
            usedZLevel = _scrollView.getContentView().indexOfChild(alreadyAddedContentToModify.getView());
        } else { // The overlay is not yet added
            // Instantiate the overlay
            IOverlayView newContent =
                _overlayFactory.contentForOverlay(
                    _context,
                    _article,
                    overlay,
                    this,
                    _orientation);

            if (newContent == null) {
                usedZLevel = -1;
            } else {
                Rect currentBounds = _folioViewUtils.getCurrentOverlayBounds(overlay, _orientation);

                if (currentBounds == null) {
                    DpsLog.d(DpsLogCategory.FOLIO_VIEW, "Rotation yuck: Skipping overlay %s for orientation %s", overlay.id, _orientation.toString());
                    usedZLevel = -1;
                } else {
                    // Set the view onto the ScrollView
                    View viewToAdd = newContent.getView();

                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(currentBounds.width(), currentBounds.height());
                    // Margins are measured relative to the scrollable origin, because the content
                    // view starts at scrollableBounds.left and top.
                    layoutParams.leftMargin = currentBounds.left - _scrollableBounds.left;
                    layoutParams.topMargin = currentBounds.top - _scrollableBounds.top;

                    viewToAdd.setLayoutParams(layoutParams);

                    if (viewToAdd instanceof ITrackableOverlay) {
                        ITrackableOverlay trackableView = (ITrackableOverlay) viewToAdd;
                        // Child tracking events are parented to this frame's tracker.
                        trackableView.getTracker().setParent(_tracker);
                    }

                    // If index is -1, simply add it at the end
                    if (zLevel == -1) {
                        usedZLevel = _scrollView.getContentView().getChildCount();
                    }

                    // Add overlay in the appropriate z-level
                    _scrollView.addView(viewToAdd, usedZLevel);

                    // Add overlay to currently added content
                    _addedContent.put(overlay, newContent);

                    // A child created while the frame is focused gets onFocus at once, because the
                    // focus loop has already run.
                    if (_lifecycleDelegate.isFocused()) {
                        newContent.getLifecycleDelegate().onFocus();
                    }
                }
            }
        }

        return usedZLevel;
    }

    /**
     * Removes the provided Overlay from _addedContent and _inViewContent, removes its view
     * from the ScrollView and unloads it
     *
     * @param overlay the data model overlay whose {@link IOverlayView} and {@link View} are removed
     */
    private void removeAndUnloadOverlay(Overlay overlay) {
        // Overlays that were never added are ignored, so repeated removals do nothing.
        if (_addedContent.containsKey(overlay)) {
            _inViewContent.remove(overlay);

            IOverlayView contentToRemove = _addedContent.remove(overlay);
            _scrollView.removeView(contentToRemove.getView());

            // onExitFar is called after the view is detached from the scroll view.
            contentToRemove.getLifecycleDelegate().onExitFar();
        }
    }

    @Override
    public void storeDataForOverlay(Overlay overlay, Object data) {
        // A null data value removes the entry instead of storing null.
        if (data != null) {
            _overlayDataStore.put(overlay, data);
        } else {
            _overlayDataStore.remove(overlay);
        }
    }

    @Override
    public Object retrieveDataForOverlay(Overlay overlay) {
        return _overlayDataStore.get(overlay);
    }

    @Override
    public View getView() {
        return _scrollView;
    }

    @Override
    public IContentLifecycle getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    @Override
    public boolean setLayerType(int layerType) {
        boolean promotedLayer = false;

        Iterator<IOverlayView> iterator = _addedContent.values().iterator();
        while (iterator.hasNext()) {
            IOverlayView content = iterator.next();
            // Every child is updated; the result is true if any child reports a promoted layer.
            promotedLayer = content.setLayerType(layerType) ? true : promotedLayer;
        }

        return promotedLayer;
    }

    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState lifecycleState) {
        Window window;
        switch (lifecycleState) {
            case IN_VIEW:
                window = Window.IN_VIEW;
                break;
            case NEAR:
                window = Window.NEAR;
                break;
            case FAR:
                window = Window.FAR;
                break;
            case OUTSIDE:
            // Outside and exit-far states count as using no memory, since no window content is
            // kept for them.
            case EXIT_FAR:
                return 0;
            default:
                throw new IllegalArgumentException("Unhandled state: " + lifecycleState);
        }

        Map<Overlay, IOverlayView> displayedContent = new HashMap<>();

        // This mirrors loadDisplayedContent for a hypothetical window. Only content that is
        // already added is counted, and the outside ring is left out.
        int calculatedInViewWindowBounds = window.inView - 1;  // exclude the center
        int onScreenWindowBounds = calculatedInViewWindowBounds + window.near;
        int offScreenWindowBounds = onScreenWindowBounds + window.far;

        // Find starting and ending chunk indexes
        int startHorizontalChunkIndex = _horizontalFocusChunkIndex - (offScreenWindowBounds);
        int endHorizontalChunkIndex = _horizontalFocusChunkIndex + (offScreenWindowBounds);
        int startVerticalChunkIndex = _verticalFocusChunkIndex - (offScreenWindowBounds);
        int endVerticalChunkIndex = _verticalFocusChunkIndex + (offScreenWindowBounds);

        // Ensure that we only load horizontally valid chunks
        startHorizontalChunkIndex = Math.max(0, startHorizontalChunkIndex);
        endHorizontalChunkIndex = Math.min(_horizontalChunkCount - 1, endHorizontalChunkIndex);

        // Ensure that we only load vertically valid chunks
        startVerticalChunkIndex = Math.max(0, startVerticalChunkIndex);
        endVerticalChunkIndex = Math.min(_verticalChunkCount - 1, endVerticalChunkIndex);

        // Sum the estimates of all overlays within the offScreenWindowBounds square
        int result = 0;
        for (int horizontalIndex = startHorizontalChunkIndex; horizontalIndex <= endHorizontalChunkIndex; horizontalIndex++) {
            for (int verticalIndex = startVerticalChunkIndex; verticalIndex <= endVerticalChunkIndex; verticalIndex++) {
                Overlay[] overlays = _overlayChunkGrid[horizontalIndex][verticalIndex];

                if ((overlays != null) && (overlays.length != 0)) {
                    // Determine the rectangular distance (since we are calculating chunks, not scaled pixels)
                    int currentChunkDistance = Math.max(
                        Math.abs(_horizontalFocusChunkIndex - horizontalIndex),
                        Math.abs(_verticalFocusChunkIndex - verticalIndex));

                    for (Overlay overlay : overlays) {
                        IOverlayView content = _addedContent.get(overlay);

                        if (content != null) {
                            if (currentChunkDistance <= calculatedInViewWindowBounds) {
                                // Count in view content
                                if (!displayedContent.containsKey(overlay)) {
                                    displayedContent.put(overlay, content);
                                    result += content.getMemoryEstimate(IContentLifecycle.LifecycleState.IN_VIEW);
                                }
                            } else if (currentChunkDistance <= onScreenWindowBounds) {
                                // Count near content
                                if (!displayedContent.containsKey(overlay)) {
                                    displayedContent.put(overlay, content);
                                    result += content.getMemoryEstimate(IContentLifecycle.LifecycleState.NEAR);
                                }
                            } else if (currentChunkDistance <= offScreenWindowBounds) {
                                // Count far content
                                if (!displayedContent.containsKey(overlay)) {
                                    displayedContent.put(overlay, content);
                                    result += content.getMemoryEstimate(IContentLifecycle.LifecycleState.FAR);
                                }
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    @Override
    public OverlayTracker getTracker() {
        return _tracker;
    }

    @Override
    public Overlay getData() {
        return _overlay;
    }

    @Override
    public Article getArticle() {
        return _article;
    }

    /**
     * Stores the window sizes, in chunks
     *
     * inView  = # of chunks to load overlays for which are in view.
     * near    = # of chunks to load overlays for which are near view (onNear)
     * far     = # of chunks to load overlays for which are far from view (onFar)
     * outside = # of chunks to load overlays for which are very far from view (onOutside)
     */
    private enum Window {
        IN_VIEW(1, 1, 1, 0),
        NEAR(0, 1, 1, 1),
        FAR(0, 0, 1, 2),
        OUTSIDE(0, 0, 0, 3);

        public final int inView;
        public final int near;
        public final int far;
        public final int outside;

        Window(int inView, int near, int far, int outside) {
            this.inView = inView;
            this.near = near;
            this.far = far;
            this.outside = outside;
        }
    }
}
