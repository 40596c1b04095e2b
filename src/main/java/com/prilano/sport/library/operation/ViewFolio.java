/*
 * Opens a single folio as an operation: the folio is fixed at construction, becomes the
 * operation's owner after setup, and doWork hands it to the injected FolioOpenController.
 */
package com.prilano.sport.library.operation;

import com.prilano.sport.library.FolioOpenController;
import com.prilano.sport.model.Folio;

import javax.inject.Inject;

public class ViewFolio extends Operation<Void>
{
   Folio _folio;
   @Inject FolioOpenController _folioOpenController;

   protected ViewFolio(Folio folio)
   {
      super(false);
      _folio = folio;
   }

   @Override
   public void postConstruct()
   {
      super.postConstruct();
      setOwner(_folio);
   }

   @Override
   protected void doWork() throws Throwable
   {
      _folioOpenController.openFolio(_folio);
   }
}
