package com.prilano.sport.content.delegates;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * Binds this class to the injection context, so it can be instantiated in dependency graphs.
 */
public final class ContentLifecycleDelegateFactory$$InjectAdapter extends Binding<ContentLifecycleDelegateFactory>  implements Provider<ContentLifecycleDelegateFactory> {

    public ContentLifecycleDelegateFactory$$InjectAdapter() {
        super("com.prilano.sport.content.delegates.ContentLifecycleDelegateFactory", "members/com.prilano.sport.content.delegates.ContentLifecycleDelegateFactory", true, ContentLifecycleDelegateFactory.class);
    }

    @Override
    public ContentLifecycleDelegateFactory get() {
        return new ContentLifecycleDelegateFactory();
    }
}
