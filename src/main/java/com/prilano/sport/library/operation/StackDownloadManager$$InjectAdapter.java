/*
 * Binds StackDownloadManager into a Dagger 1 object graph. attach() must run first: it resolves
 * the Context needed by the constructor and the six services written into package-private fields.
 * get() builds a manager from the resolved Context and then fills those fields through
 * injectMembers(). getDependencies() reports which bindings feed construction and which feed field
 * injection, so the linker can check that every one of them is present.
 */
package com.prilano.sport.library.operation;

import android.content.Context;

import com.prilano.sport.configuration.SettingsService;
import com.prilano.sport.image.BitmapFactory;
import com.prilano.sport.library.FolioOpenController;
import com.prilano.sport.library.preview.FolioPreviewProvider;
import com.prilano.sport.utils.NotificationHelper;
import com.prilano.sport.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class StackDownloadManager$$InjectAdapter extends Binding<StackDownloadManager>
  implements MembersInjector<StackDownloadManager>, Provider<StackDownloadManager> {
  private Binding<Context> contextBinding;
  private Binding<BackgroundExecutor> executorBinding;
  private Binding<FolioOpenController> folioOpenControllerBinding;
  private Binding<NotificationHelper> notificationHelperBinding;
  private Binding<FolioPreviewProvider> folioPreviewProviderBinding;
  private Binding<BitmapFactory> bitmapFactoryBinding;
  private Binding<SettingsService> settingsServiceBinding;

  public StackDownloadManager$$InjectAdapter() {
    // The first key is used to provide instances and the second to inject members into existing
    // ones; the false flag marks the binding as not a singleton, so each get() call constructs a
    // new manager.
    super("com.prilano.sport.library.operation.StackDownloadManager", "members/com.prilano.sport.library.operation.StackDownloadManager", false, StackDownloadManager.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each request is keyed by the fully qualified type name and names StackDownloadManager as the
    // requester, so a missing binding is reported against this class.
    contextBinding = (Binding<Context>) linker.requestBinding("android.content.Context", StackDownloadManager.class);
    executorBinding = (Binding<BackgroundExecutor>) linker.requestBinding("com.prilano.sport.utils.concurrent.BackgroundExecutor", StackDownloadManager.class);
    folioOpenControllerBinding = (Binding<FolioOpenController>) linker.requestBinding("com.prilano.sport.library.FolioOpenController", StackDownloadManager.class);
    notificationHelperBinding = (Binding<NotificationHelper>) linker.requestBinding("com.prilano.sport.utils.NotificationHelper", StackDownloadManager.class);
    folioPreviewProviderBinding = (Binding<FolioPreviewProvider>) linker.requestBinding("com.prilano.sport.library.preview.FolioPreviewProvider", StackDownloadManager.class);
    bitmapFactoryBinding = (Binding<BitmapFactory>) linker.requestBinding("com.prilano.sport.image.BitmapFactory", StackDownloadManager.class);
    settingsServiceBinding = (Binding<SettingsService>) linker.requestBinding("com.prilano.sport.configuration.SettingsService", StackDownloadManager.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only the Context goes into the first set because it is the sole constructor argument; the
    // rest are field dependencies and are reported as members bindings.
    getBindings.add(contextBinding);
    injectMembersBindings.add(executorBinding);
    injectMembersBindings.add(folioOpenControllerBinding);
    injectMembersBindings.add(notificationHelperBinding);
    injectMembersBindings.add(folioPreviewProviderBinding);
    injectMembersBindings.add(bitmapFactoryBinding);
    injectMembersBindings.add(settingsServiceBinding);
  }

  @Override
  public StackDownloadManager get() {
    // The order matters: construction needs only the Context, and the field values are assigned
    // afterwards, overwriting whatever the constructor may already have set.
    StackDownloadManager result = new StackDownloadManager(contextBinding.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(StackDownloadManager object) {
    // Each binding's get() is called once per injection, and the result is written straight into
    // the matching field of the given instance.
    object._executor = executorBinding.get();
    object._folioOpenController = folioOpenControllerBinding.get();
    object._notificationHelper = notificationHelperBinding.get();
    object._folioPreviewProvider = folioPreviewProviderBinding.get();
    object._bitmapFactory = bitmapFactoryBinding.get();
    object._settingsService = settingsServiceBinding.get();
  }
}
