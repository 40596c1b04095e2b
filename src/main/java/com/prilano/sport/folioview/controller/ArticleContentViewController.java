/*
 * Hosts one article in a ScrollView2D. layoutContent reads the article's orientation, tiles,
 * direction, snapping and HTML flag, then sizes and limits the scrollable area. During a lifecycle
 * pass, onLifecycleUpdateStarting clears _locationPages. updateWindowSize then creates the pages
 * in its slice of the window, releases the rest and maps each window location to a page. Only
 * after that do addMemoryEstimate and setContentLifecycle act on the content at each location. The
 * scroll position flows both ways: a settled scroll is written to the article with this controller
 * as sender, and position changes from other senders are applied on the UI thread. Focus callbacks
 * go only to the shown page of the article at distance 0.
 */
package com.prilano.sport.folioview.controller;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.prilano.sport.MainApplication;
import com.prilano.sport.analytics.AnalyticsFolioController;
import com.prilano.sport.content.ContentFactory;
import com.prilano.sport.content.HtmlAssetView;
import com.prilano.sport.content.IContent;
import com.prilano.sport.content.MemoryManager;
import com.prilano.sport.content.OnImmediateScreenChangeListener;
import com.prilano.sport.content.delegates.IContentLifecycle;
import com.prilano.sport.content.delegates.IContentLifecycle.LifecycleState;
import com.prilano.sport.content.overlays.IOverlayDataStore;
import com.prilano.sport.content.overlays.IOverlayView;
import com.prilano.sport.content.overlays.OverlayFactory;
import com.prilano.sport.foliomodel.Dimension;
import com.prilano.sport.foliomodel.LayoutType;
import com.prilano.sport.foliomodel.Overlay;
import com.prilano.sport.foliomodel.Tile;
import com.prilano.sport.folioview.view.ScrollView2D;
import com.prilano.sport.model.Article;
import com.prilano.sport.model.Orientation;
import com.prilano.sport.model.ScrollPosition;
import com.prilano.sport.signal.ChangeSignalMessage;
import com.prilano.sport.signal.Signal;
import com.prilano.sport.utils.concurrent.ThreadUtils;
import com.prilano.sport.utils.factories.ViewFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

/**
 * Shows a parsed article: its tiles and their overlays, placed by their bounds in a ScrollView2D
 * that fits the article's pages to the screen (HTML articles are stretched to fill it instead).
 * Paged articles snap to a page, smooth-scrolling ones do not. Pages are created and released
 * with the lifecycle windows the FolioViewController hands out, and the article's scroll position
 * follows the view both ways.
 */
public class ArticleContentViewController implements IOverlayDataStore {
    /** Pinch zoom goes up to this many times the fitted size. */
    private static final float MAX_ZOOM = 3f;

    @Inject
    ViewFactory _viewFactory;
    @Inject
    ContentFactory _contentFactory;
    @Inject
    OverlayFactory _overlayFactory;
    @Inject
    FolioViewUtils _folioViewUtils;
    @Inject
    MemoryManager _memoryManager;
    @Inject
    AnalyticsFolioController _analyticsFolioController;
    @Inject
    ThreadUtils _threadUtils;

    private final Article _article;
    private final Context _context;
    /**
     * Minimum zoom for non-HTML articles; HTML articles always use 1.
     */
    private final float _scale;
    /**
     * Viewport size in screen pixels. The scroll view is laid out at this size, and
     * currentPosition measures the visible span with it.
     */
    private final Dimension _fill;
    private final ScrollView2D _scrollView;
    /**
     * Data that overlays store by their Overlay key. It belongs to this controller, not to a page,
     * so it outlasts the release and re-creation of pages.
     */
    private final Map<Overlay, Object> _overlayData = new HashMap<Overlay, Object>();
    /** The page each window location stands for in the current pass, or -1. */
    private final int[] _locationPages = new int[WindowLocation.values().length];
    /**
     * Inclusive first and last page that updateWindowSize keeps created; -1,-1 means none.
     */
    private final int[] _range = {-1, -1};
    private Orientation _orientation;
    private List<Tile> _tiles;
    private Dimension _page;
    private boolean _horizontal;
    private boolean _snapping;
    private boolean _isHtml;
    /** Article pixels to content pixels: 1, or the stretch of an HTML article to the fill size. */
    private float _factorX = 1f;
    private float _factorY = 1f;
    /**
     * Indexed by page; an entry stays null when the factory gives no content for the tile.
     */
    private IContent[] _tileContent;
    /**
     * A non-null entry marks the page as created. createPage, releasePage and contentOf all test
     * this, not _tileContent.
     */
    private List<List<IOverlayView>> _overlayContent;
    private boolean[] _onScreen;
    private int _focusPage = 0;
    /**
     * The page whose content last received onFocus, or -1 when none has the focus.
     */
    private int _focusedPage = -1;
    /**
     * 0 means this is the focused article; focus and analytics depend on it.
     */
    private int _distance;
    private boolean _visible;
    private boolean _enabled = true;

    private final Signal.Handler<ChangeSignalMessage<ScrollPosition>> _positionHandler = new Signal.Handler<ChangeSignalMessage<ScrollPosition>>() {
        @Override
        public void onDispatch(final ChangeSignalMessage<ScrollPosition> message) {
            // The settle listener writes positions with this controller as sender, so skipping
            // those avoids applying the same position back.
            if (message.getSender() != ArticleContentViewController.this) {
                // Applying a position moves views, so it is posted to the UI thread whichever
                // thread dispatches the signal.
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        applyScrollPosition(message.getNewValue());
                    }
                });
            }
        }
    };

    private final ScrollView2D.ScrollListener _scrollListener = new ScrollView2D.ScrollListener() {
        @Override
        public void onScrollChanged(View view, int left, int top, int oldLeft, int oldTop) {
            updateOnScreen();
        }
    };

    private final ScrollView2D.SettleListener _settleListener = new ScrollView2D.SettleListener() {
        @Override
        public void onScrollSettled(ScrollView2D view) {
            ScrollPosition position = currentPosition();
            _focusPage = position.getFocusIndex();
            // Sending as this controller makes _positionHandler ignore the change.
            _article.setScrollPosition(position, ArticleContentViewController.this, false);
            updateFocus();
            updateAnalytics();
        }
    };

    ArticleContentViewController(Article article, Context context, int distanceFromFocusArticle, boolean visibleToUser, float scale, Dimension scaleHtmlArticlesToFillDimension) {
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _article = article;
        _context = context;
        _scale = scale;
        _fill = scaleHtmlArticlesToFillDimension;
        _distance = distanceFromFocusArticle;
        _visible = visibleToUser;
        _scrollView = _viewFactory.createScrollView(context);
        _scrollView.setLayoutParams(new FrameLayout.LayoutParams(_fill.width, _fill.height));
        _scrollView.addScrollListener(_scrollListener);
        _scrollView.addSettleListener(_settleListener);
        // Removed again in removeContentAndDisableController and re-added in enableController.
        _article.getScrollPositionChangedSignal().add(_positionHandler);
        layoutContent();
        setDistanceFromFocusArticle(distanceFromFocusArticle, visibleToUser);
    }

    private void layoutContent() {
        _orientation = _folioViewUtils.getArticleOrientation(_article);
        _tiles = _folioViewUtils.getCurrentArticleTiles(_article);
        _horizontal = _folioViewUtils.getCurrentArticleLayoutPolicy(_article) == LayoutType.HORIZONTAL;
        _snapping = !_folioViewUtils.isCurrentArticleSmoothscrolling(_article);
        _isHtml = _folioViewUtils.isCurrentArticleHTML(_article);
        // An article without its own target dimensions takes the folio's.
        _page = _article.getTargetDimensions() != null ? _folioViewUtils.getCurrentArticleDimensions(_article)
                : _folioViewUtils.getCurrentFolioDimensions(_article.getFolio());
        int count = _tiles.size();
        _tileContent = new IContent[count];
        _overlayContent = new ArrayList<List<IOverlayView>>(count);
        _onScreen = new boolean[count];
        int width = _page.width;
        int height = _page.height;
        // The content extent is the page size grown to the farthest tile edge, and a null
        // placeholder marks each page as not created. Example: a 768x1024 page with three
        // horizontal tiles ending at 2304 gives width 2304, passed below as 3.0 pages.
        for (Tile tile : _tiles) {
            width = Math.max(width, tile.bounds.right);
            height = Math.max(height, tile.bounds.bottom);
            _overlayContent.add(null);
        }
        // Only HTML is stretched to the fill size. Example: fill width 1080 over page width 768
        // gives factorX 1.40625. Other articles keep factor 1 and reach the fitted size through
        // the zoom scale.
        _factorX = _isHtml ? _fill.width / (float) _page.width : 1f;
        _factorY = _isHtml ? _fill.height / (float) _page.height : 1f;
        float fit = _isHtml ? 1f : _scale;
        _scrollView.setDimensionsOfScrollableContent(_snapping ? ScrollView2D.SnappingType.CHUNK : ScrollView2D.SnappingType.NONE,
                Math.round(_page.width * _factorX), width / (float) _page.width, Math.round(_page.height * _factorY), height / (float) _page.height);
        _scrollView.setScalingEnabled(!_isHtml);
        // Non-HTML articles zoom from fit to three times fit. HTML articles have scaling switched
        // off, with both limits at 1.
        _scrollView.setScalingLimits(fit, fit * (_isHtml ? 1f : MAX_ZOOM), fit, true);
        // Restores the article's saved position once the content is sized.
        applyScrollPosition(_article.getScrollPosition());
    }

    /**
     * Called again when the article's manifest is loaded anew; new tiles replace the old content.
     */
    void updateContent() {
        List<Tile> tiles = _folioViewUtils.getCurrentArticleTiles(_article);
        // Identity comparison: the same list instance, or no tiles, leaves the existing pages in
        // place.
        if (tiles != null && tiles != _tiles) {
            releaseAllPages();
            layoutContent();
        }
    }

    public View getView() {
        return _scrollView;
    }

    void removeContentAndDisableController() {
        // While disabled, updateWindowSize releases every page, and position changes are neither
        // received nor applied.
        _enabled = false;
        _article.getScrollPositionChangedSignal().remove(_positionHandler);
        releaseAllPages();
    }

    void enableController() {
        _enabled = true;
        _article.getScrollPositionChangedSignal().add(_positionHandler);
        // Re-applies the position, since changes made while unsubscribed were missed.
        applyScrollPosition(_article.getScrollPosition());
    }

    void setDistanceFromFocusArticle(int distanceFromFocusArticle, boolean visibleToUser) {
        _distance = distanceFromFocusArticle;
        setImmediateVisibility(visibleToUser);
        updateFocus();
        if (_distance == 0) {
            // A named anchor set while the HTML view already exists is applied on focus.
            if (_isHtml && _tileContent.length > 0 && _tileContent[0] instanceof HtmlAssetView) {
                // The anchor is read and cleared here, so it is applied once.
                String anchor = _article.getAndResetNamedAnchor();
                if (anchor != null) {
                    ((HtmlAssetView) _tileContent[0]).navToNamedAnchor(anchor);
                }
            }
            updateAnalytics();
        }
    }

    void setImmediateVisibility(boolean visibleToUser) {
        _visible = visibleToUser;
        updateOnScreen();
    }

    void onLifecycleUpdateStarting() {
        // Locations that updateWindowSize does not fill keep -1, so the per-location calls find no
        // content for them.
        Arrays.fill(_locationPages, -1);
    }

    /**
     * Takes the locations of the article's window that its pages fill, around the page now shown:
     * a row for horizontal articles, a column for vertical ones. Pages outside are released.
     */
    void updateWindowSize(WindowSize windowSize) {
        // -1 for an article without tiles, in which case the loops below do nothing.
        int last = _tiles.size() - 1;
        if (_horizontal) {
            windowSize.unconsumeAroundHorizontalSlice(_range, _focusPage, 0, last);
        } else {
            windowSize.consumeVerticalSlice();
            windowSize.unconsumeAroundVerticalSlice(_range, _focusPage, 0, last);
        }
        // When no enabled location is left, no page is kept.
        if (!windowSize.containsEnabledWindowLocation()) {
            _range[0] = _range[1] = -1;
        }
        int centerDistance = windowSize.getCenterLocation().getDistanceFromInView();
        for (WindowLocation location : WindowLocation.values()) {
            // A location maps to the focus page shifted by its distance from the centre location.
            // Example: focus page 4, centre distance 2 and location distance 3 give page 5. The
            // page may fall outside the tiles, and contentOf then returns nothing for it.
            _locationPages[location.ordinal()] = windowSize.get(location) ? _focusPage + location.getDistanceFromInView() - centerDistance : -1;
        }
        for (int i = 0; i <= last; i++) {
            // Both calls return early when the page is already in the wanted state, so repeated
            // passes only change the pages that moved.
            if (_enabled && i >= _range[0] && i <= _range[1]) {
                createPage(i);
            } else {
                releasePage(i);
            }
        }
        // Newly created pages may already be in view.
        updateOnScreen();
    }

    boolean addMemoryEstimate(WindowLocation windowLocation) {
        boolean fits = true;
        for (IContent content : contentOf(_locationPages[windowLocation.ordinal()])) {
            // The call comes before the && so every content is added even after one fails to fit;
            // the result is false if any failed.
            fits = _memoryManager.addContent(content, windowLocation, windowLocation.getLifecycleState()) && fits;
        }
        return fits;
    }

    void setContentLifecycle(WindowLocation windowLocation, LifecycleState lifecycleState) {
        for (IContent content : contentOf(_locationPages[windowLocation.ordinal()])) {
            IContentLifecycle lifecycle = content.getLifecycleDelegate();
            // Content already in the target state is skipped, so callbacks are not repeated.
            if (lifecycle.getLifecycleState() == lifecycleState) {
                continue;
            }
            switch (lifecycleState) {
                case IN_VIEW:
                    lifecycle.onInView();
                    break;
                case NEAR:
                    lifecycle.onNear(windowLocation.getSubPriorityWithinWindow(), windowLocation);
                    break;
                case FAR:
                    lifecycle.onFar(windowLocation.getSubPriorityWithinWindow(), windowLocation);
                    break;
                case OUTSIDE:
                    lifecycle.onOutside();
                    break;
                // Any other state is treated as leaving the window entirely.
                default:
                    lifecycle.onExitFar();
                    break;
            }
        }
    }

    void setContentScaleToDefault() {
        _scrollView.setScaleToDefault();
    }

    private void createPage(int page) {
        // The page was already created.
        if (_overlayContent.get(page) != null) {
            return;
        }
        Tile tile = _tiles.get(page);
        _tileContent[page] = _contentFactory.contentForTile(_article, tile, _context);
        if (_tileContent[page] != null) {
            // The tile view goes in at index 0 and overlays are appended with -1, so overlays sit
            // above their tile.
            place(_tileContent[page].getView(), tile.bounds, 0);
        }
        List<IOverlayView> overlays = new ArrayList<IOverlayView>();
        for (Overlay overlay : tile.overlays) {
            Rect bounds = _folioViewUtils.getCurrentOverlayBounds(overlay, _orientation);
            // Overlays without bounds for this orientation, or with no view from the factory, are
            // left out.
            IOverlayView content = bounds == null ? null : _overlayFactory.contentForOverlay(_context, _article, overlay, this, _orientation);
            if (content != null) {
                place(content.getView(), bounds, -1);
                overlays.add(content);
            }
        }
        _overlayContent.set(page, overlays);
        // Content created for the page that already holds the focus gets onFocus here, because
        // updateFocus only reaches content that exists.
        if (page == _focusedPage) {
            for (IContent content : contentOf(page)) {
                content.getLifecycleDelegate().onFocus();
            }
            updateAnalytics();
        }
    }

    private void place(View view, Rect bounds, int index) {
        // Article bounds are scaled into content pixels. Example: left 100 and width 200 with
        // factorX 1.40625 give a margin of 141 and a width of 281.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(Math.round(bounds.width() * _factorX), Math.round(bounds.height() * _factorY));
        params.leftMargin = Math.round(bounds.left * _factorX);
        params.topMargin = Math.round(bounds.top * _factorY);
        _scrollView.addView(view, index, params);
    }

    private void releasePage(int page) {
        if (_overlayContent.get(page) == null) {
            return;
        }
        for (IContent content : contentOf(page)) {
            // Content is unfocused and, if it was on screen, told it left the screen, so every
            // enter is paired with an exit before the view is removed.
            if (page == _focusedPage) {
                content.getLifecycleDelegate().onUnfocus();
            }
            if (_onScreen[page] && content instanceof OnImmediateScreenChangeListener) {
                ((OnImmediateScreenChangeListener) content).onImmediateScreenExit();
            }
            _scrollView.removeView(content.getView());
            content.getLifecycleDelegate().onExitFar();
        }
        if (page == _focusedPage) {
            _focusedPage = -1;
        }
        _tileContent[page] = null;
        _overlayContent.set(page, null);
        _onScreen[page] = false;
    }

    private void releaseAllPages() {
        for (int i = 0; i < _overlayContent.size(); i++) {
            releasePage(i);
        }
    }

    /**
     * Gives an empty list for -1, out-of-range or uncreated pages, so callers can pass any page;
     * the tile content comes before the overlays.
     */
    private List<IContent> contentOf(int page) {
        List<IContent> content = new ArrayList<IContent>();
        if (page >= 0 && page < _tiles.size() && _overlayContent.get(page) != null) {
            if (_tileContent[page] != null) {
                content.add(_tileContent[page]);
            }
            content.addAll(_overlayContent.get(page));
        }
        return content;
    }

    /**
     * The content of the page shown in the focused article has the focus.
     */
    private void updateFocus() {
        // The focus moves only when the target page changes: the old page's content is unfocused,
        // then the new page's content is focused.
        int page = _distance == 0 && _enabled ? _focusPage : -1;
        if (page != _focusedPage) {
            for (IContent content : contentOf(_focusedPage)) {
                content.getLifecycleDelegate().onUnfocus();
            }
            _focusedPage = page;
            for (IContent content : contentOf(page)) {
                content.getLifecycleDelegate().onFocus();
            }
        }
    }

    private void updateOnScreen() {
        ScrollPosition position = currentPosition();
        for (int i = 0; i < _onScreen.length; i++) {
            // A page is on screen only when the article is visible, the page is created and the
            // page lies in the span from currentPosition.
            boolean onScreen = _visible && _overlayContent.get(i) != null && i >= position.getFirstIndex() && i <= position.getLastIndex();
            if (onScreen != _onScreen[i]) {
                _onScreen[i] = onScreen;
                for (IContent content : contentOf(i)) {
                    if (content instanceof OnImmediateScreenChangeListener) {
                        if (onScreen) {
                            ((OnImmediateScreenChangeListener) content).onImmediateScreenEnter();
                        } else {
                            ((OnImmediateScreenChangeListener) content).onImmediateScreenExit();
                        }
                    }
                }
            }
        }
    }

    private void updateAnalytics() {
        // An HTML article is reported once its view exists.
        if (_distance == 0 && _enabled && (!_isHtml || _tileContent.length > 0 && _tileContent[0] != null)) {
            _analyticsFolioController.updateAnalyticsContentInformation(_article, _isHtml, _isHtml && _tileContent.length > 0 ? _tileContent[0] : null);
        }
    }

    private void applyScrollPosition(ScrollPosition position) {
        // Nothing is applied while disabled or without tiles; enableController re-applies the
        // position later.
        if (!_enabled || _tiles.isEmpty()) {
            return;
        }
        if (position.getOptions() == ScrollPosition.ScrollPositionOptions.FORCE_RESET_SCALE_AND_UPDATE_LIFECYCLE) {
            _scrollView.setScaleToDefault();
        }
        // Any running animation is ended before the current scale and scroll are read.
        _scrollView.finishAnimation();
        float scale = _scrollView.getScale() * (_horizontal ? _factorX : _factorY);
        // The offset is converted from article pixels to scrolled pixels, using the zoom times the
        // stretch along the scroll axis.
        int offset = Math.round(position.getOffset() * scale);
        if (_snapping) {
            // Paged articles rest with the page centred in the view.
            offset -= Math.round(((_horizontal ? _fill.width : _fill.height) - (_horizontal ? _page.width : _page.height) * scale) / 2f);
        }
        if (_horizontal) {
            _scrollView.scrollToScaledPosition(offset, _scrollView.getScrollY());
        } else {
            _scrollView.scrollToScaledPosition(_scrollView.getScrollX(), offset);
        }
        // Clamped to a valid page, whatever index the position carries.
        _focusPage = Math.max(0, Math.min(_tiles.size() - 1, position.getFocusIndex()));
        updateFocus();
        updateOnScreen();
        if (position.getOptions() == ScrollPosition.ScrollPositionOptions.FORCE_RESET_SCALE_AND_UPDATE_LIFECYCLE) {
            // A forced reset also marks the lifecycle windows as invalid, so they are worked out
            // anew.
            _memoryManager.onLifecycleWindowsInvalidated();
        }
    }

    /**
     * The pages in view, from the tile bounds: the focus is the page under the middle of the view.
     */
    private ScrollPosition currentPosition() {
        // The inverse of applyScrollPosition: the visible span is converted back to article
        // pixels, from start to end.
        float scale = _scrollView.getScale() * (_horizontal ? _factorX : _factorY);
        int start = Math.round((_horizontal ? _scrollView.getScrollX() : _scrollView.getScrollY()) / scale);
        int end = start + Math.round((_horizontal ? _fill.width : _fill.height) / scale);
        int middle = (start + end) / 2;
        int first = -1;
        int focus = -1;
        int last = -1;
        for (int i = 0; i < _tiles.size(); i++) {
            Rect bounds = _tiles.get(i).bounds;
            int low = _horizontal ? bounds.left : bounds.top;
            int high = _horizontal ? bounds.right : bounds.bottom;
            // The comparisons are strict, so a tile that only touches the edge of the span does
            // not count as visible.
            if (high > start && low < end) {
                first = first < 0 ? i : Math.min(first, i);
                last = Math.max(last, i);
            }
            if (middle >= low && middle < high) {
                focus = i;
            }
        }
        // When no tile lies under the middle, the first visible page is the focus, or page 0 if
        // none is visible.
        focus = focus >= 0 ? focus : Math.max(0, first);
        int offset = Math.max(0, start);
        // Snapping articles save the leading edge of the focus tile, so a settled position reopens
        // at the start of that page.
        if (_snapping && focus < _tiles.size()) {
            offset = _horizontal ? _tiles.get(focus).bounds.left : _tiles.get(focus).bounds.top;
        }
        // With no visible tile, the first and last indexes fall back to the focus page.
        return new ScrollPosition(offset, first < 0 ? focus : first, focus, last < 0 ? focus : last);
    }

    @Override
    public void storeDataForOverlay(Overlay overlay, Object value) {
        // A null value removes the overlay's entry rather than storing null.
        if (value != null) {
            _overlayData.put(overlay, value);
        } else {
            _overlayData.remove(overlay);
        }
    }

    @Override
    public Object retrieveDataForOverlay(Overlay overlay) {
        return _overlayData.get(overlay);
    }
}
