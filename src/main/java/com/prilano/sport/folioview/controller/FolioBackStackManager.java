package com.prilano.sport.folioview.controller;

import com.prilano.sport.foliomodel.Dimension;
import com.prilano.sport.foliomodel.LayoutType;
import com.prilano.sport.model.Article;
import com.prilano.sport.model.Folio;
import com.prilano.sport.model.PropertyChange;
import com.prilano.sport.model.ScrollPosition;
import com.prilano.sport.signal.ChangeSignalMessage;
import com.prilano.sport.signal.Signal;
import com.prilano.sport.signal.SignalFactory;

import java.util.List;
import java.util.Stack;

/**
 * Keeps a bounded stack of reading positions so the reader can step back to where they were before
 * a jump. The top of the stack is always the current position, so going back needs at least two
 * entries.
 */
public class FolioBackStackManager {
	
	/**
	 * Placeholder per-article scroll position meaning that no article position was saved
	 */
	private static final ScrollPosition DEFAULT_ARTICLE_POSITION = new ScrollPosition(-1,-1,-1,-1);
	
	/**
	 * One back-stack entry: the folio scroll position plus, for horizontal articles, the position
	 * inside that article.
	 */
	private class ReadingPosition {
		public ScrollPosition folioPosition;
		public ScrollPosition articlePosition;
		
		public ReadingPosition() {
			this.folioPosition = ScrollPosition.BEGINNING;
			this.articlePosition = DEFAULT_ARTICLE_POSITION;
		}
	}
	
	private Folio _folio = null;
	private Stack<ReadingPosition> _readingPositions = new Stack<ReadingPosition>();
    
    private final Signal.Handler<ChangeSignalMessage<ScrollPosition>> _folioPositionChangedHandler = new Signal.Handler<ChangeSignalMessage<ScrollPosition>>() {
		@Override
		public void onDispatch(ChangeSignalMessage<ScrollPosition> message) {
			// Ignores moves this manager made itself while going back, so restoring a position
			// does not push a new entry.
			if (message.getSender() != FolioBackStackManager.this) {
				saveCurrentReadingPosition();
			}
		}
	};

	private final Signal.Handler<ChangeSignalMessage<ScrollPosition>> _horizontalArticlePositionChangedHandler = new Signal.Handler<ChangeSignalMessage<ScrollPosition>>() {
		@Override
		public void onDispatch(ChangeSignalMessage<ScrollPosition> message) {
			if (message.getSender() != FolioBackStackManager.this) {
				saveCurrentReadingPosition();
			}
		}
	};
	
	private final Signal.Handler<List<PropertyChange<Article>>> _changeHandler = new Signal.Handler<List<PropertyChange<Article>>>() {
		@Override
		public void onDispatch(List<PropertyChange<Article>> changes) {
			for (PropertyChange<Article> change : changes) {
				// Only the first manifest-loaded change in a batch is acted on, which keeps the
				// same article from subscribing twice.
				if (change.getPropertyName().equals("isArticleManifestLoaded")) {
					parsedArticle(change.getChangedObject());
					break;
				}
			}
		}
	};

	FolioViewUtils _folioViewUtils;
    private final SignalFactory.SignalImpl<Void> _newPositionSavedSignal;
	private final SignalFactory.SignalImpl<Void> _navigatedBackSignal;
    
	/**
	 * Articles whose manifest is not loaded yet are subscribed later, in parsedArticle, once the
	 * manifest change arrives.
	 */
	FolioBackStackManager(Folio folio, SignalFactory signalFactory, FolioViewUtils folioViewUtils) {
		
		if (folio == null) {
			throw new IllegalArgumentException("Null Folio passed into FolioBackStackManager");
		}
		_folioViewUtils = folioViewUtils;
		_newPositionSavedSignal = signalFactory.createSignal();
        _navigatedBackSignal = signalFactory.createSignal();
		_folio = folio;
		
		// Subscribe to any changes in folio scroll position
		_folio.getScrollPositionChangedSignal().add(_folioPositionChangedHandler);
		
		// Subscribe to any manifest parsing
		for (Article article : _folio.getArticles()) {
			article.getChangedSignal().add(_changeHandler);

			// If the Article's manifest is already parsed, do the work
			if (article.isArticleManifestLoaded()) {
				// subscribe to changes for horizontal articles
				if (_folioViewUtils.getCurrentArticleLayoutPolicy(article) == LayoutType.HORIZONTAL) {
					article.getScrollPositionChangedSignal().add(_horizontalArticlePositionChangedHandler);
				}

				// If the Article is the current article, save current location
				if (_folio.getArticles().indexOf(article) == _folio.getScrollPosition().getFocusIndex()) {
					saveCurrentReadingPosition();
				}
			}
			// Otherwise wait for the Article to be parsed, and take action then (see changeHandler)
		}
	}

	/**
	 * Now that the Article's manifest is parsed, we're able to subscribe to its changed
	 * scrolled position signal, and save the reading position if it's the current article.
	 */
	private void parsedArticle(Article parsedArticle) {
		// subscribe for changes for horizontal articles
		if (_folioViewUtils.getCurrentArticleLayoutPolicy(parsedArticle) == LayoutType.HORIZONTAL) {
			parsedArticle.getScrollPositionChangedSignal().add(_horizontalArticlePositionChangedHandler);
		}

		// If the article we parsed is the current article, save reading position
		if (_folio.getArticles().indexOf(parsedArticle) == _folio.getScrollPosition().getFocusIndex()) {
			saveCurrentReadingPosition();
		}
	}

	/**
	 * Pushes an entry and drops the oldest once there are more than 26, so the stack never holds
	 * more than 26 positions.
	 */
	private void saveReadingPosition(ReadingPosition readingPosition) {

		_readingPositions.push(readingPosition);
		
		if (_readingPositions.size() > 26) {
			_readingPositions.remove(0);
		}

		// Listeners are told only when there is something to go back to; the very first saved
		// entry stays silent.
		if (canGoToPreviousReadingPosition()) {
			_newPositionSavedSignal.dispatch(null);
		}
	}

	/**
	 * Saves the current reading position if the folio or the current horizontal article
	 * has moved away from the last saved reading position.
	 */
	private void saveCurrentReadingPosition() {
		
		boolean saveReadingLocation = false;
		ReadingPosition priorReadingPosition;
		
		if (_readingPositions.isEmpty()) {
			priorReadingPosition = new ReadingPosition();
			priorReadingPosition.folioPosition = _folio.getScrollPosition();
			// Save the initial position
			saveReadingLocation = true;
		} 
		else {
			priorReadingPosition = _readingPositions.peek();
		}
		
		ScrollPosition priorScrollPosition = priorReadingPosition.folioPosition;
		int priorArticleIndex = priorScrollPosition.getFocusIndex();
		
		ScrollPosition currentFolioPosition = _folio.getScrollPosition();
		int currentArticleIndex = currentFolioPosition.getFocusIndex();
		
		ReadingPosition currentReadingPosition = new ReadingPosition();
		currentReadingPosition.folioPosition = priorScrollPosition;
		
		Dimension currentDimension = _folioViewUtils.getCurrentFolioDimensions(_folio);
		
		// A right-bound folio that is still at BEGINNING is not recorded, so the start position
		// never becomes a back target.
		if (_folio.isRightBinding() && ScrollPosition.BEGINNING.equals(priorScrollPosition)) {
			// ignore; this is the first entry in a right-bound folio
			saveReadingLocation = false;
		}
		else if (currentArticleIndex != priorArticleIndex) {
			// If the folio scroll point to a new article we can save it.
			saveReadingLocation = true;
			// Snaps the entry to the start of the new article, for example width 768 at article
			// index 3 gives x 2304 with every index set to 3.
			currentReadingPosition.folioPosition = 
				new ScrollPosition(
						currentDimension.width * currentArticleIndex,
						currentArticleIndex,
						currentArticleIndex,
						currentArticleIndex);
		}

		// Throws if the focus index is outside the article list.
		Article currentOpenArticle = _folio.getArticles().get(currentArticleIndex);
		// Uses the layout policy for the current orientation.
		LayoutType currentArticleLayout = _folioViewUtils.getCurrentArticleLayoutPolicy(currentOpenArticle);
		
		if (currentArticleLayout != null) {
			if (currentArticleLayout == LayoutType.HORIZONTAL) {
				
				int articleFirstvisibleIndex = priorReadingPosition.articlePosition.getFirstIndex();
			
				ScrollPosition articlePosition = currentOpenArticle.getScrollPosition();
				int currentFirstVisibleIndex = articlePosition.getFirstIndex();
				int currentLastVisibleIndex = articlePosition.getLastIndex();

				if (_folio.isRightBinding() && ScrollPosition.BEGINNING.equals(articlePosition)) {
					// ignore; this is the first entry in a right-bound folio
					saveReadingLocation = false;
				}
				else if (currentFirstVisibleIndex < articleFirstvisibleIndex && currentLastVisibleIndex < articleFirstvisibleIndex) {
					// The current location has scrolled a full screen away left from the last saved positioned
					// So save the new location as far left as the new location will let you go. 
					saveReadingLocation = true;
					// Moving left saves the last visible page, the page nearest the old spot; for
					// example width 1024 and last index 2 gives x 2048.
					int x = currentDimension.width * currentLastVisibleIndex;
					currentReadingPosition.articlePosition = 
						new ScrollPosition(x, currentLastVisibleIndex, currentLastVisibleIndex, currentLastVisibleIndex);
				}
				else if (currentFirstVisibleIndex > articleFirstvisibleIndex && currentLastVisibleIndex > articleFirstvisibleIndex) {
					// The current location has scrolled a full screen away right from the last saved positioned
					// So save the new location as far right as the new location will let you go. 
					saveReadingLocation = true;
					int x = currentDimension.width * currentFirstVisibleIndex;
					currentReadingPosition.articlePosition = 
						new ScrollPosition(x, currentFirstVisibleIndex, currentFirstVisibleIndex, currentFirstVisibleIndex);
				}
				else {
					// Otherwise keep the current article position
					currentReadingPosition.articlePosition = articlePosition;
				}
			}
		}
		else {
			// Without a layout policy nothing is saved
			saveReadingLocation = false;
		}
		
		// Save the updated reading position
		if (saveReadingLocation) {
			saveReadingPosition(currentReadingPosition);
		}
	}
	
	/**
	 * Drops the current top entry and restores the one beneath it. The article position is set
	 * before the folio position, so the article is already in place when the folio scrolls to it.
	 */
	public void goBackToLastSavedLocation() {

		if (canGoToPreviousReadingPosition()) {
			
			// Popping the top-of-stack is destructive, so throw it away.
			_readingPositions.pop();
			
			// Peek at the new top-of-stack without removing it
			ReadingPosition savedReadingPosition = _readingPositions.peek();
			
			// Set saved article position first
			if (savedReadingPosition.articlePosition != DEFAULT_ARTICLE_POSITION) {
				int articleIndex = savedReadingPosition.folioPosition.getFocusIndex();
				Article article = _folio.getArticles().get(articleIndex);
				
				article.setScrollPosition(savedReadingPosition.articlePosition, this, true);
			}
			
			_folio.setScrollPosition(savedReadingPosition.folioPosition, this, true);
            _navigatedBackSignal.dispatch(null);
		}
	}
		
	/**
	 * The top entry is where the reader is now, so a previous position exists only when there are
	 * two or more entries.
	 */
	public boolean canGoToPreviousReadingPosition() {
		return _readingPositions.size() >= 2;
	}

    public Signal<Void> getNewPositionSavedSignal()
    {
        return _newPositionSavedSignal;
    }

	public SignalFactory.SignalImpl<Void> getNavigatedBackSignal() {
		return _navigatedBackSignal;
	}
}
