/*
 * Shows one library folio as a grid cell and turns a tap into the folio's next step. setFolio
 * subscribes to the folio's change signal, and refresh subscribes to the progress signal of its
 * current download; both handlers only post a refresh to the main thread, where the button text,
 * colour and progress bar are recomputed from the folio state. Previews are loaded asynchronously
 * only while the view is attached and has a folio, a width and a priority generator. Each request
 * is tracked in _previewRequest, so results of replaced requests are dropped. The view holds one
 * reference on the shown bitmap and releases it whenever the image is replaced or cleared.
 */
package com.prilano.sport.library;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.adobe.widget.ProgressBar;
import com.prilano.sport.MainApplication;
import com.prilano.sport.R;
import com.prilano.sport.debug.log.DpsLog;
import com.prilano.sport.debug.log.DpsLogCategory;
import com.prilano.sport.image.RefCountedBitmap;
import com.prilano.sport.library.operation.BaseFolioDownload;
import com.prilano.sport.library.operation.FolioDownloadProgress;
import com.prilano.sport.library.operation.Operation;
import com.prilano.sport.library.operation.OperationFactory;
import com.prilano.sport.library.preview.FolioPreviewProvider;
import com.prilano.sport.library.preview.PreviewDescriptor;
import com.prilano.sport.library.preview.PreviewLoadPriority;
import com.prilano.sport.model.Folio;
import com.prilano.sport.model.Orientation;
import com.prilano.sport.model.PropertyChange;
import com.prilano.sport.purchasing.PurchasingActivity;
import com.prilano.sport.signal.Signal;
import com.prilano.sport.utils.concurrent.BackgroundExecutor;

import java.text.DateFormat;
import java.util.List;

import javax.inject.Inject;

/**
 * One folio of the library grid: its portrait preview, title, number and date, and a button line
 * naming what a tap does (view, download, buy at the price, cancel), with the download's progress.
 * Signals arrive on any thread; the view is updated on the main thread.
 */
public class CoverView extends FrameLayout {

    /**
     * getAction picks these by priority: VIEW, then an operation in progress (CANCEL or NONE),
     * then DOWNLOAD, then BUY.
     */
    private enum Action { NONE, VIEW, DOWNLOAD, BUY, CANCEL }

    /**
     * Injected fields are filled in by the constructor's inject call.
     */
    @Inject
    FolioPreviewProvider _previewProvider;
    @Inject
    OperationFactory _operationFactory;
    @Inject
    FolioOpenController _folioOpenController;
    @Inject
    BackgroundExecutor _executor;

    private final Handler _uiHandler = new Handler(Looper.getMainLooper());

    private ImageView _previewView;
    private CoverTextView _titleView;
    private CoverTextView _numberView;
    private CoverTextView _dateView;
    private CoverTextView _buttonView;
    private ProgressBar _progressBar;

    private Folio _folio = null;
    private int _coverWidth = 0;
    private boolean _attached = false;
    private PreviewLoadPriority.PreviewLoadPriorityGenerator _loadPriorityGenerator;
    private FolioPreviewProvider.RequestFuture _previewRequest = null;
    private RefCountedBitmap _previewBitmap = null;
    /**
     * Portrait preview version of the last request, or −1 before any; refresh re-requests when the
     * folio's version differs.
     */
    private int _previewVersion = -1;
    /**
     * The operation whose progress signal holds _progressHandler; at most one at a time.
     */
    private Operation<?> _observedOperation = null;

    // Signals hold their handlers weakly, so the handlers are fields.
    private final Signal.Handler<List<PropertyChange<Folio>>> _folioChangedHandler = new Signal.Handler<List<PropertyChange<Folio>>>() {
        @Override
        public void onDispatch(List<PropertyChange<Folio>> changes) {
            // Any property change leads to a full refresh, whatever property changed.
            postRefresh();
        }
    };

    private final Signal.Handler<Operation<FolioDownloadProgress>> _progressHandler = new Signal.Handler<Operation<FolioDownloadProgress>>() {
        @Override
        public void onDispatch(Operation<FolioDownloadProgress> operation) {
            postRefresh();
        }
    };

    /**
     * A single shared instance lets postRefresh remove a pending post, so a burst of signals
     * causes one refresh.
     */
    private final Runnable _refreshRunnable = new Runnable() {
        @Override
        public void run() {
            refresh();
        }
    };

    /**
     * Runs on the completing thread, where the bitmap is still held by the fulfiller, so it takes
     * its own reference before handing it to the main thread.
     */
    private final Signal.Handler<FolioPreviewProvider.RequestFuture> _previewDoneHandler = new Signal.Handler<FolioPreviewProvider.RequestFuture>() {
        @Override
        public void onDispatch(final FolioPreviewProvider.RequestFuture request) {
            // The handler is one-shot and unsubscribes before reading the result.
            request.getDoneSignal().remove(this);
            RefCountedBitmap result = null;
            // A cancelled request yields no bitmap; failures from get are logged and also show no
            // image.
            if (!request.isCancelled()) {
                try {
                    result = request.get();
                } catch (Exception e) {
                    DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, e, "Preview of [%s] failed.", request.getDescriptor());
                }
            }
            final RefCountedBitmap bitmap = result;
            if (bitmap != null) {
                bitmap.retain();
            }
            _uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Only the current request's result is shown and its reference handed to
                    // showPreview. A result for a cancelled or replaced request, for example after
                    // setCoverWidth issued a new one, is released to balance the retain above.
                    if (request == _previewRequest) {
                        _previewRequest = null;
                        showPreview(bitmap);
                    } else if (bitmap != null) {
                        bitmap.release();
                    }
                }
            });
        }
    };

    public CoverView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Injection must come first so the injected fields exist before any other setup.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CoverView);
        setForeground(a.getDrawable(R.styleable.CoverView_selector));
        // The TypedArray is recycled once the selector drawable has been read.
        a.recycle();

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onTap();
            }
        });
    }

    @Override
    protected void onFinishInflate() {
        // The child views are null until this runs, so setFolio, setCoverWidth and refresh must
        // not be called earlier.
        super.onFinishInflate();
        _previewView = (ImageView) findViewById(R.id.cover_preview);
        _titleView = (CoverTextView) findViewById(R.id.cover_title);
        _numberView = (CoverTextView) findViewById(R.id.cover_folio_number);
        _dateView = (CoverTextView) findViewById(R.id.cover_date);
        _buttonView = (CoverTextView) findViewById(R.id.cover_button);
        _progressBar = (ProgressBar) findViewById(R.id.cover_progress);
    }

    public void setLoadPriorityGenerator(PreviewLoadPriority.PreviewLoadPriorityGenerator generator) {
        _loadPriorityGenerator = generator;
    }

    /**
     * A null folio leaves an empty slot.
     */
    public void setFolio(Folio folio) {
        // Re-binding the same folio is a no-op, so an existing preview and request survive.
        if (folio == _folio) {
            return;
        }
        if (_folio != null) {
            _folio.getChangedSignal().remove(_folioChangedHandler);
        }
        // The old folio's operation and preview are dropped before switching, so neither can
        // update the new folio's cell.
        observeOperation(null);
        cancelPreview();
        showPreview(null);
        _folio = folio;
        // INVISIBLE keeps the slot's space in the grid.
        setVisibility(folio == null ? INVISIBLE : VISIBLE);
        if (folio != null) {
            folio.getChangedSignal().add(_folioChangedHandler);
            _titleView.setText(folio.getMagazineTitle());
            _numberView.setText(folio.getFolioNumber());
            // A null date shows as an empty string; the format uses the default locale.
            _dateView.setText(folio.getDate() == null ? "" : DateFormat.getDateInstance().format(folio.getDate()));
            requestPreview();
            refresh();
        }
    }

    public void setCoverWidth(int width) {
        // A new width clears the image and requests a new preview; requestPreview returns early if
        // the other preconditions are not met yet.
        if (width != _coverWidth) {
            _coverWidth = width;
            showPreview(null);
            requestPreview();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        _attached = true;
        // Requests only when nothing is shown or pending; detaching clears both, so a reattached
        // cover always reloads.
        if (_previewBitmap == null && _previewRequest == null) {
            requestPreview();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // A detached cover keeps no request and no bitmap reference; the signal subscriptions
        // stay.
        _attached = false;
        cancelPreview();
        showPreview(null);
        super.onDetachedFromWindow();
    }

    private void postRefresh() {
        _uiHandler.removeCallbacks(_refreshRunnable);
        _uiHandler.post(_refreshRunnable);
    }

    private void refresh() {
        final Folio folio = _folio;
        if (folio == null) {
            return;
        }
        final Operation<?> operation = folio.getCurrentStateChangingOperation();
        // The operation is re-read on every refresh, so the progress subscription follows
        // whichever operation the folio currently has.
        observeOperation(operation);

        final Action action = getAction(folio);
        switch (action) {
            case VIEW:
                _buttonView.setText(R.string.cover_view);
                break;
            case DOWNLOAD:
                _buttonView.setText(folio.isFree() ? R.string.free_text : R.string.cover_download);
                break;
            case CANCEL:
                _buttonView.setText(R.string.cancel);
                break;
            // Covers BUY and NONE, showing the free text or the price.
            default:
                _buttonView.setText(folio.isFree() ? getResources().getString(R.string.free_text) : folio.getPrice());
                break;
        }
        if (action == Action.NONE) {
            _buttonView.setDarkColor();
        } else {
            _buttonView.setHighlightColor();
        }

        if (operation instanceof BaseFolioDownload && !operation.isDone()) {
            FolioDownloadProgress progress = ((BaseFolioDownload<?>) operation).getProgress();
            long total = progress.getTotalBytes();
            // The product is computed in long before the cast. For example, max 100 with 2,500,000
            // of 10,000,000 bytes gives 25; a total of 0 gives 0.
            _progressBar.setProgress(total > 0 ? (int) (_progressBar.getMax() * progress.getBytesDownloaded() / total) : 0);
            _progressBar.setVisibility(VISIBLE);
        } else {
            _progressBar.setVisibility(GONE);
        }

        // A new preview version is fetched only when no request is pending.
        if (_previewRequest == null && folio.getPortraitPreviewVersion() != _previewVersion) {
            requestPreview();
        }
    }

    private Action getAction(Folio folio) {
        final Operation<?> operation = folio.getCurrentStateChangingOperation();
        // A viewable folio opens even if an operation is still running.
        if (folio.isViewable()) {
            return Action.VIEW;
        } else if (operation != null) {
            return operation.isCancelable() ? Action.CANCEL : Action.NONE;
        } else if (folio.canDownload()) {
            return Action.DOWNLOAD;
        } else if (folio.canPurchase()) {
            return Action.BUY;
        }
        return Action.NONE;
    }

    private void onTap() {
        final Folio folio = _folio;
        if (folio == null) {
            return;
        }
        // The action is recomputed at tap time, so it follows the current state even if the button
        // text has not been refreshed yet.
        switch (getAction(folio)) {
            case VIEW:
                _folioOpenController.openFolio(folio);
                break;
            case DOWNLOAD:
                start(_operationFactory.createFolioDownload(folio));
                break;
            case BUY:
                // Buying needs a PurchasingActivity as the context; otherwise the tap does
                // nothing.
                if (getContext() instanceof PurchasingActivity) {
                    start(_operationFactory.createFolioPurchase(folio, (PurchasingActivity) getContext()));
                }
                break;
            case CANCEL:
                Operation<?> operation = folio.getCurrentStateChangingOperation();
                if (operation != null) {
                    operation.cancel();
                }
                break;
            default:
                break;
        }
    }

    private void start(Operation<?> operation) {
        try {
            // A double start is logged and otherwise ignored.
            operation.start(_executor);
        } catch (Operation.DoubleStartException e) {
            DpsLog.w(DpsLogCategory.LIBRARY_VIEW, e, "Unexpected double start");
        }
    }

    private void observeOperation(Operation<?> operation) {
        // The same operation is a no-op. Only BaseFolioDownload progress is observed, and null
        // just unsubscribes.
        if (operation == _observedOperation) {
            return;
        }
        if (_observedOperation instanceof BaseFolioDownload) {
            ((BaseFolioDownload<?>) _observedOperation).getProgressSignal().remove(_progressHandler);
        }
        _observedOperation = operation;
        if (operation instanceof BaseFolioDownload) {
            ((BaseFolioDownload<?>) operation).getProgressSignal().add(_progressHandler);
        }
    }

    private void requestPreview() {
        // Any pending request is always cancelled first, even when no new one is made.
        cancelPreview();
        if (_folio == null || _coverWidth <= 0 || !_attached || _loadPriorityGenerator == null) {
            return;
        }
        final PreviewDescriptor descriptor = new PreviewDescriptor(_folio, Orientation.PORTRAIT, _coverWidth);
        // The slot keeps the preview's height while the image loads.
        _previewView.getLayoutParams().height = descriptor.dimensions.height;
        // The version is recorded at request time, so refresh compares against what was asked for.
        _previewVersion = _folio.getPortraitPreviewVersion();
        _previewRequest = _previewProvider.getPreviewFuture(descriptor, _loadPriorityGenerator.getNext());
        // The handler is added before submit, so a fast completion cannot be missed.
        _previewRequest.getDoneSignal().add(_previewDoneHandler);
        _previewProvider.submit(_previewRequest);
    }

    private void cancelPreview() {
        if (_previewRequest != null) {
            FolioPreviewProvider.RequestFuture request = _previewRequest;
            // The field is cleared before cancelling, so the done handler sees a mismatch and
            // releases any bitmap it got.
            _previewRequest = null;
            request.cancel(false);
        }
    }

    /**
     * Takes over the caller's reference to bitmap; the previous bitmap is released only after the
     * view shows the new image or none.
     */
    private void showPreview(RefCountedBitmap bitmap) {
        if (bitmap == null) {
            _previewView.setImageDrawable(null);
        } else {
            _previewView.setImageBitmap(bitmap.getBitmap());
        }
        if (_previewBitmap != null) {
            _previewBitmap.release();
        }
        _previewBitmap = bitmap;
    }
}
