package com.solvino.userapp;

/** This interface provides the data interfaces that a data service provider can provide. You shoud be able to establish some basic data operations from this.
 *
 * Thnk of this as the high level view of all that the provider can perform.
 */
public interface DataProviderInterface {
	int getNumberOfInterfaces();
	/**
	 * Valid indexes run from 0 to getNumberOfInterfaces() - 1. The exception is this package's own
	 * unchecked type.
	 */
	DataInterface getInterface(int index) throws NoSuchElementException;
	}
