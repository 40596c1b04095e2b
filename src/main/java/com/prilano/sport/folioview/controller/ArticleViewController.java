/*
 * Manages one article's view: it shows an info placeholder until the article manifest is loaded,
 * then creates an ArticleContentViewController and forwards visibility, window size, memory and
 * lifecycle calls to it. A handler on the article's changed signal watches for the
 * isArticleManifestLoaded property and posts content display to the UI thread. Swapping the info
 * view for the content controller happens under this object's monitor, so setup and a late load
 * cannot both add views. Most forwarded calls do nothing, or fall back to a default, while no
 * content controller exists.
 */
package com.prilano.sport.folioview.controller;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.prilano.sport.MainApplication;
import com.prilano.sport.R;
import com.prilano.sport.content.MemoryManager;
import com.prilano.sport.content.delegates.IContentLifecycle;
import com.prilano.sport.debug.log.DpsLog;
import com.prilano.sport.debug.log.DpsLogCategory;
import com.prilano.sport.foliomodel.Dimension;
import com.prilano.sport.foliomodel.LayoutType;
import com.prilano.sport.folioview.view.ArticleInfoView;
import com.prilano.sport.folioview.view.ArticleView;
import com.prilano.sport.model.Article;
import com.prilano.sport.model.PropertyChange;
import com.prilano.sport.model.ScrollPosition;
import com.prilano.sport.signal.Signal;
import com.prilano.sport.utils.concurrent.ThreadUtils;
import com.prilano.sport.utils.factories.ViewFactory;

import java.util.List;

import javax.inject.Inject;

/**
 * Controls the display of a single article: shows an info view until the
 * article manifest is loaded, then hands over to an ArticleContentViewController.
 */
public class ArticleViewController {
    @Inject
    ViewControllerFactory _controllerFactory;
    @Inject
    ViewFactory _viewFactory;
    @Inject
    FolioViewUtils _folioViewUtils;
    @Inject
    ThreadUtils _threadUtils;
    @Inject
    MemoryManager _memoryManager;
    @Inject
    NavigationController _navController;
    private Article _article;
    private int _index = -1;
    private Context _context;
    private ArticleContentViewController _contentController;
    private final ArticleView _articleView;
    private ArticleInfoView _articleInfoView;
    private int _distanceFromFocusArticle = Integer.MAX_VALUE;
    private boolean _visibleToUser = false;
    private Dimension _scaleHtmlArticlesToFillDimension;
    private WindowSize _windowSize = new WindowSize();
    private float _scale = 1.0f;

    ArticleViewController(Article article, int index, Context context, int distanceFromFocusArticle, boolean visibleToUser, float scale, Dimension scaleHtmlArticlesToFillDimension) {
        // The runnable displays content first and then calls onLifecycleWindowsInvalidated, so the
        // memory manager is told after a content controller may have been created.
        _updateArticleContentRunnable = new Runnable() {

            @Override
            public void run() {
                displayArticleContent();
                _memoryManager.onLifecycleWindowsInvalidated();
            }
        };
        _changeHandler = new Signal.Handler<List<PropertyChange<Article>>>() {

            @Override
            public void onDispatch(List<PropertyChange<Article>> changes) {
                // Only the isArticleManifestLoaded change matters; the loop stops at the first
                // one, so repeats within one dispatch cause a single update.
                for (PropertyChange propertyChange : changes) {
                    if (propertyChange.getPropertyName().equals("isArticleManifestLoaded")) {
                        DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "Article (%s) manifest is loaded", propertyChange.getChangedObject());
                        // For a right-bound folio at the beginning position, the position is reset
                        // before the display is posted, so the new content opens at the right
                        // boundary.
                        if (ScrollPosition.BEGINNING.equals(_article.getScrollPosition()) && _article.getFolio().isRightBinding())
                            resetRightBindingPositionToBeginning();
                        // Posted rather than run here, since the view work belongs on the UI
                        // thread whatever thread dispatched the signal.
                        _threadUtils.runOnUiThread(_updateArticleContentRunnable);
                        break;
                    }
                }
            }
        };
        // Both are required because _article and _context are dereferenced right away, in
        // initContentViews and by the view factory.
        if (article == null || context == null) {
            throw new IllegalArgumentException("Article and Context must not be null");
        } else {
            // Injection must come before createArticleView, because _viewFactory stays null until
            // the application graph fills it.
            MainApplication.getApplication().getApplicationGraph().inject(this);
            _article = article;
            _index = index;
            _context = context;
            _scale = scale;
            _scaleHtmlArticlesToFillDimension = scaleHtmlArticlesToFillDimension;
            _distanceFromFocusArticle = distanceFromFocusArticle;
            _visibleToUser = visibleToUser;
            _articleView = _viewFactory.createArticleView(_context);
            initContentViews();
            return;
        }
    }

    private void initContentViews() {
        // If the manifest is already loaded, content is shown at once; displayArticleContent can
        // still find no tiles and leave the controller null, which the locked block below checks.
        boolean isArticleLoaded = _article.isArticleManifestLoaded();
        if (isArticleLoaded)
            displayArticleContent();
        // The right-binding reset is applied here as well, for a manifest that loaded before the
        // change handler could report it.
        if (ScrollPosition.BEGINNING.equals(_article.getScrollPosition()) && _article.getFolio().isRightBinding())
            resetRightBindingPositionToBeginning();
        addSignalHandlers();
        // The manifest may have loaded before the handler was registered
        if (!isArticleLoaded && _article.isArticleManifestLoaded())
            displayArticleContent();
        // The info view is added only if, under the lock, the manifest is still unloaded and no
        // content controller exists, so a load running at the same time cannot leave both views
        // attached.
        synchronized (this) {
            if (_article.isArticleManifestLoaded() || _contentController != null)
                return;
            LayoutInflater inflater = (LayoutInflater) _context.getSystemService("layout_inflater");
            _articleInfoView = (ArticleInfoView) inflater.inflate(R.layout.article_info_view, null);
            _articleInfoView.setArticle(_article);
            _articleView.addView(_articleInfoView);
        }
    }

    private void addSignalHandlers() {
        _article.getChangedSignal().add(_changeHandler);
    }

    private void removeSignalHandlers() {
        _article.getChangedSignal().remove(_changeHandler);
    }

    private void resetRightBindingPositionToBeginning() {
        // Horizontal layout in a right-bound folio resets to the LAST boundary and anything else
        // to FIRST; a right-bound vertical article, for example, resets to FIRST.
        _navController.setArticlePosition(_article, _article.getFolio().isRightBinding() && _folioViewUtils.getCurrentArticleLayoutPolicy(_article) == LayoutType.HORIZONTAL ? NavigationController.ArticleBoundary.LAST : NavigationController.ArticleBoundary.FIRST);
    }

    /**
     * Updates an existing content controller in place; otherwise it creates one only once current
     * tiles exist, replacing the info view. With no controller and null tiles nothing changes and
     * the info view stays.
     */
    void displayArticleContent() {
        if (_contentController != null)
            _contentController.updateContent();
        else if (_folioViewUtils.getCurrentArticleTiles(_article) != null) {
            // Sharing the lock with initContentViews makes removing the info view and adding the
            // content view one step with respect to info view creation.
            synchronized (this) {
                if (_articleInfoView != null) {
                    _articleView.removeAllViews();
                    _articleInfoView.removeContent();
                    _articleInfoView = null;
                }
                _contentController = _controllerFactory.createArticleContentController(_article, _context, _distanceFromFocusArticle, _visibleToUser, _scale, _scaleHtmlArticlesToFillDimension);
                _articleView.addView(_contentController.getView());
            }
        }
    }

    public Article getArticle() {
        return _article;
    }

    /**
     * Detaches from the article's signal so manifest changes stop triggering updates until
     * enableController adds the handler back; the info view is left in place.
     */
    public void removeContentAndDisableController() {
        removeSignalHandlers();
        if (_contentController != null)
            _contentController.removeContentAndDisableController();
    }

    /**
     * Re-registers the handler, then displays content in case the manifest loaded while the
     * controller was disabled, and only then enables the content controller, which may have just
     * been created.
     */
    public void enableController() {
        addSignalHandlers();
        displayArticleContent();
        if (_contentController != null)
            _contentController.enableController();
    }

    /**
     * The values are stored even without a content controller, so a controller created later
     * starts with them; the info view receives only the distance.
     */
    void setDistanceFromFocusArticle(int distanceFromFocusArticle, boolean visibleToUser) {
        _distanceFromFocusArticle = distanceFromFocusArticle;
        _visibleToUser = visibleToUser;
        if (_contentController != null)
            _contentController.setDistanceFromFocusArticle(distanceFromFocusArticle, visibleToUser);
        else if (_articleInfoView != null)
            _articleInfoView.setDistanceFromFocusArticle(distanceFromFocusArticle);
    }

    /**
     * A repeated value is ignored; only a change is stored and forwarded.
     */
    void setImmediateVisibility(boolean visibleToUser) {
        if (_visibleToUser != visibleToUser) {
            _visibleToUser = visibleToUser;
            if (_contentController != null)
                _contentController.setImmediateVisibility(visibleToUser);
        }
    }

    int getIndex() {
        return _index;
    }

    void onLifecycleUpdateStarting() {
        if (_contentController != null)
            _contentController.onLifecycleUpdateStarting();
    }

    /**
     * Without a content controller the placeholder consumes one vertical slice of the source
     * window size itself.
     */
    void updateWindowSize(WindowSize sourceWindowSize) {
        if (_contentController == null)
            sourceWindowSize.consumeVerticalSlice();
        else
            _contentController.updateWindowSize(sourceWindowSize);
    }

    WindowSize getWindowSize() {
        return _windowSize;
    }

    /**
     * Without a content controller this returns true and adds nothing to the estimate.
     */
    boolean addMemoryEstimate(WindowLocation windowLocation) {
        if (_contentController != null)
            return _contentController.addMemoryEstimate(windowLocation);
        else
            return true;
    }

    /**
     * Ignored until a content controller exists.
     */
    void setContentLifecycle(WindowLocation windowLocation, IContentLifecycle.LifecycleState lifecycleState) {
        if (_contentController != null)
            _contentController.setContentLifecycle(windowLocation, lifecycleState);
    }

    public void setArticleScaleToDefault() {
        if (_contentController != null)
            _contentController.setContentScaleToDefault();
    }

    public View getView() {
        return _articleView;
    }

    /**
     * Both are assigned at the start of the constructor; the handler must be the same instance for
     * the add and remove calls on the signal to pair up.
     */
    private final Runnable _updateArticleContentRunnable;
    private final Signal.Handler<List<PropertyChange<Article>>> _changeHandler;
}
