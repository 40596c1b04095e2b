/*
 * Supplies FolioArchive instances to the Dagger 1 object graph and fills in their injected fields.
 * attach must run first: it looks up a Binding for each dependency by its fully qualified key,
 * plus the members binding of Operation. getDependencies reports those bindings to the graph. get
 * builds a FolioArchive with the no-argument constructor and calls injectMembers. injectMembers
 * copies each binding's current value into the matching package-visible field, then hands the
 * object to the Operation binding so superclass fields are filled as well.
 */
package com.prilano.sport.library.operation;

import com.prilano.sport.auth.AuthenticationProvider;
import com.prilano.sport.configuration.SettingsService;
import com.prilano.sport.content.MediaPlaybackManager;
import com.prilano.sport.library.model.LibraryModel;
import com.prilano.sport.utils.FileUtils;
import com.prilano.sport.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * {@link Binding} for {@link FolioArchive}
 */
public final class FolioArchive$$InjectAdapter extends Binding<FolioArchive> implements MembersInjector<FolioArchive>, Provider<FolioArchive> {

	private Binding<FileUtils> _fileUtils;

	private Binding<SettingsService> _settingsService;

	private Binding<AuthenticationProvider> _authenticationProvider;

	private Binding<LibraryModel> _libraryModel;

	private Binding<BackgroundExecutor> _executor;

	private Binding<DownloadManager> _downloadManager;

	private Binding<MediaPlaybackManager> _mediaPlaybackManager;

	private Binding<Operation> supertype;

	public FolioArchive$$InjectAdapter() {
		// The first key is the one used to provide instances and the second the one used to inject
		// members. Passing false marks the binding as not a singleton, so each get() builds a new
		// FolioArchive.
		super("com.prilano.sport.library.operation.FolioArchive", "members/com.prilano.sport.library.operation.FolioArchive", false, FolioArchive.class);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void attach(Linker linker) {
		_fileUtils = (Binding<FileUtils>)linker.requestBinding("com.prilano.sport.utils.FileUtils", FolioArchive.class);
		_settingsService = (Binding<SettingsService>)linker.requestBinding("com.prilano.sport.configuration.SettingsService", FolioArchive.class);
		_authenticationProvider = (Binding<AuthenticationProvider>)linker.requestBinding("com.prilano.sport.auth.AuthenticationProvider", FolioArchive.class);
		_libraryModel = (Binding<LibraryModel>)linker.requestBinding("com.prilano.sport.library.model.LibraryModel", FolioArchive.class);
		_executor = (Binding<BackgroundExecutor>)linker.requestBinding("com.prilano.sport.utils.concurrent.BackgroundExecutor", FolioArchive.class);
		_downloadManager = (Binding<DownloadManager>)linker.requestBinding("com.prilano.sport.library.operation.DownloadManager", FolioArchive.class);
		_mediaPlaybackManager = (Binding<MediaPlaybackManager>)linker.requestBinding("com.prilano.sport.content.MediaPlaybackManager", FolioArchive.class);
		// This uses a "members/" key, so Operation is only field-injected here and never
		// constructed; the FolioArchive itself is the object whose inherited fields get filled.
		supertype = (Binding<Operation>)linker.requestBinding("members/com.prilano.sport.library.operation.Operation", FolioArchive.class, false, true);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		// Every binding goes into injectMembersBindings and none into getBindings, because the
		// constructor takes no arguments and all dependencies arrive through fields.
		injectMembersBindings.add(_fileUtils);
		injectMembersBindings.add(_settingsService);
		injectMembersBindings.add(_authenticationProvider);
		injectMembersBindings.add(_libraryModel);
		injectMembersBindings.add(_executor);
		injectMembersBindings.add(_downloadManager);
		injectMembersBindings.add(_mediaPlaybackManager);
		injectMembersBindings.add(supertype);
	}

	@Override
	public FolioArchive get() {
		FolioArchive result = new FolioArchive();
		injectMembers(result);
		return result;
	}

	@Override
	public void injectMembers(FolioArchive object) {
		object._fileUtils = _fileUtils.get();
		object._settingsService = _settingsService.get();
		object._authenticationProvider = _authenticationProvider.get();
		object._libraryModel = _libraryModel.get();
		object._executor = _executor.get();
		object._downloadManager = _downloadManager.get();
		object._mediaPlaybackManager = _mediaPlaybackManager.get();
		// This runs after the FolioArchive fields are set, so the Operation members binding fills
		// the inherited fields last.
		supertype.injectMembers(object);
	}

}
