/*
 * Dagger binding for ConfigXmlParser, which has a no-argument constructor but inherits injectable
 * members from BaseXmlParser. attach requests BaseXmlParser's members-only binding,
 * getDependencies reports it as a members-injection dependency, and get constructs the parser and
 * then injects those inherited members. attach must run before get or injectMembers.
 */
package com.prilano.sport.configuration;

import com.prilano.sport.utils.BaseXmlParser;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binder} of {@code @Injected} members.
 */
public final class ConfigXmlParser$$InjectAdapter extends Binding<ConfigXmlParser> implements MembersInjector<ConfigXmlParser>, Provider<ConfigXmlParser> {
  private Binding<BaseXmlParser> supertype;

  public ConfigXmlParser$$InjectAdapter() {
    super("com.prilano.sport.configuration.ConfigXmlParser", "members/com.prilano.sport.configuration.ConfigXmlParser", true, ConfigXmlParser.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependencies.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // The false, true arguments ask for a members binding that need not have injections and is
    // resolved as a library binding.
    supertype = (Binding<BaseXmlParser>) linker.requestBinding("members/com.prilano.sport.utils.BaseXmlParser", ConfigXmlParser.class, false, true);
  }

  /**
   * Used internally to collect dependencies.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(supertype);
  }

  @Override
  public ConfigXmlParser get() {
    ConfigXmlParser result = new ConfigXmlParser();
    // Injects before returning, so callers never receive a parser with unset inherited fields.
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ConfigXmlParser object) {
    supertype.injectMembers(object);
  }

}
