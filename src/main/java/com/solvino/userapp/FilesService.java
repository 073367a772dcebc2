package com.solvino.userapp;

/** This interface is implemented by a class that provides a files service.
 *
 * This probably implements the familiar organiser functions.
 */
public interface FilesService extends DataInterface {

}
