package com.solvino.userapp;

/** This interface is implemented by a class that provides a notes service.
 *
 * This probably implements the familiar organiser functions.
 */
public interface NotesService extends DataInterface {

}
