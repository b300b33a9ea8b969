package com.quavenia.phone.pocketdrone.utils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.List;

/**
 * Offers the back key to the activity's fragments, newest first. Only a fragment that is visible
 * and the current pager page (user-visible hint) may take it.
 */
public class BackHandlerHelper {

	/** Returns true when a fragment handled the press. */
	public static boolean handleBackPress(FragmentActivity activity) {
		List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
		for (int i = fragments.size() - 1; i >= 0; i--) {
			Fragment fragment = fragments.get(i);
			if (fragment.isVisible() && fragment.getUserVisibleHint()
					&& fragment instanceof FragmentBackHandler
					&& ((FragmentBackHandler) fragment).onBackPressed()) {
				return true;
			}
		}
		return false;
	}
}
