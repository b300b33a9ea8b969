/*
 * Runs native UVC transport setup and teardown and turns their int status into exceptions. Each
 * public method calls one native routine, throws IchTransportException with the code when the
 * status is not 0, and otherwise returns true. The two init overloads select bulk or isochronous
 * setup.
 */
package com.evsalor.reliant.core.jni;

import com.evsalor.reliant.core.jni.routines.NativeLibraryLoader;
import com.evsalor.reliant.customer.exception.IchTransportException;

public class JUVCTransport {
    /**
     * Only 0 counts as success; a return of -3, for example, throws with the message "Transport
     * error, code: -3".
     */
    private static final int USB_TRANSPORT_SUCCESS = 0;

    static {
        /* load transport .so library */
        NativeLibraryLoader.loadLibrary("uvc_transport");
    }

    public static boolean init_Jni() throws IchTransportException {
        int ret = initUvcBulk();
        if (ret != USB_TRANSPORT_SUCCESS) {
            throw new IchTransportException("Transport error, code: " + ret);
        }
        return true;
    }

    /**
     * Vendor id, product id, hint and file descriptor reach initUvcIso unchanged, with no range
     * check here.
     */
    public static boolean init_Jni(int vendorID, int productID, String hint, int fd) throws IchTransportException {
        int ret = initUvcIso(vendorID, productID, hint, fd);
        if (ret != USB_TRANSPORT_SUCCESS) {
            throw new IchTransportException("Transport error, code: " + ret);
        }
        return true;
    }

    public static boolean release_Jni() throws IchTransportException {
        int ret = release();
        if (ret != USB_TRANSPORT_SUCCESS) {
            throw new IchTransportException("Transport error, code: " + ret);
        }
        return true;
    }

    private static native int initUvcIso(int vendorID, int productID, String hint, int fd);

    private static native int initUvcBulk();

    private static native int release();
}
