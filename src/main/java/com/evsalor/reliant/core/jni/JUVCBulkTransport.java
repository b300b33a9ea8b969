/*
 * Hands Android USB objects to the native uvc_transport library, which the static block loads when
 * the class is first used. Each public static method passes its arguments unchanged to a private
 * native method and returns that method's boolean result. Entries are keyed by configuration,
 * interface, alternate-setting and endpoint ids.
 */
package com.evsalor.reliant.core.jni;

import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import com.evsalor.reliant.core.jni.routines.NativeLibraryLoader;

public class JUVCBulkTransport {

    static {
        /* load transport .so library */
        NativeLibraryLoader.loadLibrary("uvc_transport");
    }

    /**
     * The Java side neither checks the argument nor reacts to a false result, so callers decide
     * what a failure means.
     */
    public static boolean setUsbDeviceConnection_Jni(UsbDeviceConnection usbDeviceConnection) {
        return setUsbDeviceConnection(usbDeviceConnection);
    }

    public static boolean setUsbConfigurationInfo_Jni(int confID, UsbConfiguration usbConfiguration) {
        return setUSBConfigurationInfo(confID, usbConfiguration);
    }

    public static boolean setUSBInterfaceInfo_Jni(int confID, int interfaceID, int interfaceAltID, UsbInterface usbInterface) {
        return setUSBInterfaceInfo(confID, interfaceID, interfaceAltID, usbInterface);
    }

    /**
     * The epID value arrives in the native epAddress parameter, so callers pass the endpoint
     * address, as ICatchUVCBulkTransport does with UsbEndpoint.getAddress().
     */
    public static boolean setUsbEndpoint_Jni(int confID, int interfaceID, int interfaceAltID, int epID, UsbEndpoint usbEndpoint) {
        return setUsbEndpoint(confID, interfaceID, interfaceAltID, epID, usbEndpoint);
    }

    private static native boolean setUsbDeviceConnection(UsbDeviceConnection usbDeviceConnection);

    private static native boolean setUSBConfigurationInfo(int confID, UsbConfiguration usbConfiguration);

    private static native boolean setUSBInterfaceInfo(int confID, int interfaceID, int interfaceAltID, UsbInterface usbInterface);

    private static native boolean setUsbEndpoint(int confID, int interfaceID, int interfaceAltID, int epAddress, UsbEndpoint usbEndpoint);
}
