/*
 * Lets the Dagger graph build and populate PdfManager. attach looks up the BackgroundExecutor
 * binding, getDependencies reports it as a members dependency, and get constructs the manager and
 * then injects its field.
 */
package com.prilano.sport.pdf;

import com.prilano.sport.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * This code is generated automatically by Dagger 'compile time' tool: annotation processor.
 */
@SuppressWarnings("all")
public final class PdfManager$$InjectAdapter extends Binding<PdfManager> implements MembersInjector<PdfManager>, Provider<PdfManager> {
  private Binding<BackgroundExecutor> _backgroundExecutor;

  public PdfManager$$InjectAdapter() {
    // The true argument marks the binding as a singleton, matching PdfManager's @Singleton
    // annotation.
    super("com.prilano.sport.pdf.PdfManager", "members/com.prilano.sport.pdf.PdfManager", true, PdfManager.class);
  }

  @Override
  public void attach(Linker linker) {
    _backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("com.prilano.sport.utils.concurrent.BackgroundExecutor", PdfManager.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_backgroundExecutor);
  }

  @Override
  public PdfManager get() {
    PdfManager result = new PdfManager();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(PdfManager object) {
    // This runs after the constructor and the field initializers, so code running during
    // construction does not yet see this executor.
    object._backgroundExecutor = _backgroundExecutor.get();
  }
}
