/*
 * Checks USB2CAN against the plugged-in adapter. The tests cover loop-back sending and receiving,
 * the error counters when no node acknowledges, and the bootloader commands aimed at
 * CanPart.NODE_ADDRESS. After the bootloader calls, the test reads adapter.can.node to see what
 * they changed on the node. frame() builds the CAN_MSG values, taking DataLen from the number of
 * data bytes given.
 */
package com.velretra.usb2xxx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.velretra.usb2xxx.standin.AdapterStandIn;
import com.velretra.usb2xxx.standin.CanPart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class USB2CANTest {
    private static final byte CHANNEL = 0;
    private static final short NODE = CanPart.NODE_ADDRESS;
    private final Context context = RuntimeEnvironment.getApplication();
    private final USB2XXX usb2xxx = new USB2XXX(context);
    private final AdapterStandIn adapter = AdapterStandIn.plugIn(context, true);
    private final USB2CAN can = usb2xxx.usb2can;

    /**
     * CAN_MSG is an inner class, so it needs can.new. frame(0x7F0, 0) is a standard frame with no
     * data.
     */
    private USB2CAN.CAN_MSG frame(int id, int extern, byte... data) {
        USB2CAN.CAN_MSG msg = can.new CAN_MSG();
        msg.ID = id;
        msg.ExternFlag = (byte) extern;
        msg.DataLen = (byte) data.length;
        System.arraycopy(data, 0, msg.Data, 0, data.length);
        return msg;
    }

    @Test
    public void inLoopBackModeFramesSentComeBack() {
        // With the default CAN_INIT_CONFIG the frames sent come back; the next test sets CAN_Mode
        // to 0 to leave that mode.
        assertEquals(USB2CAN.CAN_SUCCESS, can.CAN_Init(0, CHANNEL, can.new CAN_INIT_CONFIG()));
        assertEquals(USB2CAN.CAN_SUCCESS, can.CAN_Filter_Init(0, CHANNEL, can.new CAN_FILTER_CONFIG()));
        // One 11-bit standard ID with three bytes and one 29-bit extended ID (ExternFlag 1) with
        // eight bytes, so both ID widths and a full data field are checked.
        USB2CAN.CAN_MSG[] sent = {frame(0x123, 0, (byte) 1, (byte) 2, (byte) 3),
                frame(0x1ABCDEF, 1, (byte) 8, (byte) 7, (byte) 6, (byte) 5, (byte) 4, (byte) 3, (byte) 2, (byte) 1)};
        // CAN_SendMsg returns how many frames it sent, not a status code.
        assertEquals(2, can.CAN_SendMsg(0, CHANNEL, sent, 2));

        // Room for four frames; CAN_GetMsg returns the count it filled.
        USB2CAN.CAN_MSG[] received = new USB2CAN.CAN_MSG[4];
        assertEquals(2, can.CAN_GetMsg(0, CHANNEL, received));
        for (int i = 0; i < 2; i++) {
            assertEquals(sent[i].ID, received[i].ID);
            assertEquals(sent[i].ExternFlag, received[i].ExternFlag);
            assertEquals(sent[i].RemoteFlag, received[i].RemoteFlag);
            assertEquals(sent[i].DataLen, received[i].DataLen);
            assertArrayEquals(sent[i].Data, received[i].Data);
        }
        // The first read consumed both frames.
        assertEquals(0, can.CAN_GetMsg(0, CHANNEL, received));
    }

    @Test
    public void theStatusCountsFramesThatNoNodeAcknowledged() {
        USB2CAN.CAN_INIT_CONFIG config = can.new CAN_INIT_CONFIG();
        // CAN_Mode 0 sends on a bus where nothing acknowledges the frames.
        config.CAN_Mode = 0;
        assertEquals(USB2CAN.CAN_SUCCESS, can.CAN_Init(0, CHANNEL, config));
        assertEquals(2, can.CAN_SendMsg(0, CHANNEL, new USB2CAN.CAN_MSG[] {frame(0x7F0, 0), frame(0x7F1, 0)}, 2));

        USB2CAN.CAN_STATUS status = can.new CAN_STATUS();
        assertEquals(USB2CAN.CAN_SUCCESS, can.CAN_GetStatus(0, CHANNEL, status));
        // LECode 3 is the value the adapter reports for these frames. The transmit counter reaches
        // 16 after two frames. ESR packs that counter from bit 16 and the last error code from bit
        // 4: 16<<16 | 3<<4 = 0x00100030.
        assertEquals(3, status.LECode);
        assertEquals(16, status.TECounter);
        assertEquals(0, status.RECounter);
        assertEquals(16 << 16 | 3 << 4, status.ESR);
    }

    @Test
    public void theBootloaderChecksErasesWritesAndStartsTheNode() {
        USB2CAN.CAN_INIT_CONFIG config = can.new CAN_INIT_CONFIG();
        // The bootloader is set up with a default command list; every call below expects the node
        // to answer.
        assertEquals(USB2CAN.CAN_SUCCESS, can.CAN_BL_Init(0, CHANNEL, config, can.new CBL_CMD_LIST()));
        int[] version = new int[1];
        int[] type = new int[1];
        // The node reports its version and CAN_BL_BOOT as the image it is running.
        assertEquals(USB2CAN.CAN_SUCCESS, can.CAN_BL_NodeCheck(0, CHANNEL, NODE, version, type, 100));
        assertEquals(adapter.can.node.version, version[0]);
        assertEquals(USB2CAN.CAN_BL_BOOT, type[0]);

        assertEquals(USB2CAN.CAN_SUCCESS, can.CAN_BL_Erase(0, CHANNEL, NODE, 64, 100));
        // The bytes i*7 (0, 7, 14, …, 154) are all distinct, so a shifted or reordered write fails
        // the comparison.
        byte[] firmware = new byte[23];
        for (int i = 0; i < firmware.length; i++) {
            firmware[i] = (byte) (i * 7);
        }
        assertEquals(USB2CAN.CAN_SUCCESS, can.CAN_BL_Write(0, CHANNEL, NODE, 16, firmware, firmware.length, 100));
        // Written at offset 16, the 23 bytes must land in node.memory[16] through node.memory[38].
        assertArrayEquals(firmware, Arrays.copyOfRange(adapter.can.node.memory, 16, 16 + firmware.length));

        // The new rate must reach the node's own setting.
        assertEquals(USB2CAN.CAN_SUCCESS, can.CAN_BL_SetNewBaudRate(0, CHANNEL, NODE, config, 500000, 100));
        assertEquals(500000, adapter.can.node.baudRate);
        assertEquals(USB2CAN.CAN_SUCCESS, can.CAN_BL_Excute(0, CHANNEL, NODE, USB2CAN.CAN_BL_APP));
        // executed is compared as a boxed Integer.
        assertEquals(Integer.valueOf(USB2CAN.CAN_BL_APP), adapter.can.node.executed);
    }

    @Test
    public void aNodeCheckWithNoNodeTimesOut() {
        // A failure reply from that address, left over from a loop-back run, is no answer to the check.
        assertEquals(USB2CAN.CAN_SUCCESS, can.CAN_Init(0, CHANNEL, can.new CAN_INIT_CONFIG()));
        // The ID puts NODE + 1 above the low four bits and 9 in them, in the shape of a reply from
        // that address.
        assertEquals(1, can.CAN_SendMsg(0, CHANNEL, new USB2CAN.CAN_MSG[] {frame((NODE + 1) << 4 | 9, 1)}, 1));
        // Bootloader setup comes after the send, so the check must ignore the frame already
        // waiting.
        assertEquals(USB2CAN.CAN_SUCCESS, can.CAN_BL_Init(0, CHANNEL, can.new CAN_INIT_CONFIG(), can.new CBL_CMD_LIST()));
        int[] version = new int[1];
        // With no node at NODE + 1, the 20 ms check must end in CAN_BL_ERR_TIME_OUT instead of
        // taking the leftover frame as an answer.
        assertEquals(USB2CAN.CAN_BL_ERR_TIME_OUT, can.CAN_BL_NodeCheck(0, CHANNEL, (short) (NODE + 1), version, new int[1], 20));
    }
}
