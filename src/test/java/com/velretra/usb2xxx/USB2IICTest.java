/*
 * Checks USB2IIC as master against the slave at IicPart.SLAVE_ADDRESS, which behaves like a
 * register device. The first byte of a write sets a pointer, the rest are stored from it, and
 * reads continue from where the pointer was left. The tests also cover NACK from an empty address,
 * SMBus word and block transfers, and the adapter acting as slave to an outside master driven
 * through adapter.iic.
 */
package com.velretra.usb2xxx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.velretra.usb2xxx.standin.AdapterStandIn;
import com.velretra.usb2xxx.standin.IicPart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class USB2IICTest {
    private static final short SLAVE = IicPart.SLAVE_ADDRESS;
    /**
     * An address the tests expect no slave to answer.
     */
    private static final short EMPTY = 0x51;
    private final Context context = RuntimeEnvironment.getApplication();
    private final USB2XXX usb2xxx = new USB2XXX(context);
    private final AdapterStandIn adapter = AdapterStandIn.plugIn(context, true);
    private final USB2IIC iic = usb2xxx.usb2iic;

    @Test
    public void bytesWrittenAtARegisterReadBackFromIt() {
        assertEquals(USB2IIC.IIC_SUCCESS, iic.IIC_Init(0, 0, iic.new IIC_CONFIG()));
        // Init calls report IIC_SUCCESS while transfers report IIC_ERROR_SUCCESS, and each is
        // compared with its own constant.
        assertEquals(USB2IIC.IIC_ERROR_SUCCESS, iic.IIC_WriteBytes(0, 0, SLAVE, new byte[] {0x10, 1, 2, 3}, 4, 10));

        byte[] read = new byte[3];
        assertEquals(USB2IIC.IIC_ERROR_SUCCESS, iic.IIC_WriteReadBytes(0, 0, SLAVE, new byte[] {0x10}, 1, read, 3, 10));
        assertArrayEquals(new byte[] {1, 2, 3}, read);
        // A write of only 0x11 moves the pointer without storing anything, so the plain read
        // starts at the second stored byte.
        assertEquals(USB2IIC.IIC_ERROR_SUCCESS, iic.IIC_WriteBytes(0, 0, SLAVE, new byte[] {0x11}, 1, 10));
        assertEquals(USB2IIC.IIC_ERROR_SUCCESS, iic.IIC_ReadBytes(0, 0, SLAVE, read, 2, 10));
        // Only two bytes are read, so read[2] keeps the 3 from before.
        assertArrayEquals(new byte[] {2, 3, 3}, read);

        assertEquals(USB2IIC.IIC_ERROR_SUCCESS,
                iic.IIC_WriteBytesOfEvent(0, 0, SLAVE, new byte[] {0x20, 9, 8, 7}, 4, 5, (byte) 1, 100));
        assertEquals(USB2IIC.IIC_ERROR_SUCCESS,
                iic.IIC_WriteReadBytesOfEvent(0, 0, SLAVE, new byte[] {0x20}, 1, read, 2, 5, (byte) 1, 100));
        // Reading two bytes from 0x20 leaves the pointer at 0x22, so the next one-byte read gets
        // 7.
        assertArrayEquals(new byte[] {9, 8, 3}, read);
        assertEquals(USB2IIC.IIC_ERROR_SUCCESS, iic.IIC_ReadBytesOfEvent(0, 0, SLAVE, read, 1, 5, (byte) 1, 100));
        assertEquals(7, read[0]);

        short[] found = new short[127];
        // The return value is the number of addresses that answered, and only SLAVE answers.
        assertEquals(1, iic.IIC_GetSlaveAddr(0, 0, found));
        assertEquals(SLAVE, found[0]);
    }

    @Test
    public void anAddressWithNoSlaveAnswersNack() {
        byte[] read = new byte[2];
        assertEquals(USB2IIC.IIC_ERROR_NACK, iic.IIC_ReadBytes(0, 0, EMPTY, read, 2, 10));
        // The PEC variant and the SMBus quick command report the same NACK as a plain read.
        assertEquals(USB2IIC.IIC_ERROR_NACK, iic.IIC_WriteReadBytesHavePEC(0, 0, EMPTY, new byte[] {0}, 1, read, 2, 10, (byte) 1));
        assertEquals(USB2IIC.IIC_ERROR_NACK, iic.SMBUS_QuickCommand(0, 0, EMPTY, (byte) 1));
        // A null output array is rejected as a parameter error.
        assertEquals(USB2IIC.IIC_ERR_PARA_ERROR, iic.IIC_GetSlaveAddr(0, 0, null));
    }

    @Test
    public void smbusWordsAndBlocksReadBackUnderTheirCommandCode() {
        assertEquals(USB2IIC.IIC_SUCCESS, iic.SMBUS_Init(0, 0, 100000, (byte) 1));
        assertEquals(USB2IIC.IIC_ERROR_SUCCESS, iic.SMBUS_WriteWordProtocol(0, 0, SLAVE, (byte) 0x30, (short) 0x1234, (byte) 1));
        short[] word = new short[1];
        assertEquals(USB2IIC.IIC_ERROR_SUCCESS, iic.SMBUS_ReadWordProtocol(0, 0, SLAVE, (byte) 0x30, word, (byte) 1));
        assertEquals(0x1234, word[0]);

        // An SMBus block carries its own count. BlockRead sets count[0] to the 5 bytes written,
        // and read has room for 32, the largest SMBus block.
        byte[] block = {5, 4, 3, 2, 1};
        assertEquals(USB2IIC.IIC_ERROR_SUCCESS, iic.SMBUS_BlockWrite(0, 0, SLAVE, (byte) 0x40, block, 5, (byte) 0));
        byte[] read = new byte[32];
        int[] count = new int[1];
        assertEquals(USB2IIC.IIC_ERROR_SUCCESS, iic.SMBUS_BlockRead(0, 0, SLAVE, (byte) 0x40, read, count, (byte) 0));
        assertEquals(5, count[0]);
        assertArrayEquals(block, Arrays.copyOf(read, 5));
    }

    @Test
    public void asSlaveBytesWaitForTheOutsideMaster() {
        // IIC_SlaveWriteBytes returns the count queued. IIC_SlaveWriteRemain reports what the
        // outside master has not read yet: 3, then 1 after it reads 2.
        assertEquals(3, iic.IIC_SlaveWriteBytes(0, 0, new byte[] {1, 2, 3}, 3, 10));
        assertEquals(3, iic.IIC_SlaveWriteRemain(0, 0));
        assertArrayEquals(new byte[] {1, 2}, adapter.iic.masterRead(2));
        assertEquals(1, iic.IIC_SlaveWriteRemain(0, 0));

        byte[] read = new byte[64];
        // With nothing sent by the master yet, a slave read returns 0 bytes.
        assertEquals(0, iic.IIC_SlaveReadBytes(0, 0, read, 10));
        adapter.iic.masterWrite(new byte[] {7, 8});
        assertEquals(2, iic.IIC_SlaveReadBytes(0, 0, read, 10));
        assertArrayEquals(new byte[] {7, 8}, Arrays.copyOf(read, 2));
    }
}
