/*
 * Keeps one screen-sized slot per article in a row inside a chunk-snapping ScrollView2D, and
 * builds controllers only for slots near the focus. The focus changes either through jumpTo,
 * called from the constructor and on folio position changes sent by others, or when the scroll
 * settles on another chunk. Both paths end in updateWindow, which trims and fills _controllers and
 * then runs updateLifecycles. Page turns inside the focused article and memory invalidation rerun
 * only the lifecycle pass. Signal handlers hand their work to the UI thread through ThreadUtils
 * before they touch views or _focus.
 */
package com.prilano.sport.folioview.controller;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.widget.RelativeLayout;

import com.prilano.sport.MainApplication;
import com.prilano.sport.content.MemoryManager;
import com.prilano.sport.content.delegates.IContentLifecycle.LifecycleState;
import com.prilano.sport.foliomodel.Dimension;
import com.prilano.sport.folioview.model.FolioViewModel;
import com.prilano.sport.folioview.view.ScrollView2D;
import com.prilano.sport.model.Article;
import com.prilano.sport.model.Folio;
import com.prilano.sport.model.ScrollPosition;
import com.prilano.sport.signal.ChangeSignalMessage;
import com.prilano.sport.signal.Signal;
import com.prilano.sport.utils.DeviceUtils;
import com.prilano.sport.utils.concurrent.ThreadUtils;
import com.prilano.sport.utils.factories.ViewFactory;

import javax.inject.Inject;

/**
 * Shows a folio: its articles side by side, one screen each, in a ScrollView2D that pages between
 * them. Article controllers exist for a window of articles around the focused one; every change
 * of focus, of the focused article's page or of the memory limits runs a memory pass that hands
 * the window locations to the articles and sets their content's lifecycle.
 */
public class FolioViewController {
    /** Articles kept on each side of the focused one, as far as the FAR window locations reach. */
    private static final int WINDOW = 2;

    /**
     * All injected fields are filled by the inject call at the top of the constructor, so nothing
     * may use them before that call.
     */
    @Inject
    ViewControllerFactory _controllerFactory;
    @Inject
    ViewFactory _viewFactory;
    @Inject
    FolioViewUtils _folioViewUtils;
    @Inject
    FolioViewModel _folioViewModel;
    @Inject
    MemoryManager _memoryManager;
    @Inject
    DeviceUtils _deviceUtils;
    @Inject
    ThreadUtils _threadUtils;

    private final Folio _folio;
    private final Context _context;
    private final ScrollView2D _scrollView;
    /**
     * Every article slot is exactly this size, and slot i starts at i times its width.
     */
    private final Dimension _screen;
    /**
     * Factor that fits one folio page inside the screen while keeping its aspect ratio.
     */
    private final float _scale;
    /**
     * Controllers by article index; after updateWindow it holds exactly the indices from first to
     * last around the focus.
     */
    private final SparseArray<ArticleViewController> _controllers = new SparseArray<ArticleViewController>();
    /**
     * Focused article index, kept between 0 and the article count minus one, and 0 for an empty
     * folio.
     */
    private int _focus;
    /**
     * True only while jumpTo finishes the running animation, so a settle fired by that does not
     * move the focus.
     */
    private boolean _jumping = false;

    /**
     * One shared instance, so onDestroy can remove whatever is still posted.
     */
    private final Runnable _updateLifecyclesRunnable = new Runnable() {
        @Override
        public void run() {
            updateLifecycles();
        }
    };

    private final Signal.Handler<ChangeSignalMessage<ScrollPosition>> _folioPositionHandler = new Signal.Handler<ChangeSignalMessage<ScrollPosition>>() {
        @Override
        public void onDispatch(final ChangeSignalMessage<ScrollPosition> message) {
            // Changes this controller sent itself, from the settle listener or the constructor,
            // are skipped so they do not trigger a jump back.
            if (message.getSender() != FolioViewController.this) {
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        jumpTo(message.getNewValue().getFocusIndex());
                    }
                });
            }
        }
    };

    /**
     * The focused article turning a page moves the window; posted, so the article's own
     * controller has taken the new position first.
     */
    private final Signal.Handler<ChangeSignalMessage<ScrollPosition>> _articlePositionHandler = new Signal.Handler<ChangeSignalMessage<ScrollPosition>>() {
        @Override
        public void onDispatch(ChangeSignalMessage<ScrollPosition> message) {
            // A scroll within the same page of the focused article leaves the window as it is.
            if (message.getOldValue().getFocusIndex() != message.getNewValue().getFocusIndex()) {
                _threadUtils.postOnUiThread(_updateLifecyclesRunnable, 0, true);
            }
        }
    };

    private final Signal.Handler<Void> _invalidateHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void data) {
            _threadUtils.runOnUiThread(_updateLifecyclesRunnable);
        }
    };

    private final ScrollView2D.ScrollListener _scrollListener = new ScrollView2D.ScrollListener() {
        @Override
        public void onScrollChanged(View view, int left, int top, int oldLeft, int oldTop) {
            // A slot is immediately visible when it overlaps the viewport from left to left plus
            // one width. With width 800 and left 1200, slot 1 (800 to 1600) and slot 2 (1600 to
            // 2400) overlap, but slot 0 (0 to 800) does not.
            for (int i = 0; i < _controllers.size(); i++) {
                int slot = _controllers.keyAt(i) * _screen.width;
                _controllers.valueAt(i).setImmediateVisibility(slot < left + _screen.width && slot + _screen.width > left);
            }
        }
    };

    private final ScrollView2D.SettleListener _settleListener = new ScrollView2D.SettleListener() {
        @Override
        public void onScrollSettled(ScrollView2D view) {
            int index = view.getChunkIndex(ScrollView2D.ViewportRegion.INNER_HORIZONTAL);
            // A settle counts only when no jump is running, the chunk differs from the focus and
            // the chunk holds an article.
            if (!_jumping && index != _focus && index < _folio.getArticles().size()) {
                _focus = index;
                Dimension folioSize = _folioViewUtils.getCurrentFolioDimensions(_folio);
                // Sent with this controller as sender, so the folio position handler ignores the
                // echo.
                _folio.setScrollPosition(new ScrollPosition(folioSize.width * index, index, index, index), FolioViewController.this, true);
                updateWindow();
            }
        }
    };

    public FolioViewController(Folio folio, Context context) {
        // Must come first: the screen size, utilities and factories used below are all injected.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _folio = folio;
        _context = context;
        _screen = _deviceUtils.getUsableScreenDimensions();
        Dimension folioSize = _folioViewUtils.getCurrentFolioDimensions(folio);
        // The smaller ratio wins so the page fits both ways; a 768 by 1024 folio on a 1080 by 1920
        // screen gives min(1.406, 1.875) = 1.406.
        _scale = Math.min(_screen.width / (float) folioSize.width, _screen.height / (float) folioSize.height);
        _folioViewModel.setCurrentFolioAnchorScale(_scale);
        _folioViewModel.setCurrentOrientation(_folioViewUtils.getCurrentFolioOrientation(folio));

        _scrollView = _viewFactory.createScrollView(context);
        _scrollView.setScalingEnabled(false);
        _scrollView.setDoubletapEnabled(false);
        // One row of chunks, each one screen wide and one per article, so the settled chunk index
        // is the article index.
        _scrollView.setDimensionsOfScrollableContent(ScrollView2D.SnappingType.CHUNK, _screen.width, folio.getArticles().size(), _screen.height, 1);
        _scrollView.addScrollListener(_scrollListener);
        _scrollView.addSettleListener(_settleListener);

        _folio.getScrollPositionChangedSignal().add(_folioPositionHandler);
        _memoryManager.getInvalidateReservedMemorySignal().add(_invalidateHandler);
        int focus = folio.getScrollPosition().getFocusIndex();
        // Only a folio still at its beginning and with more than one article is moved; any other
        // position is kept.
        if (_folio.isRightBinding() && ScrollPosition.BEGINNING.equals(folio.getScrollPosition()) && folio.getArticles().size() > 1) {
            // A right-bound folio is read from its last article.
            focus = folio.getArticles().size() - 1;
            _folio.setScrollPosition(new ScrollPosition(folioSize.width * focus, focus, focus, focus), this, true);
        }
        jumpTo(focus);
    }

    public View getView() {
        return _scrollView;
    }

    /**
     * Lets go of every article; the controller is not used afterwards.
     */
    public void onDestroy() {
        // Signals and the posted pass are dropped first, so nothing re-enters while the
        // controllers are released.
        _folio.getScrollPositionChangedSignal().remove(_folioPositionHandler);
        _memoryManager.getInvalidateReservedMemorySignal().remove(_invalidateHandler);
        _threadUtils.removeUiThreadRunnable(_updateLifecyclesRunnable);
        for (int i = 0; i < _controllers.size(); i++) {
            ArticleViewController controller = _controllers.valueAt(i);
            controller.removeContentAndDisableController();
            controller.getArticle().getScrollPositionChangedSignal().remove(_articlePositionHandler);
        }
        _controllers.clear();
    }

    private void jumpTo(int index) {
        _jumping = true;
        // Finishing the animation can fire a settle at the old chunk; _jumping makes the settle
        // listener ignore it.
        _scrollView.finishAnimation();
        _jumping = false;
        // Clamped to the article range: with 5 articles, 7 becomes 4 and -1 becomes 0; with none
        // it becomes 0, and the window stays empty.
        _focus = Math.max(0, Math.min(_folio.getArticles().size() - 1, index));
        _scrollView.scrollToScaledPosition(_focus * _screen.width, 0);
        updateWindow();
    }

    private void updateWindow() {
        // Up to WINDOW articles on each side: focus 5 of 10 keeps 3 to 7, and focus 0 keeps 0 to
        // 2.
        int first = Math.max(0, _focus - WINDOW);
        int last = Math.min(_folio.getArticles().size() - 1, _focus + WINDOW);
        // Walks backwards because removeAt shifts the entries after the removed one.
        for (int i = _controllers.size() - 1; i >= 0; i--) {
            int index = _controllers.keyAt(i);
            if (index < first || index > last) {
                ArticleViewController controller = _controllers.valueAt(i);
                controller.removeContentAndDisableController();
                controller.getArticle().getScrollPositionChangedSignal().remove(_articlePositionHandler);
                _scrollView.removeView(controller.getView());
                _controllers.removeAt(i);
            }
        }
        for (int i = first; i <= last; i++) {
            ArticleViewController controller = _controllers.get(i);
            int distance = Math.abs(i - _focus);
            if (controller == null) {
                Article article = _folio.getArticles().get(i);
                controller = _controllerFactory.createArticleController(article, i, _context, distance, i == _focus, _scale, _screen);
                // Each slot is one screen in size, placed by a left margin of its index times the
                // screen width.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(_screen.width, _screen.height);
                params.leftMargin = i * _screen.width;
                _scrollView.addView(controller.getView(), -1, params);
                // Paired with the removal above, so every controller in the map holds exactly one
                // subscription.
                article.getScrollPositionChangedSignal().add(_articlePositionHandler);
                _controllers.put(i, controller);
            } else {
                controller.setDistanceFromFocusArticle(distance, i == _focus);
                // Articles that are not in focus go back to their default scale.
                if (distance != 0) {
                    controller.setArticleScaleToDefault();
                }
            }
        }
        updateLifecycles();
    }

    /**
     * One memory pass: the focused article takes the in-view location and its column (or row),
     * the neighbours take what is left on their side, nearest first. Content is reserved in
     * priority order; once it no longer fits, the remaining locations are set OUTSIDE.
     */
    private void updateLifecycles() {
        // No pass runs without a controller at the focus (an empty folio) or while a memory pass
        // is already running.
        ArticleViewController center = _controllers.get(_focus);
        if (center == null || _memoryManager.isMemoryPassActive()) {
            return;
        }
        WindowLocation[] locations = WindowLocation.values();
        // Owner of each location, indexed by ordinal; a location claimed twice keeps the last
        // claimer.
        ArticleViewController[] owners = new ArticleViewController[locations.length];
        // Every start is matched by endMemoryPass in the finally block, even if a controller
        // throws.
        _memoryManager.startMemoryPass();
        try {
            for (int i = 0; i < _controllers.size(); i++) {
                _controllers.valueAt(i).onLifecycleUpdateStarting();
            }
            WindowSize remaining = new WindowSize();
            remaining.setLocationsToInitialValues();
            // The focused article takes its enabled locations from the initial set and is centred
            // in view before any neighbour picks.
            center.getWindowSize().copyEnabledWindowLocations(remaining);
            center.getWindowSize().setCenterLocation(WindowLocation.IN_VIEW);
            consumeWindow(center, remaining, owners);
            // The left side goes first, then the right; on each side the nearer neighbour picks
            // from what remains before the farther one. Missing controllers at the folio's edges
            // are skipped.
            for (int side = -1; side <= 1; side += 2) {
                for (int distance = 1; distance <= WINDOW; distance++) {
                    ArticleViewController controller = _controllers.get(_focus + side * distance);
                    if (controller != null) {
                        WindowSize window = controller.getWindowSize();
                        if (side > 0) {
                            window.copyEnabledRightWindowLocations(remaining);
                        } else {
                            window.copyEnabledLeftWindowLocations(remaining);
                        }
                        if (window.getCenterLocation() == null) {
                            // Nothing is left on this side: the article gets an empty window.
                            window.setCenterLocation(side > 0 ? WindowLocation.NEAR_RIGHT : WindowLocation.NEAR_LEFT);
                        }
                        consumeWindow(controller, remaining, owners);
                    }
                }
            }
            boolean fits = true;
            // Locations are visited in declaration order, which is the reservation priority. Once
            // an estimate fails, fits stays false. Later locations are then not estimated and get
            // OUTSIDE, except IN_VIEW ones, which are always estimated and keep IN_VIEW even when
            // their estimate fails. Example: IN_VIEW fits, the next location fails and becomes
            // OUTSIDE, and every location after it becomes OUTSIDE without an estimate.
            for (WindowLocation location : locations) {
                ArticleViewController owner = owners[location.ordinal()];
                if (owner != null) {
                    LifecycleState state = location.getLifecycleState();
                    boolean added = (fits || state == LifecycleState.IN_VIEW) && owner.addMemoryEstimate(location);
                    fits = fits && added;
                    owner.setContentLifecycle(location, added || state == LifecycleState.IN_VIEW ? state : LifecycleState.OUTSIDE);
                }
            }
        } finally {
            _memoryManager.endMemoryPass();
        }
    }

    private void consumeWindow(ArticleViewController controller, WindowSize remaining, ArticleViewController[] owners) {
        WindowSize window = controller.getWindowSize();
        // The controller updates its own window first; whatever it then holds is taken out of the
        // remaining set and recorded as its own.
        controller.updateWindowSize(window);
        remaining.disableFrom(window);
        for (WindowLocation location : WindowLocation.values()) {
            if (window.get(location)) {
                owners[location.ordinal()] = controller;
            }
        }
    }
}
