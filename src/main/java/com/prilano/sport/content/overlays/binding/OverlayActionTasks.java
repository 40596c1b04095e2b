/*
 * Turns overlay actions into Runnables and recurses through sequence and parallel groups. Plain
 * actions are handed to an IOverlayActionTarget resolved from the sender or by id. Inside a group
 * they use a blocking delegate, so each child waits until the target reports done or cancel, while
 * top-level actions return as soon as the target is called. Sleeps, blocking waits and parallel
 * waits turn thread interruption into CancellationException, which rises through nested groups and
 * is absorbed at a group's run, ending its loop.
 */
package com.prilano.sport.content.overlays.binding;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.View;

import com.prilano.sport.MainApplication;
import com.prilano.sport.R;
import com.prilano.sport.analytics.TrackerService;
import com.prilano.sport.analytics.UrlDestination;
import com.prilano.sport.content.overlays.IOverlayView;
import com.prilano.sport.debug.log.DpsLog;
import com.prilano.sport.debug.log.DpsLogCategory;
import com.prilano.sport.foliomodel.BaseOverlayAction;
import com.prilano.sport.foliomodel.OnEventOverlayBinding;
import com.prilano.sport.foliomodel.OpenLinkAction;
import com.prilano.sport.foliomodel.OverlayAction;
import com.prilano.sport.foliomodel.OverlayActionGroup;
import com.prilano.sport.foliomodel.SleepOverlayAction;
import com.prilano.sport.foliomodel.parser.OverlayType;
import com.prilano.sport.folioview.controller.NavigationController;
import com.prilano.sport.folioview.model.FolioViewModel;
import com.prilano.sport.utils.ExternalIntentHandler;
import com.prilano.sport.utils.FileUtils;
import com.prilano.sport.utils.UriUtils;
import com.prilano.sport.utils.concurrent.BackgroundExecutor;
import com.prilano.sport.utils.concurrent.ThreadUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * Generates runnable tasks from overlay actions
 */
public class OverlayActionTasks {

    /**
     * Conveys the status of a delegate
     */
    private interface ActionTaskDelegate extends IOverlayActionTarget.ExecutionDelegate {
        /**
         * Blocks until the delegate is told that the action is complete.
         */
        void await();

        /**
         * Returns if the delegate was cancelled before completing the task
         */
        boolean isCanceled();
    }

    /**
     * Delegate that simply blocks until done is called or cancel.
     */
    private static final class BlockingDelegate implements ActionTaskDelegate {
        /**
         * Written inside cancel's lock before the latch is released, so a thread woken in await
         * sees it as true.
         */
        private volatile boolean  _canceled = false;
        /**
         * Starts at one, so the first of done or cancel releases await; later calls leave the
         * count at zero.
         */
        private final CountDownLatch _flag     = new CountDownLatch(1);

        @Override
        public void done() {
            _flag.countDown();

        }

        @Override
        public void await() {
            try {
                // Waits with no timeout: a target that never calls done or cancel keeps the group
                // waiting until the thread is interrupted.
                _flag.await();
            } catch (final InterruptedException e) {
                // Interruption, for example from the scheduler cancelling the running task, is
                // reported as cancellation so enclosing groups stop.
                throw new CancellationException();
            }
        }

        @Override
        public void cancel() {
            synchronized (this) {
                _canceled = true;
                _flag.countDown();
            }
        }

        @Override
        public synchronized boolean isCanceled() {
            return _canceled;
        }
    }

    /**
     * Fake delegate for when there is no task arbitration required. Always returns immediately.
     */
    private static final class NonBlockingDelegate implements ActionTaskDelegate {

        @Override
        public void done() {
            // do nothing
        }

        @Override
        public void await() {
            // do nothing
        }

        @Override
        public void cancel() {
            // do nothing

        }

        @Override
        public boolean isCanceled() {
            // Never reports cancellation, so a top-level task never throws after executeAction,
            // even if the target calls cancel.
            return false;
        }
    }

    /**
     * Forms a runnable that will execute the appropriate action into the target IOverlayActionTarget.
     */
    private static class SimpleActionTask implements Runnable {
        private final OverlayAction               _action;
        private final IOverlayView                _sender;
        private final OverlayBindingActionService _bindingService;
        private final OnEventOverlayBinding.Type  _event;
        /**
         * True when the task is built as a group child; it selects the blocking delegate so the
         * group moves on only after the target finishes.
         */
        private final boolean                     _forGroup;

        SimpleActionTask(OverlayAction action, final IOverlayView sender, final OnEventOverlayBinding.Type event,
                final OverlayBindingActionService bindingService, final boolean forGroup) {
            _bindingService = bindingService;
            _action = action;
            _sender = sender;
            _forGroup = forGroup;
            _event = event;
        }

        public void run() {
            // When no target can be resolved, the task does nothing.
            IOverlayActionTarget target = resolveTarget();
            if (target != null) {
                invokeActionOnTarget(target);
            }
        }

        private void invokeActionOnTarget(IOverlayActionTarget target) {
            ActionTaskDelegate delegate;

            if (_forGroup) {
                delegate = new BlockingDelegate();
            } else {
                delegate = new NonBlockingDelegate();
            }

            // A target may call done synchronously inside executeAction; the latch then already
            // reads zero and await returns at once.
            target.executeAction(_action, delegate, _event);

            delegate.await();

            // Cancellation by the target surfaces as CancellationException, which stops the
            // enclosing sequence or parallel loop.
            if (delegate.isCanceled()) {
                throw new CancellationException();
            }
        }

        private IOverlayActionTarget resolveTarget() {
            IOverlayActionTarget target = null;

            // An explicit target id is looked up only when the sender belongs to an article; a
            // found view that is not an action target yields null, with no fallback to the sender.
            if (_sender.getArticle() != null && _action.target != null) {
                // resolve target
                final View targetByTag = _bindingService.getOverlayById(_sender.getArticle(), _action.target);
                if (targetByTag instanceof IOverlayActionTarget) {
                    target = (IOverlayActionTarget) targetByTag;
                }
            } else if (_sender instanceof IOverlayActionTarget) {
                target = (IOverlayActionTarget) _sender;
            }

            return target;
        }
    }

    /**
     * Returns a task that will sleep for X time with a given delay.
     */
    private static class SleepActionTask implements Runnable {
        private int _timeInMs;

        SleepActionTask(int timeInMs) {
            _timeInMs = timeInMs;
        }

        public void run() {
            try {
                // Interruption ends the sleep early and is raised as cancellation, ending any
                // enclosing group.
                Thread.sleep(_timeInMs);
            } catch (InterruptedException e) {
                throw new CancellationException();
            }
        }
    }

    /**
     * Forms a runnable that runs the group's actions one after another, looping as configured.
     */
    private static class SequenceActionTask implements Runnable {
        private final OverlayActionGroup      _group;
        /**
         * Holds child tasks in group order; children that produce no task are left out.
         */
        private final List<Runnable>             _tasks = new ArrayList<Runnable>();

        SequenceActionTask(OverlayActionGroup group, final IOverlayView sender, final String id,
                final OnEventOverlayBinding.Type event, final OverlayBindingActionService bindingService) {
            _group = group;
            for (BaseOverlayAction a : _group.actions) {
                // Children are created with forGroup true, so each plain action blocks until its
                // target finishes and the next child starts only after it.
                Runnable task = OverlayActionTasks.internalCreateTaskForAction(a, sender, id, event, bindingService, true);
                if (task != null) {
                    _tasks.add(task);
                }
            }
        }

        public void run() {
            // An empty group, or one whose children all produced no task, only logs and returns,
            // even when set to loop forever.
            if (!_tasks.isEmpty()) {
                try {
                    // A negative loop count repeats until a child throws CancellationException;
                    // zero runs nothing; a count of 3 runs the whole list three times.
                    if (_group.loopCount < 0) {
                        for (;;) {
                            runActions();
                        }
                    } else {
                        for (int i = _group.loopCount; i > 0; i--) {
                            runActions();
                        }
                    }
                } catch (CancellationException e) {
                }
            }
            // Logged after normal completion and after cancellation alike, since cancellation is
            // swallowed above and run returns normally.
            DpsLog.d(DpsLogCategory.OVERLAYS, "Finished with sequence action %s", _group.toString());
        }

        private void runActions() throws CancellationException {
            for (Runnable task : _tasks) {
                task.run();
            }
        }
    }

    /**
     * Forms a runnable that hands the group's actions to the background executor, looping as configured.
     */
    public static class ParallelActionTask implements Runnable {
        private final OverlayActionGroup _group;
        private final List<Runnable>     _tasks = new ArrayList<Runnable>();

        @Inject
        BackgroundExecutor               _backgroundExecutor;

        ParallelActionTask(OverlayActionGroup group, final IOverlayView sender, final String id,
                final OnEventOverlayBinding.Type type, final OverlayBindingActionService bindingService) {
            // Injection runs first so that _backgroundExecutor is set before run can post
            // children.
            MainApplication.getApplication().getApplicationGraph().inject(this);
            _group = group;
            for (BaseOverlayAction a : _group.actions) {
                // Children are built in blocking mode, so each posted child holds its background
                // thread until its target finishes, which lets the latch in runActions track real
                // completion.
                Runnable task = OverlayActionTasks.internalCreateTaskForAction(a, sender, id, type, bindingService, true);
                if (task != null) {
                    _tasks.add(task);
                }
            }
        }

        public void run() {
            if (!_tasks.isEmpty()) {
                try {
                    // Loop rules match the sequence group: negative loops until cancelled, zero
                    // never runs, N runs N rounds, and each round waits for every child.
                    if (_group.loopCount < 0) {
                        for (;;) {
                            runActions();
                        }
                    } else {
                        for (int i = _group.loopCount; i > 0; i--) {
                            runActions();
                        }
                    }
                } catch (CancellationException e) {
                }
            }

            DpsLog.d(DpsLogCategory.OVERLAYS, "Finished with parallel action %s", _group.toString());
        }

        /**
         * Posts each child and waits until all of them finish, so iterations do not overlap.
         * Cancellation inside a posted child, or interruption while waiting, ends the group.
         */
        private void runActions() throws CancellationException {
            final CountDownLatch remaining = new CountDownLatch(_tasks.size());
            final AtomicBoolean canceled = new AtomicBoolean(false);
            for (final Runnable task : _tasks) {
                _backgroundExecutor.execute(new Runnable() {
                    public void run() {
                        try {
                            task.run();
                        } catch (CancellationException e) {
                            // Cancellation in one child does not stop its siblings in this round;
                            // it is only recorded, and raised after all of them have finished.
                            canceled.set(true);
                        } finally {
                            // Counted down in finally, so a child that throws any exception still
                            // lets the wait end.
                            remaining.countDown();
                        }
                    }
                });
            }
            try {
                remaining.await();
            } catch (InterruptedException e) {
                throw new CancellationException();
            }
            if (canceled.get()) {
                throw new CancellationException();
            }
        }
    }

    /**
     * Forms a runnable that will execute the appropriate OpenLinkActionTask.
     */
    public static class OpenLinkActionTask implements Runnable {

        private final Uri     _uri;
        private final boolean _openInApp;
        private final boolean _requestConfirmation;
        private final String  _overlayId;

        @Inject
        NavigationController  _navigationController;

        @Inject
        TrackerService        _trackerService;

        @Inject
        ExternalIntentHandler _externalIntentHandler;

        @Inject
        FileUtils             _fileUtils;

        @Inject
        FolioViewModel        _folioViewModel;

        @Inject
        ThreadUtils           _threadUtils;

        OpenLinkActionTask(OpenLinkAction action, final String overlayId) {
            // injections
            MainApplication.getApplication().getApplicationGraph().inject(this);
            if (action.uri != null && action.uri.getScheme() == null) {
                File filePath = _fileUtils.appendPathToFile(_folioViewModel.getCurrentFolio().getRoot(),
                        "HTMLResources");
                _uri = Uri.parse(action.uri.getPath().replaceFirst("HTMLResources", "file://" + filePath.getAbsolutePath()));
            } else {
                _uri = action.uri;
            }

            _openInApp = action.openInApp;
            _requestConfirmation = action.requestConfirmation;
            _overlayId = overlayId;
        }

        /**
         * Work is posted to the UI thread, where dialogs and navigation run; run itself returns at
         * once, so a scheduler slot is freed before the link opens.
         */
        public void run() {
            _threadUtils.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // A null URI is handled like a missing scheme: it is logged, and nothing is
                    // opened or tracked.
                    String scheme = _uri != null ? _uri.getScheme() : null;

                    if (scheme == null) {
                        DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot activate link because uri scheme is null.");
                    } else if (scheme.equalsIgnoreCase("navto")) {
                        _trackerService.trackFolioOverlayStartedAtCurrentPosition(_overlayId, OverlayType.HYPERLINK);
                        // Link is trying to use navto
                        _navigationController.handleNavToUri(_uri);
                    } else if (scheme.equalsIgnoreCase("goto")) {
                        _trackerService.trackFolioOverlayStartedAtCurrentPosition(_overlayId, OverlayType.HYPERLINK);
                        // Link is trying to use goto
                        _navigationController.handleGoToUri(_uri);
                    } else {
                        // All other linking
                        _trackerService.trackFolioOverlayStartedAtCurrentPosition(_overlayId, OverlayType.HYPERLINK);

                        // Track it as an outlink if the uri is an http uri.
                        if (UriUtils.isHttpUri(_uri)) {
                            // Only http URIs add an outbound click record, while every non-null
                            // scheme records the overlay start.
                            _trackerService.trackURLClicks(_uri.toString(), UrlDestination.IN_DEVICE_BROWSER,
                                    _overlayId, OverlayType.HYPERLINK);
                        }

                        // If it is an external link and requires confirmation
                        if (!_openInApp && _requestConfirmation) {
                            // Confirmation applies only to links that leave the app and ask for
                            // it; other links open directly. Without a current activity, the link
                            // is logged and not opened.
                            Activity activity = MainApplication.getCurrentActivity();
                            if (activity != null) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                                builder.setTitle(R.string.overlay_link_leave_app_header);
                                builder.setMessage(R.string.overlay_link_leave_app_message);
                                builder.setPositiveButton(R.string.overlay_link_leave_app_continue_button,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                openUri();
                                            }
                                        });
                                // A null listener means the cancel button only dismisses the
                                // dialog, and the link is not opened.
                                builder.setNegativeButton(R.string.overlay_link_leave_app_cancel_button,
                                        null);

                                AlertDialog alertDialog = builder.create();
                                alertDialog.show();
                            } else {
                                DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot show external link dialog because the currentActivity is null");
                            }
                        } else {
                            openUri();
                        }
                    }
                }
            });
        }

        private void openUri() {
            _navigationController.handleUri(_uri, _openInApp);
        }
    }

    private static Runnable internalCreateTaskForAction(BaseOverlayAction action, final IOverlayView sender,
            final String id, final OnEventOverlayBinding.Type event, final OverlayBindingActionService bindingService,
            final boolean forGroup) {
        Runnable runnable = null;
        // The order of the instanceof checks decides which task a type gets; the generic
        // OverlayAction branch comes last.
        if (action instanceof OverlayActionGroup) {
            final OverlayActionGroup group = (OverlayActionGroup) action;
            if (group.type == OverlayActionGroup.Type.PARALLEL) {
                // Only parallel groups with exactly one child are unwrapped, and the unwrapped
                // child keeps the caller's forGroup; sequences are always wrapped.
                if (group.actions != null && group.actions.size() == 1) {
                    // we only have one action in the group so we don't need the group logic
                    return internalCreateTaskForAction(group.actions.get(0), sender, id, event, bindingService,
                            forGroup);
                }
                runnable = new ParallelActionTask(group, sender, id, event, bindingService);
            } else if (group.type == OverlayActionGroup.Type.SEQUENCE) {
                runnable = new SequenceActionTask(group, sender, id, event, bindingService);
            }
        } else if (action instanceof SleepOverlayAction) {
            SleepOverlayAction sleepAction = (SleepOverlayAction) action;
            // Loop counts multiply the delay: 500 ms with loopCount 3 sleeps 1500 ms in a single
            // task, and a zero or negative loop count sleeps once.
            int loops = sleepAction.loopCount > 0 ? sleepAction.loopCount : 1;
            runnable = new SleepActionTask(sleepAction.timeInMs * loops);
        } else if (action instanceof OpenLinkAction) {
            runnable = new OpenLinkActionTask((OpenLinkAction) action, id);
        } else if (action instanceof OverlayAction) {
            runnable = new SimpleActionTask((OverlayAction) action, sender, event, bindingService, forGroup);
        }

        // Reached for null actions, for group types other than parallel or sequence, and for types
        // that match no branch; the caller receives null.
        if (runnable == null) {
            DpsLog.d(DpsLogCategory.OVERLAYS, "Asked to create unsupported action %s", (action != null ? action.getClass().getName()
                    : "null"));
        }

        return runnable;
    }

    /**
     * Creates a task for a specific action
     * 
     * @param action
     *            the action to resolve
     * @param event
     *            the associated event
     * @param sender
     *            the sender of the action.
     * 
     * @return a runnable task on success, null otherwise
     */
    public static Runnable createTaskForAction(final BaseOverlayAction action, final IOverlayView sender,
            final String id, final OnEventOverlayBinding.Type event, final OverlayBindingActionService bindingService) {
        // Top-level entry: forGroup false gives plain actions a non-blocking delegate, so their
        // task returns once the target has been called.
        return internalCreateTaskForAction(action, sender, id, event, bindingService, false);
    }
}
