/*
 * Dagger binding that creates BitmapFactory instances and fills their six injected fields. The
 * linker calls attach first, which resolves one binding per dependency. getDependencies then
 * reports those bindings for graph validation, and get or injectMembers copies each resolved value
 * into the matching field. If injectMembers runs before attach, the binding fields are still null
 * and it throws a NullPointerException.
 */
package com.prilano.sport.image;

import com.prilano.sport.configuration.SettingsService;
import com.prilano.sport.content.MemoryManager;
import com.prilano.sport.folioview.model.FolioViewModel;
import com.prilano.sport.utils.BitmapUtils;
import com.prilano.sport.utils.FileUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class BitmapFactory$$InjectAdapter extends Binding<BitmapFactory> implements MembersInjector<BitmapFactory>, Provider<BitmapFactory>
{

	private Binding<FileUtils> _fileUtils;
	private Binding<SettingsService> _settingService;
	private Binding<BitmapUtils> _bitmapUtils;
	private Binding<BitmapPool> _bitmapPool;
	private Binding<FolioViewModel> _model;
	private Binding<MemoryManager> _memoryManager;

	/**
	 *  Constructor
	 */
	public BitmapFactory$$InjectAdapter()
	{
		// The arguments are the provider key, the members-injection key, true to mark the binding
		// as a singleton (matching BitmapFactory's @Singleton), and the class that requires it.
		super("com.prilano.sport.image.BitmapFactory", "members/com.prilano.sport.image.BitmapFactory", true, BitmapFactory.class);
	}

	/* (non-Javadoc)
	 * @see dagger.internal.Binding#attach(dagger.internal.Linker)
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void attach(Linker linker)
	{
		// Each binding is looked up by the dependency's fully qualified class name, with
		// BitmapFactory named as the requirer.
		_fileUtils = (Binding<FileUtils>) linker.requestBinding("com.prilano.sport.utils.FileUtils", BitmapFactory.class);
		_settingService = (Binding<SettingsService>) linker.requestBinding("com.prilano.sport.configuration.SettingsService", BitmapFactory.class);
		_bitmapUtils = (Binding<BitmapUtils>) linker.requestBinding("com.prilano.sport.utils.BitmapUtils", BitmapFactory.class);
		_bitmapPool = (Binding<BitmapPool>) linker.requestBinding("com.prilano.sport.image.BitmapPool", BitmapFactory.class);
		_model = (Binding<FolioViewModel>) linker.requestBinding("com.prilano.sport.folioview.model.FolioViewModel", BitmapFactory.class);
		_memoryManager = (Binding<MemoryManager>) linker.requestBinding("com.prilano.sport.content.MemoryManager", BitmapFactory.class);
	}

	/* (non-Javadoc)
	 * @see dagger.internal.Binding#getDependencies(java.util.Set, java.util.Set)
	 */
	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
	{
		// All six go into the members set and none into getBindings, because the no-arg
		// constructor takes no injected parameters.
		injectMembersBindings.add(_fileUtils);
		injectMembersBindings.add(_settingService);
		injectMembersBindings.add(_bitmapUtils);
		injectMembersBindings.add(_bitmapPool);
		injectMembersBindings.add(_model);
		injectMembersBindings.add(_memoryManager);
	}

	/* (non-Javadoc)
	 * @see javax.inject.Provider#get()
	 */
	@Override
	public BitmapFactory get()
	{
		// Construction and field injection are separate steps, so the fields are set only after
		// the constructor returns.
		BitmapFactory result = new BitmapFactory();
		injectMembers(result);
		return result;
	}

	/* (non-Javadoc)
	 * @see dagger.MembersInjector#injectMembers(Object)
	 */
	@Override
	public void injectMembers(BitmapFactory object)
	{
		object._fileUtils = _fileUtils.get();
		object._settingService = _settingService.get();
		object._bitmapUtils = _bitmapUtils.get();
		object._bitmapPool = _bitmapPool.get();
		object._model = _model.get();
		object._memoryManager = _memoryManager.get();
	}
}
