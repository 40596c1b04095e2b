/*
 * Holds one content stack read from a folio manifest: its assets and overlays for each
 * orientation, its display flags and its article metadata, added on top of FolioDescriptor.
 */
package com.prilano.sport.foliomodel.parser;

import android.net.Uri;

import com.prilano.sport.foliomodel.LayoutType;
import com.prilano.sport.foliomodel.Overlay;
import com.prilano.sport.foliomodel.SupportedOrientations;
import com.prilano.sport.model.vo.FolioDescriptor;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

class ContentStack extends FolioDescriptor {
	private static final long serialVersionUID = 1L;

	public String contentId;

	/* These fields are set to default values and populated as part of the parsing of the associated XML file */
	public Date lastUpdated;
	public String subFolio;
	public Uri toc;
	public SupportedOrientations smoothScrolling = SupportedOrientations.NONE;
	public LayoutType layout = LayoutType.VERTICAL;
	public boolean alwaysDisplayOverlays = true;
	public boolean enableZooming = false;
	/**
	 * These four lists have no initializer, so they stay null until the parser assigns them, and
	 * readers must check for null before iterating.
	 */
	public List<ContentStackAsset> portraitAssets;
	public List<ContentStackAsset> landscapeAssets;
	public List<Overlay> portraitOverlays;
	public List<Overlay> landscapeOverlays;
	// Metadata attributes
	public String title = "";
	public String description = "";
	public String author = "";
	public String kicker = "";
	public ArrayList<String> tags = new ArrayList<String>();
	public ArrayList<String> intents = new ArrayList<String>();
	public boolean hasPhoto = false;
	public boolean hasVideo = false;
	public boolean hasAudio = false;
	public boolean hasSlideshow = false;
	public boolean isAdvertisement = false;
	public boolean hideFromToc = false;
	public HashMap<String, String> otherMetadata = new HashMap<String, String>();
	public String section = "";

    public boolean isTrustedContent = false;
}
