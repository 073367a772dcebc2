package com.solvino.userapp;

/** This interface is implemented by a class that provides a calendar service.
 *
 * This probably implements the familiar organiser functions.
 */
public interface CalendarService extends DataInterface {

}
