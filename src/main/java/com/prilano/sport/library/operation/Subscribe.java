/*
 * Applies the result of a subscription purchase to a library model. doWork checks the
 * PurchaseResponse, and on success turns its receipt into a Subscription. A new subscription is
 * registered with the entitlement service, added to the model and persisted, while an already
 * known one is updated in place. Other response codes are logged, and only an unrecognised one
 * throws.
 */
package com.prilano.sport.library.operation;

import com.prilano.sport.R;
import com.prilano.sport.ViewerException;
import com.prilano.sport.ViewerExceptionCode;
import com.prilano.sport.debug.log.DpsLog;
import com.prilano.sport.debug.log.DpsLogCategory;
import com.prilano.sport.entitlement.EntitlementService;
import com.prilano.sport.library.model.LibraryModel;
import com.prilano.sport.library.operation.exceptions.PurchasingException;
import com.prilano.sport.model.FolioFactory;
import com.prilano.sport.model.Subscription;
import com.prilano.sport.purchasing.PurchasingService;
import com.prilano.sport.purchasing.Receipt;

import java.util.Arrays;

import javax.inject.Inject;

public class Subscribe extends Operation<Void>
{
   private LibraryModel _libraryModel;
   private PurchasingService.PurchaseResponse _response;
   private String _productId;

   @Inject
   EntitlementService _entitlementService;
   @Inject FolioFactory _folioFactory;

   /**
    * The response may be null here; doWork then rejects it with a PurchasingException. The id is
    * used only in the log message for an unavailable item.
    */
   protected Subscribe(LibraryModel libraryModel, String id, PurchasingService.PurchaseResponse response)
   {
      super(true);
      _libraryModel = libraryModel;
      _response = response;
      _productId = id;
   }

   @Override
   public void postConstruct()
   {
      super.postConstruct();
      // The library model becomes this operation's owner only after the superclass setup has run.
      setOwner(_libraryModel);
   }

   @Override
   protected void doWork() throws Throwable
   {
      if (_response == null)
      {
         throw new PurchasingException("No PurchaseResponse for Subscribe operation to work with");
      }

      if (_response.response == PurchasingService.Response.OK)
      {
         DpsLog.d(DpsLogCategory.PURCHASING, "Subscription successful.");

         if (_response.receipt == null)
         {
            DpsLog.e(DpsLogCategory.ENTITLEMENT, "No receipt found");
            throw new PurchasingException("No receipt found");
         }

         // Subscriptions are matched by getHashKey; a receipt whose key is not yet in the model is
         // treated as a new subscription.
         Subscription sub = _folioFactory.createSubscription(_response.receipt);
         if (!_libraryModel.getSubscriptions().containsKey(sub.getHashKey()))
         {
            // Registration comes first: if the entitlement service rejects the receipt, the
            // PurchasingException leaves the model unchanged and nothing is persisted.
            registerSubscriptionReceipt(_response.receipt);

            _libraryModel.addSubscriptions(_key, Arrays.asList(sub));
            
            sub.persist();
         }
         else
         {
            Subscription existingSub = _libraryModel.getSubscriptions().get(sub.getHashKey());
            // updateWith reports whether anything changed, so an existing subscription is written
            // back only when it returns true.
            if (existingSub.updateWith(_key, _response.receipt))
            {
               existingSub.persist();
            }
         }
      }
      else if (_response.response == PurchasingService.Response.ITEM_ALREADY_OWNED)
      {
         // This and the next two responses are only logged; doWork returns normally, so the
         // operation does not fail for an owned, missing or cancelled purchase.
         DpsLog.e(DpsLogCategory.PURCHASING, "Attempted to subscribe to something that is already subscribed.");
      }
      else if (_response.response == PurchasingService.Response.ITEM_UNAVAILABLE)
      {
         DpsLog.e(DpsLogCategory.PURCHASING, "[%s] SKU does not exist.", _productId);
      }
      else if (_response.response == PurchasingService.Response.ERROR)
      {
         DpsLog.w(DpsLogCategory.PURCHASING, "Subscription dialog cancelled or failed.");
      }
      else
      {
         DpsLog.e(DpsLogCategory.PURCHASING, "Unhandled response: %s", _response.response);
         throw new PurchasingException("Reponse: " + _response);
      }
   }

   /**
    * Turns any exception from receipt registration into a PurchasingException. INVALID_PURCHASE
    * and PUBLICATION_CONFIGURATION carry an alert string resource for the UI, while NOT_FOUND and
    * any other failure carry only a message. Each case logs the original exception first, because
    * the new exception is built without it as a cause.
    */
   private void registerSubscriptionReceipt(Receipt receipt) throws PurchasingException
   {
      try
      {
         _entitlementService.registerSubscriptionReceipt(receipt);
      }
      catch (Exception e)
      {
         if (e instanceof ViewerException && ((ViewerException) e).getErrorCode() == ViewerExceptionCode.INVALID_PURCHASE)
         {
            DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Subscription receipt validation reported INVALID_PURCHASE.");
            throw new PurchasingException(null, R.string.store_invalid_purchase);
         }
         else if (e instanceof ViewerException && ((ViewerException) e).getErrorCode() == ViewerExceptionCode.PUBLICATION_CONFIGURATION)
         {
            DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Subscription receipt validation reported PUBLICATION_CONFIGURATION.");
            throw new PurchasingException(null, R.string.store_incorrectly_configured);
         }
         else if (e instanceof ViewerException && ((ViewerException) e).getErrorCode() == ViewerExceptionCode.NOT_FOUND)
         {
            DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Subscription receipt validation reported NOT_FOUND. Account ID doesn't exist.");
            throw new PurchasingException("Account ID not found");
         }
         else
         {
            DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Subscription receipt validation failed.");
            throw new PurchasingException("Subscription receipt validation failed.");
         }
      }
   }
}
