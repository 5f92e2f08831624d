package com.velretra.usb2xxx;

/**
 * CRC-16/CCITT: polynomial 0x1021, initial value 0, no reflection and no final XOR. For example,
 * the bytes of "123456789" give 0x31C3.
 */
public class CRC16 {
    public static int crc16_ccitt(byte[] data, int length)
    {
        int crc = 0;
        for(int i = 0; i < length; i++)
        {
            crc ^= (data[i] & 0xFF) << 8;
            for(int j = 0; j < 8; j++)
            {
                crc = ((crc & 0x8000) != 0) ? ((crc << 1) ^ 0x1021) : (crc << 1);
            }
        }
        // Bits above 15 pile up in the int during the shifts, and only the low 16 count.
        return crc & 0xFFFF;
    }
}
