package com.solvino.server;

/** Hands out the server's sessions; one instance, made on first use. */
public abstract class SessionFactory {

	static SessionFactory instance;

	/**
	 * Synchronized so that concurrent first calls make a single instance.
	 */
	public static synchronized SessionFactory getInstance() {
		if (instance == null) instance = new SessionFactoryBase();
		return instance;
	}

	public abstract UserHttpSession getUserSession(String id);
}
