/*
 * Part of the stand-in for the USB2XXX adapter hardware: the I2C bus. As master, the adapter
 * finds one EEPROM-like slave at SLAVE_ADDRESS: the first byte written sets its register pointer,
 * further bytes are stored, reads go on from the pointer, and SMBus blocks are kept per command
 * code; any other address answers IIC_ERROR_NACK. As slave, the adapter faces an outside master
 * that a test drives with masterRead and masterWrite.
 */
package com.velretra.usb2xxx.standin;

import com.velretra.usb2xxx.Transmit.MSG_ENUM;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

import static com.velretra.usb2xxx.standin.AdapterStandIn.rest;
import static com.velretra.usb2xxx.standin.AdapterStandIn.skip;
import static com.velretra.usb2xxx.standin.AdapterStandIn.take;

public class IicPart implements AdapterStandIn.Part {
    public static final int SLAVE_ADDRESS = 0x50;
    static final byte SUCCESS = 0;
    static final byte NACK = 5;

    public final byte[] memory = new byte[256];
    public final Map<Integer, byte[]> blocks = new HashMap<>();
    private int pointer;
    private final ByteArrayOutputStream toMaster = new ByteArrayOutputStream();
    private final ByteArrayOutputStream fromMaster = new ByteArrayOutputStream();

    @Override
    public synchronized byte[] answer(int message, ByteBuffer request) {
        switch (message) {
            case MSG_ENUM.MSG_IIC_INIT:
                skip(request, 10);
                return new byte[0];
            case MSG_ENUM.MSG_IIC_WRITE:
                return write(address(request, 5), request);
            case MSG_ENUM.MSG_IIC_WRITE_OF_EVENT:
                return write(address(request, 9), request);
            case MSG_ENUM.MSG_IIC_READ:
                return read(address(request, 4), count(request, 1));
            case MSG_ENUM.MSG_IIC_READ_OF_EVENT:
                return read(address(request, 0), count(request, 9));
            case MSG_ENUM.MSG_IIC_WRITE_READ:
                return writeRead(address(request, 4), count(request, 1), request);
            case MSG_ENUM.MSG_IIC_WRITE_READ_OF_EVENT:
                return writeRead(address(request, 0), count(request, 9), request);
            case MSG_ENUM.MSG_IIC_BLOCK_WRITE:
            case MSG_ENUM.MSG_IIC_BLOCK_WRITE_READ:
            case MSG_ENUM.MSG_IIC_BLOCK_READ:
                int address = address(request, 4);
                int command = request.get() & 0xFF;
                request.get();
                if (address != SLAVE_ADDRESS) {
                    return new byte[] {NACK};
                }
                if (message != MSG_ENUM.MSG_IIC_BLOCK_READ) {
                    blocks.put(command, rest(request));
                }
                if (message == MSG_ENUM.MSG_IIC_BLOCK_WRITE) {
                    return new byte[] {SUCCESS};
                }
                byte[] block = blocks.getOrDefault(command, new byte[0]);
                return ByteBuffer.allocate(1 + block.length).put(SUCCESS).put(block).array();
            case MSG_ENUM.MSG_IIC_SLAVE_WRITE:
                skip(request, 5);
                toMaster.writeBytes(rest(request));
                return remaining();
            case MSG_ENUM.MSG_IIC_SLAVE_WRITE_REMAIN:
                request.get();
                return remaining();
            case MSG_ENUM.MSG_IIC_SLAVE_READ:
                skip(request, 5);
                return take(fromMaster, Integer.MAX_VALUE);
            default:
                return AdapterStandIn.UNKNOWN;
        }
    }

    /** The outside master reads up to count of the bytes that the adapter queued as slave. */
    public synchronized byte[] masterRead(int count) {
        return take(toMaster, count);
    }

    /** The outside master writes bytes to the adapter as slave. */
    public synchronized void masterWrite(byte[] data) {
        fromMaster.writeBytes(data);
    }

    /** Reads the index and the slave address, then skips the fields up to the next one that matters. */
    private static int address(ByteBuffer request, int skip) {
        request.get();
        int address = request.getShort();
        skip(request, skip);
        return address;
    }

    /** Reads a 4-byte count, then skips the fields after it. */
    private static int count(ByteBuffer request, int skip) {
        int count = request.getInt();
        skip(request, skip);
        return count;
    }

    private byte[] remaining() {
        return ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort((short) toMaster.size()).array();
    }

    private byte[] write(int address, ByteBuffer request) {
        if (address != SLAVE_ADDRESS) {
            return new byte[] {NACK};
        }
        byte[] data = rest(request);
        for (int i = 0; i < data.length; i++) {
            if (i == 0) {
                pointer = data[0] & 0xFF;
            } else {
                memory[pointer] = data[i];
                pointer = (pointer + 1) & 0xFF;
            }
        }
        return new byte[] {SUCCESS};
    }

    private byte[] read(int address, int count) {
        if (address != SLAVE_ADDRESS) {
            return new byte[] {NACK};
        }
        ByteBuffer reply = ByteBuffer.allocate(1 + count).put(SUCCESS);
        for (int i = 0; i < count; i++) {
            reply.put(memory[pointer]);
            pointer = (pointer + 1) & 0xFF;
        }
        return reply.array();
    }

    private byte[] writeRead(int address, int count, ByteBuffer request) {
        byte[] written = write(address, request);
        return written[0] == NACK ? written : read(address, count);
    }
}
