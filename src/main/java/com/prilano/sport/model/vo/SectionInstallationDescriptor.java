package com.prilano.sport.model.vo;

/**
 * Information about an installed section.
 *
 */
public class SectionInstallationDescriptor extends SectionDescriptor {

  /**
   * Local install state for a section; all three fields start null, meaning unknown.
   */
  public Boolean  isInstalled = null;
  public Integer installedVersion = null;
  public String   localStorageId = null;      // folio id assigned by the LocalStore.

  public SectionInstallationDescriptor() {
  }
}
