/*
 * Dagger binding that builds SdcardBrowserActivity instances and fills their injected fields.
 * attach must run first, because it resolves the three dependency bindings through the linker, and
 * get and injectMembers read from them. injectMembers sets the activity's two fields, then hands
 * the same object to the DpsActivity members binding so the superclass fields are filled as well.
 */
package com.prilano.sport.placeholder;

import com.prilano.sport.analytics.TrackerService;
import com.prilano.sport.library.FolioOpenController;
import com.prilano.sport.utils.DpsActivity;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger provider/injector for SdcardBrowserActivity 
 */
    public final class SdcardBrowserActivity$$InjectAdapter extends Binding<SdcardBrowserActivity> implements Provider<SdcardBrowserActivity>, MembersInjector<SdcardBrowserActivity> {
        private Binding<TrackerService> _trackerService;
        private Binding<FolioOpenController> _folioOpenController;
        /**
         * Requested under the "members/" key, so it only injects the superclass fields on an
         * existing object and never constructs one.
         */
        private Binding<DpsActivity> supertype;

        public SdcardBrowserActivity$$InjectAdapter() {
            // The false flag marks the binding as not a singleton, so each get call builds a new
            // activity.
            super("com.prilano.sport.placeholder.SdcardBrowserActivity", "members/com.prilano.sport.placeholder.SdcardBrowserActivity", false, SdcardBrowserActivity.class);
        }
        @Override
        public void attach(Linker linker) {
            _trackerService = (Binding<TrackerService>) linker.requestBinding("com.prilano.sport.analytics.TrackerService", SdcardBrowserActivity.class);
            _folioOpenController = (Binding<FolioOpenController>) linker.requestBinding("com.prilano.sport.library.FolioOpenController", SdcardBrowserActivity.class);
            supertype = (Binding<DpsActivity>) linker.requestBinding("members/com.prilano.sport.utils.DpsActivity", SdcardBrowserActivity.class, false, true);
        }
        @Override
        public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
            // All three go into the members set and none into the provision set, because the
            // activity is built through its no-argument constructor and needs no constructor
            // arguments.
            injectMembersBindings.add(_trackerService);
            injectMembersBindings.add(_folioOpenController);
            injectMembersBindings.add(supertype);
        }
        @Override
        public SdcardBrowserActivity get() {
            SdcardBrowserActivity result = new SdcardBrowserActivity();
            injectMembers(result);
            return result;
        }
        @Override
        public void injectMembers(SdcardBrowserActivity object) {
            object._trackerService = _trackerService.get();
            object._folioOpenController = _folioOpenController.get();
            // This runs after the activity's own fields are set, so the superclass fields are
            // injected last.
            supertype.injectMembers(object);
        }
    }
