/*
 * Holds the app-wide state for the folio on screen: the current folio, its anchor scale, the
 * orientation, the fullscreen video and a cache of overlay view models. Scalar state is guarded by
 * the instance monitor, while the overlay cache has its own lock, so getOverlay does not contend
 * with the setters. Changing the folio clears the old folio's scroll listeners and the cache, then
 * announces the change through a signal.
 */
package com.prilano.sport.folioview.model;

import com.prilano.sport.content.overlays.binding.OverlayBindingActionService;
import com.prilano.sport.foliomodel.Overlay;
import com.prilano.sport.foliomodel.SupportedOrientations;
import com.prilano.sport.foliomodel.VideoOverlay;
import com.prilano.sport.model.Article;
import com.prilano.sport.model.Folio;
import com.prilano.sport.model.Orientation;
import com.prilano.sport.signal.ChangeSignalMessage;
import com.prilano.sport.signal.SignalFactory;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * View model containing all data required to display a folio.
 */
@Singleton
public class FolioViewModel {
    private volatile Folio _currentFolio = null;
    private volatile float _currentFolioAnchorScale = 1f;
    private volatile Orientation _currentOrientation = null;
    /**
     * Keyed by the folio's overlay objects; emptied whenever a different folio becomes current.
     */
    private final Map<Overlay,ContentViewModel<?>> _currentOverlays = new HashMap<>();
    private VideoOverlayViewModel _fullscreenVideoOverlay = null;

    private SignalFactory.SignalImpl<ChangeSignalMessage<Folio>> _currentFolioChangedSignal = null;

    private OverlayBindingActionService _bindingService;

    @Inject
    public FolioViewModel(final OverlayBindingActionService bindingService, final SignalFactory signalFactory) {
        _bindingService = bindingService;
        _currentFolioChangedSignal = signalFactory.createSignal();
    }

    public synchronized void setCurrentFolio(final Folio folio) {
        // Forwarded even when the folio is unchanged, and before any local state changes.
        _bindingService.setCurrentFolio(folio);

        synchronized (_currentOverlays) {
            // Nothing is torn down when the same folio is set again, or when no folio was current
            // before.
            if (_currentFolio != null && _currentFolio != folio) {
                _currentFolio.getScrollPositionChangedSignal().removeAll();
                for (final Article article : _currentFolio.getArticles()) {
                    article.getScrollPositionChangedSignal().removeAll();
                }

                _currentOverlays.clear();
            }
        }

        // Built before the assignment so it still captures the old folio; for example, switching
        // from A to B yields (A, B), while setting B again yields null and sends no signal.
        final ChangeSignalMessage<Folio> changeMessage = _currentFolio != folio ? new ChangeSignalMessage<>(_currentFolio, folio, this) : null;

        _currentFolio = folio;
        // Reset on every call, including when the same folio is set again.
        _currentFolioAnchorScale = 1f;

        if(changeMessage != null) {
            _currentFolioChangedSignal.dispatch(changeMessage); // Dispatch signal after other changes
        }
    }

    public synchronized Folio getCurrentFolio() {
        return _currentFolio;
    }

    public synchronized void setCurrentFolioAnchorScale(final float anchorScale) {
        _currentFolioAnchorScale = anchorScale;
    }

    public synchronized float getCurrentFolioAnchorScale() {
        return _currentFolioAnchorScale;
    }

    public synchronized void setCurrentOrientation(Orientation orientation) {
        _currentOrientation = orientation;
    }

    public synchronized Orientation getCurrentOrientation() {
        return _currentOrientation;
    }

    public ContentViewModel<?> getOverlay(Overlay overlay, Article article) {
        synchronized (_currentOverlays) {
            ContentViewModel<?> viewModel = _currentOverlays.get(overlay);
            // Lazily created and cached; only video overlays get a view model, so any other
            // overlay type returns null and stays uncached.
            if (viewModel == null) {
                if (overlay instanceof VideoOverlay) {
                    viewModel = new VideoOverlayViewModel((VideoOverlay) overlay, article);
                    _currentOverlays.put(overlay, viewModel);
                }
            }

            return viewModel;
        }
    }

    public synchronized void setFullscreenVideoOverlay(VideoOverlayViewModel videoOverlayViewModel) {
        _fullscreenVideoOverlay = videoOverlayViewModel;
    }

    public synchronized VideoOverlayViewModel getFullscreenVideoOverlay() {
        return _fullscreenVideoOverlay;
    }

    public SupportedOrientations getOrientationToRequest() {
        // Not synchronized; relies on the volatile field and needs a folio to have been set.
        return _currentFolio.getSupportedOrientations();
    }

    public SignalFactory.SignalImpl<ChangeSignalMessage<Folio>> getCurrentFolioChangedSignal() {
        return _currentFolioChangedSignal;
    }
}
