package com.jacob.com;

/** Not part of JACOB: what a stand-in COM program answers; the contract is in Dispatch's top comment. */
public interface ComHost {

	/** a property get, or a method call (COM lets a method without arguments be read as a property) */
	Object call(String name, Object[] args);

	/** a property put */
	void put(String name, Object value);
}
