/*
 * Frames requests to an opened adapter and parses its replies over bulk USB transfers. MSG_Send
 * finds the adapter in USBDevice.usbDeviceList, packs a USB_MSG into header plus parameters and
 * writes it in one transfer. MSG_Get reads the header first, then exactly the number of parameter
 * bytes the header names, with Read looping over short transfers. The only state the two share is
 * usbDeviceList, so after a rescan a DevIndex can name a different adapter or none.
 */
package com.velretra.usb2xxx;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

/**
 * Request and reply frames on the adapter's bulk endpoints. A frame is the message code and the
 * parameter count, each 4 bytes big-endian, followed by the parameters. Both calls return 0 on
 * success and a negative value on a timeout, a short transfer or a DevIndex that names no opened
 * adapter.
 */
public class Transmit {
    /**
     * Message codes carried in the first header word. Each bus starts at its own multiple of 0x10:
     * GPIO 0x10, ADC 0x20, PWM 0x30, IIC 0x40, SPI 0x50 running on to 0x68, and CAN 0x70.
     */
    public static class MSG_ENUM {
        public static final int MSG_GPIO_SET_INPUT = 0x10;
        public static final int MSG_GPIO_SET_OUTPUT = 0x11;
        public static final int MSG_GPIO_SET_OPEN_DRAIN = 0x12;
        public static final int MSG_GPIO_WRITE = 0x13;
        public static final int MSG_GPIO_READ = 0x14;

        public static final int MSG_ADC_INIT = 0x20;
        public static final int MSG_ADC_READ = 0x21;
        public static final int MSG_ADC_START_CONTINUE_READ = 0x22;
        public static final int MSG_ADC_STOP_CONTINUE_READ = 0x23;

        public static final int MSG_PWM_INIT = 0x30;
        public static final int MSG_PWM_START = 0x31;
        public static final int MSG_PWM_SET_PULSE = 0x32;
        public static final int MSG_PWM_STOP = 0x33;

        public static final int MSG_IIC_INIT = 0x40;
        public static final int MSG_IIC_WRITE = 0x41;
        public static final int MSG_IIC_READ = 0x42;
        public static final int MSG_IIC_WRITE_READ = 0x43;
        public static final int MSG_IIC_WRITE_OF_EVENT = 0x44;
        public static final int MSG_IIC_READ_OF_EVENT = 0x45;
        public static final int MSG_IIC_WRITE_READ_OF_EVENT = 0x46;
        public static final int MSG_IIC_SLAVE_WRITE = 0x47;
        public static final int MSG_IIC_SLAVE_READ = 0x48;
        public static final int MSG_IIC_SLAVE_WRITE_REMAIN = 0x49;
        public static final int MSG_IIC_BLOCK_WRITE = 0x4A;
        public static final int MSG_IIC_BLOCK_READ = 0x4B;
        public static final int MSG_IIC_BLOCK_WRITE_READ = 0x4C;

        public static final int MSG_SPI_INIT = 0x50;
        public static final int MSG_SPI_WRITE_BYTES = 0x51;
        public static final int MSG_SPI_ASYNC_WRITE_BYTES = 0x52;
        public static final int MSG_SPI_READ_BYTES = 0x53;
        public static final int MSG_SPI_WRITE_READ_BYTES = 0x54;
        public static final int MSG_SPI_WRITE_BITS = 0x55;
        public static final int MSG_SPI_READ_BITS = 0x56;
        public static final int MSG_SPI_WRITE_READ_BITS = 0x57;
        public static final int MSG_SPI_SLAVE_WRITE_BYTES = 0x58;
        public static final int MSG_SPI_SLAVE_READ_BYTES = 0x59;
        public static final int MSG_SPI_FLASH_INIT = 0x5A;
        public static final int MSG_SPI_FLASH_READ_ID = 0x5B;
        public static final int MSG_SPI_FLASH_ERASE_SECTORS = 0x5C;
        public static final int MSG_SPI_FLASH_WRITE = 0x5D;
        public static final int MSG_SPI_FLASH_READ = 0x5E;
        public static final int MSG_SPI_FLASH_READ_FAST = 0x5F;
        public static final int MSG_SPI_BLOCK_WRITE = 0x60;
        public static final int MSG_SPI_BLOCK_READ = 0x61;
        public static final int MSG_SPI_BLOCK_WRITE_READ = 0x62;
        public static final int MSG_SPI_WRITE_BYTES_OF_EVENT = 0x63;
        public static final int MSG_SPI_READ_BYTES_OF_EVENT = 0x64;
        public static final int MSG_SPI_WRITE_READ_BYTES_OF_EVENT = 0x65;
        public static final int MSG_SPI_BLOCK_WRITE_OF_EVENT = 0x66;
        public static final int MSG_SPI_BLOCK_READ_OF_EVENT = 0x67;
        public static final int MSG_SPI_BLOCK_WRITE_READ_OF_EVENT = 0x68;

        public static final int MSG_CAN_INIT = 0x70;
        public static final int MSG_CAN_FILTER_INIT = 0x71;
        public static final int MSG_CAN_SEND_DATA = 0x72;
        public static final int MSG_CAN_GET_DATA = 0x73;
        public static final int MSG_CAN_GET_STATUS = 0x74;
    }

    /**
     * One frame in either direction. pParam must be non-null even when ParamSize is 0, because
     * System.arraycopy throws on a null array. For MSG_Send, ParamSize must not exceed
     * pParam.length. For MSG_Get, the caller sizes pParam for the longest reply it wants to keep.
     */
    public static class USB_MSG {
        public int Message;
        public int ParamSize;
        public byte[] pParam;
    }

    /**
     * Header length in bytes: the Message word and the ParamSize word, 4 bytes each.
     */
    public static int HEADER_SIZE = 8;

    /**
     * Writes one request frame: Message, ParamSize, then the first ParamSize bytes of pParam.
     */
    public static int MSG_Send(int DevIndex, USB_MSG pMsg, int TimeOut)
    {
        // A negative index, or one at or past the number of opened adapters, fails before any
        // transfer; with no adapters every index fails.
        if((DevIndex < 0) || (DevIndex >= USBDevice.usbDeviceList.size()))
        {
            return -1;
        }
        USBDevice.USB_DEVICE Device = USBDevice.usbDeviceList.get(DevIndex);
        // The frame is built whole so it goes out in a single bulk transfer. For example, Message
        // 0x13 with ParamSize 8 gives a 16-byte buffer that starts 00 00 00 13 00 00 00 08.
        byte[] Buffer = new byte[HEADER_SIZE + pMsg.ParamSize];
        PutInt(Buffer, 0, pMsg.Message);
        PutInt(Buffer, 4, pMsg.ParamSize);
        System.arraycopy(pMsg.pParam, 0, Buffer, HEADER_SIZE, pMsg.ParamSize);
        // bulkTransfer returns a byte count or a negative error. Anything short of the full frame,
        // including a partial write, is a failure and is not retried.
        int ret = Device.connection.bulkTransfer(Device.BulkOutEndpoint, Buffer, Buffer.length, TimeOut);
        return (ret == Buffer.length) ? 0 : -1;
    }

    /**
     * Reads one reply frame and sets Message and ParamSize. Parameters are copied into pParam up
     * to its length; ParamSize still tells how many the adapter sent.
     */
    public static int MSG_Get(int DevIndex, USB_MSG pMsg, int TimeOut)
    {
        if((DevIndex < 0) || (DevIndex >= USBDevice.usbDeviceList.size()))
        {
            return -1;
        }
        USBDevice.USB_DEVICE Device = USBDevice.usbDeviceList.get(DevIndex);
        byte[] Header = new byte[HEADER_SIZE];
        // The header comes first because its second word says how many parameter bytes to wait
        // for.
        if(Read(Device.connection, Device.BulkInEndpoint, Header, TimeOut) != 0)
        {
            return -1;
        }
        int ParamSize = GetInt(Header, 4);
        // A size word with its top bit set decodes as negative. Rejecting it keeps new byte[]
        // below from throwing NegativeArraySizeException.
        if(ParamSize < 0)
        {
            return -1;
        }
        // Every parameter byte is drained from the endpoint even when pParam is shorter. This way
        // the next MSG_Get starts at a header, not in leftover parameters.
        byte[] Param = new byte[ParamSize];
        if(Read(Device.connection, Device.BulkInEndpoint, Param, TimeOut) != 0)
        {
            return -1;
        }
        // pMsg changes only after both reads succeed, so a failed call leaves its Message and
        // ParamSize as they were.
        pMsg.Message = GetInt(Header, 0);
        pMsg.ParamSize = ParamSize;
        // Example: a 10-byte reply into a 4-byte pParam copies 4 bytes and sets ParamSize to 10. A
        // ParamSize larger than pParam.length therefore marks a cut copy.
        System.arraycopy(Param, 0, pMsg.pParam, 0, Math.min(ParamSize, pMsg.pParam.length));
        return 0;
    }

    /**
     * Fills Data completely, because one bulkTransfer may return fewer bytes than asked. Each pass
     * asks only for the Data.length - Count bytes still missing, reads them into the start of
     * Chunk and appends them at Count. A zero or negative result (timeout or error) fails the
     * whole read. TimeOut applies to each transfer, not to the loop. An empty Data returns 0 with
     * no transfer, so a reply with no parameters costs one read.
     */
    private static int Read(UsbDeviceConnection connection, UsbEndpoint endpoint, byte[] Data, int TimeOut)
    {
        byte[] Chunk = new byte[Data.length];
        int Count = 0;
        while(Count < Data.length)
        {
            int ret = connection.bulkTransfer(endpoint, Chunk, Data.length - Count, TimeOut);
            if(ret <= 0)
            {
                return -1;
            }
            System.arraycopy(Chunk, 0, Data, Count, ret);
            Count += ret;
        }
        return 0;
    }

    /**
     * Writes Value big-endian; for example, 0x00000013 becomes 00 00 00 13.
     */
    private static void PutInt(byte[] Buffer, int Offset, int Value)
    {
        Buffer[Offset] = (byte)(Value >> 24);
        Buffer[Offset + 1] = (byte)(Value >> 16);
        Buffer[Offset + 2] = (byte)(Value >> 8);
        Buffer[Offset + 3] = (byte)Value;
    }

    /**
     * Rebuilds a big-endian int, with each mask undoing Java's sign extension of its byte. For
     * example, bytes 00 00 01 80 give 0x180 = 384. Without the last mask, the byte 0x80 would
     * widen to 0xFFFFFF80 and the result would be -128.
     */
    private static int GetInt(byte[] Buffer, int Offset)
    {
        return ((Buffer[Offset] << 24) & 0xFF000000) | ((Buffer[Offset + 1] << 16) & 0x00FF0000)
                | ((Buffer[Offset + 2] << 8) & 0x0000FF00) | (Buffer[Offset + 3] & 0x000000FF);
    }
}
