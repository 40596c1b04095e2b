package com.prilano.sport.analytics;

import com.prilano.sport.content.HtmlAssetView;
import com.prilano.sport.content.IContent;
import com.prilano.sport.debug.log.DpsLog;
import com.prilano.sport.debug.log.DpsLogCategory;
import com.prilano.sport.folioview.controller.FolioViewUtils;
import com.prilano.sport.model.Article;
import com.prilano.sport.model.Folio;
import com.prilano.sport.model.ScrollPosition;

import java.util.BitSet;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AnalyticsFolioController
{
    @Inject
    TrackerService _trackerService;

    @Inject
    FolioViewUtils _folioViewUtils;

    /**
     * -1 means no article or screen is tracked yet, so the first real index counts as a change.
     */
    private int _currentStackIndex = -1;

    private int _currentScreenIndex = -1;

    private Article _currentArticle = null;

    // This bitset represents the pages viewed for this article
    private BitSet _pagesViewedForCurrentArticle = null;

    // The number of pages in the article
    private int _currentArticleNumberOfPages = Integer.MAX_VALUE;

    // Reference to the HtmlAssetView whose height we need to check for the end of article
    private HtmlAssetView _htmlView = null;

    // Height of the html asset view
    private int _htmlViewHeight = 0;

    private String _folioId = null;

    //Reset the state variables:
    private void clearCurrentPosition()
    {
        // Null everything to make sure we are consistent
        _folioId = null;
        _currentStackIndex = -1;
        _currentScreenIndex = -1;
        _currentArticle = null;
        _pagesViewedForCurrentArticle = null;
        _currentArticleNumberOfPages = Integer.MAX_VALUE;
        _htmlViewHeight = 0;
        if(_htmlView != null)
        {
            _htmlView.detachAnalyticsContentTracker();
        }
        _htmlView = null;//make sure old reference is cleared
    }

    private void updateFolioInformation(Folio folio)
    {
        // Check if analytics data pertains to the current folio being displayed
        if (_folioId == null || !_folioId.equals(folio.getId()))
        {
            // The folio Id is different than the previous instance.
            // This handles the folio turn case
            clearCurrentPosition();

            // Reference the new folio Id for the current position.
            _folioId = folio.getId();

            // set the folio id for the tracker service.
            // In the tracker side, it will cache the folio data.
            _trackerService.setFolio(_folioId, folio.getIssueId(),
                    PurchaseType.getPurchaseType(folio.getDownloadEntitlementType()),
                    folio.getSubscriberId(), folio.getSubscriberType(), folio.getSupportedOrientations());
        }
    }

    public void updateAnalyticsContentInformation(Article article, boolean isHtmlFolio, IContent hostObject)
    {
        Folio folio = article.getFolio();

        // First Check if analytics data pertains to the current folio being displayed
        updateFolioInformation(folio);

        // Get the article index from the article
        int articleIndex = article.getIndex();

        // Check if the article index from the folio parameter is the current position.
        // Otherwise, do nothing. (this handles the case where the article load process
        // has not yet been committed by the folio manager. In this case, it is better to
        // do nothing or wait for the finalized article index)
        // It might also handle the smooth-scroll lazy touch case since the article index
        // is not updated in that case immediately.
        if (articleIndex == folio.getScrollPosition().getFocusIndex())
        {
            // Have we changed article?
            boolean hasArticleChanged = _currentStackIndex != articleIndex;

            if (hasArticleChanged)
            {
                updateArticleInformation(articleIndex, isHtmlFolio, hostObject, article, folio);
            }

            updatePageInformation(hasArticleChanged, isHtmlFolio, folio);
        }
    }

    private void updateArticleInformation(int articleIndex, boolean isHtmlFolio, IContent hostObject, Article article, Folio folio)
    {
        if(_htmlView != null)
        {
            _htmlView.detachAnalyticsContentTracker();
        }

        // At this point protected type updates are done
        // This will reset the screen index automatically and page view
        _trackerService.setArticleInformation(article.getTitle(), article.isAdvertisement(), articleIndex,
                _folioViewUtils.getCurrentArticleLayoutPolicy(article));

        // Change the article information metadata
        _currentStackIndex = articleIndex;
        _currentArticle = article;

        // Compute again the number of pages for the article
        if(isHtmlFolio)
        {
            processHtmlArticle(hostObject);
        }
        else
        {
            _htmlView = null;//make sure old reference is cleared, safety precaution
            // Compute the number of pages as a safety precaution
            _currentArticleNumberOfPages = _folioViewUtils.getCurrentArticleNumberOfPages(_currentArticle);
        }

        // Check for the end of article - cannot precompute amount as the page attach might not have happened yet
        _pagesViewedForCurrentArticle = _currentArticle.getPagesViewed();
        if (_pagesViewedForCurrentArticle == null)
        {
            // Should never get here
            DpsLog.e(DpsLogCategory.ANALYTICS, "[Get Pages Viewed] Pages viewed bitset is null!");
        }
    }

    private void processHtmlArticle(IContent hostObject)
    {
        // Get the height of the html view.
        if (hostObject instanceof HtmlAssetView)
        {
            _htmlView = (HtmlAssetView) hostObject;

            int contentHeight = _htmlView.getContentHeight();

            _htmlViewHeight = _htmlView.getHeight();

            // An unknown size keeps the page count at MAX_VALUE. A zero height makes
            // markPageViewedForHtmlContent return early.
            if(contentHeight <= 0 || _htmlViewHeight <= 0)
            {
                _currentArticleNumberOfPages = Integer.MAX_VALUE;
                _htmlViewHeight = 0;
            }
            else
            {
                // Example: content 2500 and view 1000 gives 3 pages.
                _currentArticleNumberOfPages = (int) Math.ceil(contentHeight / (double) _htmlViewHeight);
            }

            // Register the article view to the tracker
            // and it will be auto-detached once the article changes.
            _htmlView.setAnalyticsContentTracker(this, contentHeight <= 0);
        }
        else
        {
            DpsLog.e(DpsLogCategory.ANALYTICS, "Article %d expected to be an HTML article, but the content was not HtmlAssetView!", _currentStackIndex);
            _htmlView = null;//make sure old reference is cleared, safety precaution
        }
    }

    public void htmlContentHeightUpdated(int htmlContentHeight, int htmlViewHeight)
    {
        _htmlViewHeight = htmlViewHeight;

        // Recalculates the number of pages
        _currentArticleNumberOfPages = (int) Math.ceil(htmlContentHeight / (double) _htmlViewHeight);

        // sync call to mark page view position properly
        markPageViewedForHtmlContent(_htmlView.getScrollY());
    }

    public void markPageViewedForHtmlContent(int scrollYPosition)
    {
        if (_htmlViewHeight == 0)
        {
            return;
        }

        // Compute the current article index
        // Used for mark page viewed
        float pagePosition = (float) scrollYPosition / _htmlViewHeight;
        // Rounds to the nearest page. Example: scroll 1600 with height 1000 gives
        // 1.6, which marks page 2.
        int nearestPageIndex = Math.round(pagePosition);

        if (nearestPageIndex <= _currentArticleNumberOfPages - 1)
        {
            // Call mark page viewed for the rounded article index
            markPageViewed(nearestPageIndex);

            // If we are crossing the boundary of the last element, is will not be considered in the current options
            // passes
            if (pagePosition > nearestPageIndex && Math.ceil(pagePosition) == _currentArticleNumberOfPages - 1)
            {
                markPageViewed(_currentArticleNumberOfPages - 1);
            }
        }
    }

    private void updatePageInformation(boolean hasArticleChanged, boolean isHtmlFolio, Folio folio)
    {
        // Check the scroll position via index
        boolean isSmoothScrolling = _folioViewUtils.isCurrentArticleSmoothscrolling(_currentArticle);

        // Retrieve the current screen index, since we assume that the article index we are workign with
        // is the current one being displayed by the folio view manager.
        ScrollPosition folioScrollPosition = _currentArticle.getScrollPosition();

        int screenIndex = 0;
        if (!isSmoothScrolling)
        {
            screenIndex = folioScrollPosition.getFocusIndex();
        }

        if (hasArticleChanged || _currentScreenIndex != screenIndex)
        {
            // Call to set the last index for the client side so we do no produce
            // any artifact in the case of repetition of screen view events.
            // This should be done BEFORE marking the page  viewed since math will not
            // be correct and flag an end of article even though we have not scrolled
            // We process this even if it is an html browser view
            _trackerService.trackFolioContentView(screenIndex);

            // Update the last screen index.
            _currentScreenIndex = screenIndex;
        }

        if (isHtmlFolio)
        {
            if(_htmlView != null)
            {
                markPageViewedForHtmlContent(_htmlView.getScrollY());
            }
        }
        else
        {
            // Call mark page viewed for the scroll position focus index
            markPageViewed(folioScrollPosition.getFocusIndex());

            // If smoothscrolling check the last article index also to
            // make a last check for eoa for the content since focus
            // position will not move at all.
            if (isSmoothScrolling)

            {
                // The focus index does not move during smooth scroll, so reaching the last index
                // counts as viewing the last page.
                if (folioScrollPosition.getLastIndex() == _currentArticleNumberOfPages - 1)
                {
                    markPageViewed(_currentArticleNumberOfPages - 1);
                }
            }
        }
    }

    /**
     * Mark a page as viewed for the current article.
     *
     * @param index index of the element to be marked as read
     */
    private void markPageViewed(int index)
    {
        // Check for the end of article - cannot precompute amount as the page attach might not have happened yet
        if (_pagesViewedForCurrentArticle == null)
        {
            DpsLog.e(DpsLogCategory.ANALYTICS, "Pages viewed bitset is null!");
        }
        else if (!_pagesViewedForCurrentArticle.get(index))
        {
            // Flag if we need to send the tracking event.
            _pagesViewedForCurrentArticle.set(index);
            _currentArticle.pagesViewedWasModified();
            trackEndOfArticleIfNecessary();
        }
    }

    private void trackEndOfArticleIfNecessary()
    {
        // The following call will check if the article has been fully viewed
        if (_pagesViewedForCurrentArticle == null)
        {
            // Should never get here
            DpsLog.e(DpsLogCategory.ANALYTICS, "[End of Article] Pages viewed bitset is null!");
        }
        else if (_pagesViewedForCurrentArticle.nextClearBit(0) >= _currentArticleNumberOfPages)
        {
            _trackerService.trackFolioEndOfArticleReached();
        }
    }

    /**
     * Call this method to reset the folio analytics controller settings
     */
    public void notifyOfRemovingFolio()
    {
        // Keeps the state across a rotation, where the folio view is rebuilt for the same content.
        if (!_trackerService.isFolioActivityRecreatedDueToChangingConfiguration())
        {
            DpsLog.d(DpsLogCategory.ANALYTICS, "Clearing current article information as folio view is exited.");
            //This will reset the enclosed state variables
            clearCurrentPosition();
        }
    }
}
