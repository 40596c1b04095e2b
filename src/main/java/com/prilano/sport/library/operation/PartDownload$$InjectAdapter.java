/*
 * Dagger members-injection binding that fills the injected fields of a PartDownload created
 * elsewhere with its FolioPart argument. attach must run first: it asks the linker for one binding
 * per injected field type plus Operation's members binding, and every field stays null until then.
 * getDependencies reports those seven bindings to the graph. injectMembers copies each binding's
 * value into the matching PartDownload field and then lets Operation's binding fill the inherited
 * fields.
 */
package com.prilano.sport.library.operation;

import com.prilano.sport.distribution.DistributionService;
import com.prilano.sport.folioview.controller.NavigationController;
import com.prilano.sport.logging.LoggingService;
import com.prilano.sport.utils.FileUtils;
import com.prilano.sport.utils.concurrent.BackgroundExecutor;
import com.prilano.sport.utils.factories.StreamFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class PartDownload$$InjectAdapter extends Binding<PartDownload>
    implements MembersInjector<PartDownload>
{
  private Binding<NavigationController> _navigationController;
  private Binding<BackgroundExecutor> _executor;
  private Binding<LoggingService> _loggingService;
  private Binding<DistributionService> _distributionService;
  private Binding<StreamFactory> _streamFactory;
  private Binding<FileUtils> _fileUtils;
  private Binding<Operation> supertype;

  public PartDownload$$InjectAdapter()
  {
    // The provide key is null because PartDownload's only constructor takes a FolioPart, so this
    // binding can inject fields but never construct an instance.
    super(null,
          "members/com.prilano.sport.library.operation.PartDownload",
          false,
          PartDownload.class);
  }

  @Override
  public void attach(Linker linker)
  {
    // Keys are plain fully qualified class-name strings, so if one no longer matches the provided
    // type, the failure shows up only when linking, not when compiling.
    _navigationController = (Binding<NavigationController>) linker.requestBinding("com.prilano.sport.folioview.controller.NavigationController",
                                                  PartDownload.class);
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.prilano.sport.utils.concurrent.BackgroundExecutor",
                                      PartDownload.class);
    _loggingService = (Binding<LoggingService>) linker.requestBinding("com.prilano.sport.logging.LoggingService",
                                            PartDownload.class);
    _distributionService = (Binding<DistributionService>) linker.requestBinding("com.prilano.sport.distribution.DistributionService",
                                                 PartDownload.class);
    _streamFactory = (Binding<StreamFactory>) linker.requestBinding("com.prilano.sport.utils.factories.StreamFactory",
                                           PartDownload.class);
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.prilano.sport.utils.FileUtils",
                                       PartDownload.class);
    // The "members/" prefix selects Operation's field-injection binding rather than a provider of
    // Operation instances.
    supertype = (Binding<Operation>) linker.requestBinding("members/com.prilano.sport.library.operation.Operation",
                                      PartDownload.class,
                                      false,
                                      true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> bindings,
                              Set<Binding<?>> injectMembersBindings)
  {
    // All seven go into injectMembersBindings rather than bindings because each one feeds a field,
    // not a constructor argument.
    injectMembersBindings.add(_navigationController);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_loggingService);
    injectMembersBindings.add(_distributionService);
    injectMembersBindings.add(_streamFactory);
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(PartDownload object)
  {
    object._navigationController = _navigationController.get();
    object._executor = _executor.get();
    object._loggingService = _loggingService.get();
    object._distributionService = _distributionService.get();
    object._streamFactory = _streamFactory.get();
    object._fileUtils = _fileUtils.get();
    // Runs after the subclass fields are set, so Operation's own injected fields are filled last.
    supertype.injectMembers(object);
  }
}
