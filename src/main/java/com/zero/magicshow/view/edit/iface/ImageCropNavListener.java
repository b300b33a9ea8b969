/*
 * Single-method callback that receives the Android View that was clicked.
 */
package com.zero.magicshow.view.edit.iface;

import android.view.View;

public interface ImageCropNavListener {
    void onClick(View v);
}
