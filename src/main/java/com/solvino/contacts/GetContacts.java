/*
 * Declares only an empty main method that does nothing when run.
 */
package com.solvino.contacts;

public class GetContacts {

    public static void main (String[] args) {

    }
}
