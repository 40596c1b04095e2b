/*
 * Answers "folioDataService" requests from JavaScript about the folio currently shown by the
 * injected FolioViewModel. call dispatches on the "method" key. Each handler builds a JSONObject
 * and finishes through sendSuccessUpdate or sendErrorUpdate. Those helpers add status and
 * callbackId, then wrap the object under "update" for the inherited sendUpdate. Article positions
 * come from the folio's and each article's scroll focus index. Page counts and layout policy come
 * from FolioViewUtils.
 */
package com.prilano.sport.jsapi;

import com.prilano.sport.debug.log.DpsLog;
import com.prilano.sport.debug.log.DpsLogCategory;
import com.prilano.sport.foliomodel.LayoutType;
import com.prilano.sport.folioview.controller.FolioViewUtils;
import com.prilano.sport.folioview.model.FolioViewModel;
import com.prilano.sport.model.Article;
import com.prilano.sport.model.Folio;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Folio Data service JS API
 * Service path is <b>folioDataService</b>
 */
@Singleton
public class FolioDataApi extends JsApiService {

    /**
     * Unique identifier to assign to each error message
     */
    private static enum FolioDataError {
        /**
         * The error code sent to JavaScript is the ordinal: NO_VALID_DATA is 0 and
         * ARTICLE_NOT_DOWNLOADED is 1. Reordering these constants changes the codes that scripts
         * receive.
         */
        NO_VALID_DATA("Relative index value is not in range"),
        ARTICLE_NOT_DOWNLOADED("Requested Article is not downloaded");

        String _errorMessage;
        FolioDataError(String errorMessage) {
            _errorMessage = errorMessage;
        }

        /**
         * Returning the message lets sendErrorUpdate use toString directly as "errorMessage".
         */
        @Override
        public String toString() {
            return _errorMessage;
        }
    }

    private FolioViewModel _folioViewModel;
    private FolioViewUtils _folioViewUtils;

    @Inject
    FolioDataApi(final FolioViewModel viewModel, final FolioViewUtils utils) {
        _folioViewModel = viewModel;
        _folioViewUtils = utils;
    }

    @Override
    public String getName() {
        return "folioDataService";
    }

    @Override
    protected JSONObject getInitJson() {
        JSONObject initJson = null;

        try {
            initJson = new JSONObject();
            JSONObject jData = new JSONObject();

            initJson.put("path", getName());

            // With no folio open, "update" is an empty object. When a folio is open, both totals
            // equal the size of its whole article list.
            Folio folio = _folioViewModel.getCurrentFolio();
            if (folio != null) {
                jData.put("totalArticlesInFolio", folio.getArticles().size());
                jData.put("totalArticlesInSection", folio.getArticles().size());
            }
            initJson.put("update", jData);
        } catch (JSONException e) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
            initJson = null;
        }

        return initJson;
    }

    @Override
    protected void call(JsApiAction action) {
        try {
            // A missing "method" throws JSONException, which is only logged below. A missing
            // "callbackId" gives 0 through optInt, so responses then carry callback 0.
            String method = action.data.getString("method");
            int callbackId = action.data.optInt("callbackId");

            Folio folio = _folioViewModel.getCurrentFolio();
            // With no current folio, the request is ignored and no callback is sent.
            if (folio != null) {
                if (method.equals("getTotalArticlesInSection")) {
                    JSONObject jData = new JSONObject();
                    jData.put("totalArticlesInSection", folio.getArticles().size());

                    sendSuccessUpdate(jData, callbackId);
                } else if (method.equals("getArticleMetaData")) {
                    // A missing "relativeIndex" defaults to 0, which selects the current article.
                    sendArticleMetadata(folio, action.data.optInt("relativeIndex"), callbackId);
                } else if (method.equals("getArticlePosition")) {
                    sendCurrentArticlePosition(folio, callbackId);
                } else {
                    DpsLog.w(DpsLogCategory.JS_BRIDGE, "Warning: the method received from javascript is not supported by native viewer: %s", method);
                }
            }
        } catch (JSONException e) {
            DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Method not found on call action");
        }
    }

    /**
     * Sends the current Article's position object to JavaScript
     * @param folio source folio
     * @param callbackId id for successful callback
     */
    private void sendCurrentArticlePosition(Folio folio, int callbackId) throws JSONException {
        JSONObject jData = new JSONObject();
        // The folio's focus index serves as both the folio index and the section index, and it
        // indexes the article list directly.
        int indexInSection = folio.getScrollPosition().getFocusIndex();
        Article curArticle = folio.getArticles().get(indexInSection);

        jData.put("currentIndexInFolio", indexInSection);
        jData.put("currentIndexInSection", indexInSection);
        // The page number is the focus index of the article's own scroll position.
        jData.put("currentPageNumber", curArticle.getScrollPosition().getFocusIndex());
        jData.put("totalPageCount", _folioViewUtils.getCurrentArticleNumberOfPages(curArticle));

        sendSuccessUpdate(jData, callbackId);
    }

    /**
     * Sends the Article metadata of the requested Article to JavaScript
     * @param folio source folio
     * @param relativeIndex relative position from current article  to send data of
     * @param callbackId id for successful / error callback
     */
    private void sendArticleMetadata(Folio folio, int relativeIndex, int callbackId) throws JSONException {
        int curArticleIndex = folio.getScrollPosition().getFocusIndex();
        Article article;
        int destinationArticleIndex;

        // Right-bound folios count backwards. With focus 5 and relativeIndex 1, the destination is
        // 4 for right binding and 6 otherwise.
        if(folio.isRightBinding()) {
            destinationArticleIndex = curArticleIndex - relativeIndex;
        } else {
            destinationArticleIndex = curArticleIndex + relativeIndex;
        }

        // An out-of-range destination gives NO_VALID_DATA. An in-range article whose manifest is
        // not loaded gives ARTICLE_NOT_DOWNLOADED.
        if(destinationArticleIndex >= 0 && destinationArticleIndex < folio.getArticles().size()) {
            article = folio.getArticles().get(destinationArticleIndex);

            if (article.isArticleManifestLoaded()) {
                JSONObject jData = new JSONObject();

                jData.put("title", article.getTitle());
                jData.put("description", article.getDescription());
                jData.put("author", article.getAuthor());
                jData.put("kicker", article.getKicker());
                jData.put("articleTOCPreviewURL", article.getTocThumbnail());
                // This flag is true only when the article's layout policy is HORIZONTAL.
                jData.put("isHorizontalSwipeOnly", _folioViewUtils.getCurrentArticleLayoutPolicy(article) == LayoutType.HORIZONTAL);
                jData.put("hasFreePreview", false);

                sendSuccessUpdate(jData, callbackId);
            } else {
                sendErrorUpdate(callbackId, FolioDataError.ARTICLE_NOT_DOWNLOADED);
            }
        } else {
            sendErrorUpdate(callbackId, FolioDataError.NO_VALID_DATA);
        }
    }

    /**
     * Sends a success update to the JavaScript
     * @param jData result to return to JavaScript
     * @param callbackId id for successful call back
     */
    private void sendSuccessUpdate(JSONObject jData, int callbackId) throws JSONException {
        JSONObject jParamData = new JSONObject();

        // Status 1 and callbackId are written into the caller's own jData, which is then nested
        // under "update".
        jData.put("status", 1);
        jData.put("callbackId", callbackId);
        jParamData.put("update", jData);

        sendUpdate(jParamData);
    }

    /**
     * Sends an error update to the JavaScript
     * @param callbackId id for error callback
     */
    private void sendErrorUpdate(int callbackId, FolioDataError errorType) throws JSONException {
        JSONObject jParamData = new JSONObject();

        JSONObject jData = new JSONObject();
        // Errors carry status 0 plus the enum's ordinal and message, again nested under "update".
        jData.put("status", 0);
        jData.put("callbackId", callbackId);
        jData.put("errorCode", errorType.ordinal());
        jData.put("errorMessage", errorType.toString());
        jParamData.put("update", jData);

        sendUpdate(jParamData);
    }
}
