/*
 * Dagger binding that creates a DirectEntitlementParser through its package-private no-argument
 * constructor and then injects the members it inherits from BaseXmlParser. attach must run before
 * get or injectMembers, since both go through the supertype binding that attach looks up.
 */
package com.prilano.sport.entitlement;

import com.prilano.sport.utils.BaseXmlParser;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger Adapter for class com.prilano.sport.entitlement.DirectEntitlementParser
 */
public final class DirectEntitlementParser$$InjectAdapter extends Binding<DirectEntitlementParser> implements MembersInjector<DirectEntitlementParser>, Provider<DirectEntitlementParser> {

    private Binding<BaseXmlParser> supertype;

    public DirectEntitlementParser$$InjectAdapter() {
        // Registers the provide key and the members key, marks the binding as a singleton, and
        // names the parser class as the one requiring it.
        super("com.prilano.sport.entitlement.DirectEntitlementParser", "members/com.prilano.sport.entitlement.DirectEntitlementParser", true, DirectEntitlementParser.class);
    }

    @Override
    public void attach(Linker linker) {
        // Asks for the members-only binding of BaseXmlParser, so only field injection of the
        // superclass is delegated here, not construction.
        supertype = (Binding<BaseXmlParser>) linker.requestBinding("members/com.prilano.sport.utils.BaseXmlParser", DirectEntitlementParser.class, false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(supertype);
    }

    @Override
    public DirectEntitlementParser get() {
        DirectEntitlementParser result = new DirectEntitlementParser();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(DirectEntitlementParser object) {
        supertype.injectMembers(object);
    }

}
