package com.solvino.util;

import com.solvino.server.Register;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Makes https links to the vendor's server trust the certificates of the store at
 * Register.pathToCertFile() (a JKS store). Without that file the JVM's defaults stay.
 */
public class SetupSSL {

	public static synchronized void init() {
		String path = Register.pathToCertFile();
		// Without the file, the JVM's SSL defaults stay unchanged.
		if (!new File(path).isFile()) return;
		try {
			// The store must be of the JVM's default type. A null password loads it without
			// checking integrity.
			KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
			InputStream in = new FileInputStream(path);
			try {
				store.load(in, null);
			} finally {
				in.close();
			}
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(store);
			SSLContext context = SSLContext.getInstance("TLS");
			// Trusts only this store, with no client key. This applies to every HttpsURLConnection
			// made afterwards in this JVM.
			context.init(null, tmf.getTrustManagers(), null);
			HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
			Message.trace("SSL: trusting the certificates of " + path);
		} catch (Exception e) {
			// On failure the previous default socket factory stays.
			Message.logWarning("SSL: cannot use the certificate store " + path + ": " + e);
		}
	}
}
