/*
 * Part of the stand-in for the USB2XXX adapter hardware: the eight PWM channels. It keeps each
 * channel's settings and the mask of running channels for a test to read.
 */
package com.velretra.usb2xxx.standin;

import com.velretra.usb2xxx.Transmit.MSG_ENUM;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class PwmPart implements AdapterStandIn.Part {
    public final int[] prescaler = new int[8];
    public final int[] precision = new int[8];
    public final int[] pulse = new int[8];
    public final int[] polarity = new int[8];
    public int enabled;
    public int running;
    public int runTimeUs;

    @Override
    public synchronized byte[] answer(int message, ByteBuffer request) {
        switch (message) {
            case MSG_ENUM.MSG_PWM_INIT:
                request.order(ByteOrder.LITTLE_ENDIAN);
                for (int[] field : new int[][] {prescaler, precision, pulse}) {
                    for (int j = 0; j < 8; j++) {
                        field[j] = request.getShort() & 0xFFFF;
                    }
                }
                for (int j = 0; j < 8; j++) {
                    polarity[j] = request.get();
                }
                enabled = request.get() & 0xFF;
                return new byte[0];
            case MSG_ENUM.MSG_PWM_START:
                running |= request.get() & 0xFF;
                runTimeUs = request.getInt();
                return new byte[0];
            case MSG_ENUM.MSG_PWM_SET_PULSE:
                int mask = request.get();
                for (int j = 0; j < 8; j++) {
                    int value = request.getShort() & 0xFFFF;
                    if ((mask & (1 << j)) != 0) {
                        pulse[j] = value;
                    }
                }
                return new byte[0];
            case MSG_ENUM.MSG_PWM_STOP:
                running &= ~request.get();
                return new byte[0];
            default:
                return AdapterStandIn.UNKNOWN;
        }
    }
}
