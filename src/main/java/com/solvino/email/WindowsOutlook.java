/*
 * Declares an empty class with no fields or methods.
 */
package com.solvino.email;

public class WindowsOutlook {
    
}
