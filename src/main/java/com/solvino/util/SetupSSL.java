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
 * Register.pathToCertFile() (JKS or PKCS12; password javax.net.ssl.trustStorePassword if set).
 * Without that file the JVM's defaults stay.
 */
public class SetupSSL {

	static String loaded;

	public static synchronized void init() {
		String path = Register.pathToCertFile();
		if (path.equals(loaded) || !new File(path).isFile()) return;
		try (InputStream in = new FileInputStream(path)) {
			KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
			String password = System.getProperty("javax.net.ssl.trustStorePassword");
			store.load(in, password == null ? null : password.toCharArray());
			if (store.size() == 0) throw new PwpException("no certificates readable (password?)");
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(store);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, tmf.getTrustManagers(), null);
			HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
			loaded = path;
			Message.trace("SSL: trusting the certificates of " + path);
		} catch (Exception e) {
			Message.logWarning("SSL: cannot use the certificate store " + path + ": " + e);
		}
	}
}
