package com.velretra.usb2xxx;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.velretra.usb2xxx.standin.AdapterStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class USB2XXXTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void attachAndDetachTellTheListenerAndTheScanOpensTheAdapter() {
        List<Boolean> states = new ArrayList<>();
        USB2XXX usb2xxx = new USB2XXX(context, states::add);

        AdapterStandIn adapter = AdapterStandIn.plugIn(context, true);
        assertEquals(List.of(true), states);
        assertEquals(true, usb2xxx.usbAttached);
        assertEquals(1, USBDevice.usbDeviceList.size());

        adapter.unplug(context);
        assertEquals(List.of(true, false), states);
        assertEquals(false, usb2xxx.usbAttached);
    }

    @Test
    public void anAdapterWithoutPermissionIsNotOpened() {
        USB2XXX usb2xxx = new USB2XXX(context);
        AdapterStandIn.plugIn(context, false);
        assertEquals(0, usb2xxx.device.USB_ScanDevice());
    }
}
