/*
 * Fills MuPdfLibrary's static _bitmapPool: attach requests the BitmapPool binding from the linker,
 * and inject, which needs attach to have run first, stores that binding's instance in the static
 * field.
 */
package com.prilano.sport.pdf;

import com.prilano.sport.image.BitmapPool;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * This code is generated automatically by Dagger 'compile time' tool: annotation processor.
 */
@SuppressWarnings("all")
public final class MuPdfLibrary$$StaticInjection extends StaticInjection {
  private Binding<BitmapPool> _bitmapPool;

  @Override
  public void attach(Linker linker) {
    _bitmapPool = (Binding<BitmapPool>) linker.requestBinding("com.prilano.sport.image.BitmapPool", MuPdfLibrary.class);
  }

  @Override
  public void inject() {
    MuPdfLibrary._bitmapPool = _bitmapPool.get();
  }
}
