/*
 * Single-method callback that takes no arguments and returns nothing.
 */
package com.zero.magicshow.view.edit.iface;

public interface ImageEditGraffitiChangeListener {
	void isGraffitiChanged();
}
