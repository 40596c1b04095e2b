/*
 * Answers three questions about a folio descriptor: which orientation all of its articles support
 * together, whether the library's matching folio can be viewed, and whether the descriptor has a
 * subpath. Only the viewability check uses the injected library model, looking the folio up by
 * descriptor id.
 */
package com.prilano.sport.utils;

import com.google.common.base.Strings;
import com.prilano.sport.foliomodel.SupportedOrientations;
import com.prilano.sport.library.model.LibraryModel;
import com.prilano.sport.model.Folio;
import com.prilano.sport.model.vo.ArticleDescriptor;
import com.prilano.sport.model.vo.FolioDescriptor;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class FolioDescriptorUtils {

	@Inject
	LibraryModel _libraryModel;
	
	@Inject
	public FolioDescriptorUtils() {}
	
	/**
	 * Evaluates the lowest common supported orientation for all articles in the folio.
	 * 
	 * @param folioDescriptor The folio descriptor.
	 * 
	 * @return The lowest common supported orientation amongst all articles,
	 * or null if there are no articles.
	 */
	public SupportedOrientations evaluateSupportedOrientations(FolioDescriptor folioDescriptor) {
		
		SupportedOrientations supportedOrientations = null;
		
		// An empty article list skips the loop, so the result stays null.
		if (!folioDescriptor.articleDescriptors.isEmpty()) {
			// The first article's orientations seed the result. The loop then visits that same
			// article again, and any article whose orientations are null is left out.
			supportedOrientations = folioDescriptor.articleDescriptors.get(0).orientations;
			for (ArticleDescriptor articleDescription : folioDescriptor.articleDescriptors) {
				if (articleDescription.orientations != null) {
					supportedOrientations = SupportedOrientations.lowestCommonSupportedOrientation(supportedOrientations, articleDescription.orientations);
					// Once the result reaches NONE, the remaining articles are not combined.
					if (supportedOrientations == SupportedOrientations.NONE) {
						break;
					}
				}
			}
		}

		return supportedOrientations;
	}
	
	public boolean isViewable(final FolioDescriptor folioDescriptor) {
		boolean isViewable = false;
		// If the id is not among the library's folios, the method returns false instead of
		// failing.
		Folio folio = _libraryModel.getFolios().get(folioDescriptor.id);
		if (folio != null) {
			isViewable = folio.isViewable();
		}
		return isViewable;
	}

	public boolean isStage(final FolioDescriptor folioDescriptor) {
	    // A null or empty subpath counts as not a stage.
	    return !Strings.isNullOrEmpty(folioDescriptor.subpath);
	}

}
