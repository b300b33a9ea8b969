/*
 * Subclasses take a frame of BGR bytes and its size and return rectangles.
 */
package com.example.lib_curi_utility;

import android.graphics.Rect;

public abstract class ObjectFinder
{
    public abstract Rect[] putFrameAndGetRects(byte[] bgrBytes, int width, int height);
}
