package com.prilano.sport.entitlement;

import com.prilano.sport.logging.LoggingService;
import com.prilano.sport.utils.BaseXmlParser;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code dagger.internal.Binding} implementing field and method
 * injection for a class. Its dependencies are provided by linking.
 */
public final class EntitlementXmlParser$$InjectAdapter extends Binding<EntitlementXmlParser> implements MembersInjector<EntitlementXmlParser>, Provider<EntitlementXmlParser> {
  private Binding<LoggingService> loggingService;
  private Binding<BaseXmlParser> supertype;

  public EntitlementXmlParser$$InjectAdapter() {
    // The arguments are the provider key, the members key, true for singleton to match @Singleton
    // on the class, and the class requiring the binding.
    super("com.prilano.sport.entitlement.EntitlementXmlParser", "members/com.prilano.sport.entitlement.EntitlementXmlParser", true, EntitlementXmlParser.class);
  }

  /**
   * Notifies the container to initialize this binding. This binding
   * resolves its dependencies in this method.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    loggingService = (Binding<LoggingService>)linker.requestBinding("com.prilano.sport.logging.LoggingService", EntitlementXmlParser.class);
    // Injects members declared on BaseXmlParser into this instance; the constructor does not set
    // them.
    supertype = (Binding<BaseXmlParser>)linker.requestBinding("members/com.prilano.sport.utils.BaseXmlParser", EntitlementXmlParser.class, false, true);
  }

  /**
   * Adds each beans' binding that must be resolved to complete this
   * binding to {@code getDependencies}.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // loggingService is needed to construct the instance, while supertype is needed only for
    // members injection.
    getBindings.add(loggingService);
    injectMembersBindings.add(supertype);
  }

  /**
   * Returns a fully-injected instance of the class described by this
   * binding.
   */
  @Override public EntitlementXmlParser get() {
    // The constructor runs first with the logging service; superclass members are injected
    // afterward, so they are not available inside the constructor.
    EntitlementXmlParser result = new EntitlementXmlParser(loggingService.get());
    injectMembers(result);
    return result;
  }

  /**
   * Injects dependencies into the provided {@code EntitlementXmlParser}.
   */
  @Override public void injectMembers(EntitlementXmlParser object) {
    supertype.injectMembers(object);
  }

}
