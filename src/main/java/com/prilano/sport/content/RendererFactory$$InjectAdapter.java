/*
 * Lets Dagger's runtime linker build the RendererFactory. attach resolves one binding for the
 * constructor's executor and one for each injectable field, and getDependencies reports them to
 * the graph. get then constructs the factory and fills its fields. attach must run before get or
 * injectMembers, because the binding fields stay null until it does.
 */
package com.prilano.sport.content;

import com.prilano.sport.folioview.controller.FolioViewUtils;
import com.prilano.sport.image.BitmapFactory;
import com.prilano.sport.pdf.PdfManager;
import com.prilano.sport.utils.FileUtils;
import com.prilano.sport.utils.concurrent.BackgroundExecutor;
import com.prilano.sport.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger binding that constructs and injects {@link RendererFactory}.
 */
public final class RendererFactory$$InjectAdapter extends Binding<RendererFactory> implements Provider<RendererFactory>, MembersInjector<RendererFactory> {
  private Binding<BackgroundExecutor> parameter_executor;
  private Binding<PdfManager> field__pdfManager;
  private Binding<FolioViewUtils> field__folioViewUtils;
  private Binding<BitmapFactory> field__bitmapFactory;
  private Binding<ThreadUtils> field__threadUtils;
  private Binding<FileUtils> field__fileUtils;

  public RendererFactory$$InjectAdapter() {
    // The provider is keyed by the class name and the members binding by the "members/" prefixed
    // name. The true flag marks the binding as a singleton, which matches the @Singleton
    // annotation on RendererFactory.
    super("com.prilano.sport.content.RendererFactory", "members/com.prilano.sport.content.RendererFactory", true, RendererFactory.class);
  }

  /**
   * Links injected dependencies to their providers.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    // Each request names RendererFactory as the class that needs the binding, so a key that cannot
    // be resolved is reported against it.
    parameter_executor = (Binding<BackgroundExecutor>)linker.requestBinding("com.prilano.sport.utils.concurrent.BackgroundExecutor", RendererFactory.class);
    field__pdfManager = (Binding<PdfManager>)linker.requestBinding("com.prilano.sport.pdf.PdfManager", RendererFactory.class);
    field__folioViewUtils = (Binding<FolioViewUtils>)linker.requestBinding("com.prilano.sport.folioview.controller.FolioViewUtils", RendererFactory.class);
    field__bitmapFactory = (Binding<BitmapFactory>)linker.requestBinding("com.prilano.sport.image.BitmapFactory", RendererFactory.class);
    field__threadUtils = (Binding<ThreadUtils>)linker.requestBinding("com.prilano.sport.utils.concurrent.ThreadUtils", RendererFactory.class);
    field__fileUtils = (Binding<FileUtils>)linker.requestBinding("com.prilano.sport.utils.FileUtils", RendererFactory.class);
  }

  /**
   * Adds the dependencies of this binding to {@code getBindings}.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // The executor goes into getBindings because construction needs it. The field bindings go into
    // injectMembersBindings because only member injection needs them.
    getBindings.add(parameter_executor);
    injectMembersBindings.add(field__pdfManager);
    injectMembersBindings.add(field__folioViewUtils);
    injectMembersBindings.add(field__bitmapFactory);
    injectMembersBindings.add(field__threadUtils);
    injectMembersBindings.add(field__fileUtils);
  }

  /**
   * Constructs a new {@link RendererFactory} and injects its members.
   */
  @Override public RendererFactory get() {
    // The constructor gets only the executor, so the injected fields are still null while it
    // builds the schedulers. injectMembers fills them before the instance is returned.
    RendererFactory result = new RendererFactory(parameter_executor.get());
    injectMembers(result);
    return result;
  }

  /**
   * Sets the injectable fields of the given instance.
   */
  @Override public void injectMembers(RendererFactory object) {
    // Writes straight to package-private fields, which works because this adapter is in the same
    // package as RendererFactory.
    object._pdfManager = field__pdfManager.get();
    object._folioViewUtils = field__folioViewUtils.get();
    object._bitmapFactory = field__bitmapFactory.get();
    object._threadUtils = field__threadUtils.get();
    object._fileUtils = field__fileUtils.get();
  }
}
