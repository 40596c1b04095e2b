/*
 * Parses the Folio.xml manifest in one article's root folder and applies the resulting descriptor
 * to that article. The collaborators are field-injected, so they are present only after member
 * injection. doWork opens the file, reads it with the binding flag given at construction, closes
 * the stream, and updates the article. A missing file or a parse failure is reported to the
 * logging service and the debug log before being rethrown; any other error propagates without
 * being logged.
 */
package com.prilano.sport.library.operation;

import com.prilano.sport.debug.log.DpsLog;
import com.prilano.sport.debug.log.DpsLogCategory;
import com.prilano.sport.foliomodel.parser.FolioReaderException;
import com.prilano.sport.foliomodel.parser.FolioXmlReader;
import com.prilano.sport.logging.LoggingService;
import com.prilano.sport.model.Article;
import com.prilano.sport.model.vo.ArticleDescriptor;
import com.prilano.sport.persistence.PersistenceManager;
import com.prilano.sport.utils.FileUtils;
import com.prilano.sport.utils.factories.StreamFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URISyntaxException;

import javax.inject.Inject;

/**
 * Handles the operation of parsing article descriptors from an article folio.xml
 */
public class ArticleParse extends Operation<Void>
{
    /**
     * The folio xml reader.
     */
    @Inject
    FolioXmlReader _folioXmlReader;

    /**
     * Stream utilities.
     */
    @Inject
    StreamFactory _streamFactory;

    /**
     * Used to create files.
     */
    @Inject
    FileUtils _fileUtils;

    /**
     * Persistence manager.
     */
    @Inject
    PersistenceManager _persistenceManager;

    /**
     * The logging service that will be used to send log data to our service.
     */
    @Inject
    LoggingService _loggingService;
    
    /**
     * Passed unchanged to the XML reader and set only by the constructor.
     */
    boolean _isRightBinding = false;
    
    /**
     * Serves both as the source of the folder to read and as the object updated with the result.
     */
    private Article _article;

    public ArticleParse(Article article, boolean isRightBinding)
    {
        super(true);

        _article = article;
        _isRightBinding = isRightBinding;
        setOwner(article);
    }

    @Override
    public void doWork() throws FileNotFoundException, URISyntaxException, FolioReaderException, Throwable
    {
        try
        {
            final File articleRoot = _article.getRoot();
            
            // For a root at /data/a1, this yields /data/a1/Folio.xml, using the platform
            // separator.
            File xmlFile = _fileUtils.createFile(articleRoot.getAbsolutePath() + File.separatorChar + "Folio.xml");

            InputStream is = _streamFactory.createFileInputStream(xmlFile);

            final ArticleDescriptor descriptor;
            try
            {
                descriptor = _folioXmlReader.readArticleFolioXml(is, articleRoot, _isRightBinding);
            }
            finally
            {
                // Closing in finally releases the stream whether or not parsing throws; if opening
                // fails above, this step is never reached.
                is.close();
            }

            // Runs only after a successful read, so a failed parse leaves the article unchanged;
            // the operation's _key is passed along with the descriptor.
            _article.updateWith(_key, descriptor);
        }
        catch (FileNotFoundException e)
        {
            // Tags the event with the article's folio id and its article id, classified as missing
            // data.
            _loggingService.createLogBuilder()
                .setIssueId(_article.getFolio().getId())
                .setClientEvent(LoggingService.ClientEvent.VIEWER_ARTICLE_ERROR)
                .setClientEventErrorType(LoggingService.ClientEventErrorType.MISSING_DATA)
                .setArticleId(_article.getId())
                .setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.CANNOT_LOAD_ARTICLE)
            .send();
            DpsLog.e(DpsLogCategory.FOLIO_PROCESSING, e, "Article manifest was not found %s", (Object)null);
            // Rethrowing keeps the failure visible to whatever runs the operation.
            throw e;
        }
        catch (FolioReaderException e)
        {
            // Same report as the missing-file case, classified as an XML parse error.
            _loggingService.createLogBuilder()
            .setIssueId(_article.getFolio().getId())
            .setClientEvent(LoggingService.ClientEvent.VIEWER_ARTICLE_ERROR)
            .setClientEventErrorType(LoggingService.ClientEventErrorType.XML_PARSE)
            .setArticleId(_article.getId())
            .setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.CANNOT_LOAD_ARTICLE)
            .send();
            DpsLog.e(DpsLogCategory.FOLIO_PROCESSING, e, "Exception thrown while reading folio.");
            throw e;
        }
    }
}
