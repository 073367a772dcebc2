package com.solvino.userapp;

/** This interface is implemented by a class that provides a contacts service.
 *
 * This probably implements the familiar organiser functions.
 */
public interface ContactsService extends DataInterface {

}
