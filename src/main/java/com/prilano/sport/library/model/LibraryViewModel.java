package com.prilano.sport.library.model;

import com.google.common.base.Strings;
import com.prilano.sport.MainApplication;
import com.prilano.sport.configuration.SettingsService;
import com.prilano.sport.library.operation.FolioArchive;
import com.prilano.sport.library.operation.FolioDownload;
import com.prilano.sport.library.operation.FolioDownloadProgress;
import com.prilano.sport.library.operation.LibraryUpdate;
import com.prilano.sport.library.operation.Operation;
import com.prilano.sport.library.operation.OperationManager;
import com.prilano.sport.library.operation.SignOut;
import com.prilano.sport.model.Folio;
import com.prilano.sport.model.PropertyChange;
import com.prilano.sport.signal.Signal;
import com.prilano.sport.signal.SignalFactory;
import com.prilano.sport.utils.RenditionUtils;
import com.prilano.sport.utils.concurrent.BackgroundExecutor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The {@link LibraryViewModel} class sorts the folios from the {@link LibraryModel} and determines which folios are
 * displayable to the user.
 */
@Singleton
public class LibraryViewModel
{
    @SuppressWarnings("javadoc")
    @Inject
    BackgroundExecutor _executor;
    @SuppressWarnings("javadoc")
    @Inject
    LibraryModel _libraryModel;
    @SuppressWarnings("javadoc")
    @Inject
    OperationManager _operationManager;
    @SuppressWarnings("javadoc")
    @Inject
    RenditionUtils _renditionUtils;
    @SuppressWarnings("javadoc")
    @Inject
    SettingsService _settingsService;

    /**
     * The sorted list of folios to be displayed.
     */
    private List<Folio> _displayableFolios = null;
    /**
     * A string that acts as a folio filter for the folios to be shown.
     */
    private String _filterConstraint = null;

    /**
     * A listener for when the library model changes for sign out/update operations.
     */
    private final Signal.Handler<List<PropertyChange<LibraryModel>>> _changeHandler = new Signal.Handler<List<PropertyChange<LibraryModel>>>()
    {
        @Override
        public void onDispatch(List<PropertyChange<LibraryModel>> changes)
        {
            for (PropertyChange<LibraryModel> change : changes)
            {
                // Only a change of the current state-changing operation matters; other property
                // changes are ignored.
                if (change.getPropertyName().equals("currentStateChangingOperation"))
                {
                    final Operation currentStateChangingOperation = _libraryModel.getCurrentStateChangingOperation();

                    if (currentStateChangingOperation instanceof LibraryUpdate
                        || currentStateChangingOperation instanceof SignOut)
                    {
                        // addOnce detaches the handler after one dispatch, so each new update or
                        // sign-out refreshes the list exactly once.
                        currentStateChangingOperation.getWorkDoneSignal().addOnce(_updateDoneHandler);
                    }
                }
            }
        }
    };

    /**
     * A listener to inform the view model that the library update has finished.
     */
    private final Signal.Handler<Operation<Void>> _updateDoneHandler = new Signal.Handler<Operation<Void>>()
    {
        @Override
        public void onDispatch(Operation<Void> operation)
        {
            // A failed update or sign-out leaves the displayed list as it was.
            if (operation.getThrowable() == null)
            {
                updateDisplayableFoliosAsync();
            }
        }
    };
    
    /**
     * A listener that is informed when the folio download operation has finished.
     */
    private final Signal.Handler<Operation<FolioDownloadProgress>> _folioDownloadDoneHandler = new Signal.Handler<Operation<FolioDownloadProgress>>()
    {
        @Override
        public void onDispatch(Operation<FolioDownloadProgress> folioDownloadOperation)
        {
        }
    };
    
    /**
     * A listener that is informed when the folio archive operation has finished.
     */
    private final Signal.Handler<Operation<Void>> _folioArchiveDoneHandler = new Signal.Handler<Operation<Void>>()
    {
        @Override
        public void onDispatch(Operation<Void> folioArchiveOperation)
        {
        }
    };

    /**
     * A listener for newly added operations that attaches the done handlers to folio download and archive operations.
     */
    private final Signal.Handler<List<Operation<?>>> _operationAddedHandler = new Signal.Handler<List<Operation<?>>>()
    {
        @Override
        public void onDispatch(List<Operation<?>> addedOperations)
        {
            // Only the first added operation is inspected; any others in the same batch get no
            // handler, and an empty list throws.
            Operation<?> op = addedOperations.get(0);
            if (op != null)
            {
                if (op instanceof FolioDownload)
                {
                    ((FolioDownload)op).getRemovedSignal().add(_folioDownloadDoneHandler);
                }
                else if (op instanceof FolioArchive)
                {
                    ((FolioArchive)op).getRemovedSignal().add(_folioArchiveDoneHandler);
                }
            }
        }
    };

    /**
     * The changed signal.
     */
    private final SignalFactory.SignalImpl<Void> _changedSignal;

    /**
     * Creates a {@link LibraryViewModel} object.
     * @param signalFactory A signal factory for generating the changed signal.
     * @param libraryModel The library model to observe.
     */
    @Inject
    public LibraryViewModel(final SignalFactory signalFactory, final LibraryModel libraryModel)
    {
        // Field injection runs here, before the fields are used below; without it
        // _operationManager would still be null at the next line.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        // Registered before _changedSignal is assigned, so a handler must not assume this
        // constructor has finished.
        _operationManager.getCurrentOperations().getAddSignal().add(_operationAddedHandler);

        _changedSignal = signalFactory.createSignal();
        // Subscribes to the constructor parameter rather than the injected _libraryModel field;
        // the two are separate bindings of the same key.
        libraryModel.getChangedSignal().add(_changeHandler);
    }

    /**
     * Gets the changed signal.
     * @return The changed signal.
     */
    public SignalFactory.SignalImpl<Void> getChangedSignal()
    {
        return _changedSignal;
    }

    /**
     * Updates the displayable folios on a separate thread.
     */
    public void updateDisplayableFoliosAsync()
    {
        // The refresh runs on the executor, so the changed signal is dispatched from that thread,
        // not the caller's.
        _executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                updateDisplayableFolios();
            }
        });
    }

    /**
     * Updates the displayable folios.
     */
    public void updateDisplayableFolios()
    {
        // Read once through the synchronized getter so the whole pass filters against a single
        // value.
        final CharSequence constraint = getFilterConstraint();
        // A copy of the model's values, so removing entries below never touches the model.
        final List<Folio> folios = new ArrayList<>(_libraryModel.getFolios().values());

        Iterator<Folio> itr = folios.iterator();
        while (itr.hasNext())
        {
            final Folio folio = itr.next();

            // The content-viewer setting narrows the rule to free or viewable folios; otherwise a
            // folio also stays if it has an operation running, an entitlement type or a price.
            if (_settingsService.isAdobeContentViewer())
            {
                if ((folio.isFree() || folio.isViewable()) && folioMatchesConstraint(folio, constraint))
                {
                    continue;
                }
            }
            else if (((folio.isViewable() || folio.getCurrentStateChangingOperation() != null)
                || folio.isFree()
                || !Strings.isNullOrEmpty(folio.getEntitlementType())
                || !Strings.isNullOrEmpty(folio.getPrice())) && folioMatchesConstraint(folio, constraint))
            {
                continue;
            }

            // Reached only when the keep test above fails, including when the folio fails the
            // filter.
            itr.remove();
        }

        Collections.sort(folios, _folioComparator);

        // Compares element by element after sorting, so listeners are told only when the content
        // or order actually changed; the first run always dispatches because the stored list
        // starts null.
        if (!folios.equals(_displayableFolios))
        {
            _displayableFolios = folios;
            _changedSignal.dispatch(null);
        }
    }

    /**
     * Gets the list of displayed folios.
     * @return The list of displayed folios.
     */
    public List<Folio> getDisplayableFolios()
    {
        // Null until the first update has run.
        return _displayableFolios;
    }

    /**
     * Checks whether the {@link Folio} matches the constraint.
     * @param folio The Folio to filter against the constraint.
     * @param constraint The CharSequence to be matched.
     * @return True if the folio matches the constraint, false otherwise.
     */
    private boolean folioMatchesConstraint(final Folio folio, final CharSequence constraint)
    {
        boolean matches = true;

        // A null or empty constraint matches every folio.
        if (constraint != null && constraint.length() != 0)
        {
            // Matching is a case-insensitive substring test, e.g. "spo" matches a title "Sport".
            final String filterString = constraint.toString().toUpperCase();

            matches = (folio.getMagazineTitle() != null && folio.getMagazineTitle().toUpperCase().contains(filterString))
                        || (folio.getFolioNumber() != null && folio.getFolioNumber().toUpperCase().contains(filterString))
                        || (folio.getProductId() != null && folio.getProductId().toUpperCase().contains(filterString));
        }

        return matches;
    }

    /**
     * Sets the filter constraint.
     * @param constraint The filter constraint.
     */
    public synchronized void setFilterConstraint(final String constraint)
    {
        _filterConstraint = constraint;
    }

    /**
     * Gets the filter constraint.
     * @return The filter constraint.
     */
    public synchronized String getFilterConstraint()
    {
        return _filterConstraint;
    }

    /**
     * A comparator that sorts the folio list.
     */
    public final Comparator<Folio> _folioComparator = new Comparator<Folio>()
    {
        @Override
        public int compare(Folio o1, Folio o2)
        {
            // Order: newest date first, then title, then folio number, both case-insensitive, then
            // staged folios before others. A null date, title or number sorts before a non-null
            // one.
            int value = 0;

            final Date date1 = o1.getDate();

            final Date date2 = o2.getDate();

            if (date1 == null && date2 == null)
            {
                value = 0;
            }
            else if (date1 == null)
            {
                value = -1;
            }
            else if (date2 == null)
            {
                value = 1;
            }
            else
            {
                // Negated so later dates come first.
                value = -date1.compareTo(date2);
            }

            if (value == 0)
            {
                final String title1 = o1.getMagazineTitle();
                final String title2 = o2.getMagazineTitle();

                if ((title1 == null) && (title2 == null))
                {
                    value = 0;
                }
                else if (title1 == null)
                {
                    value = -1;
                }
                else if (title2 == null)
                {
                    value = 1;
                }
                else
                {
                    value = title1.compareToIgnoreCase(title2);
                }

                if (value == 0)
                {
                    final String number1 = o1.getFolioNumber();
                    final String number2 = o2.getFolioNumber();

                    if ((number1 == null) && (number2 == null))
                    {
                        value = 0;
                    }
                    else if (number1 == null)
                    {
                        value = -1;
                    }
                    else if (number2 == null)
                    {
                        value = 1;
                    }
                    else
                    {
                        value = number1.compareToIgnoreCase(number2);
                    }

                    if (value == 0)
                    {
                        final Boolean isStage1 = o1.isStage();

                        final Boolean isStage2 = o2.isStage();

                        // Arguments are swapped so true sorts ahead of false; isStage() returning
                        // null would throw here.
                        value = isStage2.compareTo(isStage1);
                    }
                }
            }

            return value;
        }
    };
}
