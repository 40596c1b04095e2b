/*
 * Injects a BaseFolioDownload's dependencies into its fields using Dagger's linker-based bindings.
 * attach asks the Linker for one binding per injected field, keyed by the field type's fully
 * qualified name, and for a members binding of the Operation superclass. getDependencies reports
 * every one of these as an injection dependency so the graph can link and check them.
 * injectMembers copies each binding's value into the matching package-visible field, then hands
 * the same instance to the superclass binding. attach must run before the other two methods,
 * because until then every binding field is null.
 */
package com.prilano.sport.library.operation;

import com.prilano.sport.analytics.TrackerService;
import com.prilano.sport.configuration.SettingsService;
import com.prilano.sport.distribution.DistributionService;
import com.prilano.sport.foliomodel.parser.FolioXmlReader;
import com.prilano.sport.image.BitmapFactory;
import com.prilano.sport.library.preview.FolioPreviewProvider;
import com.prilano.sport.logging.LoggingService;
import com.prilano.sport.utils.AlertUtils;
import com.prilano.sport.utils.FileUtils;
import com.prilano.sport.utils.NetworkUtils;
import com.prilano.sport.utils.NotificationHelper;
import com.prilano.sport.utils.PreferencesService;
import com.prilano.sport.utils.StorageUtils;
import com.prilano.sport.utils.concurrent.BackgroundExecutor;
import com.prilano.sport.utils.factories.StreamFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * This is the adapter to actually inject dependencies into the
 * BaseFolioDownload's members.
 *
 */
public final class BaseFolioDownload$$InjectAdapter extends Binding<BaseFolioDownload> implements
        MembersInjector<BaseFolioDownload> {

    /**
     * Each of these fields holds the Linker's binding for one injected field of BaseFolioDownload;
     * all of them stay null until attach runs.
     */
    private Binding<PersistenceUtils> _persistenceUtils;
    private Binding<OperationFactory> _operationFactory;
    private Binding<DownloadManager> _downloadManager;
    private Binding<DistributionService> _distributionService;
    private Binding<NotificationHelper> _notificationHelper;
    private Binding<BitmapFactory> _bitmapFactory;
    private Binding<TrackerService> _trackerService;
    private Binding<BackgroundExecutor> _executor;
    private Binding<NetworkUtils> _networkUtils;
    private Binding<AlertUtils> _alertUtils;
    private Binding<FileUtils> _fileUtils;
    private Binding<SettingsService> _settingsService;
    private Binding<StreamFactory> _streamFactory;
    private Binding<FolioXmlReader> _folioXmlReader;
    private Binding<StorageUtils> _storageUtils;
    private Binding<LoggingService> _loggingService;
    private Binding<PreferencesService> _preferencesService;
    private Binding<FolioPreviewProvider> _folioPreviewProvider;
    /**
     * Members binding for Operation, used so that the fields Operation declares are injected on
     * the same instance.
     */
    private Binding<Operation> supertype;

    /**
     * Only a members key is given and the provide key is null, so this binding fills the fields of
     * an existing instance but cannot create one; false marks it as not a singleton.
     */
    public BaseFolioDownload$$InjectAdapter() {
        super(null, "members/com.prilano.sport.library.operation.BaseFolioDownload", false,
                BaseFolioDownload.class);
    }

    /**
     * Each request names the dependency by its fully qualified type name, and
     * BaseFolioDownload.class identifies who asked for it; the casts are unchecked because the
     * Linker returns an untyped Binding.
     */
    @Override
    public void attach(Linker linker) {
        this._persistenceUtils = (Binding<PersistenceUtils>) linker
                .requestBinding("com.prilano.sport.library.operation.PersistenceUtils", BaseFolioDownload.class);

        _operationFactory = (Binding<OperationFactory>) linker
                .requestBinding("com.prilano.sport.library.operation.OperationFactory", BaseFolioDownload.class);

        _downloadManager = (Binding<DownloadManager>) linker
                .requestBinding("com.prilano.sport.library.operation.DownloadManager", BaseFolioDownload.class);

        _distributionService = (Binding<DistributionService>) linker
                .requestBinding("com.prilano.sport.distribution.DistributionService", BaseFolioDownload.class);

        _notificationHelper = (Binding<NotificationHelper>) linker
                .requestBinding("com.prilano.sport.utils.NotificationHelper", BaseFolioDownload.class);

        _bitmapFactory = (Binding<BitmapFactory>) linker
                .requestBinding("com.prilano.sport.image.BitmapFactory", BaseFolioDownload.class);

        _trackerService = (Binding<TrackerService>) linker
                .requestBinding("com.prilano.sport.analytics.TrackerService", BaseFolioDownload.class);

        _executor = (Binding<BackgroundExecutor>) linker
                .requestBinding("com.prilano.sport.utils.concurrent.BackgroundExecutor", BaseFolioDownload.class);

        _networkUtils = (Binding<NetworkUtils>) linker
                .requestBinding("com.prilano.sport.utils.NetworkUtils", BaseFolioDownload.class);

        _alertUtils = (Binding<AlertUtils>) linker
                .requestBinding("com.prilano.sport.utils.AlertUtils", BaseFolioDownload.class);

        _fileUtils = (Binding<FileUtils>) linker
                .requestBinding("com.prilano.sport.utils.FileUtils", BaseFolioDownload.class);

        _settingsService = (Binding<SettingsService>) linker
                .requestBinding("com.prilano.sport.configuration.SettingsService", BaseFolioDownload.class);

        _streamFactory = (Binding<StreamFactory>) linker
                .requestBinding("com.prilano.sport.utils.factories.StreamFactory", BaseFolioDownload.class);

        _folioXmlReader = (Binding<FolioXmlReader>) linker
                .requestBinding("com.prilano.sport.foliomodel.parser.FolioXmlReader", BaseFolioDownload.class);

        _storageUtils = (Binding<StorageUtils>) linker
                .requestBinding("com.prilano.sport.utils.StorageUtils", BaseFolioDownload.class);

        _loggingService = (Binding<LoggingService>) linker
                .requestBinding("com.prilano.sport.logging.LoggingService", BaseFolioDownload.class);

        _preferencesService = (Binding<PreferencesService>) linker
                .requestBinding("com.prilano.sport.utils.PreferencesService", BaseFolioDownload.class);

        _folioPreviewProvider = (Binding<FolioPreviewProvider>) linker
                .requestBinding("com.prilano.sport.library.preview.FolioPreviewProvider", BaseFolioDownload.class);

        // The "members/" key asks for Operation's field injector rather than a provider of
        // Operation objects.
        supertype = (Binding<Operation>) linker.requestBinding("members/com.prilano.sport.library.operation.Operation",
                BaseFolioDownload.class, false, true);
    }

    /**
     * Every binding goes into injectBindings and none into getBindings, because these values are
     * only needed when fields are filled and none are needed to construct the object.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectBindings) {
        injectBindings.add(_persistenceUtils);
        injectBindings.add(_operationFactory);
        injectBindings.add(_downloadManager);
        injectBindings.add(_distributionService);
        injectBindings.add(_notificationHelper);
        injectBindings.add(_bitmapFactory);
        injectBindings.add(_trackerService);
        injectBindings.add(_executor);
        injectBindings.add(_networkUtils);
        injectBindings.add(_alertUtils);
        injectBindings.add(_fileUtils);
        injectBindings.add(_settingsService);
        injectBindings.add(_streamFactory);
        injectBindings.add(_folioXmlReader);
        injectBindings.add(_storageUtils);
        injectBindings.add(_loggingService);
        injectBindings.add(_preferencesService);
        injectBindings.add(_folioPreviewProvider);

        injectBindings.add(supertype);
    }

    /**
     * get() is called again for each injected instance, so whether two downloads share a
     * dependency is decided by that binding's own scope. Direct assignment works because the
     * target fields are package-private in this same package.
     */
    @Override
    public void injectMembers(BaseFolioDownload folioDownload) {
        folioDownload._persistenceUtils = _persistenceUtils.get();
        folioDownload._operationFactory = _operationFactory.get();
        folioDownload._downloadManager = _downloadManager.get();
        folioDownload._distributionService = _distributionService.get();
        folioDownload._notificationHelper = _notificationHelper.get();
        folioDownload._bitmapFactory = _bitmapFactory.get();
        folioDownload._trackerService = _trackerService.get();
        folioDownload._executor = _executor.get();
        folioDownload._networkUtils = _networkUtils.get();
        folioDownload._alertUtils = _alertUtils.get();
        folioDownload._fileUtils = _fileUtils.get();
        folioDownload._settingsService = _settingsService.get();
        folioDownload._streamFactory = _streamFactory.get();
        folioDownload._folioXmlReader = _folioXmlReader.get();
        folioDownload._storageUtils = _storageUtils.get();
        folioDownload._loggingService = _loggingService.get();
        folioDownload._preferencesService = _preferencesService.get();
        folioDownload._folioPreviewProvider = _folioPreviewProvider.get();

        // Runs after this class's own fields are assigned, so Operation's fields are filled last.
        supertype.injectMembers(folioDownload);
    }
}
