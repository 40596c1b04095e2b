/*
 * Resolves a folio either from the library by its id or by reading a sideloaded folder from disk,
 * and makes it current on the view model and navigation controller before any views exist. It then
 * builds the HUD, the drawer view and the folio controller. For library folios only, it starts a
 * background parse from the saved focus index. Touches go through the views first and reach the
 * central gesture detector only when no view claimed the down and the left drawer was closed.
 * Because onCreate can finish early, teardown in onDestroy runs only when the folio controller was
 * created.
 */
package com.prilano.sport.folioview;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.prilano.sport.MainApplication;
import com.prilano.sport.R;
import com.prilano.sport.analytics.AnalyticsFolioController;
import com.prilano.sport.content.RendererFactory;
import com.prilano.sport.debug.log.DpsLog;
import com.prilano.sport.debug.log.DpsLogCategory;
import com.prilano.sport.foliomodel.parser.FolioXmlReader;
import com.prilano.sport.folioview.controller.FolioViewController;
import com.prilano.sport.folioview.controller.HudViewController;
import com.prilano.sport.folioview.controller.NavigationController;
import com.prilano.sport.folioview.controller.ViewControllerFactory;
import com.prilano.sport.folioview.gesture.FolioViewGestureDetector;
import com.prilano.sport.folioview.gesture.FolioViewGestureListener;
import com.prilano.sport.folioview.gesture.OnGestureListener;
import com.prilano.sport.folioview.model.FolioViewModel;
import com.prilano.sport.folioview.toc.TocListView;
import com.prilano.sport.folioview.view.FolioDrawerLayout;
import com.prilano.sport.library.model.LibraryModel;
import com.prilano.sport.library.operation.FolioParse;
import com.prilano.sport.library.operation.Operation;
import com.prilano.sport.library.operation.OperationFactory;
import com.prilano.sport.model.Folio;
import com.prilano.sport.model.FolioFactory;
import com.prilano.sport.model.vo.ArticleDescriptor;
import com.prilano.sport.model.vo.FolioDescriptor;
import com.prilano.sport.utils.DeviceUtils;
import com.prilano.sport.utils.DpsActivity;
import com.prilano.sport.utils.concurrent.BackgroundExecutor;
import com.prilano.sport.utils.factories.ViewFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;

/**
 * The reader. Opens the folio named by the "folioId" extra, or the sideloaded folder in "folio_dir"
 * (the folder's article, or each sub-folder holding a Folio.xml as an article, in name order).
 */
public class FolioActivity extends DpsActivity {
    @Inject
    LibraryModel _libraryModel;
    @Inject
    FolioFactory _folioFactory;
    @Inject
    FolioXmlReader _folioXmlReader;
    @Inject
    FolioViewModel _folioViewModel;
    @Inject
    NavigationController _navigationController;
    @Inject
    ViewControllerFactory _controllerFactory;
    @Inject
    ViewFactory _viewFactory;
    @Inject
    OperationFactory _operationFactory;
    @Inject
    BackgroundExecutor _executor;
    @Inject
    DeviceUtils _deviceUtils;
    @Inject
    FolioViewGestureDetector _gestureDetector;
    @Inject
    FolioViewGestureListener _gestureListener;
    @Inject
    RendererFactory _rendererFactory;
    @Inject
    AnalyticsFolioController _analyticsFolioController;

    /**
     * Stays null when onCreate finishes early, which is why onBackPressed checks it.
     */
    private Folio _folio;
    private HudViewController _hudViewController;
    private FolioDrawerLayout _folioView;
    private FolioViewController _folioViewController;
    /**
     * Set only for library folios; cancelled in onDestroy.
     */
    private FolioParse _folioParse;
    /** Whether the current touch goes to the central gesture detector. */
    private boolean _touchToCentral = false;

    /** Taps no view handles show or hide the HUD. */
    private final OnGestureListener.SimpleOnGestureListener _hudToggle = new OnGestureListener.SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (_hudViewController.hudIsVisible()) {
                _hudViewController.hideHud();
            } else {
                _hudViewController.showHud();
            }
            return true;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection must come first, since resolveFolio uses the injected library model and XML
        // reader.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _folio = resolveFolio(getIntent());
        // Null when neither extra is present, when reading the folder fails, or when the library
        // lookup gives nothing. Returning before any view is built leaves _folioViewController
        // null, so onDestroy skips its teardown.
        if (_folio == null) {
            DpsLog.e(DpsLogCategory.FOLIO_VIEW, "No folio to open for %s", getIntent());
            finish();
            return;
        }

        // The folio is set before any view asks for it.
        _folioViewModel.setCurrentFolio(_folio);
        _navigationController.setCurrentFolio(_folio);
        // The orientation comes from the view model, so the folio has to be set on it just above.
        _deviceUtils.setRequestedOrientation(this, _folioViewModel.getOrientationToRequest(), true);

        // The HUD requests the action bar, which has to happen before the content is set.
        _hudViewController = _controllerFactory.createHudViewController(this, _folio);
        _folioView = _viewFactory.createFolioView(this);
        _folioViewController = _controllerFactory.createFolioController(_folio, this);
        ((ViewGroup) _folioView.findViewById(R.id.folio_content)).addView(_folioViewController.getView(),
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(_folioView);
        // Taps that reach the listener with this root view go to _hudToggle; onDestroy removes the
        // root view again.
        _gestureListener.setRootView(_folioView, _hudToggle);
        _hudViewController.showHud();

        // A sideloaded folio was parsed while it was read.
        if (getIntent().getParcelableExtra("folio_dir") == null) {
            _folioParse = _operationFactory.createFolioParse(_folio, _folio.getScrollPosition().getFocusIndex());
            try {
                _folioParse.start(_executor);
            } catch (Operation.DoubleStartException e) {
                DpsLog.e(DpsLogCategory.FOLIO_VIEW, e, "Folio parse already started");
            }
        }
    }

    /**
     * A start for another folio, or a reset of this one, replaces the activity with a new one.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Folio folio = resolveFolio(intent);
        // Only a different folio id, or the isResetActivity flag, restarts the activity. The same
        // folio without the flag, or an intent that resolves to no folio, leaves the current
        // instance as it is. For a sideloaded folder the id is its absolute path.
        if (folio != null && (_folio == null || !folio.getId().equals(_folio.getId()) || intent.getBooleanExtra("isResetActivity", false))) {
            Intent restart = new Intent(this, FolioActivity.class);
            // The extras are copied so the new instance resolves the same folio in its own
            // onCreate.
            restart.putExtras(intent);
            finish();
            startActivity(restart);
        }
    }

    /**
     * Touches go through the views first; a view that takes the down keeps the touch (web content
     * passes on to the central detector what it does not use), and so does the open table of
     * contents. All other touches go to the central gesture detector.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // No content view exists after an early finish, so only the default dispatch applies.
        if (_folioView == null) {
            return super.dispatchTouchEvent(ev);
        }
        boolean handled = super.dispatchTouchEvent(ev);
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Routing is decided once per gesture, on the down, and kept in _touchToCentral for
            // the moves and the up that follow.
            _touchToCentral = _folioView.isTouchUnclaimed() && !_folioView.isDrawerVisible(Gravity.LEFT);
        } else if (_touchToCentral && _folioView.isDrawerVisible(Gravity.LEFT)) {
            // The drawer was dragged open: the gesture is the drawer's from here on.
            MotionEvent cancel = MotionEvent.obtain(ev);
            // The detector gets a cancelling copy of the event so it drops the half-done gesture;
            // the copy from obtain is recycled right after.
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            _gestureDetector.onTouchEvent(cancel);
            cancel.recycle();
            _gestureListener.onCancel();
            _touchToCentral = false;
        }
        if (_touchToCentral) {
            // The result is true if either the views or the detector used the event.
            handled |= _gestureDetector.onTouchEvent(ev);
        }
        return handled;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            _navigationController.gotoLibrary();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Back closes the table of contents, then steps back through the saved reading positions,
     * then leaves the folio.
     */
    @Override
    public void onBackPressed() {
        if (_folioView != null && _folioView.isDrawerVisible(Gravity.LEFT)) {
            _folioView.closeDrawers();
        } else if (_folio != null && _navigationController.canGoToPreviousReadingPosition()) {
            _navigationController.goToLastSavedPosition();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Null only when onCreate returned early, in which case none of the objects below were
        // created.
        if (_folioViewController != null) {
            if (_folioParse != null) {
                _folioParse.cancel();
            }
            _hudViewController.stopHudTimer();
            _folioViewController.onDestroy();
            ((TocListView) _folioView.findViewById(R.id.toc_list_view)).onDestroy();
            _gestureListener.removeRootView(_folioView);
            _rendererFactory.releaseResources();
            _analyticsFolioController.notifyOfRemovingFolio();
        }
        super.onDestroy();
    }

    private Folio resolveFolio(Intent intent) {
        // A folder extra takes precedence over a folio id.
        Uri folioDir = intent.getParcelableExtra("folio_dir");
        if (folioDir != null) {
            return readFolio(new File(folioDir.getPath()));
        }
        String folioId = intent.getStringExtra("folioId");
        return folioId == null ? null : _libraryModel.getFolios().get(folioId);
    }

    private Folio readFolio(File dir) {
        List<File> articleRoots = new ArrayList<File>();
        // listFiles gives null when the path is not a readable directory; the folder itself is
        // then read as the single article.
        File[] files = dir.listFiles();
        if (files != null) {
            // Sorting by pathname gives the article order. For example, subfolders b and a, both
            // holding Folio.xml, become articles a and b.
            Arrays.sort(files);
            for (File file : files) {
                // Plain files never qualify, since a Folio.xml under them cannot be a file.
                if (new File(file, "Folio.xml").isFile()) {
                    articleRoots.add(file);
                }
            }
        }
        // A folder with no qualifying subfolders, such as one holding Folio.xml directly, is read
        // as a single article.
        if (articleRoots.isEmpty()) {
            articleRoots.add(dir);
        }
        FolioDescriptor descriptor = new FolioDescriptor();
        // The absolute path serves as the folio id, which onNewIntent compares to decide on a
        // restart.
        descriptor.id = dir.getAbsolutePath();
        descriptor.root = dir;
        descriptor.magazineTitle = dir.getName();
        descriptor.isRightBinding = false;
        try {
            for (File root : articleRoots) {
                // Each stream is closed in the finally block, even when parsing it throws.
                InputStream in = new FileInputStream(new File(root, "Folio.xml"));
                ArticleDescriptor article;
                try {
                    article = _folioXmlReader.readArticleFolioXml(in, root, false);
                } finally {
                    in.close();
                }
                // Falls back to the folder name when the XML gives no id.
                article.id = article.id != null ? article.id : root.getName();
                // The index is the article's position in the list: 0 for the first, 1 for the
                // second, and so on.
                article.index = descriptor.articleDescriptors.size();
                article.root = root;
                // The first article that sets orientations also supplies the folio's dimensions
                // and versions. If an article has no orientations, the next one is used in its
                // place.
                if (descriptor.orientation == null) {
                    descriptor.orientation = article.orientations;
                    descriptor.targetDimensions = article.targetDimensions;
                    descriptor.formatVersion = article.formatVersion;
                    descriptor.targetViewerVersion = article.targetViewerVersion;
                }
                descriptor.articleDescriptors.add(article);
            }
        } catch (Exception e) {
            DpsLog.e(DpsLogCategory.FOLIO_VIEW, e, "Unable to read the folio in %s", dir);
            return null;
        }
        return _folioFactory.createFolio(descriptor);
    }
}
