/*
 * Part of the stand-in for the USB2XXX adapter hardware: the CAN channels. In loop-back mode
 * (CAN_Mode 1, the default) every frame sent comes back to that channel. In normal mode the bus
 * holds one boot node at NODE_ADDRESS, which answers the bootloader commands by the low nibble of
 * the ID, with the default codes of CBL_CMD_LIST; a frame to any other address is acknowledged by
 * no node. The status registers come from the channel's own counters.
 */
package com.velretra.usb2xxx.standin;

import com.velretra.usb2xxx.Transmit.MSG_ENUM;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import static com.velretra.usb2xxx.standin.AdapterStandIn.skip;
import static com.velretra.usb2xxx.standin.AdapterStandIn.take;

public class CanPart implements AdapterStandIn.Part {
    public static final int NODE_ADDRESS = 0x12;
    static final int RECORD_SIZE = 20;
    static final int ERASE = 0, WRITE_INFO = 1, WRITE = 2, CHECK = 3, SET_BAUD_RATE = 4, EXCUTE = 5;
    static final int CMD_SUCCESS = 8, CMD_FAILED = 9;
    /** TSR bits of the last transmission: request completed, transmission OK, transmission error. */
    static final int RQCP = 0x01, TXOK = 0x02, TERR = 0x08;
    /** The last error code that ESR shows after a frame that no node acknowledged. */
    static final int LEC_ACK = 3;

    public static class Channel {
        public int mode = 1;
        public int tsr;
        public int lastErrorCode;
        public int transmitErrors;
        private final ByteArrayOutputStream received = new ByteArrayOutputStream();

        /** ESR: the last error code and the transmit error counter; no receive error ever happens here. */
        int esr() {
            return (lastErrorCode << 4) | (transmitErrors << 16);
        }
    }

    /** The boot program of one node: what it was told, and the firmware it holds. */
    public static class BootNode {
        public int version = 0x00010002;
        public int type = 0x55555555;
        public int baudRate;
        public Integer executed;
        public byte[] memory = new byte[0];
        private int offset;
        private int length;
        private final ByteArrayOutputStream gathered = new ByteArrayOutputStream();

        /** Handles one frame for this node and returns the reply frame, or null for none. */
        byte[] command(int command, ByteBuffer data) {
            switch (command) {
                case ERASE:
                    memory = new byte[data.getInt()];
                    Arrays.fill(memory, (byte) 0xFF);
                    return reply(CMD_SUCCESS, new byte[0]);
                case WRITE_INFO:
                    offset = data.getInt();
                    length = data.getInt();
                    gathered.reset();
                    return reply(CMD_SUCCESS, new byte[0]);
                case WRITE:
                    gathered.writeBytes(AdapterStandIn.rest(data));
                    if (gathered.size() < length) {
                        return null;
                    }
                    byte[] block = gathered.toByteArray();
                    int crc = ((block[length - 2] & 0xFF) << 8) | (block[length - 1] & 0xFF);
                    if (crc != crc16(block, length - 2)) {
                        return reply(CMD_FAILED, new byte[0]);
                    }
                    memory = Arrays.copyOf(memory, Math.max(memory.length, offset + length - 2));
                    System.arraycopy(block, 0, memory, offset, length - 2);
                    return reply(CMD_SUCCESS, new byte[0]);
                case CHECK:
                    return reply(CMD_SUCCESS, ByteBuffer.allocate(8).putInt(version).putInt(type).array());
                case SET_BAUD_RATE:
                    baudRate = data.getInt();
                    return reply(CMD_SUCCESS, new byte[0]);
                case EXCUTE:
                    executed = data.getInt();
                    return null;
                default:
                    return null;
            }
        }

        /** The node's own CRC-16/CCITT: polynomial 0x1021, initial value 0. */
        static int crc16(byte[] data, int length) {
            int crc = 0;
            for (int i = 0; i < length; i++) {
                for (int bit = 7; bit >= 0; bit--) {
                    boolean top = ((crc >> 15) & 1) != ((data[i] >> bit) & 1);
                    crc = ((crc << 1) & 0xFFFF) ^ (top ? 0x1021 : 0);
                }
            }
            return crc;
        }

        private byte[] reply(int command, byte[] data) {
            return record((NODE_ADDRESS << 4) | command, data);
        }
    }

    public final Map<Integer, Channel> channels = new HashMap<>();
    public final BootNode node = new BootNode();

    @Override
    public synchronized byte[] answer(int message, ByteBuffer request) {
        switch (message) {
            case MSG_ENUM.MSG_CAN_INIT:
                Channel channel = channel(request);
                skip(request, 6);
                channel.mode = request.get();
                skip(request, 5);
                return new byte[0];
            case MSG_ENUM.MSG_CAN_FILTER_INIT:
                channel(request);
                skip(request, 13);
                return new byte[0];
            case MSG_ENUM.MSG_CAN_SEND_DATA:
                channel = channel(request);
                int count = request.remaining() / RECORD_SIZE;
                for (int i = 0; i < count; i++) {
                    byte[] record = new byte[RECORD_SIZE];
                    request.get(record);
                    send(channel, record);
                }
                return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(count).array();
            case MSG_ENUM.MSG_CAN_GET_DATA:
                return take(channel(request).received, Integer.MAX_VALUE);
            case MSG_ENUM.MSG_CAN_GET_STATUS:
                channel = channel(request);
                return ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(channel.tsr).putInt(channel.esr()).array();
            default:
                return AdapterStandIn.UNKNOWN;
        }
    }

    private Channel channel(ByteBuffer request) {
        return channels.computeIfAbsent((int) request.get(), index -> new Channel());
    }

    private void send(Channel channel, byte[] record) {
        ByteBuffer frame = ByteBuffer.wrap(record).order(ByteOrder.LITTLE_ENDIAN);
        int id = frame.getInt(0);
        if (channel.mode == 1) {
            channel.received.writeBytes(record);
        } else if ((id >> 4) == NODE_ADDRESS || (id >> 4) == 0) {
            byte[] reply = node.command(id & 0x0F, ByteBuffer.wrap(record, 11, Math.min(record[10], 8)).slice());
            if (reply != null) {
                channel.received.writeBytes(reply);
            }
        } else {
            channel.tsr = RQCP | TERR;
            channel.lastErrorCode = LEC_ACK;
            channel.transmitErrors = Math.min(255, channel.transmitErrors + 8);
            return;
        }
        channel.tsr = RQCP | TXOK;
        channel.transmitErrors = Math.max(0, channel.transmitErrors - 1);
    }

    /** One received frame in the 20-byte layout that CAN_GetMsg reads: an extended data frame. */
    static byte[] record(int id, byte[] data) {
        ByteBuffer record = ByteBuffer.allocate(RECORD_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        record.putInt(id).putInt(0).put((byte) 0).put((byte) 1).put((byte) data.length).put(data);
        return record.array();
    }
}
