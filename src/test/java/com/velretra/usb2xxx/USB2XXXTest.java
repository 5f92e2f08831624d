package com.velretra.usb2xxx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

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
        // The listener appends each state it is given, so the list checks both how many calls came
        // and their order.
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
        // The adapter is listed without permission here, so the scan reports zero opened devices.
        assertEquals(0, usb2xxx.device.USB_ScanDevice());

        // The permission request's intent names this app, and the system may fill it in.
        PendingIntent permission = PendingIntent.getBroadcast(context, 0,
                new Intent("com.velretra.USB_PERMISSION").setPackage(context.getPackageName()),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        // FLAG_NO_CREATE returns only an existing PendingIntent, so this line also requires that
        // the scan made the permission request.
        assertFalse(shadowOf(permission).isImmutable());
    }
}
