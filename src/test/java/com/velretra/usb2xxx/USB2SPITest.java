/*
 * Checks USB2SPI on SPI1_CS0 against the adapter's SPI side. This is a target that hands back, in
 * order, the bytes written to it and reads 0xFF when it has none. The tests also cover bit strings
 * made only of '0' and '1' characters, slave-mode transfers with an outside master driven through
 * adapter.spi, and a flash chip with the SpiPart identity. All write and read forms share that
 * queue, so within a test each expected value depends on the calls before it.
 */
package com.velretra.usb2xxx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.velretra.usb2xxx.standin.AdapterStandIn;
import com.velretra.usb2xxx.standin.SpiPart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class USB2SPITest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final USB2XXX usb2xxx = new USB2XXX(context);
    private final AdapterStandIn adapter = AdapterStandIn.plugIn(context, true);
    private final USB2SPI spi = usb2xxx.usb2spi;
    private final int index = USB2SPI.SPI1_CS0;

    @Test
    public void bytesBitsAndBlocksWrittenComeBackFromTheEchoTarget() {
        USB2SPI.SPI_CONFIG config = spi.new SPI_CONFIG();
        config.Master = (byte) USB2SPI.SPI_MASTER;
        config.ClockSpeedHz = 4000000;
        assertEquals(USB2SPI.SPI_SUCCESS, spi.SPI_Init(0, index, config));

        byte[] read = new byte[4];
        // Two writes queue 1, 2 and 3. Reading four returns them plus 0xFF for the byte with
        // nothing behind it.
        assertEquals(USB2SPI.SPI_SUCCESS, spi.SPI_WriteBytes(0, index, new byte[] {1, 2}, 2));
        assertEquals(USB2SPI.SPI_SUCCESS, spi.SPI_AsyncWriteBytes(0, index, new byte[] {3}, 1));
        assertEquals(USB2SPI.SPI_SUCCESS, spi.SPI_ReadBytes(0, index, read, 4));
        assertArrayEquals(new byte[] {1, 2, 3, (byte) 0xFF}, read);
        // The queue is empty here, so the write-read gets back exactly the two bytes it writes.
        assertEquals(USB2SPI.SPI_SUCCESS, spi.SPI_WriteReadBytes(0, index, new byte[] {4, 5}, 2, read, 2, 0));
        assertArrayEquals(new byte[] {4, 5}, Arrays.copyOf(read, 2));
        // The event write queues 6 and 7 and the event read takes the 6. The event write-read then
        // sends 8 and reads two bytes: the 7 still waiting, then the 8.
        assertEquals(USB2SPI.SPI_SUCCESS, spi.SPI_WriteBytesOfEvent(0, index, new byte[] {6, 7}, 2, 3, (byte) 1, 100));
        assertEquals(USB2SPI.SPI_SUCCESS, spi.SPI_ReadBytesOfEvent(0, index, read, 1, 3, (byte) 1, 100));
        assertEquals(USB2SPI.SPI_SUCCESS, spi.SPI_WriteReadBytesOfEvent(0, index, new byte[] {8}, 1, read, 2, 0, 3, (byte) 1, 100));
        assertArrayEquals(new byte[] {7, 8}, Arrays.copyOf(read, 2));

        byte[] bits = new byte[10];
        // Bits travel as ASCII '0' and '1', one byte per bit. Nine bits read back as the same
        // string and leave bits[9] at 0.
        assertEquals(USB2SPI.SPI_SUCCESS, spi.SPI_WriteBits(0, index, "100010110".getBytes()));
        assertEquals(USB2SPI.SPI_SUCCESS, spi.SPI_ReadBits(0, index, bits, 9));
        assertEquals("100010110", new String(bits, 0, 9));
        assertEquals(0, bits[9]);
        assertEquals(USB2SPI.SPI_SUCCESS, spi.SPI_WriteReadBits(0, index, "0110".getBytes(), bits, 4));
        assertEquals("0110", new String(bits, 0, 4));

        byte[] blocks = {1, 2, 3, 4, 5, 6};
        byte[] readBlocks = new byte[6];
        // 100 ms between blocks: the adapter answers the write after 200 ms.
        assertEquals(USB2SPI.SPI_SUCCESS, spi.SPI_BlockWriteBytes(0, index, blocks, 3, 2, 100000));
        // The read uses the sizes 2 and 3 the other way round. It is six bytes either way, so only
        // the total and the order must match.
        assertEquals(USB2SPI.SPI_SUCCESS, spi.SPI_BlockReadBytes(0, index, readBlocks, 2, 3, 10));
        assertArrayEquals(blocks, readBlocks);
        assertEquals(USB2SPI.SPI_SUCCESS, spi.SPI_BlockWriteBytesOfEvent(0, index, blocks, 2, 3, 3, (byte) 1, 100));
        assertEquals(USB2SPI.SPI_SUCCESS, spi.SPI_BlockReadBytesOfEvent(0, index, readBlocks, 3, 2, 3, (byte) 1, 100));
        assertArrayEquals(blocks, readBlocks);
        assertEquals(USB2SPI.SPI_SUCCESS, spi.SPI_BlockWriteReadBytes(0, index, blocks, 3, readBlocks, 3, 2, 10));
        assertArrayEquals(blocks, readBlocks);
        assertEquals(USB2SPI.SPI_SUCCESS,
                spi.SPI_BlockWriteReadBytesOfEvent(0, index, blocks, 2, readBlocks, 2, 3, 3, (byte) 1, 100));
        assertArrayEquals(blocks, readBlocks);
    }

    @Test
    public void aBitStringWithAnotherCharacterSendsNothing() {
        // A '2' or an 'x' anywhere rejects the whole string. The read below therefore finds the
        // queue empty and gets 0xFF.
        assertEquals(USB2SPI.SPI_ERR_PARAMETER, spi.SPI_WriteBits(0, index, "1021".getBytes()));
        assertEquals(USB2SPI.SPI_ERR_PARAMETER, spi.SPI_WriteReadBits(0, index, "1x".getBytes(), new byte[3], 2));
        byte[] read = new byte[1];
        assertEquals(USB2SPI.SPI_SUCCESS, spi.SPI_ReadBytes(0, index, read, 1));
        assertEquals((byte) 0xFF, read[0]);
    }

    @Test
    public void asSlaveTheAdapterReadsWhatTheOutsideMasterSends() throws InterruptedException {
        byte[] read = new byte[64];
        // With nothing from the master and a wait of 0, the slave read returns 0 bytes.
        assertEquals(0, spi.SPI_SlaveReadBytes(0, index, read, 0));
        adapter.spi.masterSend(0, new byte[] {1, 2, 3});
        assertEquals(3, spi.SPI_SlaveReadBytes(0, index, read, 100));
        assertArrayEquals(new byte[] {1, 2, 3}, Arrays.copyOf(read, 3));

        assertEquals(USB2SPI.SPI_SUCCESS, spi.SPI_SlaveWriteBytes(0, index, new byte[] {9, 8}, 2, 100));
        // masterRead asks for 4 bytes but gets only the 2 the slave queued.
        assertArrayEquals(new byte[] {9, 8}, adapter.spi.masterRead(0, 4));

        LinkedBlockingQueue<byte[]> received = new LinkedBlockingQueue<>();
        // Only the first count bytes of data belong to this call; they are copied so the test
        // keeps them after the handler returns.
        assertEquals(USB2SPI.SPI_SUCCESS, spi.SPI_SlaveContinueRead(0, index, (devIndex, spiIndex, data, count) -> {
            received.add(Arrays.copyOf(data, count));
            return 0;
        }));
        adapter.spi.masterSend(0, new byte[] {4, 5});
        assertArrayEquals(new byte[] {4, 5}, received.poll(5, TimeUnit.SECONDS));
        assertEquals(USB2SPI.SPI_SUCCESS, spi.SPI_SlaveContinueReadStop(0, index));
        // The stop must end the reader thread kept for this device and SPI index before it
        // returns.
        assertFalse(spi.SPI_SlaveReadThreadHandle[0][0].isAlive());
    }

    @Test
    public void theFlashKeepsWhatIsWrittenUntilItIsErased() {
        USB2SPI.SPI_FLASH_CONFIG config = spi.new SPI_FLASH_CONFIG();
        // 256-byte pages × 32 pages make an 8192-byte chip, two sectors of 4096.
        config.CMD_WriteEnable = 0x06;
        config.CMD_WriteDisable = 0x04;
        config.CMD_EraseChip = (byte) 0xC7;
        config.CMD_ReadStatus = 0x05;
        config.ID_Length = 3;
        config.PageSize = 256;
        config.NumPages = 32;
        config.SectorSize = 4096;
        assertEquals(USB2SPI.SPI_SUCCESS, spi.SPI_FlashInit(0, index, 4000000, config));
        byte[] id = new byte[3];
        assertEquals(USB2SPI.SPI_SUCCESS, spi.SPI_FlashReadID(0, index, id));
        // ID_Length 3 limits the ID read to the first three bytes of SpiPart.FLASH_ID.
        assertArrayEquals(Arrays.copyOf(SpiPart.FLASH_ID, 3), id);

        byte[] data = {1, 2, 3, 4, 5};
        byte[] read = new byte[5];
        // Address 4094 makes the five bytes straddle the sector boundary at 4096: two bytes in
        // sector 0, three in sector 1.
        assertEquals(USB2SPI.SPI_SUCCESS, spi.SPI_FlashWrite(0, index, 4094, data, 5));
        assertEquals(USB2SPI.SPI_SUCCESS, spi.SPI_FlashRead(0, index, 4094, read, 5));
        assertArrayEquals(data, read);
        assertEquals(USB2SPI.SPI_SUCCESS, spi.SPI_FlashReadFast(0, index, 4094, read, 5));
        assertArrayEquals(data, read);

        // Erasing sector 1 turns 4096 to 4098 into 0xFF (read as -1), while 4094 and 4095 in
        // sector 0 keep 1 and 2.
        assertEquals(USB2SPI.SPI_SUCCESS, spi.SPI_FlashEraseSector(0, index, 1, 1));
        assertEquals(USB2SPI.SPI_SUCCESS, spi.SPI_FlashRead(0, index, 4094, read, 5));
        assertArrayEquals(new byte[] {1, 2, -1, -1, -1}, read);
        assertEquals(USB2SPI.SPI_SUCCESS, spi.SPI_FlashEraseChip(0, index));
        assertEquals(USB2SPI.SPI_SUCCESS, spi.SPI_FlashRead(0, index, 4094, read, 5));
        assertArrayEquals(new byte[] {-1, -1, -1, -1, -1}, read);

        // 8190 + 5 runs past the 8192-byte chip, so both read forms fail with SPI_ERR_CMD_FAIL.
        assertEquals(USB2SPI.SPI_ERR_CMD_FAIL, spi.SPI_FlashRead(0, index, 8190, read, 5));
        assertEquals(USB2SPI.SPI_ERR_CMD_FAIL, spi.SPI_FlashReadFast(0, index, 8190, read, 5));
    }
}
