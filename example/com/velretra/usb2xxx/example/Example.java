/*
 * Runs the library once end to end. It builds a USB2XXX whose listener prints each state it is
 * told, attaches an adapter with AdapterStandIn.plugIn, and prints how many adapters are open. It
 * then sets the low eight GPIO pins as outputs, writes 0xA5 to them and reads them back from
 * device index 0.
 */
package com.velretra.usb2xxx.example;

import android.content.Context;

import com.velretra.usb2xxx.USB2GPIO;
import com.velretra.usb2xxx.USB2XXX;
import com.velretra.usb2xxx.USBDevice;
import com.velretra.usb2xxx.standin.AdapterStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's example: an app's use of the library, run against the adapter stand-in with
 * mvn -q test -Dtest=Example.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() {
        Context context = RuntimeEnvironment.getApplication();
        USB2XXX usb2xxx = new USB2XXX(context, state -> System.out.println("listener told: " + state));

        AdapterStandIn.plugIn(context, true);
        System.out.println("adapters opened: " + USBDevice.usbDeviceList.size());

        int devIndex = 0;
        int pins = 0x000000FF;
        int pattern = 0x000000A5;
        usb2xxx.usb2gpio.GPIO_SetOutput(devIndex, pins, 0);
        usb2xxx.usb2gpio.GPIO_Write(devIndex, pins, pattern);
        int[] read = new int[1];
        // GPIO_Read returns only a status code, so the pin levels come back through the
        // one-element array read.
        int ret = usb2xxx.usb2gpio.GPIO_Read(devIndex, pins, read);
        System.out.printf("written 0x%02X, read 0x%02X (%s)%n", pattern, read[0],
                ret == USB2GPIO.GPIO_SUCCESS ? "success" : "error " + ret);
    }
}
