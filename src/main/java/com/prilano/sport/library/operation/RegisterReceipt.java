/*
 * Operation that registers a purchase receipt with the entitlement service, then records the
 * entitlement type on the folio and saves the folio. It receives the folio and receipt from
 * OperationFactory, gets EntitlementService by injection, and makes the folio its owner in
 * postConstruct.
 */
package com.prilano.sport.library.operation;

import com.prilano.sport.debug.log.DpsLog;
import com.prilano.sport.debug.log.DpsLogCategory;
import com.prilano.sport.entitlement.EntitlementService;
import com.prilano.sport.model.Folio;
import com.prilano.sport.model.vo.FolioDescriptor;
import com.prilano.sport.purchasing.Product;
import com.prilano.sport.purchasing.Receipt;

import java.sql.SQLException;

import javax.inject.Inject;

public class RegisterReceipt extends Operation<Void> {

	@Inject EntitlementService _entitlementService;

	private Folio _folio;
	private Receipt _receipt;

	/**
	 * <p>For use <strong>ONLY</strong> by the {@link OperationFactory}
	 * <p>Requests to create this Operation should be performed using that
	 * class
	 * @param folio {@link Folio} to be updated
	 */
	protected RegisterReceipt(Folio folio, Receipt receipt) {
		super(true);
		_folio = folio;
		_receipt = receipt;
	}
	
	@Override
	public void postConstruct() {
		super.postConstruct();
		// _folio was already set by the constructor, so the owner is known by the time the
		// factory's postConstruct call runs.
		this.setOwner(_folio);
	}

	@Override
	protected void doWork() throws Throwable {
		// Subscription receipts are registered without a folio id; every other receipt type is
		// registered against this folio's id.
		if (_receipt.type == Product.Type.SUBSCRIPTION) {
			_entitlementService.registerSubscriptionReceipt(_receipt);
		} else {
			_entitlementService.registerReceipt(_folio.getId(), _receipt);
		}
					
		FolioDescriptor folioUpdate = new FolioDescriptor();
		folioUpdate.id = _folio.getId();
		// For example, a SUBSCRIPTION receipt gives "subscription", and any other type gives
		// "receipt".
		folioUpdate.entitlementType = _receipt.type == Product.Type.SUBSCRIPTION ? "subscription" : "receipt"; 
		_folio.updateWith(_key, folioUpdate);
		
		// A database failure here is logged and not rethrown, so doWork still returns normally
		// once registration has succeeded; exceptions from the entitlement calls above do
		// propagate out of doWork.
		try {
			_folio.persist();
		} catch (SQLException e) {
			DpsLog.e(DpsLogCategory.DATABASE, e, "Error when trying to persist folio to database");
		}
	}	
	
}
