/*
 * Contract for content views: a lifecycle delegate, a memory estimate for each state, the backing
 * View, and a layer-type setter.
 */
package com.prilano.sport.content;

import android.view.View;

import com.prilano.sport.content.delegates.IContentLifecycle;

public interface IContent {

    IContentLifecycle getLifecycleDelegate();

    int getMemoryEstimate(IContentLifecycle.LifecycleState state);

    View getView();

    boolean setLayerType(final int layerType);

}
