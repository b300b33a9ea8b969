/*
 * Turns camera frames and raw YUV byte arrays into pixel bytes, and crops, rotates, resizes and
 * copies those bytes into Bitmaps. The pixel work is done by native methods from the "curilib"
 * library, which the static block loads. getBytesFromImage first packs an Image's three planes
 * into one planar array with getYuv420pFromImage, then passes that array to cvtYuv420ToBgr.
 * getBytesFromRawBytes skips the packing step for arrays that are already laid out. Type codes
 * that have no branch give null.
 */
package com.example.lib_curi_utility;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.Image;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class CuriUtility
{
    /**
     * These codes pick the converter in getBytesFromImage and getBytesFromRawBytes. YUV422 has a
     * branch in neither, so it yields null.
     */
    public static final int YUV420 = 0;
    public static final int YUV422 = 1;
    public static final int YUV420sp = 2;

    public static byte[] getBytesFromImage(Image img, int type){
        byte[] pixelLinearBytes;
        // A null image returns null before any plane or native code is touched.
        if(img != null) {
            switch (type) {
                case YUV420:
                    pixelLinearBytes = getYuv420pFromImage(img);
                    // The packed array holds Y, then U, then V, and is converted using the image's
                    // own width and height.
                    pixelLinearBytes = cvtYuv420ToBgr(pixelLinearBytes, img.getWidth(), img.getHeight());
                    break;
                case YUV422:
                case YUV420sp:
                // For Image input only YUV420 is converted; YUV420sp, YUV422 and unknown codes
                // give null.
                default:
                    pixelLinearBytes = null;
            }
            return pixelLinearBytes;
        }
        else{
            return null;
        }
    }

    /**
     * Copies the Y, U and V planes, in that order, packed: each plane's rows are read by its row
     * stride and its samples by its pixel stride, so row padding and interleaved chroma are dropped.
     */
    private static byte[] getYuv420pFromImage(Image img){
        byte[] pixelLinearBytes;
        if(img != null) {
            Image.Plane[] planes = img.getPlanes();
            Image.Plane planeY = planes[0];
            Image.Plane planeU = planes[1];
            Image.Plane planeV = planes[2];

            int width = img.getWidth();
            int height = img.getHeight();

            // A 640x480 frame gives 307200 + 76800 + 76800 = 460800 bytes, whatever its strides.
            pixelLinearBytes = new byte[width * height * 3 / 2];
            int offset = 0;
            for (int p = 0; p < 3; p++) {
                // The U and V planes are half the width and height of Y, so a 640x480 frame reads
                // 320x240 samples from each of them.
                int planeWidth = p == 0 ? width : width / 2;
                int planeHeight = p == 0 ? height : height / 2;
                ByteBuffer buffer = planes[p].getBuffer();
                int rowStride = planes[p].getRowStride();
                int pixelStride = planes[p].getPixelStride();
                for (int row = 0; row < planeHeight; row++) {
                    for (int col = 0; col < planeWidth; col++) {
                        // An absolute get reads by index without moving the buffer. With rowStride
                        // 640 and pixelStride 2, row 1, column 3 reads index 646, skipping the
                        // interleaved bytes.
                        pixelLinearBytes[offset++] = buffer.get(row * rowStride + col * pixelStride);
                    }
                }
            }

            // rewind the plane buffers so the image can be read again
            ((Buffer) planeY.getBuffer()).position(0);
            ((Buffer) planeU.getBuffer()).position(0);
            ((Buffer) planeV.getBuffer()).position(0);

            return pixelLinearBytes;
        }
        else{
            return null;
        }
    }

    /**
     * The bytes must already be in the layout that type names; width and height go to the native
     * converter unchanged.
     */
    public static byte[] getBytesFromRawBytes(byte[] bytes, int width, int height, int type)
    {
        byte[] pixelLinearBytes;
        if(bytes != null) {
            switch (type) {
                case YUV420: pixelLinearBytes = cvtYuv420ToBgr(bytes, width, height);    break;
                case YUV420sp: pixelLinearBytes = cvtYuv420spToBgr(bytes, width, height);    break;
                // YUV422 and unknown codes give null here too.
                case YUV422:
                default: pixelLinearBytes = null;
            }
            return pixelLinearBytes;
        }
        else{
            return null;
        }
    }

    /**
     * The Rect edges go in left, top, right, bottom order to the native overload; a null rect
     * throws NullPointerException.
     */
    public static byte[] imageCropper(byte[] imgBytes, int imgWidth, int imgHeight, Rect rect){
        return imageCropper(imgBytes, imgWidth, imgHeight, rect.left, rect.top, rect.right, rect.bottom);
    }

    public static byte[] rotateBytes(byte[] imgBytes, int imgWidth, int imgHeight, int direction, boolean enableFlipVertical){
        return nativeRotateBytes(imgBytes, imgWidth, imgHeight, direction, enableFlipVertical);
    }

    /**
     * The ARGB_8888 bitmap is allocated here at the given size, then filled in place by the native
     * copy.
     */
    public static Bitmap createBitmapFromBgrBytes(byte[] bytes, int imgWidth, int imgHeight){
        Bitmap bitmap = Bitmap.createBitmap(imgWidth, imgHeight, Bitmap.Config.ARGB_8888);
        copyBgrBytesToBitmap(bytes, imgWidth, imgHeight, bitmap);
        return bitmap;
    }

    static {
        // Runs when the class is initialized, before any native call; if the library cannot be
        // loaded, initialization fails with UnsatisfiedLinkError.
        System.loadLibrary("curilib");
    }

    private native static byte[] cvtYuv420ToBgr(byte[] imgYuv420Bytes, int imgWidth, int imgHeight);
    private native static byte[] cvtYuv422ToBgr(byte[] bytes, int width, int height);
    private native static byte[] cvtYuv420spToBgr(byte[] imgYuv420spBytes, int imgWidth, int imgHeight);
    private native static byte[] imageCropper(byte[] bytes, int width, int height, int left, int top, int right, int bottom);
    private native static byte[] nativeRotateBytes(byte[] imgBytes, int imgWidth, int imgHeight, int direction, boolean enableFlipVertical);
    /**
     * This is the only public native method, so callers use it directly without a Java wrapper.
     */
    public native static byte[] resizeBgrBytes(byte[] imgBytes, int src_imgWidth, int src_imgHeight, int resized_imgWidth, int resized_imgHeight);
    private native static void copyBgrBytesToBitmap(byte[] bytes, int width, int height, Bitmap bitmap);
}
