package com.prilano.sport.model.vo;

import java.util.ArrayList;
import java.util.List;

/**
 * Descriptor of installed folio.
 */
public class FolioInstallationDescriptor extends FolioDescriptor {

    /**
     * Adds local install state to the folio; the installation lists are kept separately from the
     * inherited descriptor lists.
     */
    public Boolean  isInstalled = null;         // true of the folio is installed.
    public Integer  installedVersion = null;    // indicates the installed folio version.
    public String   localStorageId = null;      // folio id assigned by the LocalStore.
    /**
     * Starts empty, never null; it is held apart from the inherited articleDescriptors list.
     */
    public List<ArticleInstallationDescriptor> articleInstallationDescriptors = new ArrayList<ArticleInstallationDescriptor>();
    public List<SectionInstallationDescriptor> sectionInstallationDescriptors = new ArrayList<SectionInstallationDescriptor>();

    public FolioInstallationDescriptor() {
    }
}
