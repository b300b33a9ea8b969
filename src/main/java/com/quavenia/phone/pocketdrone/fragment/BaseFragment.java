package com.quavenia.phone.pocketdrone.fragment;

import androidx.fragment.app.Fragment;

/**
 * Base of the app's pages, the type the fragment factories hand out.
 */
public abstract class BaseFragment extends Fragment {
}
