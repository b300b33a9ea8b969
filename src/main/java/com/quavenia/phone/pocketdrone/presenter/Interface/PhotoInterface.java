/*
 * View side of the camera photo viewer: it takes the pager adapter, shows and hides the bars, sets
 * and reads the current page and its index text, and receives loaded bitmaps.
 */
package com.quavenia.phone.pocketdrone.presenter.Interface;

import android.graphics.Bitmap;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * The camera photo viewer as PhotoPresenter drives it.
 */
public interface PhotoInterface {
	void setViewPagerAdapter(PagerAdapter adapter);

	void setTopBarVisibility(int visibility);

	int getTopBarVisibility();

	void setBottomBarVisibility(int visibility);

	void setIndexInfoTxv(String date);

	void setViewPagerCurrentItem(int item);

	int getViewPagerCurrentItem();

	void setOnPageChangeListener(ViewPager.OnPageChangeListener onPageChangeListener);

	/**
	 * position is the pager index of the page that should show this bitmap.
	 */
	void updateViewPagerBitmap(int position, Bitmap bitmap);
}
