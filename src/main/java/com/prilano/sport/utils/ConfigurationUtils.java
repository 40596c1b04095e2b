package com.prilano.sport.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.ByteArrayInputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

@SuppressLint("PackageManagerGetSignatures")
public class ConfigurationUtils {

	/**
	 * Holds the result for the rest of the process; null means it has not been worked out yet.
	 */
	private static Boolean _isDevelopmentBuild = null;
	
	private static final X500Principal DEBUG_DN = new X500Principal("CN=Android Debug,O=Android,C=US");
	
	// If you want more distinct logging on your debug/development builds, use this method:
	@SuppressWarnings("deprecation")
	public static boolean isDevelopmentBuild(Context applicationContext) {
	    // Only the first call asks the package manager; later calls return the cached value.
	    if (_isDevelopmentBuild == null) {
	    	
	    	try {
				PackageInfo packageInfo = applicationContext.getPackageManager().getPackageInfo(applicationContext.getPackageName(), PackageManager.GET_SIGNATURES);
				Signature[] signatures = packageInfo.signatures;
				
				// A package without any signatures is treated as a development build:
				if (signatures == null || signatures.length == 0) {
					return _isDevelopmentBuild = true;
				}
				
				// If signatures are present, then we check whether they match the debug signatures:
				for (Signature signature : signatures ) {			
					// A signature whose hashCode equals this fixed value counts as debug without
					// its certificate being parsed.
					if (signature.hashCode() == 348984625) {
						return _isDevelopmentBuild = true;
					} else {
						try {
							Certificate certificate = CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(signature.toByteArray()));
							X500Principal x500Principal = ((X509Certificate) certificate).getSubjectX500Principal();
							// Otherwise the certificate subject must match DEBUG_DN exactly, the
							// subject of the default Android debug certificate.
							if (x500Principal.equals(DEBUG_DN)) {
								return _isDevelopmentBuild = true;
							}
						} catch (CertificateException error) {
							// an unreadable certificate is not taken as a debug one
						}
					}
					 
				}
			} catch (PackageManager.NameNotFoundException error) {
				// assume it's release
			}
			// Reached when no signature matched or the package lookup failed; both cases cache
			// false.
			_isDevelopmentBuild = false;
		}
	    
	    return _isDevelopmentBuild;
	}
	
}
