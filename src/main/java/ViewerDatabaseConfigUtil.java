/*
 * Builds the ORMLite table configuration for the app's persisted types. A fixed array of model and
 * library-operation classes is passed to the inherited config writer when this class is run as a
 * standalone program, and the writer produces ormlite_config.txt.
 */
import com.j256.ormlite.android.apptools.OrmLiteConfigUtil;
import com.prilano.sport.library.operation.FolioArchive;
import com.prilano.sport.library.operation.FolioDownload;
import com.prilano.sport.library.operation.FolioUpdate;
import com.prilano.sport.library.operation.SectionDownload;
import com.prilano.sport.library.operation.SectionUpdate;
import com.prilano.sport.library.preview.FolioPreviewRecord;
import com.prilano.sport.model.Article;
import com.prilano.sport.model.Folio;
import com.prilano.sport.model.OtherFolioPart;
import com.prilano.sport.model.Section;
import com.prilano.sport.model.Subscription;

public class ViewerDatabaseConfigUtil extends OrmLiteConfigUtil {

    /**
     * Every class whose table should be configured must be listed here. A class left out gets no
     * entry in the generated file.
     */
    private static final Class<?>[] CLASSES = new Class[] {
        FolioPreviewRecord.class, Folio.class, Article.class, Section.class, // library
        OtherFolioPart.class,
        SectionDownload.class, FolioDownload.class, FolioUpdate.class, FolioArchive.class, SectionUpdate.class, //library operations
        Subscription.class

    };

    /*
     * Writes the ORMLite table configuration for the persisted classes to ormlite_config.txt.
     */
    public static void main(final String[] args) throws Exception {
        writeConfigFile("ormlite_config.txt", CLASSES);
    }
}
