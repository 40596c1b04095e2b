package com.prilano.sport.library.operation;

import com.google.common.base.Strings;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.prilano.sport.auth.AuthenticationProvider;
import com.prilano.sport.configuration.SettingsService;
import com.prilano.sport.debug.log.DpsLog;
import com.prilano.sport.debug.log.DpsLogCategory;
import com.prilano.sport.entitlement.Entitlement;
import com.prilano.sport.entitlement.EntitlementService;
import com.prilano.sport.entitlement.exceptions.EntitlementException;
import com.prilano.sport.library.model.LibraryModel;
import com.prilano.sport.model.Folio;
import com.prilano.sport.model.vo.FolioDescriptor;
import com.prilano.sport.persistence.PersistenceManager;
import com.prilano.sport.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.inject.Inject;

public class SignOut extends Operation<Void> {

	@Inject
	AuthenticationProvider _authenticationProvider;

	@Inject
	EntitlementService _entitlementService;

	@Inject
	LibraryModel _libraryModel;

	@Inject
	NetworkUtils _networkUtils;

	@Inject
	PersistenceManager _persistenceManager;

	@Inject
	SettingsService _settingsService;

	protected SignOut() {
		super(true);
	}

	@Override
	public void postConstruct() {
		super.postConstruct();
		// The library model owns this operation.
		this.setOwner(_libraryModel);
	}
	
	@Override
	protected void doWork() throws Throwable {

		boolean isModelDirty = false;
		// Logout runs before either branch, so the provider is signed out even when the content
		// viewer path returns early or entitlement lookup throws later.
		_authenticationProvider.logout();
		if(_settingsService.isAdobeContentViewer()){
			doWorkForAdobeContentViewer();
			return ;
		}
		// Map every folio that has a product id by that product id.
		Multimap<String, Folio> pendingUpdateFolios = HashMultimap.create();
		{
			for(Folio folio : _libraryModel.getFolios().values()) {

				// If this folio doesn't have a productId, we can skip it.
				if(Strings.isNullOrEmpty(folio.getProductId())) continue;

				pendingUpdateFolios.put(folio.getProductId(), folio);

				// Cancel any un-paid downloads that require active entitlements
				if(!folio.isFree() && folio.isDownloading() && folio.getEntitlementType() != null) {
					Operation op = folio.getCurrentStateChangingOperation();
					// Only downloads in progress are cancelled; other state-changing operations
					// keep running.
					if(op != null && op instanceof BaseFolioDownload) {
						op.cancel();
					}
				}
			}
		}

		// If we're online, attempt to reconcile folios with EntitlementService.
		// If not, integrator entitlements are cleared.
		if(_networkUtils.isOnline()) {
							
			try {
				
				// Attempt to retrieve all the entitlements for this user.
				List<Entitlement> updatedEntitlements = _entitlementService.getEntitlements();
				// A null list skips all reconciliation, so no folio is changed, unlike the failure
				// path which still clears integrator entitlements.
				if(updatedEntitlements != null) {

					// For each entitlement and the folios matching it, bring the data up to date.
					for(Entitlement entitlement : updatedEntitlements) {
						Collection<Folio> matchingFolios = pendingUpdateFolios.get(entitlement.productId);
						if(matchingFolios.isEmpty()) {
							// Logged per entitlement with no local folio; the loop continues with
							// the next entitlement.
							DpsLog.e(DpsLogCategory.AUTHENTICATION, "A pending update for folio with product id %s" +
								"could not complete because the folio could not be found.",
								entitlement.productId);
						} else {

							// Every folio with this product id takes the entitlement's data.
							for(Folio folio : matchingFolios) {

								// Create an updated descriptor to work off of based on variables
								// passed to us by EntitlementService.
								FolioDescriptor descriptor = new FolioDescriptor();
								descriptor.id = folio.getId();
								descriptor.entitlementType = Strings.nullToEmpty(entitlement.type);
								descriptor.subscriberId = Strings.nullToEmpty(entitlement.subscriberId);
								descriptor.subscriberType = Strings.nullToEmpty(entitlement.subscriberType);

								// Remember whether any folio changed.
								isModelDirty = folio.updateWith(_key, descriptor) || isModelDirty;
							}

							// Matched folios are not cleared below.
							pendingUpdateFolios.removeAll(entitlement.productId);
						}
					}

					// Folios left without a matching entitlement lose their entitlement type.
					for(Folio folio : pendingUpdateFolios.values()) {

						FolioDescriptor descriptor = new FolioDescriptor();
						descriptor.id = folio.getId();
						descriptor.entitlementType = "";

						// Remember whether any folio changed.
						isModelDirty = folio.updateWith(_key, descriptor) || isModelDirty;
					}
				}

			} catch (EntitlementException e) {
				DpsLog.e(DpsLogCategory.AUTHENTICATION, e, "exception while trying to get entitlements.");

				// On lookup failure only folios whose entitlement type is "integrator" are
				// cleared; other entitlement types are left as they were.
				isModelDirty = clearIntegratorEntitlements(pendingUpdateFolios.values()) || isModelDirty;
			}
		} else {
			isModelDirty = clearIntegratorEntitlements(pendingUpdateFolios.values()) || isModelDirty;
		}

		// If some folio was updated, we should persist the model back out.
		if(isModelDirty) {
			// Persisting only when dirty avoids a write when no folio changed.
			_libraryModel.persist();
		}
	}

	/**
	 * Content viewer sign-out cancels every folio download regardless of price, then drops
	 * uninstalled folios from the model. Installed folios stay.
	 */
	private void doWorkForAdobeContentViewer() throws Throwable{
		List<Folio> uninstalledFolios = new ArrayList<Folio>();
		for(Folio folio : _libraryModel.getFolios().values()) {
			Operation op = folio.getCurrentStateChangingOperation();
			if(op instanceof BaseFolioDownload){
				op.cancel();
			}
			if(!folio.isInstalled()){
				uninstalledFolios.add(folio);
			}
		}
		if(uninstalledFolios.size() > 0 ){
			// Folios are removed from the model and it is persisted before each folio's own
			// storage is unpersisted; nothing is persisted when no folio is uninstalled.
			_libraryModel.removeFolios(_key, uninstalledFolios);
			_libraryModel.persist();
			for(Folio f : uninstalledFolios){
				f.unpersist();
			}
		}
		
	}
	
	/**
	 * Returns true if any folio reported a change; folios of other entitlement types are not
	 * touched.
	 */
	private boolean clearIntegratorEntitlements(Collection<Folio> folios) {

		boolean dirty = false;

		for(Folio folio : folios)
		{
			if("integrator".equals(folio.getEntitlementType()))
			{
				FolioDescriptor d = new FolioDescriptor();
				d.id = folio.getId();
				d.entitlementType = "";

				dirty |= folio.updateWith(_key, d);
			}
		}

		return dirty;
	}
}
