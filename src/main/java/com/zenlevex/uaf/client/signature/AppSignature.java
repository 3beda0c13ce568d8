/*
 * Derives an Android facet id from the signing certificate of the app that owns a given activity.
 * It also checks whether a string is a token made of letters, digits, hyphens and underscores.
 */
package com.zenlevex.uaf.client.signature;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class AppSignature {
	
	/**
	 * Resolves the activity's uid, takes the first package for that uid and its first signature,
	 * parses the signature as an X.509 certificate and hashes its DER encoding with SHA-1. The
	 * 20-byte digest becomes 27 Base64 characters with no padding or line break. On any failure
	 * the exception is printed and only the bare prefix is returned.
	 */
	public static String getFacetId(Context ctx, ComponentName componentName){
		
		PackageManager pm = ctx.getPackageManager();
		String facetId = "android:apk-key-hash:";
		try {
		    ActivityInfo activityInfo = pm.getActivityInfo(componentName, PackageManager.GET_ACTIVITIES);
			int uid = activityInfo.applicationInfo.uid;
			String packageName = pm.getPackagesForUid(uid)[0];
			PackageInfo packageinfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
			byte[] cert = packageinfo.signatures[0].toByteArray();
			InputStream input = new ByteArrayInputStream(cert);
			CertificateFactory cf = CertificateFactory.getInstance("X509");
			X509Certificate certificate = (X509Certificate) cf.generateCertificate(input);
			MessageDigest md = MessageDigest.getInstance("SHA1");
			byte[] certificateDigest = md.digest(certificate.getEncoded());
			String hash =  Base64.encodeToString(certificateDigest, Base64.NO_PADDING|Base64.NO_WRAP);
			facetId += hash;
		} catch (Exception e) {
		    e.printStackTrace();
		}
		
		return facetId;
	}

	/**
	 * Needs at least one character, and the whole string must match: "ab-1_" passes, while "" and
	 * "a+b" fail.
	 */
	public static boolean isAlphanumericToken(String str){
		return str.matches("[a-zA-Z0-9-_]+");
	}
}
