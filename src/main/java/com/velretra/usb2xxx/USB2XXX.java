/*
 * Wraps one USB adapter connection for an Android app: construction fetches the system USB
 * service, registers a receiver for device attach and detach broadcasts, and builds the USBDevice
 * plus one helper object per interface. The receiver keeps usbAttached in step with those
 * broadcasts, rescanning the device on attach, and reports each change to an optional listener.
 * The listener can only be supplied through the constructor, since nothing else here sets it.
 */
package com.velretra.usb2xxx;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;

public class USB2XXX {
    private static final String ACTION_USB_PERMISSION = "com.velretra.USB_PERMISSION";
    /**
     * Starts false even if an adapter is already plugged in; only an attach broadcast sets it
     * true.
     */
    public boolean usbAttached = false;

    public USBDevice device;

    public USB2GPIO usb2gpio;
    public USB2ADC usb2adc;
    public USB2IIC usb2iic;
    public USB2SPI usb2spi;
    public USB2PWM usb2pwm;
    public USB2CAN usb2can;

    public interface DeviceConnectStateChanged {
        void stateChanged(boolean state);
    }
    DeviceConnectStateChanged deviceConnectStateChanged=null;

    class UsbStateBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {

                usbAttached = false;
                if(deviceConnectStateChanged!=null) deviceConnectStateChanged.stateChanged(usbAttached);
            } else if (intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {


                // Rescans before the flag and listener are updated, so a listener reacting to true
                // sees the newly found device.
                device.USB_ScanDevice();
                usbAttached = true;
                if(deviceConnectStateChanged!=null) deviceConnectStateChanged.stateChanged(usbAttached);
            }
        }
    }

    private void Init(Context context){
        UsbManager mManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // The system adds the device and the grant to this intent, so it is mutable; naming the
        // package keeps any other app from receiving or filling it.
        PendingIntent permissionIntent = PendingIntent.getBroadcast(context, 0,
                new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName()), PendingIntent.FLAG_MUTABLE);

        IntentFilter usbStateFilter = new IntentFilter();
        usbStateFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        usbStateFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        usbStateFilter.setPriority(Integer.MAX_VALUE);

        UsbStateBroadcastReceiver usbStateReceiver=new UsbStateBroadcastReceiver();
        context.registerReceiver(usbStateReceiver, usbStateFilter);

        device = new USBDevice(mManager,permissionIntent);

        usb2gpio=new USB2GPIO();
        usb2adc=new USB2ADC();
        usb2iic=new USB2IIC();
        usb2spi =new USB2SPI();
        usb2pwm=new USB2PWM();
        usb2can =new USB2CAN();
    }

    public USB2XXX(Context context,DeviceConnectStateChanged deviceConnectStateChanged){
        // Stored before Init registers the receiver, so every broadcast handled from then on can
        // reach it; the one-argument constructor leaves it null and the receiver then skips
        // notifying.
        this.deviceConnectStateChanged=deviceConnectStateChanged;
        Init(context);
    }

    public USB2XXX(Context context){
        Init(context);
    }
}
