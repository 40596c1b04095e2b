/*
 * Runs folio downloads as a stack in which only the head of the deque is active. When a download
 * is monitored, or becomes active through a state change, the current head is paused and the new
 * download is pushed to the front. When the head finishes, it is polled and the next one is
 * resumed or started. A single notification with id 0 follows the head's progress in thousandths
 * and, on completion, offers to open the folio; under one marketplace setting, progress is sent as
 * a broadcast intent instead of being posted. Activity lifecycle callbacks record the resumed
 * activity, so the most recently queued folio can open by itself once it becomes viewable or
 * completes while the library is in front. The deque's monitor guards the queue, the current
 * activity and the auto-open target, while the notification methods lock on the manager itself.
 */
package com.prilano.sport.library.operation;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;

import com.prilano.sport.LibraryActivity;
import com.prilano.sport.MainApplication;
import com.prilano.sport.R;
import com.prilano.sport.configuration.SettingsService;
import com.prilano.sport.debug.log.DpsLog;
import com.prilano.sport.debug.log.DpsLogCategory;
import com.prilano.sport.folioview.FolioActivity;
import com.prilano.sport.image.BitmapFactory;
import com.prilano.sport.library.FolioOpenController;
import com.prilano.sport.library.model.Marketplace;
import com.prilano.sport.library.preview.FolioPreviewProvider;
import com.prilano.sport.model.Folio;
import com.prilano.sport.model.PropertyChange;
import com.prilano.sport.signal.Signal;
import com.prilano.sport.utils.NotificationHelper;
import com.prilano.sport.utils.concurrent.BackgroundExecutor;

import java.util.ArrayDeque;
import java.util.List;

import javax.inject.Inject;

public class StackDownloadManager implements Application.ActivityLifecycleCallbacks, DownloadManager {

    @Inject BackgroundExecutor _executor;

    @Inject FolioOpenController _folioOpenController;

    @Inject NotificationHelper _notificationHelper;

    @Inject FolioPreviewProvider _folioPreviewProvider;

    @Inject BitmapFactory _bitmapFactory;

    @Inject SettingsService _settingsService;

    /**
     * Shared by all handlers; it is replaced in startNotification(), and the done, progress and
     * notification methods only change settings on it, so a download must have been started
     * through monitor() or the state handler before they run.
     */
    private Notification.Builder _notificationBuilder = null;
    /**
     * Last progress posted, in thousandths (0 to 1000 after clamping); -1 means nothing has been
     * posted yet, so the next value always differs from it.
     */
    private int _notificationProgress = -1;
    /**
     * Folio the current notification describes; informOfArchive() and the pause branch compare it
     * by reference.
     */
    private Folio _notificationFolio = null;

    private final DpsLogCategory LOG_CAT = DpsLogCategory.DOWNLOAD;


    /**
     * Head is the running download and the entries behind it are paused, newest first; the deque's
     * own monitor also guards _currentActivity and _mostRecentlyDownloaded.
     */
    private ArrayDeque<BaseFolioDownload<?>> _downloadDeque = new ArrayDeque<BaseFolioDownload<?>>();

    // Owner of the download most recently put at the head of the queue; it may be opened
    // automatically once viewable or completed, see tryOpenFolio().
    // Reset whenever an activity is resumed or paused.
    private OperationOwner _mostRecentlyDownloaded = null;

    private Activity _currentActivity = null;

    private Resources _resources;

    /**
     * Requires the application context to be a MainApplication; it injects the fields from the
     * application graph and registers for lifecycle callbacks, and the activity already in front
     * is taken from MainApplication.
     */
    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    @Inject
    public StackDownloadManager(Context context) {
        ((MainApplication) context.getApplicationContext()).getApplicationGraph().inject(this);
        ((MainApplication) context.getApplicationContext()).registerActivityLifecycleCallbacks(this);
        _currentActivity = MainApplication.getCurrentActivity();
        _resources = context.getResources();

        _context = context;
    }


    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Intentionally do nothing
    }


    @Override
    public void onActivityStarted(Activity activity) {
        // Intentionally do nothing
    }


    @Override
    public void onActivityResumed(Activity activity) {
        // Clearing the auto-open target here means that only a download queued after this activity
        // came to the front can open by itself.
        synchronized (_downloadDeque) {
            _currentActivity = activity;
            _mostRecentlyDownloaded = null;
        }
    }


    @Override
    public void onActivityPaused(Activity activity) {
        synchronized (_downloadDeque) {
            // With no activity recorded, tryOpenFolio() cannot pass its LibraryActivity check
            // until an activity resumes again.
            _currentActivity = null;
            _mostRecentlyDownloaded = null;
        }
    }


    @Override
    public void onActivityStopped(Activity activity) {
        // Intentionally do nothing
    }


    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        // Intentionally do nothing
    }


    @Override
    public void onActivityDestroyed(Activity activity) {
        // Intentionally do nothing
    }

    /**
     * Registered on each queued folio's change signal; only the "isViewable" property leads to an
     * open attempt, and other property changes in the same batch are ignored.
     */
    private final Signal.Handler<List<PropertyChange<Folio>>> _changeHandler =
            new Signal.Handler<List<PropertyChange<Folio>>>() {
        @Override
        public void onDispatch(List<PropertyChange<Folio>> changes) {
           for (PropertyChange<Folio> change : changes) {
                if (change.getPropertyName().equals("isViewable")) {
                    Folio folio = change.getChangedObject();
                    DpsLog.d(LOG_CAT, "folio %s is VIEWABLE. try to auto open it", folio);
                    tryOpenFolio(folio);
                }
            }
        }
    };

    // Opens the folio if it is the most recently queued download, the library is in front,
    // the folio may be auto-opened and its current operation was started from native code.
    private void tryOpenFolio(Folio folio) {
        if (folio.equals(_mostRecentlyDownloaded) &&
            _currentActivity instanceof LibraryActivity &&
            _folioOpenController.canAutoOpenFolio(folio) && isOperationStartedFromNative(folio.getCurrentStateChangingOperation())) {
            // Clearing the target before opening means a folio opens at most once per queueing,
            // even if it later both turns viewable and completes.
            _mostRecentlyDownloaded = null;
            _folioOpenController.openFolio(folio);
        }
    }

    /**
     * Whether the operation id marks it as started from native code (prefix "Native-").
     */
    private boolean isOperationStartedFromNative(Operation<?> operation) {
        // A null operation or a null id counts as not started from native code.
        return operation != null && operation.getId() != null && operation.getId().startsWith("Native-");
    }

    private boolean internalPause(BaseFolioDownload<?> download) {
        boolean res = false;
        // A null argument is accepted because callers pass deque.peek(), which returns null for an
        // empty queue; in that case false is returned.
        if (download != null) {
            download.trackPausedByAnotherDownload();
            // Handlers are detached before pausing, so progress from the paused download no longer
            // updates the shared notification.
            removeSignalHandlers(download);
            res = download.pause();
        }
        return res;
    }

    private boolean internalStart(BaseFolioDownload<?> download) {
        boolean started = false;
        if (download != null) {
            // Handlers are attached before the start, so signals fired during resume() or start()
            // are not missed.
            addSignalHandlers(download);

            if (download.isPaused()) {
                started = download.resume();
            } else if (download.isCancelled()) {
                // A cancelled download is reported as started without being run, so the done
                // handler's loop stops at it and leaves it at the head.
                started = true;
            } else {
                try {
                    download.start(_executor);
                    started = true;
                } catch (Operation.DoubleStartException e) {
                    // ne devrait pas arriver
                    DpsLog.w(LOG_CAT, e, "Unexpected double start");
                }
            }
            // A download that could not run is left without handlers, so it cannot drive the
            // notification.
            if (!started) {
                removeSignalHandlers(download);
            }
        }
        return started;
    }

    /**
     * Starts a new download notification for the folio. The progress is reset so that the first
     * progress of the new download is posted even if it equals the previous folio's last value.
     */
    private void startNotification(Folio folio) {
        _notificationProgress = -1;
        _notificationFolio = folio;
        _notificationBuilder = _notificationHelper.getNewBuilder();
        _notificationBuilder.setContentTitle(folio.getMagazineTitle() + " " + folio.getFolioNumber());
        _notificationBuilder.setContentText(_resources.getString(R.string.notification_downloading));
        _notificationBuilder.setOngoing(true);
        _notificationBuilder.setContentInfo(null);
        _notificationBuilder.setTicker(null);
        _notificationBuilder.setContentIntent(null);
        _notificationBuilder.setSmallIcon(R.drawable.notification_download_alert);
    }

    /**
     * The operation's owner is cast to Folio, so every queued download must be owned by a Folio.
     */
    private void addSignalHandlers(BaseFolioDownload<?> download) {
        download.getWorkDoneSignal().add(_doneHandler);
        download.getProgressSignal().add(_progressHandler);
        ((Folio) download.getOwner()).getChangedSignal().add(_changeHandler);
    }

    private void removeSignalHandlers(BaseFolioDownload<?> download) {
        download.getWorkDoneSignal().remove(_doneHandler);
        download.getProgressSignal().remove(_progressHandler);
        ((Folio) download.getOwner()).getChangedSignal().remove(_changeHandler);
    }

    @Override
    public void monitor(BaseFolioDownload<?> download) {
        // Finished downloads are ignored, while any other download keeps the state handler, so if
        // it is activated later, _stateChangeHandler moves it to the front.
        if (!download.isDone()) {
            DpsLog.d(LOG_CAT, "[FolioDownload - %9s] start to monitor Folio=[%s]", download.getState(), download.getFolioName());

            download.getStateChangeSignal().add(_stateChangeHandler);

            if (download.isActive()) {
                synchronized (_downloadDeque) {
                    // mettre l'operation en pause si il y une en cours
                    internalPause(_downloadDeque.peek());

                    Folio folio = download.getFolio();
                    startNotification(folio);
                    // Progress is in thousandths: 3,000,000 of 12,000,000 bytes gives 250, which
                    // is 25.0%. The bar is indeterminate while the progress state is ordered
                    // before DOWNLOADING.
                    sendNotification(folio, (int) (download.getProgress().getBytesDownloaded() * 1000.0 / download.getProgress().getTotalBytes()), download.getProgress().getState().ordinal() < FolioDownloadProgress.State.DOWNLOADING.ordinal());

                    // ajouter l'operation dans la deque d'operation active
                    _downloadDeque.addFirst(download);
                    addSignalHandlers(download);
                    _mostRecentlyDownloaded = download.getOwner();
                }
            }
        }
    }


    /**
     * Used to build the intents that open FolioActivity from the notification.
     */
    private Context _context;


    // Handler pour gérer la fin d'un téléchargement (success ou pas)
    private final Signal.Handler<Operation<FolioDownloadProgress>> _doneHandler =
            new Signal.Handler<Operation<FolioDownloadProgress>>() {
        @SuppressLint("NewApi")
        @Override
        public void onDispatch(Operation<FolioDownloadProgress> operation) {
            OperationState state = operation.getState();
            Throwable e = operation.getThrowable();
            String folioName = ((BaseFolioDownload)operation).getFolioName();

            if (operation.getState().equals(OperationState.COMPLETED)) {
                Folio folio = (Folio)operation.getOwner();

                // Outside the special-cased marketplace, the notification turns into a dismissable
                // "open" entry whose tap opens FolioActivity for this folio id.
                if (!_settingsService.getMarketplace().equals(Marketplace.SAMSUNG)) {
                    Intent intent = new Intent(_context, FolioActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("folioId", folio.getId());
                    _notificationBuilder.setSmallIcon(R.drawable.notification_alert);
                    _notificationBuilder.setContentText(_resources.getString(R.string.notification_open));
                    _notificationBuilder.setProgress(0, 0, false);
                    _notificationBuilder.setContentInfo(null);
                    _notificationBuilder.setOngoing(false);
                    _notificationBuilder.setTicker(_resources.getString(R.string.notification_open));
                    _notificationBuilder.setContentIntent(PendingIntent.getActivity(_context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
                    _notificationBuilder.setAutoCancel(true);
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                        _notificationHelper.managerNotify(0, _notificationBuilder.build());
                    } else {
                        // build() is not available on SDK 15 and earlier
                        _notificationHelper.managerNotify(0, _notificationBuilder.getNotification());
                    }
                }
                // A completed download is reported as 1000, which the broadcast sends as 100.0.
                sendSamsungBroadcast((BaseFolioDownload<?>)operation, 1000);
            } else {
                _notificationHelper.managerCancel(0);
                // Any other outcome removes the notification and reports the last progress that
                // was posted.
                sendSamsungBroadcast((BaseFolioDownload<?>)operation, _notificationProgress);
            }

            if (e == null) {
                DpsLog.d(LOG_CAT, "[FolioDownload - %9s] Folio=[%s]", state, folioName);
            } else {
                DpsLog.d(LOG_CAT, e, "[FolioDownload - %9s] Folio=[%s]", state, folioName);
            }
            synchronized (_downloadDeque) {
                // si c'était l'operation en tête de file, la poll et resume la suivante
                if (operation.equals(_downloadDeque.peek())) {
                    BaseFolioDownload<?> polledDownload;

                    // The finished head is polled and detached before the next one is tried.
                    polledDownload = _downloadDeque.poll();
                    removeSignalHandlers(polledDownload);

                    // Each head that fails to start is dropped and the next is tried, until a
                    // start succeeds or the deque empties. An empty deque ends the loop because
                    // peek() returns null, internalStart() fails and poll() returns null. For
                    // example, with [done A, B that will not resume, paused C], A and B are
                    // removed and C is resumed.
                    while (!internalStart(_downloadDeque.peek())) {
                        polledDownload = _downloadDeque.poll();
                        if (polledDownload == null) break;
                    }
                }
            }

            // Auto-open runs after the queue has moved on, so the next download is already
            // running.
            if (state.equals(OperationState.COMPLETED)) {
                Folio folio = (Folio)operation.getOwner();
                DpsLog.d(LOG_CAT, "folio %s download is COMPLETED. try to auto open it", folio);
                tryOpenFolio(folio);
            }
        }
    };

    // Gestion de la progress de téléchargement du folio
    private final Signal.Handler<Operation<FolioDownloadProgress>> _progressHandler =
            new Signal.Handler<Operation<FolioDownloadProgress>>() {
        // A single handler instance serves every download, so this holds the last thousandth seen
        // across all of them and skips repeats.
        private int _lastProgress = -1;

        @Override
        public void onDispatch(Operation<FolioDownloadProgress> operation) {
            FolioDownloadProgress progress = operation.getProgress();
            int pg = (int)(progress.getBytesDownloaded()*1000.0/progress.getTotalBytes());
            if (pg != _lastProgress) {
                _lastProgress = pg;

                Folio folio = (Folio)operation.getOwner();
                // A viewable folio switches the text to unzipping and becomes tappable to open
                // FolioActivity; otherwise the downloading texts and icon are set again.
                if (folio != null && folio.isViewable()) {
                    Intent intent = new Intent(_context, FolioActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("folioId", folio.getId());
                    _notificationBuilder.setTicker(_resources.getString(R.string.notification_unzipping));
                    _notificationBuilder.setContentText(_resources.getString(R.string.notification_unzipping));
                    _notificationBuilder.setContentIntent(PendingIntent.getActivity(_context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
                } else {
                    _notificationBuilder.setContentTitle(folio.getMagazineTitle() + " " + folio.getFolioNumber());
                    _notificationBuilder.setContentText(_resources.getString(R.string.notification_downloading));
                    _notificationBuilder.setOngoing(true);
                    _notificationBuilder.setContentInfo(null);
                    _notificationBuilder.setTicker(null);
                    _notificationBuilder.setContentIntent(null);
                    _notificationBuilder.setSmallIcon(R.drawable.notification_download_alert);
                }
                // Thousandths are shown as a whole percent: 437 / 10 gives "43%".
                _notificationBuilder.setContentInfo((pg/10) + "%");

                sendNotification((Folio) operation.getOwner(), pg, progress.getState().ordinal() < FolioDownloadProgress.State.DOWNLOADING.ordinal());
            }
        }
    };

    // Gestion du changement d'état de l'opération (démarrage, pause, charge de travail effectif)
    private final Signal.Handler<Operation<FolioDownloadProgress>> _stateChangeHandler =
            new Signal.Handler<Operation<FolioDownloadProgress>>() {
                @Override
                public void onDispatch(Operation<FolioDownloadProgress> operation) {
                    if (operation.isDone()) {
                        operation.getStateChangeSignal().remove(_stateChangeHandler);
                    } else {
                        OperationState state = operation.getState();

                        String folioName = ((BaseFolioDownload)operation).getFolioName();

                        if (operation.isActive()) {
                            synchronized (_downloadDeque) {
                                // The head is read under the lock before comparing, so the
                                // download that gets paused is the same one that was checked.
                                BaseFolioDownload<?> activeDownload = _downloadDeque.peek();

                                if (operation.equals(_downloadDeque.peek())) {
                                    DpsLog.d(LOG_CAT, "[FolioDownload - %9s] Folio=[%s]", state, folioName);
                                } else {
                                    DpsLog.d(LOG_CAT, "[FolioDownload - %9s] Folio=[%s] explicit", state, folioName);
                                    internalPause(activeDownload);

                                    startNotification((Folio) operation.getOwner());

                                    // The operation is removed before addFirst() so that it never
                                    // appears twice in the deque.
                                    if (_downloadDeque.contains((BaseFolioDownload<?>)operation)) {
                                        _downloadDeque.remove((BaseFolioDownload<?>)operation);
                                    }
                                    _downloadDeque.addFirst((BaseFolioDownload<?>)operation);
                                    addSignalHandlers((BaseFolioDownload<?>)operation);
                                    _mostRecentlyDownloaded = operation.getOwner();
                                }
                            }
                        } else if (operation.isPaused()) {
                            DpsLog.d(DpsLogCategory.DOWNLOAD, "[FolioDownload - %9s] Folio=[%s]", state, folioName);
                            // Reference comparison: only pausing the folio currently shown removes
                            // the notification, and a paused background download leaves it in
                            // place.
                            if (_notificationFolio == (Folio) operation.getOwner()) {
                                _notificationHelper.managerCancel(0);
                                sendSamsungBroadcast((BaseFolioDownload<?>) operation, _notificationProgress);
                            }
                        }
                    }
                }
            };


    @Override
    public void informOfArchive(Folio folio) {
        // Only archiving the folio currently shown clears the notification; the deque is left
        // untouched.
        if (folio == _notificationFolio) {
            _notificationHelper.managerCancel(0);
        }
    }


    @Override
    public void clearDownloadQueueExceptTop() {
        synchronized (_downloadDeque) {
            BaseFolioDownload<?> operation;

            // Entries are removed from the tail until the first and last entries are the same
            // object, so an empty or single-entry deque is left as it is. [A, B, C] becomes [A].
            // Removed downloads are only detached from the handlers; nothing here pauses or
            // cancels them.
            while (_downloadDeque.peekFirst() != null && _downloadDeque.peekFirst() != _downloadDeque.peekLast()) {
                operation = _downloadDeque.removeLast();
                removeSignalHandlers(operation);
            }
        }
    }


    @SuppressLint("NewApi")
    private synchronized void sendNotification(Folio folio, int progress, boolean waitingForSpace) {
        // Skips repeats of the last posted value, so calls that repeat the same thousandth do not
        // post again.
        if (progress != _notificationProgress) {
            if (_notificationFolio != folio) {
                _notificationFolio = folio;
                _notificationBuilder.setContentTitle(folio.getMagazineTitle() + " " + folio.getFolioNumber());
            }

            if (!_settingsService.getMarketplace().equals(Marketplace.SAMSUNG)) {
                _notificationProgress = progress;
                // The stored value is taken before clamping; for example -5 is shown as 0 and 1200
                // as 1000, both on a bar whose maximum is 1000.
                progress = Math.min(1000, Math.max(0, progress));

                _notificationBuilder.setProgress(1000, progress, waitingForSpace);

                _notificationBuilder.setLargeIcon(android.graphics.BitmapFactory.decodeResource(_resources, R.drawable.notification_blank));
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    _notificationHelper.managerNotify(0, _notificationBuilder.build());
                } else {
                    // build() is not available on SDK 15 and earlier
                    _notificationHelper.managerNotify(0, _notificationBuilder.getNotification());
                }
            }
            // The broadcast goes to the folio's current state-changing operation, which must be a
            // BaseFolioDownload; a null operation is skipped by the helper.
            sendSamsungBroadcast((BaseFolioDownload<?>) _notificationFolio.getCurrentStateChangingOperation(), progress);
        }
    }

    private synchronized void sendSamsungBroadcast(BaseFolioDownload<?> operation, int progress) {
        // Does nothing unless the configured marketplace is the special-cased one, so on every
        // other marketplace only the notification is used.
        if (operation != null && _settingsService.getMarketplace().equals(Marketplace.SAMSUNG)) {
            Folio folio = operation.getFolio();
            Intent intent = new Intent("com.sec.app.magazine.DOWNLOAD_PROGRESS");
            intent.putExtra("productId", folio.getProductId());
            intent.putExtra("state", operation.getState().toString());

            // This part should be indicated in percentage
            intent.putExtra("progress", (progress/10.0));
            MainApplication.getAppContext().sendBroadcast(intent);
        }
    }

}
