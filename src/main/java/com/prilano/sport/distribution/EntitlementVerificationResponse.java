/*
 * Holds the folio and nonce read by parseEntitlementVerification; both are set whenever that
 * parser returns one.
 */
package com.prilano.sport.distribution;

import com.prilano.sport.model.vo.FolioDescriptor;

/**
 * The fulfillment server's consent to download a folio: the folio's current fields and the nonce
 * that sendDownloadComplete hands back once the download is done.
 */
public class EntitlementVerificationResponse {
    public FolioDescriptor folioDescriptor = null;
    public String downloadCompleteNonce = null;
}
