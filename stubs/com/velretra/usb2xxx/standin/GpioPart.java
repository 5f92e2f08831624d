/*
 * Part of the stand-in for the USB2XXX adapter hardware: the GPIO port. The output levels are
 * looped back, so a read returns the levels last written, under the mask.
 */
package com.velretra.usb2xxx.standin;

import com.velretra.usb2xxx.Transmit.MSG_ENUM;

import java.nio.ByteBuffer;

public class GpioPart implements AdapterStandIn.Part {
    public int inputs;
    public int outputs;
    public int openDrains;
    public int levels;

    @Override
    public synchronized byte[] answer(int message, ByteBuffer request) {
        switch (message) {
            case MSG_ENUM.MSG_GPIO_SET_INPUT:
            case MSG_ENUM.MSG_GPIO_SET_OUTPUT:
            case MSG_ENUM.MSG_GPIO_SET_OPEN_DRAIN:
                int mask = request.getInt();
                request.get();
                inputs = message == MSG_ENUM.MSG_GPIO_SET_INPUT ? inputs | mask : inputs & ~mask;
                outputs = message == MSG_ENUM.MSG_GPIO_SET_OUTPUT ? outputs | mask : outputs & ~mask;
                openDrains = message == MSG_ENUM.MSG_GPIO_SET_OPEN_DRAIN ? openDrains | mask : openDrains & ~mask;
                return new byte[0];
            case MSG_ENUM.MSG_GPIO_WRITE:
                mask = request.getInt();
                levels = (levels & ~mask) | (request.getInt() & mask);
                return new byte[0];
            case MSG_ENUM.MSG_GPIO_READ:
                return ByteBuffer.allocate(4).putInt(levels & request.getInt()).array();
            default:
                return AdapterStandIn.UNKNOWN;
        }
    }
}
