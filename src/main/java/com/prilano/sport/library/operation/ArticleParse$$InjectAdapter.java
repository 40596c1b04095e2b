/*
 * Supplies field injection for ArticleParse, which has no injectable constructor, so the graph can
 * only fill fields on an instance created elsewhere. attach looks up the five field bindings plus
 * the members binding of the Operation superclass. getDependencies reports all six as
 * member-injection needs. injectMembers assigns the fields and then passes the object to the
 * superclass binding.
 */
package com.prilano.sport.library.operation;

import com.prilano.sport.foliomodel.parser.FolioXmlReader;
import com.prilano.sport.logging.LoggingService;
import com.prilano.sport.persistence.PersistenceManager;
import com.prilano.sport.utils.FileUtils;
import com.prilano.sport.utils.factories.StreamFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@link Binding} for the {@code ArticleParse} class, which extends Operation<Void> with @Inject fields.
 */
public final class ArticleParse$$InjectAdapter extends Binding<ArticleParse> implements MembersInjector<ArticleParse>
{
    private Binding<FolioXmlReader> _folioXmlReader;
    private Binding<StreamFactory> _streamFactory;
    private Binding<FileUtils> _fileUtils;
    private Binding<PersistenceManager> _persistenceManager;
    private Binding<LoggingService> _loggingService;
    private Binding<Operation> supertype;

    public ArticleParse$$InjectAdapter()
    {
        // A null provide key means the graph cannot create ArticleParse itself, and false marks
        // the binding as not singleton.
        super(null, "members/com.prilano.sport.library.operation.ArticleParse", false, ArticleParse.class);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker)
    {
        _folioXmlReader = (Binding<FolioXmlReader>)linker.requestBinding("com.prilano.sport.foliomodel.parser.FolioXmlReader", ArticleParse.class);
        _streamFactory = (Binding<StreamFactory>)linker.requestBinding("com.prilano.sport.utils.factories.StreamFactory", ArticleParse.class);
        _fileUtils = (Binding<FileUtils>)linker.requestBinding("com.prilano.sport.utils.FileUtils", ArticleParse.class);
        _persistenceManager = (Binding<PersistenceManager>)linker.requestBinding("com.prilano.sport.persistence.PersistenceManager", ArticleParse.class);
        _loggingService = (Binding<LoggingService>)linker.requestBinding("com.prilano.sport.logging.LoggingService", ArticleParse.class);
        // Operation's members key resolves the fields it declares for injection, with false
        // allowing Operation to have none.
        supertype = (Binding<Operation>)linker.requestBinding("members/com.prilano.sport.library.operation.Operation", ArticleParse.class, false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        // Nothing goes in getBindings, because this binding never constructs instances.
        injectMembersBindings.add(_folioXmlReader);
        injectMembersBindings.add(_streamFactory);
        injectMembersBindings.add(_fileUtils);
        injectMembersBindings.add(_persistenceManager);
        injectMembersBindings.add(_loggingService);
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(ArticleParse object)
    {
        object._folioXmlReader = _folioXmlReader.get();
        object._streamFactory = _streamFactory.get();
        object._fileUtils = _fileUtils.get();
        object._persistenceManager = _persistenceManager.get();
        object._loggingService = _loggingService.get();
        // Runs last, after this class's five fields are set, so that Operation's inherited fields
        // are filled through the superclass binding.
        supertype.injectMembers(object);
    }
}
