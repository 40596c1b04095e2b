/*
 * Builds each kind of operation by hand, since their constructors take call-specific data such as
 * a folio, library or receipt, and then lets the shared ObjectGraph fill their injected fields.
 * Every create method follows the same order: construct, optionally set an id, inject, call
 * postConstruct, and for the folio and section operations attach the target with a setter
 * afterwards. Overloads without an operationId pass null as the id, and
 * OperationManager.registerOperation replaces a null id with a generated one.
 */
package com.prilano.sport.library.operation;

import com.prilano.sport.library.model.LibraryModel;
import com.prilano.sport.model.Article;
import com.prilano.sport.model.Folio;
import com.prilano.sport.model.FolioPart;
import com.prilano.sport.model.Orientation;
import com.prilano.sport.model.Section;
import com.prilano.sport.purchasing.PurchasingActivity;
import com.prilano.sport.purchasing.PurchasingService;
import com.prilano.sport.purchasing.Receipt;

import dagger.ObjectGraph;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Creates instances of Operations from our application graph to facilitate
 * what would otherwise not be possible with constructor injection
 * 
 */
@Singleton
public class OperationFactory {
	
	/**
	 * Set by the adapter's injectMembers after construction, so it is null inside the constructor
	 * and can only be used from the create methods.
	 */
	@Inject
	ObjectGraph _applicationGraph;
	
	@Inject
	public OperationFactory() {
		
	}
	
	/**
	 * The id is set before inject and postConstruct, so it is already present when either of them
	 * runs.
	 */
	public LibraryUpdate createUpdate(String operationId, LibraryModel library) {
		LibraryUpdate operation = new LibraryUpdate(library);
		operation.setId(operationId);
		// Injection comes before postConstruct, so postConstruct always runs on an operation whose
		// injected fields are already filled.
		_applicationGraph.inject(operation);
		operation.postConstruct();
		return operation;		
	}

	public GetFolioInfo createGetFolioInfo(String operationId, String folioId, LibraryModel library) {
		GetFolioInfo operation = new GetFolioInfo(library, folioId);
		operation.setId(operationId);
		_applicationGraph.inject(operation);
		operation.postConstruct();
		return operation;
	}

	/**
	 * Convenience overload that passes a null id, leaving the id to be generated when the
	 * operation is registered.
	 */
	public LibraryUpdate createUpdate(LibraryModel library) {
		return this.createUpdate(null, library);
	}
	
	public SignIn createSignIn(String operationId, String username, String password, String domain) {
		SignIn operation = new SignIn(username, password, domain);
		operation.setId(operationId);
		_applicationGraph.inject(operation);
		operation.postConstruct();
		return operation;
	}

	public SignIn createSignIn(String username, String password, String domain) {
		return this.createSignIn(null, username, password, domain);
	}
	
	public SignOut createSignOut(String operationId) {
		SignOut operation = new SignOut();
		operation.setId(operationId);
		_applicationGraph.inject(operation);
		operation.postConstruct();
		return operation;
	}
	
	public SignOut createSignOut() {
		return this.createSignOut(null);
	}
	
	/**
	 * No setId call is made here, so the operation keeps whatever id its constructor leaves, as
	 * with the receipt, section, part and parse operations below.
	 */
	public Subscribe createSubscribe(LibraryModel library, String productId, PurchasingService.PurchaseResponse purchaseResponse) {
		Subscribe operation = new Subscribe(library, productId, purchaseResponse);
		_applicationGraph.inject(operation);
		operation.postConstruct();
		return operation;
	}
	
	public FolioDownload createFolioDownload(String operationId, Folio folio) {
		FolioDownload operation = new FolioDownload();
		operation.setId(operationId);
		_applicationGraph.inject(operation);
		operation.postConstruct();
		// The folio is attached with a setter only after postConstruct, whereas operations such as
		// FolioPurchase or ViewFolio receive their folio through the constructor.
		operation.setFolio(folio);
		return operation;
	}

	public FolioDownload createFolioDownload(Folio folio) {
		return this.createFolioDownload(null, folio);
	}
	
	public FolioUpdate createFolioUpdate(Folio folio) {
		return this.createFolioUpdate(null, folio);
	}
	
	public FolioUpdate createFolioUpdate(String operationId, Folio folio) {
		FolioUpdate operation = new FolioUpdate();
		operation.setId(operationId);
		_applicationGraph.inject(operation);
		operation.postConstruct();
		operation.setFolio(folio);
		return operation;
	}
	
	public FolioPurchase createFolioPurchase(Folio folio, PurchasingActivity estore) {
		return this.createFolioPurchase(null, folio, estore);
	}
	
	public FolioPurchase createFolioPurchase(String operationId, Folio folio, PurchasingActivity estore) {
		FolioPurchase operation = new FolioPurchase(folio, estore);
		operation.setId(operationId);
		_applicationGraph.inject(operation);
		operation.postConstruct();
		return operation;
	}

	/**
	 * The folio goes in through the constructor because RegisterReceipt.postConstruct makes that
	 * folio the operation's owner.
	 */
	public RegisterReceipt createRegisterReceipt(Folio folio, Receipt estoreReceipt) {
		RegisterReceipt operation = new RegisterReceipt(folio, estoreReceipt);
		_applicationGraph.inject(operation);
		operation.postConstruct();
		return operation;			
	}
	
	public FolioArchive createFolioArchive(Folio folio) {
		return this.createFolioArchive(null, folio);
	}
	
	public FolioArchive createFolioArchive(String operationId, Folio folio) {
		FolioArchive operation = new FolioArchive();
		operation.setId(operationId);
		_applicationGraph.inject(operation);
		operation.postConstruct();
		operation.setFolio(folio);
		return operation;
	}
	
	public LoadPreview createLoadPreview(String operationId, Folio folio, Orientation orientation, int maxTextureWidth, int maxTextureHeight) {
		LoadPreview operation = new LoadPreview(folio, orientation, maxTextureWidth, maxTextureHeight);
		operation.setId(operationId);
		_applicationGraph.inject(operation);
		operation.postConstruct();
		return operation;			
	}
	
	public ViewFolio createViewFolio(String operationId, Folio folio) {
		ViewFolio operation = new ViewFolio(folio);
		operation.setId(operationId);
		_applicationGraph.inject(operation);
		operation.postConstruct();
		return operation;			
	}
	
	/**
	 * As with the folio download and update operations, the section is attached only after
	 * postConstruct; no id is set, so registration generates one.
	 */
	public SectionDownload createSectionDownload(Section section) {
		SectionDownload operation = new SectionDownload();
		_applicationGraph.inject(operation);
		operation.postConstruct();
		operation.setSection(section);
		return operation;		
	}

	public SectionUpdate createSectionUpdate(Section section) {
		SectionUpdate operation = new SectionUpdate();
		_applicationGraph.inject(operation);
		operation.postConstruct();
		operation.setSection(section);
		return operation;		
	}
	
	/**
	 * The wildcard type lets a part of any content type be downloaded through the same operation.
	 */
	public PartDownload createPartDownload(FolioPart<?> part) {
		PartDownload operation = new PartDownload(part);
		_applicationGraph.inject(operation);
		operation.postConstruct();
		return operation;
	}
	
	public FolioParse createFolioParse(Folio folio, int currentArticleIndex) {
		FolioParse operation = new FolioParse(folio, currentArticleIndex);
		_applicationGraph.inject(operation);
		operation.postConstruct();
		return operation;
	}
	
	public ArticleParse createArticleParse(Article article, boolean isRightBinding) {
		ArticleParse operation = new ArticleParse(article, isRightBinding);
		_applicationGraph.inject(operation);
		operation.postConstruct();
		return operation;
	}

}
