package com.prilano.sport.model.vo;

/**
 * Stores additional information about an installed article.
 */
public class ArticleInstallationDescriptor extends ArticleDescriptor {

    /**
     * Extends the article descriptor with local install state; the added fields also default to
     * null, meaning unknown.
     */
    public Boolean  isInstalled = null;         // true if the article is installed.
    public Integer  installedVersion = null;    // indicates the installed version of the article.
    public String   localStorageId = null;      // folio id assigned by the LocalStore.

    public ArticleInstallationDescriptor() {
    }
}
