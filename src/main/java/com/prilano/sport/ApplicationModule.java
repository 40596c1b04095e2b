/*
 * Supplies the application-wide objects other classes receive by injection: the application under
 * three types, its Resources and object graph, and singletons for the database helper, download
 * manager, animator factory, connectivity service, authentication provider, image loader and
 * scheduled executor. The module annotation also lists the classes the graph may inject and those
 * whose static fields it fills, and marks the module as a library so unused bindings are not
 * reported. Most providers read the stored MainApplication, and the database helper and
 * authentication providers also pull objects from the application's graph, so those must not run
 * before the application exposes that graph.
 */
package com.prilano.sport;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;

import com.adobe.dps.sdk.ViewerSdkService;
import com.adobe.reader.ARApp;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.prilano.sport.analytics.AnalyticsAppStartCloseMonitor;
import com.prilano.sport.analytics.AnalyticsFolioController;
import com.prilano.sport.analytics.AnalyticsOverlayTrackingMonitor;
import com.prilano.sport.analytics.OmnitureTracker;
import com.prilano.sport.analytics.TrackerService;
import com.prilano.sport.analytics.TrackerServiceUtils;
import com.prilano.sport.analytics.overlays.OverlayStartTracker;
import com.prilano.sport.analytics.overlays.OverlayTracker;
import com.prilano.sport.analytics.overlays.VideoOverlayTracker;
import com.prilano.sport.auth.AuthProgressDialogFactory;
import com.prilano.sport.auth.AuthenticationFragment;
import com.prilano.sport.auth.AuthenticationHandler;
import com.prilano.sport.auth.AuthenticationHandlerFactory;
import com.prilano.sport.auth.AuthenticationProvider;
import com.prilano.sport.configuration.SettingsService;
import com.prilano.sport.content.AssetView;
import com.prilano.sport.content.ContentFactory;
import com.prilano.sport.content.CrossfadeView;
import com.prilano.sport.content.HtmlAssetView;
import com.prilano.sport.content.MediaPlaybackManager;
import com.prilano.sport.content.MemoryManager;
import com.prilano.sport.content.RendererFactory;
import com.prilano.sport.content.delegates.ContentLifecycleDelegateFactory;
import com.prilano.sport.content.overlays.AnimatorSetFactory;
import com.prilano.sport.content.overlays.BackgroundAudioService;
import com.prilano.sport.content.overlays.ButtonOverlayView;
import com.prilano.sport.content.overlays.CrossfadeOverlayView;
import com.prilano.sport.content.overlays.CustomVideoControls;
import com.prilano.sport.content.overlays.CustomVideoView;
import com.prilano.sport.content.overlays.FullscreenCustomVideoControls;
import com.prilano.sport.content.overlays.FullscreenVideoActivity;
import com.prilano.sport.content.overlays.ImageOverlayView;
import com.prilano.sport.content.overlays.ImagePanOverlayView;
import com.prilano.sport.content.overlays.ImageSequenceOverlayView;
import com.prilano.sport.content.overlays.MultiStateOverlayView;
import com.prilano.sport.content.overlays.ScrollableFrameOverlayView;
import com.prilano.sport.content.overlays.SlideshowAnimator;
import com.prilano.sport.content.overlays.VideoOverlayView;
import com.prilano.sport.content.overlays.binding.OverlayActionTasks;
import com.prilano.sport.content.overlays.binding.OverlayBindingActionService;
import com.prilano.sport.content.overlays.web.WebOverlayView;
import com.prilano.sport.distribution.DistributionService;
import com.prilano.sport.entitlement.DirectEntitlementParser;
import com.prilano.sport.entitlement.DirectEntitlementService;
import com.prilano.sport.entitlement.EntitlementService;
import com.prilano.sport.entitlement.EntitlementXmlParser;
import com.prilano.sport.foliomodel.parser.FolioXmlReader;
import com.prilano.sport.folioview.FolioActivity;
import com.prilano.sport.folioview.controller.ArticleContentViewController;
import com.prilano.sport.folioview.controller.ArticleViewController;
import com.prilano.sport.folioview.controller.FolioViewController;
import com.prilano.sport.folioview.controller.FolioViewUtils;
import com.prilano.sport.folioview.controller.NavigationController;
import com.prilano.sport.folioview.controller.ViewControllerFactory;
import com.prilano.sport.folioview.model.ContentViewModel;
import com.prilano.sport.folioview.model.FolioViewModel;
import com.prilano.sport.folioview.model.VideoOverlayViewModel;
import com.prilano.sport.folioview.toc.TocListAdapter;
import com.prilano.sport.folioview.toc.TocListItemView;
import com.prilano.sport.folioview.toc.TocListView;
import com.prilano.sport.folioview.view.ArticleInfoView;
import com.prilano.sport.folioview.view.ScrollView2D;
import com.prilano.sport.image.BitmapFactory;
import com.prilano.sport.image.BitmapPool;
import com.prilano.sport.jsapi.AnalyticsApi;
import com.prilano.sport.jsapi.ConfigurationApi;
import com.prilano.sport.jsapi.DeviceApi;
import com.prilano.sport.jsapi.DialogApi;
import com.prilano.sport.jsapi.FolioDataApi;
import com.prilano.sport.jsapi.JsApiMediator;
import com.prilano.sport.jsapi.LibraryApi;
import com.prilano.sport.jsapi.LibraryApiMediator;
import com.prilano.sport.jsapi.ReadingApi;
import com.prilano.sport.jsapi.ReadingApiMediator;
import com.prilano.sport.jsapi.SettingsApi;
import com.prilano.sport.jsapi.TransactionApi;
import com.prilano.sport.library.CoverGridView;
import com.prilano.sport.library.CoverView;
import com.prilano.sport.library.EntitlementBannerView;
import com.prilano.sport.library.FolioOpenController;
import com.prilano.sport.library.HtmlLibraryView;
import com.prilano.sport.library.PreviewCachingStrategyFactory;
import com.prilano.sport.library.model.LibraryModel;
import com.prilano.sport.library.model.LibraryViewModel;
import com.prilano.sport.library.operation.ArticleParse;
import com.prilano.sport.library.operation.BaseFolioDownload;
import com.prilano.sport.library.operation.BaseSectionDownload;
import com.prilano.sport.library.operation.DownloadManager;
import com.prilano.sport.library.operation.FolioArchive;
import com.prilano.sport.library.operation.FolioDownload;
import com.prilano.sport.library.operation.FolioParse;
import com.prilano.sport.library.operation.FolioPurchase;
import com.prilano.sport.library.operation.FolioUpdate;
import com.prilano.sport.library.operation.GetFolioInfo;
import com.prilano.sport.library.operation.LibraryUpdate;
import com.prilano.sport.library.operation.LoadPreview;
import com.prilano.sport.library.operation.OperationFactory;
import com.prilano.sport.library.operation.OperationManager;
import com.prilano.sport.library.operation.PartDownload;
import com.prilano.sport.library.operation.PersistenceUtils;
import com.prilano.sport.library.operation.RegisterReceipt;
import com.prilano.sport.library.operation.SectionDownload;
import com.prilano.sport.library.operation.SectionUpdate;
import com.prilano.sport.library.operation.SignIn;
import com.prilano.sport.library.operation.SignOut;
import com.prilano.sport.library.operation.StackDownloadManager;
import com.prilano.sport.library.operation.Subscribe;
import com.prilano.sport.library.operation.ViewFolio;
import com.prilano.sport.library.preview.FolioPreviewProvider;
import com.prilano.sport.library.preview.FolioPreviewProviderDependencyFactory;
import com.prilano.sport.library.settings.SettingsActivity;
import com.prilano.sport.library.settings.SettingsFragment;
import com.prilano.sport.library.settings.StorageSelectorFragment;
import com.prilano.sport.logging.LoggingService;
import com.prilano.sport.model.Article;
import com.prilano.sport.model.Folio;
import com.prilano.sport.model.FolioFactory;
import com.prilano.sport.model.OtherFolioPart;
import com.prilano.sport.model.Section;
import com.prilano.sport.model.Subscription;
import com.prilano.sport.net.HttpUrlConnectionFactory;
import com.prilano.sport.pdf.MuPdfLibrary;
import com.prilano.sport.pdf.PdfManager;
import com.prilano.sport.persistence.ApplicationOpenHelper;
import com.prilano.sport.persistence.ModelObjectCache;
import com.prilano.sport.persistence.PersistenceManager;
import com.prilano.sport.persistence.UpgradeHelper;
import com.prilano.sport.placeholder.SdcardBrowserActivity;
import com.prilano.sport.purchasing.PurchasingServiceFactory;
import com.prilano.sport.signal.SignalFactory;
import com.prilano.sport.signal.collection.SignalingArrayList;
import com.prilano.sport.signal.collection.SignalingHashMap;
import com.prilano.sport.utils.ActivityLifecycleService;
import com.prilano.sport.utils.AlertUtils;
import com.prilano.sport.utils.BitmapUtils;
import com.prilano.sport.utils.DeviceUtils;
import com.prilano.sport.utils.ExternalIntentHandler;
import com.prilano.sport.utils.FileUtils;
import com.prilano.sport.utils.FolioDescriptorUtils;
import com.prilano.sport.utils.HttpUtils;
import com.prilano.sport.utils.JsonUtils;
import com.prilano.sport.utils.MediaUtils;
import com.prilano.sport.utils.NetworkUtils;
import com.prilano.sport.utils.NotificationHelper;
import com.prilano.sport.utils.PreferencesService;
import com.prilano.sport.utils.RenditionUtils;
import com.prilano.sport.utils.SharedPreferencesFactory;
import com.prilano.sport.utils.StorageLocation;
import com.prilano.sport.utils.StorageLocationFactory;
import com.prilano.sport.utils.concurrent.BackgroundExecutor;
import com.prilano.sport.utils.concurrent.ThreadUtils;
import com.prilano.sport.utils.factories.ScrollerFactory;
import com.prilano.sport.utils.factories.StreamFactory;
import com.prilano.sport.utils.factories.ViewFactory;
import com.prilano.sport.web.WebViewUtils;
import com.prilano.sport.webview.DpsAbstractWebView;
import com.prilano.sport.webview.DpsWebViewClient;
import com.prilano.sport.webview.DpsWebViewGestureListener;
import com.prilano.sport.webview.DpsWebViewJavascriptInterface;
import com.prilano.sport.webview.InAppBrowserFragment;
import com.prilano.sport.webview.JavascriptEventToViewerGesture;

import dagger.ObjectGraph;
import dagger.Provides;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import javax.inject.Singleton;

/**
 * Defines application singletons to be stored in the
 * object graph dependency tree.
 */
@dagger.Module(
        injects = {
                ActivityLifecycleService.class,
                AlertUtils.class,
                AnalyticsAppStartCloseMonitor.class,
                AnalyticsApi.class,
                AnalyticsFolioController.class,
                AnalyticsOverlayTrackingMonitor.class,
                ApplicationOpenHelper.class,
                Article.class,
                ArticleContentViewController.class,
                ArticleInfoView.class,
                ArticleParse.class,
                ArticleViewController.class,
                AssetView.class,
                AuthenticationFragment.class,
                AuthenticationHandler.class,
                AuthenticationHandlerFactory.class,
                AuthProgressDialogFactory.class,
                BackgroundAudioService.class,
                BackgroundExecutor.class,
                BitmapFactory.class,
                BitmapPool.class,
                BitmapUtils.class,
                ButtonOverlayView.class,
                SettingsService.class,
                ContentFactory.class,
                ContentLifecycleDelegateFactory.class,
                ContentViewModel.class,
                CoverGridView.class,
                CoverView.class,
                CrossfadeOverlayView.class,
                CrossfadeView.class,
                CustomVideoControls.class,
                CustomVideoView.class,
                DeviceApi.class,
                ConfigurationApi.class,
                DeviceUtils.class,
                DialogApi.class,
                DirectEntitlementParser.class,
                DirectEntitlementService.class,
                DistributionService.class,
                DpsAbstractWebView.class,
                DpsWebViewClient.class,
                DpsWebViewGestureListener.class,
                DpsWebViewJavascriptInterface.class,
                EntitlementBannerView.class,
                EntitlementService.class,
                EntitlementXmlParser.class,
                ExternalIntentHandler.class,
                FileUtils.class,
                Folio.class,
                FolioActivity.class,
                FolioArchive.class,
                FolioDescriptorUtils.class,
                FolioFactory.class,
                FolioDataApi.class,
                FolioDownload.class,
                FolioOpenController.class,
                FolioParse.class,
                FolioPreviewProvider.class,
                FolioPreviewProviderDependencyFactory.class,
                FolioPurchase.class,
                FolioUpdate.class,
                FolioViewController.class,
                FolioViewModel.class,
                FolioViewUtils.class,
                FolioXmlReader.class,
                GetFolioInfo.class,
                FullscreenCustomVideoControls.class,
                FullscreenVideoActivity.class,
                HtmlLibraryFragment.class,
                HtmlLibraryView.class,
                HtmlAssetView.class,
                HttpUrlConnectionFactory.class,
                HttpUtils.class,
                ImageOverlayView.class,
                ImagePanOverlayView.class,
                ImageSequenceOverlayView.class,
                JavascriptEventToViewerGesture.class,
                JsApiMediator.class,
                JsonUtils.class,
                LibraryActivity.class,
                LibraryApi.class,
                LibraryApiMediator.class,
                LibraryModel.class,
                LibraryUpdate.class,
                LibraryViewModel.class,
                LoadPreview.class,
                LoggingService.class,
                MediaPlaybackManager.class,
                MediaUtils.class,
                MemoryManager.class,
                ModelObjectCache.class,
                MultiStateOverlayView.class,
                NativeLibraryFragment.class,
                NavigationController.class,
                NetworkUtils.class,
                NotificationHelper.class,
                OmnitureTracker.class,
                OperationFactory.class,
                OperationManager.class,
                OtherFolioPart.class,
                OverlayActionTasks.OpenLinkActionTask.class,
                OverlayActionTasks.ParallelActionTask.class,
                OverlayBindingActionService.class,
                OverlayStartTracker.class,
                OverlayTracker.class,
                PartDownload.class,
                PdfManager.class,
                PersistenceManager.class,
                PersistenceUtils.class,
                PreviewCachingStrategyFactory.class,
                PreferencesService.class,
                PurchasingServiceFactory.class,
                ReadingApi.class,
                ReadingApiMediator.class,
                RegisterReceipt.class,
                RendererFactory.class,
                RenditionUtils.class,
                ScrollableFrameOverlayView.class,
                ScrollerFactory.class,
                ScrollView2D.class,
                SdcardBrowserActivity.class,
                ViewerSdkService.SdkBinder.class,
                Section.class,
                SectionDownload.class,
                SectionUpdate.class,
                SettingsActivity.class,
                SettingsApi.class,
                SettingsFragment.class,
                SharedPreferencesFactory.class,
                SignalFactory.class,
                SignIn.class,
                SignOut.class,
                StorageLocation.class,
                StorageLocationFactory.class,
                StorageSelectorFragment.class,
                StorageUtils.class,
                InAppBrowserFragment.class,
                SlideshowAnimator.class,
                StackDownloadManager.class,
                StreamFactory.class,
                Subscription.class,
                Subscribe.class,
                TransactionApi.class,
                ThreadUtils.class,
                TocListAdapter.class,
                TocListView.class,
                TocListItemView.class,
                TrackerService.class,
                TrackerServiceUtils.class,
                UpgradeHelper.class,
                VideoOverlayTracker.class,
                VideoOverlayView.class,
                VideoOverlayViewModel.class,
                ViewControllerFactory.class,
                ViewerSdkService.class,
                ViewFactory.class,
                ViewFolio.class,
                WebOverlayView.class,
                WebViewActivity.class,
                WebViewUtils.class
        },
        staticInjections = {
                BitmapFactory.class,
                FolioViewUtils.class,
                BaseFolioDownload.class,
                BaseSectionDownload.class,
                FolioArchive.class,
                Article.class,
                Folio.class,
                MuPdfLibrary.class,
                OtherFolioPart.class,
                Section.class,
                SignalingHashMap.class,
                SignalingArrayList.class,
                Subscription.class,
                ARApp.class
        },
        library = true)
public class ApplicationModule
{
    // Application object shared by most providers; only the one-argument constructor sets it, and
    // nothing here changes it afterwards.
    private MainApplication _app;
    
    
    // Constructor for building the module with the running application, so providers that read
    // _app have an object to return.
    public ApplicationModule(MainApplication app)
    {
        _app = app;
    }
    
    
    // Leaves _app null; providers that read it then return null or throw a NullPointerException,
    // while the connectivity, animator and executor providers still work because they do not touch
    // it.
    public ApplicationModule()
    {
    }
    
    
    // Not a singleton, yet it returns the same stored object every time, so every Application
    // injection point sees one instance.
    @Provides Application provideApplication()
    {
        return _app;
    }
    
    
    // Same object as provideApplication, exposed under the concrete type for callers that need its
    // own methods such as getApplicationGraph.
    @Provides MainApplication provideMainApplication()
    {
        return _app;
    }
    
    
    // Hands out the application as the Context, so anything injected with Context holds the
    // long-lived application rather than a shorter-lived component.
    @Provides Context provideContext()
    {
        return _app;
    }
    
    
    @Provides ObjectGraph provideGraph()
    {
        // Returns whatever graph the application holds now; since the binding is not cached, a
        // graph replaced on the application is picked up on the next injection.
        return _app.getApplicationGraph();
    }
    
    
    @Provides Resources provideResources()
    {
        // Fetched from the application on each request because the method is not a singleton.
        return _app.getResources();
    }
    
    
    // Singleton, so the helper is fetched from the ORM manager and injected only once per graph.
    @Singleton
    @Provides ApplicationOpenHelper providesApplicationOpenHelper(Context appContext)
    {
        // Registers the helper class with the ORM helper manager before fetching, so the manager
        // creates this class rather than looking one up on its own.
        OpenHelperManager.setOpenHelperClass(ApplicationOpenHelper.class);
        // Returns the manager's helper for this context, creating it on first use.
        ApplicationOpenHelper helper = OpenHelperManager.getHelper(appContext, ApplicationOpenHelper.class);
        // The ORM builds the helper itself, so its @Inject fields stay empty until the application
        // graph fills them here; that graph must already exist when this provider runs.
        _app.getApplicationGraph().inject(helper);
        return helper;
    }
    
    
    @Singleton
    @Provides DownloadManager provideDownloadManager()
    {
        // Builds the download manager around the application object; as a singleton, the graph
        // keeps this first instance for all later requests.
        return new StackDownloadManager(_app);
    }
    
    
    @Singleton
    @Provides AnimatorSetFactory provideAnimatorSetFactory()
    {
        // Plain new instance; the singleton annotation is what makes it shared.
        return new AnimatorSetFactory();
    }
    
    
    @Singleton
    @Provides ConnectivityManager provideConnectivityManager()
    {
        // Uses the static application context instead of _app, so it works even when the module
        // was built without an application; the cast is needed because getSystemService returns
        // Object.
        return (ConnectivityManager) MainApplication.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
    }
    
    // Chooses the authentication backend when first requested; because the result is a singleton,
    // changing that setting later does not switch providers within the same graph.
    @Singleton
    @Provides AuthenticationProvider provideAuthenticationProvider(SettingsService settings)
    {
        // When the settings flag tested here is true the distribution service is used, otherwise
        // the entitlement service.
        if (settings.isAdobeContentViewer())
        {
            // Fetched from the application graph rather than taken as a parameter, so only the
            // chosen service is built; the graph must already exist when this runs.
            return _app.getApplicationGraph().get(DistributionService.class);
        }
        // Default branch, taken whenever the settings flag is false.
        return _app.getApplicationGraph().get(EntitlementService.class);
    }
    
    
    @Singleton
    @Provides ImageLoader provideImageLoader()
    {
        // Static context used both for the loader configuration and to find the cache directory.
        Context context = MainApplication.getAppContext();
        // Images are cached on disc but not in memory, so repeated displays read from storage
        // instead of keeping loaded bitmaps on the heap.
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheOnDisc(true)
                .cacheInMemory(false)
                .build();
        // Loader threads run at Thread.NORM_PRIORITY - 2, that is 5 - 2 = 3, below normal
        // priority; the disc cache has no size limit, and LIFO order serves the most recently
        // queued image first, so newly requested images load before older queued ones.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .defaultDisplayImageOptions(defaultOptions)
                .discCache(new UnlimitedDiscCache(StorageUtils.getIndividualCacheDirectory(context),
                        new Md5FileNameGenerator()
                        {
                            // Cache key ignores the query string
                            @Override public String generate(String imageUri)
                            {
                                // indexOf gives -1 when there is no "?", and the whole URI is
                                // hashed; for img/a.png?w=100 the index is 9, substring(0, 9) is
                                // img/a.png, and that is what the MD5 naming receives, so URIs
                                // that differ only in their query share one cache file.
                                int queryIndex = imageUri.indexOf("?");
                                return super.generate(queryIndex < 0 ? imageUri : imageUri.substring(0, queryIndex));
                            }
                        }))
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .build();
        // Initialises the process-wide ImageLoader instance with this configuration; the singleton
        // binding keeps this to one call per graph.
        ImageLoader.getInstance().init(config);
        // Returns the same global instance that was just initialised, so code calling
        // ImageLoader.getInstance() directly shares it with injected users.
        return ImageLoader.getInstance();
    }
    
    @Singleton
    @Provides ScheduledExecutorService provideScheduledExecutor()
    {
        // Six core threads serve every task scheduled through this one shared pool, and tasks
        // beyond that wait in the queue; the named thread factory labels the threads with
        // ScheduledExecutor so they can be told apart in thread dumps.
        return Executors.newScheduledThreadPool(
                6,
                ThreadUtils.getNamedThreadFactory("ScheduledExecutor"));
    }
}
