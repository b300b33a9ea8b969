package com.evsalor.reliant.customer.transport;

import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import com.evsalor.reliant.core.jni.JUVCBulkTransport;
import com.evsalor.reliant.core.jni.JUVCTransport;
import com.evsalor.reliant.customer.exception.IchInvalidArgumentException;
import com.evsalor.reliant.customer.exception.IchTransportException;

/**
 * The UVC transport implemented with USB interface.
 */
public class ICatchUVCBulkTransport implements ICatchITransport {
    private UsbDevice usbDevice;
    private UsbDeviceConnection usbDeviceConnection;

    /**
     * The constructor.
     *
     * @param usbDevice a USB device.
     * @param usbDeviceConnection the connection of the USB device.
     *
     * @throws IchInvalidArgumentException when input argument is invalid
     */
    public ICatchUVCBulkTransport(UsbDevice usbDevice, UsbDeviceConnection usbDeviceConnection) throws IchInvalidArgumentException {
        // Nulls are rejected before anything reaches native code.
        if (usbDevice == null || usbDeviceConnection == null) {
            throw new IchInvalidArgumentException("The usb device and its connection should not be null.");
        }

        this.usbDevice = usbDevice;
        this.usbDeviceConnection = usbDeviceConnection;
        /* Apply the connection to native library for USB communication. */
        updateConnection();
        // Runs after the connection is handed over; the results of both steps are ignored.
        updateInformation();
    }

    /**
     * Prepare the transport.
     *
     * @return true if prepare successfully.
     *
     * @throws IchTransportException when transport error occurs.
     *
     * @see ICatchITransport#prepareTransport()
     */
    @Override
    public boolean prepareTransport() throws IchTransportException {
        // The bulk init takes no arguments and works only from the state registered in the
        // constructor.
        return JUVCTransport.init_Jni();
    }

    /**
     * Destroy the transport.
     *
     * @return true if destroy successfully.
     */
    @Override
    public boolean destroyTransport() throws IchTransportException {
        // The same native release as the isochronous transport.
        return JUVCTransport.release_Jni();
    }

    /**
     * Apply the connection between the USB device to native library, the transport will send or receive data via this connection.
     */
    private void updateConnection() {
        JUVCBulkTransport.setUsbDeviceConnection_Jni(usbDeviceConnection);
    }

    /**
     * Apply the information of the USB interface to native library, the transport will select the endpoint, send or receive data via this connection.
     */
    private void updateInformation() {
        // Walks every configuration, then every UsbInterface in it, then every endpoint. Android
        // lists each alternate setting as its own UsbInterface, so one interface ID can be
        // registered more than once with different alternate IDs.
        int configurationCount = this.usbDevice.getConfigurationCount();

        for (int confIndex = 0; confIndex < configurationCount; confIndex++) {
            UsbConfiguration usbConfiguration = this.usbDevice.getConfiguration(confIndex);
            int confID = usbConfiguration.getId();
            int interfaceCount = usbConfiguration.getInterfaceCount();

            for (int interfaceIndex = 0; interfaceIndex < interfaceCount; interfaceIndex++) {
                UsbInterface usbInterface = usbConfiguration.getInterface(interfaceIndex);
                int interfaceID = usbInterface.getId();
                int interfaceAltID = usbInterface.getAlternateSetting();
                int endpointCount = usbInterface.getEndpointCount();

                // Registration runs innermost first: endpoints before their interface, and
                // interfaces before their configuration.
                for (int endpointIndex = 0; endpointIndex < endpointCount; endpointIndex++) {
                    UsbEndpoint usbEndpoint = usbInterface.getEndpoint(endpointIndex);
                    // The address includes the direction bit, so IN endpoint 1 is 0x81 and OUT
                    // endpoint 1 is 0x01.
                    int epAddress = usbEndpoint.getAddress();
                    JUVCBulkTransport.setUsbEndpoint_Jni(confID, interfaceID, interfaceAltID, epAddress, usbEndpoint);
                }

                JUVCBulkTransport.setUSBInterfaceInfo_Jni(confID, interfaceID, interfaceAltID, usbInterface);
            }

            JUVCBulkTransport.setUsbConfigurationInfo_Jni(confID, usbConfiguration);
        }
    }
}
