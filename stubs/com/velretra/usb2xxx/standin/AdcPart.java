/*
 * Part of the stand-in for the USB2XXX adapter hardware: the ADC. Each channel carries a test
 * signal of its own (signal below). Samples of the enabled channels are interleaved, lowest
 * channel first, and sent little-endian. After a start, one frame of FrameSize samples is due on
 * bulk IN each FrameSize/SampleRateHz seconds until the stop.
 */
package com.velretra.usb2xxx.standin;

import com.velretra.usb2xxx.Transmit.MSG_ENUM;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.TimeUnit;

public class AdcPart implements AdapterStandIn.Part {
    public int channels;
    public int sampleRateHz;
    private int frameSize;
    private boolean streaming;
    private long sampleIndex;
    private long frameDue;

    /** The test signal: the channel number in the top four bits over a 12-bit ramp of the sample index. */
    public static short signal(int channel, long n) {
        return (short) ((channel << 12) | (n & 0xFFF));
    }

    @Override
    public synchronized byte[] answer(int message, ByteBuffer request) {
        switch (message) {
            case MSG_ENUM.MSG_ADC_INIT:
                channels = request.get() & 0xFF;
                sampleRateHz = request.getInt();
                return new byte[0];
            case MSG_ENUM.MSG_ADC_READ:
                return samples(0, request.getInt() * Integer.bitCount(channels));
            case MSG_ENUM.MSG_ADC_START_CONTINUE_READ:
                channels = request.get() & 0xFF;
                sampleRateHz = request.getInt();
                frameSize = request.getInt();
                streaming = true;
                sampleIndex = 0;
                frameDue = System.nanoTime() + frameNanos();
                return new byte[0];
            case MSG_ENUM.MSG_ADC_STOP_CONTINUE_READ:
                streaming = false;
                return null;
            default:
                return AdapterStandIn.UNKNOWN;
        }
    }

    synchronized boolean streaming() {
        return streaming;
    }

    /** Waits for the next frame; it comes when it is due by the deadline, else null at the deadline. */
    byte[] nextFrame(long deadline) throws InterruptedException {
        long due;
        synchronized (this) {
            due = frameDue;
        }
        if (due - deadline > 0) {
            TimeUnit.NANOSECONDS.sleep(deadline - System.nanoTime());
            return null;
        }
        TimeUnit.NANOSECONDS.sleep(due - System.nanoTime());
        synchronized (this) {
            byte[] frame = samples(sampleIndex, frameSize);
            sampleIndex += frameSize;
            frameDue += frameNanos();
            return frame;
        }
    }

    private long frameNanos() {
        return TimeUnit.SECONDS.toNanos(frameSize) / sampleRateHz;
    }

    /** count interleaved samples of the enabled channels, from sample number first on. */
    private byte[] samples(long first, int count) {
        int[] enabled = new int[Integer.bitCount(channels)];
        for (int channel = 0, i = 0; channel < 8; channel++) {
            if ((channels & (1 << channel)) != 0) {
                enabled[i++] = channel;
            }
        }
        ByteBuffer data = ByteBuffer.allocate(count * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (long k = first; k < first + count; k++) {
            data.putShort(signal(enabled[(int) (k % enabled.length)], k / enabled.length));
        }
        return data.array();
    }
}
