package com.evsalor.reliant.customer.transport;

import com.evsalor.reliant.core.jni.JUVCTransport;
import com.evsalor.reliant.customer.exception.IchInvalidArgumentException;
import com.evsalor.reliant.customer.exception.IchTransportException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The UVC isochronous transport implemented with USB device descriptor.
 */
public class ICatchUVCIsoTransport implements ICatchITransport {
    private int vendorID;
    private int productID;
    /** The USB file descriptor.
     * It can get by UsbManager#openDevice(UsbDevice device) API
     * in an Android device. e.g.
     *
     * <pre>{@code
     * int fileDescriptor;
     * String deviceName = "USB-0";
     * UsbManager manager = (UsbManager) mContext.getSystemService(USB_SERVICE);
     * HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
     * UsbDevice device = deviceList.get(deviceName);
     * UsbDeviceConnection connection = manager.openDevice(device);
     * fileDescriptor = connection.getFileDescriptor();
     * }</pre>
     *
     */
    private int fileDescriptor;

    /**
     * The constructor.
     *
     * @param vendorID Vendor ID of the UVC device.
     * @param productID Product ID of the UVC device.
     * @param fileDescriptor USB file descriptor. The value of this field can get by UsbManager#openDevice(UsbDevice device) API in an Android device.
     *
     * @throws IchInvalidArgumentException when input argument is invalid
     */
    public ICatchUVCIsoTransport(int vendorID, int productID, int fileDescriptor) throws IchInvalidArgumentException {
        // Only negative values are rejected; zero is accepted for all three.
        if (vendorID < 0 || productID < 0 || fileDescriptor < 0) {
            throw new IchInvalidArgumentException("The usb device and its connection should not be null.");
        }

        this.vendorID = vendorID;
        this.productID = productID;
        this.fileDescriptor = fileDescriptor;
    }

    public int getVendorID() {
        return vendorID;
    }

    public int getProductID() {
        return productID;
    }

    public int getFileDescriptor() {
        return fileDescriptor;
    }

    /**
     * The constructor's non-negative check does not apply here. The new value is used at the next
     * prepareTransport.
     */
    public void setFileDescriptor(int fileDescriptor) {
        this.fileDescriptor = fileDescriptor;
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
        // Passes the stored IDs and descriptor as they are; a descriptor changed by
        // setFileDescriptor is used from here on.
        return JUVCTransport.init_Jni(this.vendorID, this.productID, "", this.fileDescriptor);
    }

    /**
     * Destroy the transport.
     *
     * @return true if destroy successfully.
     */
    @Override
    public boolean destroyTransport() throws IchTransportException {
        return JUVCTransport.release_Jni();
    }

    @Override
    public String toString() {
        // Produces JSON such as {"vendorID":1234,"productID":5678,"fileDescriptor":42}, which
        // fromString reads back. Returns null if JSONException is thrown.
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("vendorID", vendorID);
            jsonObject.put("productID", productID);
            jsonObject.put("fileDescriptor", fileDescriptor);
            return jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Inverse of toString. Malformed JSON or a missing key returns null instead of throwing, while
     * a negative value still throws IchInvalidArgumentException from the constructor.
     */
    public static ICatchUVCIsoTransport fromString(String data) throws IchInvalidArgumentException {
        try {
            JSONObject jsonObject = new JSONObject(data);
            int vendorId = jsonObject.getInt("vendorID");
            int productId = jsonObject.getInt("productID");
            int fileDescriptor = jsonObject.getInt("fileDescriptor");

            return new ICatchUVCIsoTransport(vendorId, productId, fileDescriptor);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
