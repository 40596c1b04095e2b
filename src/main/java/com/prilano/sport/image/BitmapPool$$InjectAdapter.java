package com.prilano.sport.image;

import com.prilano.sport.utils.BitmapUtils;
import com.prilano.sport.utils.DeviceUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code dagger.internal.Binding} implementation which injects the declared members of {@code
 * BitmapPool.class}.
 */
public final class BitmapPool$$InjectAdapter extends Binding<BitmapPool>
    implements MembersInjector<BitmapPool>, Provider<BitmapPool> {
  /**
   * Bindings are null until attach() runs; get() and injectMembers() need it first.
   */
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<BitmapUtils> _bitmapUtils;

  public BitmapPool$$InjectAdapter() {
    super("com.prilano.sport.image.BitmapPool", "members/com.prilano.sport.image.BitmapPool", true, BitmapPool.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  public void attach(Linker linker) {
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.prilano.sport.utils.DeviceUtils", BitmapPool.class);
    _bitmapUtils = (Binding<BitmapUtils>) linker.requestBinding("com.prilano.sport.utils.BitmapUtils", BitmapPool.class);
  }

  /**
   * Used internally to obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_bitmapUtils);
  }

  /**
   * The constructor also injects itself through the application graph, so these fields are set
   * twice.
   */
  @Override
  public BitmapPool get() {
    BitmapPool result = new BitmapPool();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(BitmapPool object) {
    // Overwrites the values the constructor injected; the DeviceUtils limits were already read
    // before this.
    object._deviceUtils = _deviceUtils.get();
    object._bitmapUtils = _bitmapUtils.get();
  }
}
