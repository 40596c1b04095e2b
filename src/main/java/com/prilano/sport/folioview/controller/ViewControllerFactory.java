/*
 * Singleton factory that creates the folio view's controllers. The article, article-content and
 * folio controllers are built only from caller arguments. The back-stack manager and HUD
 * controller also receive the injected signal factory, view utils and settings service. Those
 * fields are set by the inject adapter after construction, so the factory must be obtained through
 * injection before those two create methods are used.
 */
package com.prilano.sport.folioview.controller;

import android.app.Activity;
import android.content.Context;

import com.prilano.sport.configuration.SettingsService;
import com.prilano.sport.foliomodel.Dimension;
import com.prilano.sport.model.Article;
import com.prilano.sport.model.Folio;
import com.prilano.sport.signal.SignalFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ViewControllerFactory
{
    @Inject
    SettingsService _settingsService;
    @Inject
    SignalFactory _signalFactory;
    @Inject
    FolioViewUtils _folioViewUtils;

    @Inject
    public ViewControllerFactory()
    {
    }

    /**
     * Passes every argument straight through, so the index and focus distance are trusted as
     * given.
     */
    public ArticleViewController createArticleController(Article article, int index, Context context, int distanceFromFocusArticle, boolean visibleToUser, float scale, Dimension screenSize)
    {
        return new ArticleViewController(article, index, context, distanceFromFocusArticle, visibleToUser, scale, screenSize);
    }

    public ArticleContentViewController createArticleContentController(Article article, Context context, int distanceFromFocusArticle, boolean visibleToUser, float scale, Dimension screenSize)
    {
        return new ArticleContentViewController(article, context, distanceFromFocusArticle, visibleToUser, scale, screenSize);
    }

    public FolioViewController createFolioController(Folio folio, Context context)
    {
        return new FolioViewController(folio, context);
    }

    public FolioBackStackManager createBackStackManager(Folio folio)
    {
        // Shares the factory's single injected SignalFactory and FolioViewUtils with every
        // back-stack manager it creates.
        return new FolioBackStackManager(folio, _signalFactory, _folioViewUtils);
    }

    public HudViewController createHudViewController(Activity activity, Folio folio)
    {
        // The HUD controller is initialised with the folio before it is returned, so callers never
        // see an uninitialised one.
        HudViewController hudViewController = new HudViewController(activity, _settingsService);
        hudViewController.initWithFolio(folio);
        return hudViewController;
    }

}
