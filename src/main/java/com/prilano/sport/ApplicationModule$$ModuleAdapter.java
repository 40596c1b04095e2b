/*
 * Lets a Dagger object graph use ApplicationModule through plain method calls. It hands Dagger the
 * classes that may be injected, the classes whose static fields get filled, and one Binding per
 * provider method. Dagger calls newModule when it must build the module itself, then getBindings
 * to register every Binding under its type key. Bindings that need other values resolve them in
 * attach through the Linker and declare them in getDependencies, and each get forwards to the
 * matching provider method on the module instance held by the base adapter. Bindings flagged as
 * singletons are cached by the graph, so their provider runs once per graph; the others run on
 * every request.
 */
package com.prilano.sport;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;

import com.adobe.reader.ARApp;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.prilano.sport.auth.AuthenticationProvider;
import com.prilano.sport.configuration.SettingsService;
import com.prilano.sport.content.overlays.AnimatorSetFactory;
import com.prilano.sport.folioview.controller.FolioViewUtils;
import com.prilano.sport.image.BitmapFactory;
import com.prilano.sport.library.operation.BaseFolioDownload;
import com.prilano.sport.library.operation.BaseSectionDownload;
import com.prilano.sport.library.operation.DownloadManager;
import com.prilano.sport.library.operation.FolioArchive;
import com.prilano.sport.model.Article;
import com.prilano.sport.model.Folio;
import com.prilano.sport.model.OtherFolioPart;
import com.prilano.sport.model.Section;
import com.prilano.sport.model.Subscription;
import com.prilano.sport.pdf.MuPdfLibrary;
import com.prilano.sport.persistence.ApplicationOpenHelper;
import com.prilano.sport.signal.collection.SignalingArrayList;
import com.prilano.sport.signal.collection.SignalingHashMap;

import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.ModuleAdapter;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;

import javax.inject.Provider;

/**
 * Adapter handed to Dagger for ApplicationModule; the inherited module field is the single
 * instance that every nested binding below calls into, so all of them share its state, including
 * the stored application object.
 */
public final class ApplicationModule$$ModuleAdapter extends ModuleAdapter<ApplicationModule> {
  /**
   * Members-injection keys, one per class in the injects list on ApplicationModule; the "members/"
   * prefix marks a request to fill the fields of an object that already exists rather than to
   * construct one, and Dagger checks inject calls and graph validation against these keys.
   */
  private static final String[] INJECTS = { "members/com.prilano.sport.utils.ActivityLifecycleService", "members/com.prilano.sport.utils.AlertUtils", "members/com.prilano.sport.analytics.AnalyticsAppStartCloseMonitor", "members/com.prilano.sport.jsapi.AnalyticsApi", "members/com.prilano.sport.analytics.AnalyticsFolioController", "members/com.prilano.sport.analytics.AnalyticsOverlayTrackingMonitor", "members/com.prilano.sport.persistence.ApplicationOpenHelper", "members/com.prilano.sport.model.Article", "members/com.prilano.sport.folioview.controller.ArticleContentViewController", "members/com.prilano.sport.folioview.view.ArticleInfoView", "members/com.prilano.sport.library.operation.ArticleParse", "members/com.prilano.sport.folioview.controller.ArticleViewController", "members/com.prilano.sport.content.AssetView", "members/com.prilano.sport.auth.AuthenticationFragment", "members/com.prilano.sport.auth.AuthenticationHandler", "members/com.prilano.sport.auth.AuthenticationHandlerFactory", "members/com.prilano.sport.auth.AuthProgressDialogFactory", "members/com.prilano.sport.content.overlays.BackgroundAudioService", "members/com.prilano.sport.utils.concurrent.BackgroundExecutor", "members/com.prilano.sport.image.BitmapFactory", "members/com.prilano.sport.image.BitmapPool", "members/com.prilano.sport.utils.BitmapUtils", "members/com.prilano.sport.content.overlays.ButtonOverlayView", "members/com.prilano.sport.configuration.SettingsService", "members/com.prilano.sport.content.ContentFactory", "members/com.prilano.sport.content.delegates.ContentLifecycleDelegateFactory", "members/com.prilano.sport.folioview.model.ContentViewModel", "members/com.prilano.sport.library.CoverGridView", "members/com.prilano.sport.library.CoverView", "members/com.prilano.sport.content.overlays.CrossfadeOverlayView", "members/com.prilano.sport.content.CrossfadeView", "members/com.prilano.sport.content.overlays.CustomVideoControls", "members/com.prilano.sport.content.overlays.CustomVideoView", "members/com.prilano.sport.jsapi.DeviceApi", "members/com.prilano.sport.jsapi.ConfigurationApi", "members/com.prilano.sport.utils.DeviceUtils", "members/com.prilano.sport.jsapi.DialogApi", "members/com.prilano.sport.entitlement.DirectEntitlementParser", "members/com.prilano.sport.entitlement.DirectEntitlementService", "members/com.prilano.sport.distribution.DistributionService", "members/com.prilano.sport.webview.DpsAbstractWebView", "members/com.prilano.sport.webview.DpsWebViewClient", "members/com.prilano.sport.webview.DpsWebViewGestureListener", "members/com.prilano.sport.webview.DpsWebViewJavascriptInterface", "members/com.prilano.sport.library.EntitlementBannerView", "members/com.prilano.sport.entitlement.EntitlementService", "members/com.prilano.sport.entitlement.EntitlementXmlParser", "members/com.prilano.sport.utils.ExternalIntentHandler", "members/com.prilano.sport.utils.FileUtils", "members/com.prilano.sport.model.Folio", "members/com.prilano.sport.folioview.FolioActivity", "members/com.prilano.sport.library.operation.FolioArchive", "members/com.prilano.sport.utils.FolioDescriptorUtils", "members/com.prilano.sport.model.FolioFactory", "members/com.prilano.sport.jsapi.FolioDataApi", "members/com.prilano.sport.library.operation.FolioDownload", "members/com.prilano.sport.library.FolioOpenController", "members/com.prilano.sport.library.operation.FolioParse", "members/com.prilano.sport.library.preview.FolioPreviewProvider", "members/com.prilano.sport.library.preview.FolioPreviewProviderDependencyFactory", "members/com.prilano.sport.library.operation.FolioPurchase", "members/com.prilano.sport.library.operation.FolioUpdate", "members/com.prilano.sport.folioview.controller.FolioViewController", "members/com.prilano.sport.folioview.model.FolioViewModel", "members/com.prilano.sport.folioview.controller.FolioViewUtils", "members/com.prilano.sport.foliomodel.parser.FolioXmlReader", "members/com.prilano.sport.library.operation.GetFolioInfo", "members/com.prilano.sport.content.overlays.FullscreenCustomVideoControls", "members/com.prilano.sport.content.overlays.FullscreenVideoActivity", "members/com.prilano.sport.HtmlLibraryFragment", "members/com.prilano.sport.library.HtmlLibraryView", "members/com.prilano.sport.content.HtmlAssetView", "members/com.prilano.sport.net.HttpUrlConnectionFactory", "members/com.prilano.sport.utils.HttpUtils", "members/com.prilano.sport.content.overlays.ImageOverlayView", "members/com.prilano.sport.content.overlays.ImagePanOverlayView", "members/com.prilano.sport.content.overlays.ImageSequenceOverlayView", "members/com.prilano.sport.webview.JavascriptEventToViewerGesture", "members/com.prilano.sport.jsapi.JsApiMediator", "members/com.prilano.sport.utils.JsonUtils", "members/com.prilano.sport.LibraryActivity", "members/com.prilano.sport.jsapi.LibraryApi", "members/com.prilano.sport.jsapi.LibraryApiMediator", "members/com.prilano.sport.library.model.LibraryModel", "members/com.prilano.sport.library.operation.LibraryUpdate", "members/com.prilano.sport.library.model.LibraryViewModel", "members/com.prilano.sport.library.operation.LoadPreview", "members/com.prilano.sport.logging.LoggingService", "members/com.prilano.sport.content.MediaPlaybackManager", "members/com.prilano.sport.utils.MediaUtils", "members/com.prilano.sport.content.MemoryManager", "members/com.prilano.sport.persistence.ModelObjectCache", "members/com.prilano.sport.content.overlays.MultiStateOverlayView", "members/com.prilano.sport.NativeLibraryFragment", "members/com.prilano.sport.folioview.controller.NavigationController", "members/com.prilano.sport.utils.NetworkUtils", "members/com.prilano.sport.utils.NotificationHelper", "members/com.prilano.sport.analytics.OmnitureTracker", "members/com.prilano.sport.library.operation.OperationFactory", "members/com.prilano.sport.library.operation.OperationManager", "members/com.prilano.sport.model.OtherFolioPart", "members/com.prilano.sport.content.overlays.binding.OverlayActionTasks$OpenLinkActionTask", "members/com.prilano.sport.content.overlays.binding.OverlayActionTasks$ParallelActionTask", "members/com.prilano.sport.content.overlays.binding.OverlayBindingActionService", "members/com.prilano.sport.analytics.overlays.OverlayStartTracker", "members/com.prilano.sport.analytics.overlays.OverlayTracker", "members/com.prilano.sport.library.operation.PartDownload", "members/com.prilano.sport.pdf.PdfManager", "members/com.prilano.sport.persistence.PersistenceManager", "members/com.prilano.sport.library.operation.PersistenceUtils", "members/com.prilano.sport.library.PreviewCachingStrategyFactory", "members/com.prilano.sport.utils.PreferencesService", "members/com.prilano.sport.purchasing.PurchasingServiceFactory", "members/com.prilano.sport.jsapi.ReadingApi", "members/com.prilano.sport.jsapi.ReadingApiMediator", "members/com.prilano.sport.library.operation.RegisterReceipt", "members/com.prilano.sport.content.RendererFactory", "members/com.prilano.sport.utils.RenditionUtils", "members/com.prilano.sport.content.overlays.ScrollableFrameOverlayView", "members/com.prilano.sport.utils.factories.ScrollerFactory", "members/com.prilano.sport.folioview.view.ScrollView2D", "members/com.prilano.sport.placeholder.SdcardBrowserActivity", "members/com.adobe.dps.sdk.ViewerSdkService$SdkBinder", "members/com.prilano.sport.model.Section", "members/com.prilano.sport.library.operation.SectionDownload", "members/com.prilano.sport.library.operation.SectionUpdate", "members/com.prilano.sport.library.settings.SettingsActivity", "members/com.prilano.sport.jsapi.SettingsApi", "members/com.prilano.sport.library.settings.SettingsFragment", "members/com.prilano.sport.utils.SharedPreferencesFactory", "members/com.prilano.sport.signal.SignalFactory", "members/com.prilano.sport.library.operation.SignIn", "members/com.prilano.sport.library.operation.SignOut", "members/com.prilano.sport.utils.StorageLocation", "members/com.prilano.sport.utils.StorageLocationFactory", "members/com.prilano.sport.library.settings.StorageSelectorFragment", "members/com.nostra13.universalimageloader.utils.StorageUtils", "members/com.prilano.sport.webview.InAppBrowserFragment", "members/com.prilano.sport.content.overlays.SlideshowAnimator", "members/com.prilano.sport.library.operation.StackDownloadManager", "members/com.prilano.sport.utils.factories.StreamFactory", "members/com.prilano.sport.model.Subscription", "members/com.prilano.sport.library.operation.Subscribe", "members/com.prilano.sport.jsapi.TransactionApi", "members/com.prilano.sport.utils.concurrent.ThreadUtils", "members/com.prilano.sport.folioview.toc.TocListAdapter", "members/com.prilano.sport.folioview.toc.TocListView", "members/com.prilano.sport.folioview.toc.TocListItemView", "members/com.prilano.sport.analytics.TrackerService", "members/com.prilano.sport.analytics.TrackerServiceUtils", "members/android.support.v4.util.TimeUtils", "members/com.prilano.sport.persistence.UpgradeHelper", "members/com.prilano.sport.analytics.overlays.VideoOverlayTracker", "members/com.prilano.sport.content.overlays.VideoOverlayView", "members/com.prilano.sport.folioview.model.VideoOverlayViewModel", "members/com.prilano.sport.folioview.controller.ViewControllerFactory", "members/com.adobe.dps.sdk.ViewerSdkService", "members/com.prilano.sport.utils.factories.ViewFactory", "members/com.prilano.sport.library.operation.ViewFolio", "members/com.prilano.sport.content.overlays.web.WebOverlayView", "members/com.prilano.sport.WebViewActivity", "members/com.prilano.sport.web.WebViewUtils" };
  private static final Class<?>[] STATIC_INJECTIONS = { BitmapFactory.class, FolioViewUtils.class, BaseFolioDownload.class, BaseSectionDownload.class, FolioArchive.class, Article.class, Folio.class, MuPdfLibrary.class, OtherFolioPart.class, Section.class, SignalingHashMap.class, SignalingArrayList.class, Subscription.class, ARApp.class };
  /**
   * Empty because the module includes no other modules, so the bindings this adapter offers are
   * only those registered in getBindings.
   */
  private static final Class<?>[] INCLUDES = {  };

  /**
   * Passes the static lists to the base adapter, which Dagger reads when the module is added to a
   * graph; the arrays are shared by every adapter instance.
   */
  public ApplicationModule$$ModuleAdapter() {
    // Arguments in order: entry-point keys, static-injection classes, overrides false (these
    // bindings do not replace others with the same key), includes, complete true (every dependency
    // must resolve inside the graph) and library true (bindings no entry point uses are not
    // reported as unused).
    super(INJECTS, STATIC_INJECTIONS, false, INCLUDES, true, true);
  }

  @Override
  protected ApplicationModule newModule() {
    // Uses the no-argument constructor, so the module built here has a null application field and
    // the providers that read it return null or throw a NullPointerException; a graph that needs
    // them working has to be given a module built with the application instead.
    return new ApplicationModule();
  }

  /**
   * Dagger calls this while assembling the graph and reads the map afterwards; each value is a
   * Binding that serves one key.
   */
  @Override
  public void getBindings(Map<String, Binding<?>> bindings) {
    // Each key is a fully qualified type name, and these are the strings Linker.requestBinding
    // looks up, so a key here must match the requested string exactly or the dependency will not
    // be found.
    bindings.put("android.app.Application", new ProvideApplicationProvidesAdapter(module));
    // Same application object as the key above, registered under the concrete type so callers can
    // reach methods the platform base class lacks.
    bindings.put("com.prilano.sport.MainApplication", new ProvideMainApplicationProvidesAdapter(module));
    // Context resolves to the application object too; this is the binding the
    // ApplicationOpenHelper binding asks for in attach.
    bindings.put("android.content.Context", new ProvideContextProvidesAdapter(module));
    // Lets injected classes receive the graph itself, so they can pull further objects from it at
    // run time.
    bindings.put("dagger.ObjectGraph", new ProvideGraphProvidesAdapter(module));
    bindings.put("android.content.res.Resources", new ProvideResourcesProvidesAdapter(module));
    // Database helper binding; it depends on the Context binding registered above.
    bindings.put("com.prilano.sport.persistence.ApplicationOpenHelper", new ProvidesApplicationOpenHelperProvidesAdapter(module));
    bindings.put("com.prilano.sport.library.operation.DownloadManager", new ProvideDownloadManagerProvidesAdapter(module));
    bindings.put("com.prilano.sport.content.overlays.AnimatorSetFactory", new ProvideAnimatorSetFactoryProvidesAdapter(module));
    bindings.put("android.net.ConnectivityManager", new ProvideConnectivityManagerProvidesAdapter(module));
    // Its SettingsService dependency is not registered in this map; the Linker resolves that key
    // when this binding is attached.
    bindings.put("com.prilano.sport.auth.AuthenticationProvider", new ProvideAuthenticationProviderProvidesAdapter(module));
    bindings.put("com.nostra13.universalimageloader.core.ImageLoader", new ProvideImageLoaderProvidesAdapter(module));
    // Shared executor key; because the binding is a singleton, every injected
    // ScheduledExecutorService is the same pool.
    bindings.put("java.util.concurrent.ScheduledExecutorService", new ProvideScheduledExecutorProvidesAdapter(module));
  }

  /**
   * Binding for ScheduledExecutorService with no dependencies, so it needs no attach or
   * getDependencies step and only forwards get to the module.
   */
  public static final class ProvideScheduledExecutorProvidesAdapter extends Binding<ScheduledExecutorService> implements Provider<ScheduledExecutorService> {
    /**
     * Module instance whose provider method get calls; the same one is passed to every binding
     * from getBindings.
     */
    private final ApplicationModule module;

    public ProvideScheduledExecutorProvidesAdapter(ApplicationModule module) {
      // Super arguments: the provide key, no members key (the graph does not field-inject the
      // returned object), singleton true so the graph caches the first result, and a requiredBy
      // label naming the provider method, used in error messages.
      super("java.util.concurrent.ScheduledExecutorService", null, true, "com.prilano.sport.ApplicationModule.provideScheduledExecutor()");
      this.module = module;
      // Marks the binding as library so graph validation does not flag it when no injection point
      // uses it.
      setLibrary(true);
    }

    @Override
    public ScheduledExecutorService get() {
      // Runs at most once per graph because of the singleton flag, so the thread pool the provider
      // creates is built once and shared.
      return module.provideScheduledExecutor();
    }
  }

  /**
   * Binding for the image loader; like the executor binding it has no dependencies and is cached
   * as a singleton.
   */
  public static final class ProvideImageLoaderProvidesAdapter extends Binding<ImageLoader> implements Provider<ImageLoader> {
    private final ApplicationModule module;

    public ProvideImageLoaderProvidesAdapter(ApplicationModule module) {
      super("com.nostra13.universalimageloader.core.ImageLoader", null, true, "com.prilano.sport.ApplicationModule.provideImageLoader()");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public ImageLoader get() {
      // The provider initialises the process-wide ImageLoader with a new configuration, so caching
      // this binding keeps that initialisation to one call per graph.
      return module.provideImageLoader();
    }
  }

  /**
   * One of two bindings here that depend on another binding: it needs SettingsService before the
   * provider can decide which authentication object to return.
   */
  public static final class ProvideAuthenticationProviderProvidesAdapter extends Binding<AuthenticationProvider> implements Provider<AuthenticationProvider> {
    private final ApplicationModule module;
    /**
     * Set in attach; it stays null until the Linker has attached this binding, so get must not run
     * before linking.
     */
    private Binding<SettingsService> settingsService;

    public ProvideAuthenticationProviderProvidesAdapter(ApplicationModule module) {
      super("com.prilano.sport.auth.AuthenticationProvider", null, true, "com.prilano.sport.ApplicationModule.provideAuthenticationProvider()");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public void attach(Linker linker) {
      // Asks the Linker for the SettingsService binding, naming ApplicationModule as the requirer
      // so a missing binding is reported against it; the unchecked cast is needed because
      // requestBinding returns a wildcard Binding.
      settingsService = (Binding<SettingsService>) linker.requestBinding("com.prilano.sport.configuration.SettingsService", ApplicationModule.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      // Reporting the dependency lets graph validation walk from this binding to SettingsService
      // and detect missing or circular bindings before anything is injected.
      getBindings.add(settingsService);
    }

    @Override
    public AuthenticationProvider get() {
      // Resolves SettingsService through its own binding and passes it to the provider; because
      // this binding is a singleton, the lookup and the provider's choice happen only on the first
      // request.
      return module.provideAuthenticationProvider(settingsService.get());
    }
  }

  /**
   * Binding for the platform connectivity service; singleton, so the service handle is fetched
   * once and reused by every consumer.
   */
  public static final class ProvideConnectivityManagerProvidesAdapter extends Binding<ConnectivityManager> implements Provider<ConnectivityManager> {
    private final ApplicationModule module;

    public ProvideConnectivityManagerProvidesAdapter(ApplicationModule module) {
      // Singleton flag true, so later requests for ConnectivityManager get the cached handle
      // without calling the provider again.
      super("android.net.ConnectivityManager", null, true, "com.prilano.sport.ApplicationModule.provideConnectivityManager()");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public ConnectivityManager get() {
      // Forwards to the provider, which looks the service up through the static application
      // context.
      return module.provideConnectivityManager();
    }
  }

  /**
   * Binding for AnimatorSetFactory; one factory instance is shared by every injection point
   * because the singleton flag is set.
   */
  public static final class ProvideAnimatorSetFactoryProvidesAdapter extends Binding<AnimatorSetFactory> implements Provider<AnimatorSetFactory> {
    private final ApplicationModule module;

    public ProvideAnimatorSetFactoryProvidesAdapter(ApplicationModule module) {
      super("com.prilano.sport.content.overlays.AnimatorSetFactory", null, true, "com.prilano.sport.ApplicationModule.provideAnimatorSetFactory()");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public AnimatorSetFactory get() {
      // The provider only constructs the factory, so the sharing comes entirely from the graph's
      // caching.
      return module.provideAnimatorSetFactory();
    }
  }

  /**
   * Binding for DownloadManager; the module returns a StackDownloadManager, so every consumer of
   * this key shares that one manager and its state.
   */
  public static final class ProvideDownloadManagerProvidesAdapter extends Binding<DownloadManager> implements Provider<DownloadManager> {
    private final ApplicationModule module;

    public ProvideDownloadManagerProvidesAdapter(ApplicationModule module) {
      super("com.prilano.sport.library.operation.DownloadManager", null, true, "com.prilano.sport.ApplicationModule.provideDownloadManager()");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public DownloadManager get() {
      // Called once per graph; later injections receive the cached manager.
      return module.provideDownloadManager();
    }
  }

  /**
   * Binding for the database helper; it depends on Context and is a singleton, so the helper is
   * fetched and members-injected once per graph.
   */
  public static final class ProvidesApplicationOpenHelperProvidesAdapter extends Binding<ApplicationOpenHelper> implements Provider<ApplicationOpenHelper> {
    private final ApplicationModule module;
    /**
     * Filled in attach with the Context binding; the field name only labels it, the key requested
     * decides what is supplied.
     */
    private Binding<Context> appContext;

    public ProvidesApplicationOpenHelperProvidesAdapter(ApplicationModule module) {
      super("com.prilano.sport.persistence.ApplicationOpenHelper", null, true, "com.prilano.sport.ApplicationModule.providesApplicationOpenHelper()");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public void attach(Linker linker) {
      // Requests the Context key, which this module serves with the binding that returns the
      // application object.
      appContext = (Binding<Context>) linker.requestBinding("android.content.Context", ApplicationModule.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      // Declares the Context dependency for validation, matching the request made in attach.
      getBindings.add(appContext);
    }

    @Override
    public ApplicationOpenHelper get() {
      // Passes the resolved Context to the provider, which registers the helper class with the
      // ORM, fetches the helper and injects its fields from the application graph.
      return module.providesApplicationOpenHelper(appContext.get());
    }
  }

  /**
   * Non-singleton binding: each injection calls the provider again, which asks the application for
   * its Resources each time.
   */
  public static final class ProvideResourcesProvidesAdapter extends Binding<Resources> implements Provider<Resources> {
    private final ApplicationModule module;

    public ProvideResourcesProvidesAdapter(ApplicationModule module) {
      // The singleton flag is false here, unlike the bindings above, so the graph does not cache
      // the result.
      super("android.content.res.Resources", null, false, "com.prilano.sport.ApplicationModule.provideResources()");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public Resources get() {
      return module.provideResources();
    }
  }

  /**
   * Binding that hands out the application's own graph, letting injected objects look up further
   * bindings themselves.
   */
  public static final class ProvideGraphProvidesAdapter extends Binding<ObjectGraph> implements Provider<ObjectGraph> {
    private final ApplicationModule module;

    public ProvideGraphProvidesAdapter(ApplicationModule module) {
      // Not cached, so each request reads the graph the application holds at that moment.
      super("dagger.ObjectGraph", null, false, "com.prilano.sport.ApplicationModule.provideGraph()");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public ObjectGraph get() {
      // Forwards to the provider, which reads the graph from the stored application object.
      return module.provideGraph();
    }
  }

  /**
   * Context binding; not cached, but the provider returns the same stored application object on
   * every call, so callers still see one instance.
   */
  public static final class ProvideContextProvidesAdapter extends Binding<Context> implements Provider<Context> {
    private final ApplicationModule module;

    public ProvideContextProvidesAdapter(ApplicationModule module) {
      super("android.content.Context", null, false, "com.prilano.sport.ApplicationModule.provideContext()");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public Context get() {
      return module.provideContext();
    }
  }

  /**
   * MainApplication binding; uncached, yet it yields the same stored object as the Application and
   * Context bindings.
   */
  public static final class ProvideMainApplicationProvidesAdapter extends Binding<MainApplication> implements Provider<MainApplication> {
    private final ApplicationModule module;

    public ProvideMainApplicationProvidesAdapter(ApplicationModule module) {
      // Lets classes receive the concrete application type instead of the platform base class.
      super("com.prilano.sport.MainApplication", null, false, "com.prilano.sport.ApplicationModule.provideMainApplication()");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public MainApplication get() {
      return module.provideMainApplication();
    }
  }

  /**
   * Application binding for code that needs only the platform type; it resolves to the same object
   * as the MainApplication key.
   */
  public static final class ProvideApplicationProvidesAdapter extends Binding<Application> implements Provider<Application> {
    private final ApplicationModule module;

    public ProvideApplicationProvidesAdapter(ApplicationModule module) {
      // Singleton flag false, matching the other bindings that return the stored application.
      super("android.app.Application", null, false, "com.prilano.sport.ApplicationModule.provideApplication()");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public Application get() {
      return module.provideApplication();
    }
  }
}
