/*
 * Part of the stand-in for the USB2XXX adapter hardware: the two SPI controllers (the low bit of
 * the SPI index). On a controller with no flash set up, the master calls reach an echo target:
 * bits written are queued and reads return them in order, ones when none are left. Once
 * SPI_FlashInit has set a flash up on a controller, that controller carries a NOR flash of
 * PageSize*NumPages bytes, erased to 0xFF, with FLASH_ID as its ID; it answers the flash messages
 * and, on the plain byte calls, the configured read-status, write-enable, write-disable and
 * erase-chip commands. The slave calls face an outside master that a test drives with
 * masterSend and masterRead. A block transfer with an interval keeps the adapter busy for one
 * interval per block before its reply is due.
 */
package com.velretra.usb2xxx.standin;

import com.velretra.usb2xxx.Transmit.MSG_ENUM;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.Arrays;

import static com.velretra.usb2xxx.standin.AdapterStandIn.rest;
import static com.velretra.usb2xxx.standin.AdapterStandIn.skip;
import static com.velretra.usb2xxx.standin.AdapterStandIn.take;

public class SpiPart implements AdapterStandIn.Part {
    public static final byte[] FLASH_ID = {(byte) 0xEF, 0x40, 0x14, 0x00};

    /** One controller's far side. */
    public static class Controller {
        private final ArrayDeque<Boolean> echo = new ArrayDeque<>();
        public Flash flash;
        private final ByteArrayOutputStream toMaster = new ByteArrayOutputStream();
        private final ByteArrayOutputStream fromMaster = new ByteArrayOutputStream();

        /** A plain transfer: writes the bytes, then reads count bytes. */
        byte[] transfer(byte[] write, int count) {
            if (flash != null) {
                return flash.command(write, count);
            }
            writeBits(write, write.length * 8);
            return readBits(count * 8);
        }

        void writeBits(byte[] packed, int count) {
            for (int i = 0; i < count; i++) {
                echo.add((packed[i / 8] & (0x80 >> (i % 8))) != 0);
            }
        }

        byte[] readBits(int count) {
            byte[] packed = new byte[(count + 7) / 8];
            for (int i = 0; i < count; i++) {
                Boolean bit = echo.poll();
                if (bit == null || bit) {
                    packed[i / 8] |= (byte) (0x80 >> (i % 8));
                }
            }
            return packed;
        }
    }

    /** A NOR flash: a write can only clear bits, an erase sets them again. */
    public static class Flash {
        byte writeEnable, writeDisable, eraseChip, readStatus;
        int idLength;
        int sectorSize;
        public byte[] memory;
        boolean writeEnabled;

        byte[] command(byte[] write, int count) {
            byte status = (byte) 0xFF;
            if (write.length > 0) {
                if (write[0] == readStatus) {
                    status = (byte) (writeEnabled ? 0x02 : 0x00);
                } else if (write[0] == writeEnable) {
                    writeEnabled = true;
                } else if (write[0] == writeDisable) {
                    writeEnabled = false;
                } else if (write[0] == eraseChip && writeEnabled) {
                    Arrays.fill(memory, (byte) 0xFF);
                    writeEnabled = false;
                }
            }
            byte[] read = new byte[count];
            Arrays.fill(read, status);
            return read;
        }
    }

    public final Controller[] controllers = {new Controller(), new Controller()};
    private long busyMicros;

    @Override
    public synchronized byte[] answer(int message, ByteBuffer request) {
        switch (message) {
            case MSG_ENUM.MSG_SPI_INIT:
                controller(request);
                skip(request, 10);
                return new byte[0];
            case MSG_ENUM.MSG_SPI_WRITE_BYTES:
            case MSG_ENUM.MSG_SPI_ASYNC_WRITE_BYTES:
                controller(request).transfer(rest(request), 0);
                return new byte[0];
            case MSG_ENUM.MSG_SPI_WRITE_BYTES_OF_EVENT:
                Controller controller = controller(request);
                skip(request, 9);
                controller.transfer(rest(request), 0);
                return new byte[0];
            case MSG_ENUM.MSG_SPI_READ_BYTES:
                controller = controller(request);
                return controller.transfer(new byte[0], request.getInt());
            case MSG_ENUM.MSG_SPI_READ_BYTES_OF_EVENT:
                controller = controller(request);
                int count = request.getInt();
                skip(request, 9);
                return controller.transfer(new byte[0], count);
            case MSG_ENUM.MSG_SPI_WRITE_READ_BYTES:
            case MSG_ENUM.MSG_SPI_WRITE_READ_BYTES_OF_EVENT:
                controller = controller(request);
                count = request.getInt();
                skip(request, message == MSG_ENUM.MSG_SPI_WRITE_READ_BYTES ? 4 : 13);
                return controller.transfer(rest(request), count);
            case MSG_ENUM.MSG_SPI_WRITE_BITS:
                controller = controller(request);
                count = request.getInt();
                controller.writeBits(rest(request), count);
                return new byte[0];
            case MSG_ENUM.MSG_SPI_READ_BITS:
                controller = controller(request);
                return controller.readBits(request.getInt());
            case MSG_ENUM.MSG_SPI_WRITE_READ_BITS:
                controller = controller(request);
                count = request.getInt();
                int readCount = request.getInt();
                controller.writeBits(rest(request), count);
                return controller.readBits(readCount);
            case MSG_ENUM.MSG_SPI_BLOCK_WRITE:
            case MSG_ENUM.MSG_SPI_BLOCK_WRITE_OF_EVENT:
            case MSG_ENUM.MSG_SPI_BLOCK_READ:
            case MSG_ENUM.MSG_SPI_BLOCK_READ_OF_EVENT:
                controller = controller(request);
                int size = request.getShort() & 0xFFFF;
                int blocks = request.getShort() & 0xFFFF;
                blockTiming(request, blocks, message == MSG_ENUM.MSG_SPI_BLOCK_WRITE || message == MSG_ENUM.MSG_SPI_BLOCK_READ);
                boolean writes = message == MSG_ENUM.MSG_SPI_BLOCK_WRITE || message == MSG_ENUM.MSG_SPI_BLOCK_WRITE_OF_EVENT;
                return blocks(controller, request, writes ? size : 0, writes ? 0 : size, blocks);
            case MSG_ENUM.MSG_SPI_BLOCK_WRITE_READ:
            case MSG_ENUM.MSG_SPI_BLOCK_WRITE_READ_OF_EVENT:
                controller = controller(request);
                size = request.getShort() & 0xFFFF;
                int readSize = request.getShort() & 0xFFFF;
                blocks = request.getShort() & 0xFFFF;
                blockTiming(request, blocks, message == MSG_ENUM.MSG_SPI_BLOCK_WRITE_READ);
                return blocks(controller, request, size, readSize, blocks);
            case MSG_ENUM.MSG_SPI_SLAVE_WRITE_BYTES:
                controller = controller(request);
                skip(request, 4);
                controller.toMaster.writeBytes(rest(request));
                return new byte[0];
            case MSG_ENUM.MSG_SPI_SLAVE_READ_BYTES:
                return take(controller(request).fromMaster, Integer.MAX_VALUE);
            case MSG_ENUM.MSG_SPI_FLASH_INIT:
                return flashInit(controller(request), request);
            case MSG_ENUM.MSG_SPI_FLASH_READ_ID:
                return Arrays.copyOf(FLASH_ID, flash(request).idLength);
            case MSG_ENUM.MSG_SPI_FLASH_ERASE_SECTORS:
                Flash flash = flash(request);
                int start = request.getInt() * flash.sectorSize;
                count = request.getInt() * flash.sectorSize;
                Arrays.fill(memory(flash, start, count), start, start + count, (byte) 0xFF);
                return new byte[0];
            case MSG_ENUM.MSG_SPI_FLASH_WRITE:
                flash = flash(request);
                start = request.getInt();
                byte[] data = rest(request);
                memory(flash, start, data.length);
                for (int i = 0; i < data.length; i++) {
                    flash.memory[start + i] &= data[i];
                }
                return new byte[0];
            case MSG_ENUM.MSG_SPI_FLASH_READ:
            case MSG_ENUM.MSG_SPI_FLASH_READ_FAST:
                flash = flash(request);
                start = request.getInt();
                count = request.getInt();
                return Arrays.copyOfRange(memory(flash, start, count), start, start + count);
            default:
                return AdapterStandIn.UNKNOWN;
        }
    }

    /** The outside master sends bytes to the adapter as slave. */
    public synchronized void masterSend(int controller, byte[] data) {
        controllers[controller].fromMaster.writeBytes(data);
    }

    /** The outside master reads up to count of the bytes that the adapter queued as slave. */
    public synchronized byte[] masterRead(int controller, int count) {
        return take(controllers[controller].toMaster, count);
    }

    private Controller controller(ByteBuffer request) {
        return controllers[request.get() & 1];
    }

    private Flash flash(ByteBuffer request) {
        Flash flash = controller(request).flash;
        if (flash == null) {
            throw new AdapterStandIn.Refused();
        }
        return flash;
    }

    /** The flash's memory, where count bytes from start lie inside it. */
    private static byte[] memory(Flash flash, int start, int count) {
        if (start < 0 || count < 0 || start + count > flash.memory.length) {
            throw new AdapterStandIn.Refused();
        }
        return flash.memory;
    }

    private static byte[] flashInit(Controller controller, ByteBuffer request) {
        Flash flash = new Flash();
        skip(request, 4);
        byte[] commands = new byte[15];
        request.get(commands);
        flash.writeEnable = commands[0];
        flash.writeDisable = commands[1];
        flash.eraseChip = commands[7];
        flash.readStatus = commands[13];
        skip(request, 16);
        flash.idLength = request.get();
        request.order(ByteOrder.LITTLE_ENDIAN);
        int pageSize = request.getInt();
        flash.memory = new byte[pageSize * request.getInt()];
        flash.sectorSize = request.getInt();
        Arrays.fill(flash.memory, (byte) 0xFF);
        controller.flash = flash;
        return new byte[0];
    }

    /** Reads the interval between blocks, which keeps the adapter busy for each block, or skips the event fields. */
    private void blockTiming(ByteBuffer request, int blocks, boolean interval) {
        if (interval) {
            busyMicros = (long) request.getInt() * blocks;
        } else {
            skip(request, 9);
        }
    }

    /** How long the last request keeps the adapter busy before its reply is due; taken once. */
    synchronized long takeBusyMicros() {
        long busy = busyMicros;
        busyMicros = 0;
        return busy;
    }

    /** Block transfers: each block writes writeSize bytes, then reads readSize bytes. */
    private static byte[] blocks(Controller controller, ByteBuffer request, int writeSize, int readSize, int blocks) {
        ByteBuffer read = ByteBuffer.allocate(readSize * blocks);
        for (int i = 0; i < blocks; i++) {
            byte[] write = new byte[writeSize];
            request.get(write);
            read.put(controller.transfer(write, readSize));
        }
        return read.array();
    }
}
