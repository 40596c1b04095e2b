/*
 * Signs the user in with the username, password and device id, and fails with INVALID_CREDENTIALS
 * when the provider says no. In one mode of the settings service the work stops there. Otherwise
 * every folio with a product id gets the entitlement type and subscriber of the entitlement that
 * has its product id, and every folio without one has its entitlement type cleared. The library
 * model is saved only if a folio changed.
 */
package com.prilano.sport.library.operation;

import com.google.common.base.Strings;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.prilano.sport.ViewerExceptionCode;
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
import com.prilano.sport.utils.DeviceUtils;

import java.util.List;

import javax.inject.Inject;

/**
 * Signs the user in through the authentication provider; a refusal fails the operation with the
 * provider's exception. Then the user's entitlements are applied to the library's folios the way
 * SignOut re-applies them.
 */
public class SignIn extends Operation<Void> {

	@Inject
	AuthenticationProvider _authenticationProvider;

	@Inject
	EntitlementService _entitlementService;

	@Inject
	LibraryModel _libraryModel;

	@Inject
	SettingsService _settingsService;

	@Inject
	DeviceUtils _deviceUtils;

	private final String _username;
	private final String _password;
	/** Given by the JS API's sign-in; no authentication provider takes a domain or token. */
	private final String _domainOrToken;

	/**
	 * The username and password are kept for doWork.
	 */
	protected SignIn(String username, String password, String domainOrToken) {
		super(true);
		_username = username;
		_password = password;
		_domainOrToken = domainOrToken;
	}

	@Override
	public void postConstruct() {
		// The owner is set after super.postConstruct, once _libraryModel has been injected.
		super.postConstruct();
		// The library model owns this operation.
		this.setOwner(_libraryModel);
	}

	@Override
	protected void doWork() throws Throwable {
		if (!_authenticationProvider.authenticate(_username, _password, _deviceUtils.getDeviceId())) {
			throw new EntitlementException(ViewerExceptionCode.INVALID_CREDENTIALS, "Sign in was refused for " + _username);
		}
		// In this mode only the sign-in runs, and folio entitlements stay unchanged.
		if (_settingsService.isAdobeContentViewer()) {
			return;
		}

		// A multimap, because several folios can share a product id; folios without a product id
		// are never updated.
		Multimap<String, Folio> pendingUpdateFolios = HashMultimap.create();
		for (Folio folio : _libraryModel.getFolios().values()) {
			if (!Strings.isNullOrEmpty(folio.getProductId())) {
				pendingUpdateFolios.put(folio.getProductId(), folio);
			}
		}

		boolean isModelDirty = false;
		try {
			List<Entitlement> entitlements = _entitlementService.getEntitlements();
			// A null list changes nothing, not even the clearing below.
			if (entitlements != null) {
				for (Entitlement entitlement : entitlements) {
					// removeAll takes the matched folios out, so when two entitlements have the
					// same product id only the first applies, and the folios left over are the
					// ones with no entitlement.
					for (Folio folio : pendingUpdateFolios.removeAll(entitlement.productId)) {
						FolioDescriptor descriptor = new FolioDescriptor();
						descriptor.id = folio.getId();
						descriptor.entitlementType = Strings.nullToEmpty(entitlement.type);
						descriptor.subscriberId = Strings.nullToEmpty(entitlement.subscriberId);
						descriptor.subscriberType = Strings.nullToEmpty(entitlement.subscriberType);
						// updateWith is called before the ||, so it runs for every folio even once
						// the model is dirty.
						isModelDirty = folio.updateWith(_key, descriptor) || isModelDirty;
					}
				}

				// Folios left without a matching entitlement lose their entitlement type.
				for (Folio folio : pendingUpdateFolios.values()) {
					FolioDescriptor descriptor = new FolioDescriptor();
					descriptor.id = folio.getId();
					descriptor.entitlementType = "";
					isModelDirty = folio.updateWith(_key, descriptor) || isModelDirty;
				}
			}
		} catch (EntitlementException e) {
			// The user is signed in all the same; the entitlements come with the next library update.
			DpsLog.e(DpsLogCategory.AUTHENTICATION, e, "exception while trying to get entitlements.");
		}

		// Only a change in some folio saves the library model.
		if (isModelDirty) {
			_libraryModel.persist();
		}
	}
}
