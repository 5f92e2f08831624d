/*
 * Stand-in for the USB2XXX adapter hardware, for tests under Robolectric. The adapter is a device
 * and is not rebuilt: this class plugs a USB device with one vendor interface (bulk IN and OUT)
 * into Robolectric's UsbManager, takes the request frames that Transmit.MSG_Send writes to bulk OUT
 * and queues reply frames computed from them for bulk IN, each due once the adapter has done its
 * work. Each bus is one part beside this file.
 */
package com.velretra.usb2xxx.standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.velretra.usb2xxx.USBDevice;

import java.io.ByteArrayOutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

public class AdapterStandIn {
    /** One bus of the adapter: the reply parameters for a request, or null when it sends none. */
    interface Part {
        byte[] answer(int message, ByteBuffer request);
    }

    /** Returned by a part for a message code that is not its own. */
    static final byte[] UNKNOWN = new byte[0];

    /** Thrown by a part for a request that it refuses; the reply then fails the caller's check. */
    static class Refused extends RuntimeException {
    }

    static final Map<UsbEndpoint, AdapterStandIn> ENDPOINTS = Collections.synchronizedMap(new IdentityHashMap<>());
    private static int plugged;

    public final UsbDevice device;
    public final GpioPart gpio = new GpioPart();
    public final AdcPart adc = new AdcPart();
    public final PwmPart pwm = new PwmPart();
    public final IicPart iic = new IicPart();
    public final SpiPart spi = new SpiPart();
    public final CanPart can = new CanPart();
    private final Part[] parts = {gpio, adc, pwm, iic, spi, can};

    /** A reply frame, due on bulk IN once the adapter has done the work that it answers. */
    private static class Reply implements Delayed {
        final byte[] frame;
        final long due;

        Reply(byte[] frame, long due) {
            this.frame = frame;
            this.due = due;
        }

        @Override
        public long getDelay(TimeUnit unit) {
            return unit.convert(due - System.nanoTime(), TimeUnit.NANOSECONDS);
        }

        @Override
        public int compareTo(Delayed other) {
            return Long.compare(due - ((Reply) other).due, 0);
        }
    }

    private final DelayQueue<Reply> replies = new DelayQueue<>();
    private long lastDue = System.nanoTime();
    private byte[] reply = new byte[0];
    private int replyOffset;
    private volatile boolean attached;

    private AdapterStandIn(UsbDevice device) {
        this.device = device;
    }

    /** Adds the adapter to the UsbManager, with or without the app's permission, and sends the attach broadcast. */
    public static AdapterStandIn plugIn(Context context, boolean permission) {
        UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbEndpoint out = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbInterface usbInterface = new UsbInterface(0, 0, "usb2xxx", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        usbInterface.setEndpoints(new UsbEndpoint[] {in, out});
        UsbConfiguration configuration = new UsbConfiguration(1, "usb2xxx", 0, 50);
        configuration.setInterfaces(new UsbInterface[] {usbInterface});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/" + (++plugged), USBDevice.VENDOR_ID,
                USBDevice.PRODUCT_ID, 0, 0, 0, "stand-in", "USB2XXX stand-in", "1.0",
                new UsbConfiguration[] {configuration}, "SN" + plugged, false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
        AdapterStandIn adapter = new AdapterStandIn(device);
        ENDPOINTS.put(in, adapter);
        ENDPOINTS.put(out, adapter);
        adapter.attached = true;
        shadowOf(usbManager(context)).addOrUpdateUsbDevice(device, permission);
        broadcast(context, UsbManager.ACTION_USB_DEVICE_ATTACHED, device);
        return adapter;
    }

    /** Removes the adapter and sends the detach broadcast; transfers on its endpoints fail from now on. */
    public void unplug(Context context) {
        attached = false;
        shadowOf(usbManager(context)).removeUsbDevice(device);
        broadcast(context, UsbManager.ACTION_USB_DEVICE_DETACHED, device);
    }

    private static UsbManager usbManager(Context context) {
        return (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    private static void broadcast(Context context, String action, UsbDevice device) {
        context.sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Bulk OUT: one request frame, answered at once. */
    int bulkOut(byte[] data, int length) {
        if (!attached) {
            return -1;
        }
        ByteBuffer frame = ByteBuffer.wrap(data, 0, length);
        int message = frame.getInt(0);
        ByteBuffer request = ByteBuffer.wrap(data, 8, Math.min(frame.getInt(4), length - 8)).slice();
        byte[] answer = UNKNOWN;
        try {
            for (int i = 0; i < parts.length && answer == UNKNOWN; i++) {
                answer = parts[i].answer(message, request);
            }
        } catch (BufferUnderflowException | Refused e) {
            answer = UNKNOWN;
        }
        long due = System.nanoTime() + TimeUnit.MICROSECONDS.toNanos(spi.takeBusyMicros());
        if (answer != null) {
            // A parameter count of -1 is no frame that MSG_Get accepts, so the caller fails.
            ByteBuffer reply = ByteBuffer.allocate(8 + answer.length).putInt(message)
                    .putInt(answer == UNKNOWN ? -1 : answer.length).put(answer);
            synchronized (replies) {
                // No reply is due before the one ahead of it, so they keep the order of the requests.
                lastDue = due - lastDue > 0 ? due : lastDue + 1;
                replies.add(new Reply(reply.array(), lastDue));
            }
        }
        return length;
    }

    /** The bytes left in a request. */
    static byte[] rest(ByteBuffer request) {
        byte[] data = new byte[request.remaining()];
        request.get(data);
        return data;
    }

    /** Takes up to count of the bytes in a queue; the rest stay queued. */
    static byte[] take(ByteArrayOutputStream queue, int count) {
        byte[] queued = queue.toByteArray();
        int taken = Math.min(count, queued.length);
        queue.reset();
        queue.write(queued, taken, queued.length - taken);
        return Arrays.copyOf(queued, taken);
    }

    /** Skips fields of a request that the stand-in doesn't use; a request too short for them fails. */
    static void skip(ByteBuffer request, int count) {
        request.get(new byte[count]);
    }

    private static byte[] frame(Reply reply) {
        return reply == null ? null : reply.frame;
    }

    /** Bulk IN: up to length bytes of the current reply frame, or an ADC frame while it streams. */
    synchronized int bulkIn(byte[] data, int length, int timeout) throws InterruptedException {
        if (!attached) {
            return -1;
        }
        if (replyOffset == reply.length) {
            byte[] next = frame(replies.poll());
            if (next == null) {
                long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeout);
                next = adc.streaming() ? adc.nextFrame(deadline) : frame(replies.poll(timeout, TimeUnit.MILLISECONDS));
            }
            if (next == null) {
                return -1;
            }
            reply = next;
            replyOffset = 0;
        }
        int count = Math.min(length, reply.length - replyOffset);
        System.arraycopy(reply, replyOffset, data, 0, count);
        replyOffset += count;
        return count;
    }
}
