/*
 * Keeps the list of adapters the app has open and rebuilds it on each scan. USB_ScanDevice first
 * releases and closes every earlier connection. It then walks the devices UsbManager reports and
 * keeps those matching VENDOR_ID and PRODUCT_ID. For each, it takes the bulk IN and OUT endpoints
 * of interface 0 and claims that interface. Because usbDeviceList is static, every USBDevice
 * instance and Transmit see the same list.
 */
package com.velretra.usb2xxx;

import android.app.PendingIntent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The opened adapters. DevIndex in every bus class is an index into usbDeviceList, which
 * USB_ScanDevice fills anew.
 */
public class USBDevice {
    public static int VENDOR_ID = 0x1209;
    public static int PRODUCT_ID = 0x2D40;

    /**
     * One opened adapter. An endpoint field stays null when interface 0 has no bulk endpoint in
     * that direction.
     */
    public static class USB_DEVICE {
        public UsbDevice device;
        public UsbDeviceConnection connection;
        public UsbInterface usbInterface;
        public UsbEndpoint BulkInEndpoint;
        public UsbEndpoint BulkOutEndpoint;
    }

    public static List<USB_DEVICE> usbDeviceList = new ArrayList<>();

    private UsbManager usbManager;
    private PendingIntent permissionIntent;

    public USBDevice(UsbManager usbManager, PendingIntent permissionIntent)
    {
        this.usbManager = usbManager;
        this.permissionIntent = permissionIntent;
    }

    /**
     * Closes the adapters opened before, then opens each attached adapter that the app has
     * permission for and asks permission for the others. Returns how many it opened.
     */
    public int USB_ScanDevice()
    {
        // Each entry is released and closed before the list is cleared, so no dropped entry keeps
        // its interface claimed or its connection open.
        for(USB_DEVICE Device : usbDeviceList)
        {
            Device.connection.releaseInterface(Device.usbInterface);
            Device.connection.close();
        }
        usbDeviceList.clear();

        for(UsbDevice device : usbManager.getDeviceList().values())
        {
            if((device.getVendorId() != VENDOR_ID) || (device.getProductId() != PRODUCT_ID))
            {
                continue;
            }
            // This scan skips a device without permission. It is opened only by a scan made after
            // permission is granted.
            if(!usbManager.hasPermission(device))
            {
                usbManager.requestPermission(device, permissionIntent);
                continue;
            }
            USB_DEVICE Device = new USB_DEVICE();
            Device.device = device;
            Device.usbInterface = device.getInterface(0);
            // When interface 0 has several bulk endpoints in one direction, the last one listed is
            // kept.
            for(int i = 0; i < Device.usbInterface.getEndpointCount(); i++)
            {
                UsbEndpoint endpoint = Device.usbInterface.getEndpoint(i);
                if(endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK)
                {
                    continue;
                }
                if(endpoint.getDirection() == UsbConstants.USB_DIR_IN)
                {
                    Device.BulkInEndpoint = endpoint;
                }
                else
                {
                    Device.BulkOutEndpoint = endpoint;
                }
            }
            Device.connection = usbManager.openDevice(device);
            // The || short-circuits, so claimInterface runs only on a non-null connection.
            // force=true claims the interface even if a kernel driver holds it.
            if((Device.connection == null) || !Device.connection.claimInterface(Device.usbInterface, true))
            {
                continue;
            }
            usbDeviceList.add(Device);
        }
        return usbDeviceList.size();
    }
}
