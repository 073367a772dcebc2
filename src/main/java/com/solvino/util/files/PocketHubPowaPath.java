package com.solvino.util.files;

import com.solvino.server.PocketHubDoubleChecker;
import com.solvino.server.HttpRequestSession;

import java.util.Vector;

public class PocketHubPowaPath extends PowaPath {

	public PocketHubPowaPath() {
		super();
	}//constructor



	// Lade beim run einmalig die DoubleChecker Class.
	// Dann gehen alle Request Sessions durch statische Referenz dorthin
	@Override
	public Vector get() {
		// ==== Add the DoubleChecker Class to all HttpRequestSessions
		if (HttpRequestSession.dc == null)
			HttpRequestSession.dc = new PocketHubDoubleChecker();
		// The null check keeps any checker already installed, so every session shares one instance
		// created on the first call.
		return super.get();
	}

}
