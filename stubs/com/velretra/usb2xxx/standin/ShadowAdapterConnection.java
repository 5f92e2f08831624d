/*
 * Part of the stand-in for the USB2XXX adapter hardware: a shadow of UsbDeviceConnection, named in
 * robolectric.properties, that routes bulk OUT transfers to the stand-in and bulk IN transfers
 * from it. Robolectric's own shadow sends both ways into one pipe.
 */
package com.velretra.usb2xxx.standin;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

@Implements(UsbDeviceConnection.class)
public class ShadowAdapterConnection extends ShadowUsbDeviceConnection {
    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        AdapterStandIn adapter = AdapterStandIn.ENDPOINTS.get(endpoint);
        if (adapter == null) {
            return -1;
        }
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            return adapter.bulkOut(buffer, length);
        }
        try {
            return adapter.bulkIn(buffer, length, timeout);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -1;
        }
    }
}
