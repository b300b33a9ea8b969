package com.quavenia.phone.pocketdrone.utils;

/**
 * A fragment that wants the back key. Returns true when it handled the press.
 */
public interface FragmentBackHandler {
	boolean onBackPressed();
}
