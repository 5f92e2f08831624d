/*
 * Controls up to eight PWM output channels of a USB adapter. PWM_CONFIG carries per-channel
 * settings with defaults, and PWM_Init serializes them into one configuration message. PWM_Start,
 * PWM_SetPulse and PWM_Stop then act on the channels picked by an 8-bit mask. Each method sends
 * one message with Transmit.MSG_Send and expects an empty reply from Transmit.MSG_Get, both with a
 * 100 ms timeout, and returns PWM_ERR_USB_WRITE_FAIL or PWM_ERR_CMD_FAIL on failure. Multi-byte
 * values go low byte first in PWM_Init but high byte first in PWM_Start and PWM_SetPulse.
 */
package com.velretra.usb2xxx;

public class USB2PWM {
    /**
     * An inner, non-static class, so it is created through a USB2PWM instance, as in pwm.new
     * PWM_CONFIG(); each array holds one entry per channel, index 0 to 7.
     */
    public class PWM_CONFIG {
        /**
         * Each short is sent as its raw 16-bit pattern, so the Java sign of a value does not
         * change the bytes on the wire.
         */
        public short Prescaler[] = new short[8];
        public short Precision[] = new short[8];
        public short Pulse[] = new short[8];
        public byte Polarity[] = new byte[8];
        public byte ChannelMask;

        public PWM_CONFIG()
        {
            for(int i = 0; i < 8; i++)
            {
                Prescaler[i] = 200;
            }
            for(int i = 0; i < 8; i++)
            {
                Precision[i] = 1000;
            }
            for(int i = 0; i < 8; i++)
            {
                Pulse[i] = 50;
            }
            for(int i = 0; i < 8; i++)
            {
                Polarity[i] = 1;
            }
            // All eight bits are set, so a default config includes every channel.
            ChannelMask = (byte) 0xFF;
        }
    };
    public static int PWM_SUCCESS = 0;
    public static int PWM_ERR_NOT_SUPPORT = -1;
    public static int PWM_ERR_USB_WRITE_FAIL = -2;
    public static int PWM_ERR_USB_READ_FAIL = -3;
    public static int PWM_ERR_CMD_FAIL = -4;

    /****************************************************************************************************
    函数名称: int PWM_Init(int DevIndex, PWM_CONFIG PWMConfig)
    功    能: 初始化PWM通道
    输入参数: DevIndex：待操作的设备序号；
                    PWMConfig：PWM配置参数。
    输出参数: 无
    返 回 值: 函数执行成功返回PWM_SUCCESS，执行失败返回PWM_ERR错误码。
    *****************************************************************************************************/
    public int PWM_Init(int DevIndex, PWM_CONFIG PWMConfig)
    {
        Transmit.USB_MSG SendMsg = new Transmit.USB_MSG();
        Transmit.USB_MSG GetMsg = new Transmit.USB_MSG();
        int ret;
        int i = 0;
        // A 64-byte array, enough for the 57-byte configuration, that also receives the reply.
        byte[] Buffer = new byte[64];

        // The payload is 57 bytes: 16 for prescalers, 16 for precisions, 16 for pulses, 8 for
        // polarities and 1 for the mask. Each short goes low byte first, so 1000 (0x03E8) becomes
        // E8 03.
        for(int j = 0; j < 8; j++)
        {
            Buffer[i++] = (byte)PWMConfig.Prescaler[j];
            Buffer[i++] = (byte)(PWMConfig.Prescaler[j]>>8);
        }

        for(int j = 0; j < 8; j++)
        {
            Buffer[i++] = (byte)PWMConfig.Precision[j];
            Buffer[i++] = (byte)(PWMConfig.Precision[j]>>8);
        }

        for(int j = 0; j < 8; j++)
        {
            Buffer[i++] = (byte)PWMConfig.Pulse[j];
            Buffer[i++] = (byte)(PWMConfig.Pulse[j]>>8);
        }

        for(int j = 0; j < 8; j++)
        {
            Buffer[i++] = PWMConfig.Polarity[j];
        }

        Buffer[i++] = PWMConfig.ChannelMask;

        SendMsg.Message = Transmit.MSG_ENUM.MSG_PWM_INIT;
        SendMsg.ParamSize = i;
        SendMsg.pParam = Buffer;
        // A send failure returns before any reply is read.
        ret = Transmit.MSG_Send(DevIndex, SendMsg, 100);
        if(ret != 0)
        {
            return PWM_ERR_USB_WRITE_FAIL;
        }

        // An empty acknowledgement means success; any payload or receive error returns
        // PWM_ERR_CMD_FAIL.
        GetMsg.pParam = Buffer;
        ret = Transmit.MSG_Get(DevIndex, GetMsg, 100);
        if((ret != 0) || (GetMsg.ParamSize > 0))
        {
            return PWM_ERR_CMD_FAIL;
        }

        return PWM_SUCCESS;
    }


    /****************************************************************************************************
    函数名称: int PWM_Start(int DevIndex, byte ChannelMask, int RunTimeUs)
    功    能: 启动指定通道的PWM配置
    输入参数: DevIndex：待操作的设备序号；
                    ChannelMask：启动PWM通道的使能掩码；
                    RunTimeUs：PWM输出时间，单位微秒。
    输出参数: 无
    返 回 值: 函数执行成功返回PWM_SUCCESS，执行失败返回PWM_ERR错误码。
    *****************************************************************************************************/
    public int PWM_Start(int DevIndex, byte ChannelMask, int RunTimeUs)
    {
        Transmit.USB_MSG SendMsg = new Transmit.USB_MSG();
        Transmit.USB_MSG GetMsg = new Transmit.USB_MSG();
        int ret;
        int i = 0;
        byte[] Buffer = new byte[64];

        // Five bytes: the channel mask, then the run time big-endian, so 1000000 us (0x000F4240)
        // goes as 00 0F 42 40.
        Buffer[i++] = ChannelMask;
        Buffer[i++] = (byte) (RunTimeUs >> 24);
        Buffer[i++] = (byte) (RunTimeUs >> 16);
        Buffer[i++] = (byte) (RunTimeUs >> 8);
        Buffer[i++] = (byte) (RunTimeUs >> 0);

        SendMsg.Message = Transmit.MSG_ENUM.MSG_PWM_START;
        SendMsg.ParamSize = i;
        SendMsg.pParam = Buffer;
        ret = Transmit.MSG_Send(DevIndex, SendMsg, 100);
        if (ret != 0) {
            return PWM_ERR_USB_WRITE_FAIL;
        }

        GetMsg.pParam = Buffer;
        ret = Transmit.MSG_Get(DevIndex, GetMsg, 100);
        if ((ret != 0) || (GetMsg.ParamSize > 0)) {
            return PWM_ERR_CMD_FAIL;
        }

        return PWM_SUCCESS;
    }


    /****************************************************************************************************
    函数名称: int PWM_SetPulse(int DevIndex, byte ChannelMask, short[] pPulse)
    功    能: 设置PWM脉宽。
    输入参数: DevIndex：待操作的设备序号；
                    ChannelMask：设置PWM通道的使能掩码；
                    pPulse：各个通道的脉宽。
    输出参数: 无
    返 回 值: 函数执行成功返回PWM_SUCCESS，执行失败返回PWM_ERR错误码。
    *****************************************************************************************************/
    public int PWM_SetPulse(int DevIndex, byte ChannelMask, short[] pPulse)
    {
        Transmit.USB_MSG SendMsg = new Transmit.USB_MSG();
        Transmit.USB_MSG GetMsg = new Transmit.USB_MSG();
        int ret;
        int i = 0;
        byte[] Buffer = new byte[64];

        Buffer[i++] = ChannelMask;
        // Always sends all eight pulses, high byte first, the reverse of PWM_Init's order, so 50
        // goes as 00 32. pPulse needs eight entries even when the mask picks fewer, or indexing
        // throws.
        for(int j = 0; j < 8; j++)
        {
            Buffer[i++] = (byte) (pPulse[j]>>8);
            Buffer[i++] = (byte) (pPulse[j]&0xFF);
        }

        SendMsg.Message = Transmit.MSG_ENUM.MSG_PWM_SET_PULSE;
        // ParamSize is 17: one mask byte plus sixteen pulse bytes.
        SendMsg.ParamSize = i;
        SendMsg.pParam = Buffer;
        ret = Transmit.MSG_Send(DevIndex, SendMsg, 100);
        if (ret != 0) {
            return PWM_ERR_USB_WRITE_FAIL;
        }

        GetMsg.pParam = Buffer;
        ret = Transmit.MSG_Get(DevIndex, GetMsg, 100);
        if ((ret != 0) || (GetMsg.ParamSize > 0)) {
            return PWM_ERR_CMD_FAIL;
        }

        return PWM_SUCCESS;
    }

    /****************************************************************************************************
    函数名称: int PWM_Stop(int DevIndex, byte ChannelMask)
    功    能: 停止指定通道的PWM输出。
    输入参数: DevIndex：待操作的设备序号；
                    ChannelMask：选择需要停止PWM通道的掩码。
    输出参数: 无
    返 回 值: 函数执行成功返回PWM_SUCCESS，执行失败返回PWM_ERR错误码。
    *****************************************************************************************************/
    public int PWM_Stop(int DevIndex, byte ChannelMask)
    {
        Transmit.USB_MSG SendMsg = new Transmit.USB_MSG();
        Transmit.USB_MSG GetMsg = new Transmit.USB_MSG();
        int ret;
        int i = 0;
        byte[] Buffer = new byte[64];

        // The whole request is the one-byte channel mask.
        Buffer[i++] = ChannelMask;

        SendMsg.Message = Transmit.MSG_ENUM.MSG_PWM_STOP;
        SendMsg.ParamSize = i;
        SendMsg.pParam = Buffer;
        ret = Transmit.MSG_Send(DevIndex, SendMsg, 100);
        if (ret != 0) {
            return PWM_ERR_USB_WRITE_FAIL;
        }

        GetMsg.pParam = Buffer;
        ret = Transmit.MSG_Get(DevIndex, GetMsg, 100);
        if ((ret != 0) || (GetMsg.ParamSize > 0)) {
            return PWM_ERR_CMD_FAIL;
        }

        return PWM_SUCCESS;
    }
    

}
