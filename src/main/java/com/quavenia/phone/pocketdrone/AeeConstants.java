/*
 * Defines a single log tag constant for debug output.
 */
package com.quavenia.phone.pocketdrone;

public class AeeConstants {

    public static final String DEBUGLOG = "AeeDebug";

}
