package com.prilano.sport.model.vo;

import com.prilano.sport.foliomodel.LayoutType;
import com.prilano.sport.foliomodel.SupportedOrientations;
import com.prilano.sport.foliomodel.TargetDimension;
import com.prilano.sport.foliomodel.Tile;
import com.prilano.sport.utils.Version;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Plain value holder for one article's metadata; every field is public and nullable, and null
 * means "not provided". Serializable, so renaming or retyping a field changes the serialized form.
 */
public class ArticleDescriptor implements Serializable  {
    /**
     * Position of the article; it carries no default, so it stays null until assigned.
     */
    public Integer  index;

    public String   id = null;                   /* Mandatory OUTPUT for AFO. This field specifies the guid of the article. Persists. */
    public String   serverId = null;             /* Mandatory INPUT for downloader. This field specifies the guid of the article on the server. Persists. */
    public Integer  serverVersion = null;        /* Mandatory INPUT for downloader. This field indicates the version of the article on the server. Persists. */
    public Long     downloadSize = null;         /* Mandatory INPUT for downloader once download has occurred. This field specifies the size of the downloaded file. Persists. */
    public Long     uncompressedSize = null;     /* Mandatory INPUT for reader that specifies the true uncompressed size of the article.  Persists. */
    public String   md5 = null;                  /* Mandatory INPUT for downloader once download has occurred. This field specifies the md5 checksum for the downloaded file. Persists. */
    public String   section = null;              /* Optional INPUT for downloader that indicates the section associated with this article.  Persists */
    public DownloadPriority downloadPriority = null;    /* Optional INPUT for downloader. */
    public Integer  portraitPages = null;       /* Mandatory OUTPUT for AFO. This field specifies the number of portrait pages. Persists. */
    public Integer  landscapePages = null;      /* Mandatory OUTPUT for AFO. This field specifies the number of landscape pages. Persists. */
    public List<Tile> portraitTiles = null;     /* Mandatory OUTPUT for AFO. This field specifies the portrait tiles. */
    public List<Tile> landscapeTiles = null;    /* Mandatory OUTPUT for AFO. This field specifies the landscape tiles. */
    public LayoutType portraitLayoutPolicy = null;     /* Mandatory OUTPUT for AFO. This field specifies the portrait layout policy. Persists. */
    public SupportedOrientations orientations = null;  /* Mandatory INPUT for reader. Determines what the supported orientations are (portrait, landscape, or both).  Persists. */
    public Boolean  isPortraitSmoothscrolling = null;    /* Mandatory OUTPUT for AFO. Specifies that smoothscrolling is available in portrait orientation.  Persists. */
	public LayoutType landscapeLayoutPolicy = null;     /* Mandatory OUTPUT for AFO. This field specifies the landscape layout policy. Persists. */
    public Boolean  isLandscapeSmoothscrolling = null;    /* Mandatory OUTPUT for AFO. Specifies that smoothscrolling is available in landscape orientation.  Persists. */
    public String   title = null;                /* Mandatory INPUT for reader that specifies the article title. Persists. */
    public String   description = null;          /* Optional INPUT for reader that specifies the article description.  Persists. */
    public String   author = null;               /* Optional INPUT for reader that specifies the article author.  Persists. */
    public String   kicker = null;               /* Optional INPUT for reader that specifies the article kicker.  Persists. */
    public Boolean  hasPhoto = null;             /* Optional INPUT for reader that specifies the article contains a photo (used for filtering and sorting).  Persists. */
    public Boolean  hasVideo = null;             /* Optional INPUT for reader that specifies the article contains video (used for filtering and sorting).  Persists. */
	public Boolean  hasAudio = null;             /* Optional INPUT for reader that specifies the article contains audio (used for filtering and sorting).  Persists. */
	public Boolean  hasSlideshow = null;         /* Optional INPUT for reader that specifies the article contains a slideshow (used for filtering and sorting).  Persists. */
	public Boolean  isAdvertisement = null;      /* Optional INPUT for identifying ads.  Persists. */
    public Boolean  hideFromToc = null;          /* Optional INPUT for hiding from the table of contents. Pesists. */
	public TargetDimension targetDimensions = null;    /* Mandatory INPUT for reader that specifies some modelIds target dimensions.  Persists. */
	public Version  formatVersion = null;        /* Mandatory INPUT for reader. Persists. */
    public Version  targetViewerVersion = null;  /* Optional INPUT for reader. Persists. */
    public String   portraitThumbnail = null;    /* OUTPUT from Folio Extender, INPUT for Bookmarks and Table Of Contents. Persists. */
	public String   landscapeThumbnail = null;   /* OUTPUT from Folio Extender, INPUT for Bookmarks and Table Of Contents. Persists. */
	public String   tocThumbnail = null;         /* OUTPUT from Folio Extender, INPUT for Bookmarks and Table Of Contents. Persists. */
    public Date     lastUpdated = null;
    public Boolean  alwaysDisplayOverlays = null;  /* Optional INPUT for whether smoothscrolling mode is forced on non-clipped overlays. Persists. */
    public Boolean  enableZooming = null;        /* Optional INPUT for whether zooming is to be enabled for this article. */

    /**
     * Declared as ArrayList rather than List so the concrete serializable type is fixed in the
     * field signature.
     */
    public ArrayList<String> tags = null;        /* Optional INPUT that specifies filtering tags. Persists. */
    public ArrayList<String> intents = null;     /* Optional INPUT that specifies intent URLs for filters. Persists. */
   
    /**
     * Free-form key/value metadata with no fixed keys; null when nothing extra was supplied.
     */
    public HashMap<String, String> otherMetadata = null;

	/**
	 * File is serializable, but per its note this path is not persisted, so it must be set again
	 * once the download has occurred.
	 */
	public File root = null;                     /* Provided INPUT for downloader once download has occurred. Absolute path to folio folder. Does not persist. */
	public Boolean  isTrustedContent = null;      /* Optional INPUT for indicating if Folio contains only trusted content */

}
