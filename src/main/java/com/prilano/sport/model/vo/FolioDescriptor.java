/*
 * Holds a folio's metadata as public mutable fields, plus lists of its article and section
 * descriptors. Most fields are boxed types left null, so null means "not set" and is distinct from
 * false or zero. The class is Serializable, so the whole descriptor, lists included, can be
 * written and read as one object graph. Callers read and write the fields directly; nothing here
 * checks or ties fields to one another.
 */
package com.prilano.sport.model.vo;

import com.prilano.sport.foliomodel.SupportedOrientations;
import com.prilano.sport.foliomodel.TargetDimension;
import com.prilano.sport.model.DistributionState;
import com.prilano.sport.utils.Version;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FolioDescriptor implements Serializable {
    public boolean updateOnly = false;          /* Updates versions of existing articles and sections only, should not add or remove articles or sections. */
    public String id = null;
    public Version formatVersion = null;
    public Version targetViewerVersion = null;
    public SupportedOrientations orientation = null;
    public Boolean isRightBinding = null;
    public TargetDimension targetDimensions = null;
    /**
     * This field has no initializer, but as a Long it still starts as null like the fields around
     * it.
     */
    public Long downloadSize;
    public Date date = null;
    public Date lastUpdated = null;
    public File root = null;                    /* root folder of the deflated folio */
    /**
     * Both lists start as empty ArrayLists rather than null, so callers can add entries without a
     * null check.
     */
    public List<ArticleDescriptor> articleDescriptors = new ArrayList<ArticleDescriptor>();
    public List<SectionDescriptor> sectionDescriptors = new ArrayList<SectionDescriptor>();
    public String magazineTitle = null;
    public String folioNumber = null;
    public String description = null;
    public String storeDescription = null;
    public String issueTitle = null;
    public String subpath = null;
    public String filter = null;
    public Date coverDate = null;
    public String productId = null;
    public Boolean isFree = null;
    public Integer serverVersion = null;
    public Boolean hasSections = null;
    public DistributionState distributionState = null;
    public Integer landscapePreviewVersion = null;
    public Integer portraitPreviewVersion = null;
    public String issueId = null;
    public String price = null;
    public String priceAmountMicros = null;
    public String priceCurrencyCode = null;
    public String entitlementType = null;
    public String subscriberId = null;
    public String subscriberType = null;
}
