/*
 * Checks that pin-mode settings and a write reach the adapter, that reads return only the bits
 * under their mask, and that a DevIndex naming no opened adapter fails.
 */
package com.velretra.usb2xxx;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.velretra.usb2xxx.standin.AdapterStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class USB2GPIOTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final USB2XXX usb2xxx = new USB2XXX(context);
    private final AdapterStandIn adapter = AdapterStandIn.plugIn(context, true);

    @Test
    public void aPatternWrittenToOutputsReadsBackUnderTheMask() {
        USB2GPIO gpio = usb2xxx.usb2gpio;
        assertEquals(USB2GPIO.GPIO_SUCCESS, gpio.GPIO_SetOutput(0, 0x0000FFFF, 0));
        assertEquals(USB2GPIO.GPIO_SUCCESS, gpio.GPIO_SetOpenDrain(0, 0x00010000, 0));
        assertEquals(USB2GPIO.GPIO_SUCCESS, gpio.GPIO_SetInput(0, 0x00020000, 1));
        // Only SetOutput's mask appears in outputs; the open-drain pin (bit 16) and the input pin
        // (bit 17) do not.
        assertEquals(0x0000FFFF, adapter.gpio.outputs);

        // Bits of the value outside the mask (0xFFFF0000) are not driven, so a read of all 32 pins
        // gives only 0xA5C3.
        assertEquals(USB2GPIO.GPIO_SUCCESS, gpio.GPIO_Write(0, 0x0000FFFF, 0xFFFFA5C3));
        int[] value = new int[1];
        assertEquals(USB2GPIO.GPIO_SUCCESS, gpio.GPIO_Read(0, 0x000000FF, value));
        // Mask 0xFF keeps the low byte of 0xA5C3, that is 0xC3.
        assertEquals(0xC3, value[0]);
        assertEquals(USB2GPIO.GPIO_SUCCESS, gpio.GPIO_Read(0, 0xFFFFFFFF, value));
        assertEquals(0xA5C3, value[0]);
    }

    @Test
    public void aDevIndexWithNoAdapterFailsToWrite() {
        // With one adapter only index 0 exists, so both 1 and -1 fail with the write error.
        assertEquals(USB2GPIO.GPIO_ERR_USB_WRITE_FAIL, usb2xxx.usb2gpio.GPIO_Write(1, 0x1, 0x1));
        assertEquals(USB2GPIO.GPIO_ERR_USB_WRITE_FAIL, usb2xxx.usb2gpio.GPIO_Read(-1, 0x1, new int[1]));
    }
}
