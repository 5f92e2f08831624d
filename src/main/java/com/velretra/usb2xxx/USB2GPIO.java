/*
 * Configures and drives up to 32 GPIO pins of a USB adapter, with one request and one reply per
 * call. Each method packs a 32-bit pin mask big-endian into a 64-byte buffer, adds a tail that
 * depends on the operation, sends it with Transmit.MSG_Send and reads the reply into the same
 * buffer with Transmit.MSG_Get, both with a 100 ms timeout. A send error gives
 * GPIO_ERR_USB_WRITE_FAIL, and a receive error or a reply of the wrong length gives
 * GPIO_ERR_CMD_FAIL. The class holds no state, so calls for different devices share nothing here.
 */
package com.velretra.usb2xxx;

public class USB2GPIO {
    /**
     * The methods here return only GPIO_SUCCESS, GPIO_ERR_USB_WRITE_FAIL for a failed send and
     * GPIO_ERR_CMD_FAIL for a failed or malformed reply.
     */
    public static int GPIO_SUCCESS = 0;
    public static int GPIO_ERR_NOT_SUPPORT = -1;
    public static int GPIO_ERR_USB_WRITE_FAIL = -2;
    public static int GPIO_ERR_USB_READ_FAIL = -3;
    public static int GPIO_ERR_CMD_FAIL = -4;


    /****************************************************************************************************
    函数名称: int GPIO_SetInput(int DevIndex, int PinMask, int PuPd)
    功    能: 设置GPIO为输入。
    输入参数: DevIndex：待操作的设备序号；
                   PinMask：某IO口配置为1表示需要设置为输入，配置为0表示不需要更改当前的
                                 设置；如0x00000101表示需要将第一个IO和第九个IO口设置为输入。Bit0表
                                 示第一个IO口引脚；Bit31表示第32个IO口引脚。
                   PuPd：内部上拉下拉配置
    输出参数:无
    返 回 值: 函数执行成功返回GPIO_SUCCESS，执行失败返回GPIO_ERR错误码。
    *****************************************************************************************************/
    public int GPIO_SetInput(int DevIndex, int PinMask, int PuPd)
    {
        Transmit.USB_MSG SendMsg = new Transmit.USB_MSG();
        Transmit.USB_MSG GetMsg = new Transmit.USB_MSG();
        int ret;
        int i = 0;
        // A 64-byte scratch array, much larger than the five bytes sent, that also receives the
        // reply.
        byte[] Buffer = new byte[64];

        // The request is five bytes: the pin mask big-endian, so 0x00000101 goes as 00 00 01 01,
        // then PuPd, of which only the low eight bits survive the cast.
        Buffer[i++] = (byte)(PinMask >> 24);
        Buffer[i++] = (byte)(PinMask >> 16);
        Buffer[i++] = (byte)(PinMask >> 8);
        Buffer[i++] = (byte)(PinMask >> 0);
        Buffer[i++] = (byte)PuPd;

        SendMsg.Message = Transmit.MSG_ENUM.MSG_GPIO_SET_INPUT;
        SendMsg.ParamSize = i;
        SendMsg.pParam = Buffer;
        // MSG_Send reports success with zero; any other value returns GPIO_ERR_USB_WRITE_FAIL
        // before a reply is read.
        ret = Transmit.MSG_Send(DevIndex, SendMsg, 100);
        if(ret != 0)
        {
            return GPIO_ERR_USB_WRITE_FAIL;
        }

        // The reply lands in the request buffer. An acknowledgement carries no parameters, so a
        // ParamSize above zero counts as failure, as does a receive error.
        GetMsg.pParam = Buffer;
        ret = Transmit.MSG_Get(DevIndex, GetMsg, 100);
        if((ret != 0) || (GetMsg.ParamSize > 0))
        {
            return GPIO_ERR_CMD_FAIL;
        }

        return GPIO_SUCCESS;
    }


    /****************************************************************************************************
    函数名称: int GPIO_SetOutput(int DevIndex, int PinMask, int PuPd)
    功    能: 设置GPIO为推挽输出。
    输入参数: DevIndex：待操作的设备序号；
                   PinMask：某IO口配置为1表示需要设置为输出，配置为0表示不需要更改当前的
                                 设置；如0x00000101表示需要将第一个IO和第九个IO口设置为输出。Bit0表
                                 示第一个IO口引脚；Bit31表示第32个IO口引脚。
                   PuPd：内部上拉下拉配置
    输出参数:无
    返 回 值: 函数执行成功返回GPIO_SUCCESS，执行失败返回GPIO_ERR错误码。
    *****************************************************************************************************/
    public int GPIO_SetOutput(int DevIndex, int PinMask, int PuPd)
    {
        Transmit.USB_MSG SendMsg = new Transmit.USB_MSG();
        Transmit.USB_MSG GetMsg = new Transmit.USB_MSG();
        int ret;
        int i = 0;
        byte[] Buffer = new byte[64];

        Buffer[i++] = (byte)(PinMask >> 24);
        Buffer[i++] = (byte)(PinMask >> 16);
        Buffer[i++] = (byte)(PinMask >> 8);
        Buffer[i++] = (byte)(PinMask >> 0);
        Buffer[i++] = (byte)PuPd;

        // Same five-byte layout as GPIO_SetInput; only the message type differs, and the reply
        // check is the same.
        SendMsg.Message = Transmit.MSG_ENUM.MSG_GPIO_SET_OUTPUT;
        SendMsg.ParamSize = i;
        SendMsg.pParam = Buffer;
        ret = Transmit.MSG_Send(DevIndex, SendMsg, 100);
        if(ret != 0)
        {
            return GPIO_ERR_USB_WRITE_FAIL;
        }

        GetMsg.pParam = Buffer;
        ret = Transmit.MSG_Get(DevIndex, GetMsg, 100);
        if((ret != 0) || (GetMsg.ParamSize > 0))
        {
            return GPIO_ERR_CMD_FAIL;
        }

        return GPIO_SUCCESS;
    }


    /****************************************************************************************************
    函数名称: int GPIO_SetOpenDrain(int DevIndex, int PinMask, int PuPd)
    功    能: 设置GPIO为开漏输出。
    输入参数: DevIndex：待操作的设备序号；
                   PinMask：某IO口配置为1表示需要设置为开漏输出，配置为0表示不需要更改当前的
                                 设置；如0x00000101表示需要将第一个IO和第九个IO口设置为开漏输出。Bit0表
                                 示第一个IO口引脚；Bit31表示第32个IO口引脚。
                   PuPd：内部上拉下拉配置
    输出参数:无
    返 回 值: 函数执行成功返回GPIO_SUCCESS，执行失败返回GPIO_ERR错误码。
    *****************************************************************************************************/
    public int GPIO_SetOpenDrain(int DevIndex, int PinMask, int PuPd)
    {
        Transmit.USB_MSG SendMsg = new Transmit.USB_MSG();
        Transmit.USB_MSG GetMsg = new Transmit.USB_MSG();
        int ret;
        int i = 0;
        byte[] Buffer = new byte[64];

        Buffer[i++] = (byte)(PinMask >> 24);
        Buffer[i++] = (byte)(PinMask >> 16);
        Buffer[i++] = (byte)(PinMask >> 8);
        Buffer[i++] = (byte)(PinMask >> 0);
        Buffer[i++] = (byte)PuPd;

        // Again the GPIO_SetInput layout and empty-reply check, with the open-drain message type.
        SendMsg.Message = Transmit.MSG_ENUM.MSG_GPIO_SET_OPEN_DRAIN;
        SendMsg.ParamSize = i;
        SendMsg.pParam = Buffer;
        ret = Transmit.MSG_Send(DevIndex, SendMsg, 100);
        if(ret != 0)
        {
            return GPIO_ERR_USB_WRITE_FAIL;
        }

        GetMsg.pParam = Buffer;
        ret = Transmit.MSG_Get(DevIndex, GetMsg, 100);
        if((ret != 0) || (GetMsg.ParamSize > 0))
        {
            return GPIO_ERR_CMD_FAIL;
        }

        return GPIO_SUCCESS;
    }


    /****************************************************************************************************
    函数名称: int GPIO_Write(int DevIndex, int PinMask, int PinValue)
    功    能: 设置GPIO输出值。
    输入参数: DevIndex：待操作的设备序号；
                   PinMask：某IO口配置为1表示需要修改电平，配置为0表示不需要更改当前的电平；
                                 如0x00000101表示需要将第一个IO和第九个IO口设置为高低电平。Bit0表示第一
                                 个IO口引脚；Bit31表示第32个IO口引脚。
                   PinValue：IO电平，0表示低电平，1高电平；
    输出参数:无
    返 回 值: 函数执行成功返回GPIO_SUCCESS，执行失败返回GPIO_ERR错误码。
    *****************************************************************************************************/
    public int GPIO_Write(int DevIndex, int PinMask, int PinValue)
    {
        Transmit.USB_MSG SendMsg = new Transmit.USB_MSG();
        Transmit.USB_MSG GetMsg = new Transmit.USB_MSG();
        int ret;
        int i = 0;
        byte[] Buffer = new byte[64];

        // Eight bytes: the mask, then the levels, each big-endian. PinMask 0x03 with PinValue 0x01
        // goes as 00 00 00 03 00 00 00 01, so bit n of PinValue pairs with bit n of PinMask.
        Buffer[i++] = (byte)(PinMask >> 24);
        Buffer[i++] = (byte)(PinMask >> 16);
        Buffer[i++] = (byte)(PinMask >> 8);
        Buffer[i++] = (byte)(PinMask >> 0);

        Buffer[i++] = (byte)(PinValue >> 24);
        Buffer[i++] = (byte)(PinValue >> 16);
        Buffer[i++] = (byte)(PinValue >> 8);
        Buffer[i++] = (byte)(PinValue >> 0);

        SendMsg.Message = Transmit.MSG_ENUM.MSG_GPIO_WRITE;
        SendMsg.ParamSize = i;
        SendMsg.pParam = Buffer;
        ret = Transmit.MSG_Send(DevIndex, SendMsg, 100);
        if(ret != 0)
        {
            return GPIO_ERR_USB_WRITE_FAIL;
        }

        // Same empty-reply check as the mode setters.
        GetMsg.pParam = Buffer;
        ret = Transmit.MSG_Get(DevIndex, GetMsg, 100);
        if((ret != 0) || (GetMsg.ParamSize > 0))
        {
            return GPIO_ERR_CMD_FAIL;
        }

        return GPIO_SUCCESS;
    }


    /****************************************************************************************************
    函数名称: int GPIO_Read(int DevIndex, int PinMask, int[] pPinValue)
    功    能: 读取GPIO输入值。
    输入参数: DevIndex：待操作的设备序号；
                   PinMask：某IO口配置为1表示需要获取电平值；如0x00000101表示需要读取第一个IO
                                 和第九个IO口电平值。Bit0表示第一个IO口引脚；Bit31表示第32个IO口引脚。
    输出参数: pPinValue：IO电平，0表示低电平，1高电平；
    返 回 值: 函数执行成功返回GPIO_SUCCESS，执行失败返回GPIO_ERR错误码。
    *****************************************************************************************************/
    public int GPIO_Read(int DevIndex, int PinMask, int [] pPinValue)
    {
        Transmit.USB_MSG SendMsg = new Transmit.USB_MSG();
        Transmit.USB_MSG GetMsg = new Transmit.USB_MSG();
        int ret;
        int i = 0;
        byte[] Buffer = new byte[64];

        // Only the four mask bytes are sent; the levels come back in the reply.
        Buffer[i++] = (byte)(PinMask >> 24);
        Buffer[i++] = (byte)(PinMask >> 16);
        Buffer[i++] = (byte)(PinMask >> 8);
        Buffer[i++] = (byte)(PinMask >> 0);


        SendMsg.Message = Transmit.MSG_ENUM.MSG_GPIO_READ;
        SendMsg.ParamSize = i;
        SendMsg.pParam = Buffer;
        ret = Transmit.MSG_Send(DevIndex, SendMsg, 100);
        if(ret != 0)
        {
            return GPIO_ERR_USB_WRITE_FAIL;
        }

        GetMsg.pParam = Buffer;
        ret = Transmit.MSG_Get(DevIndex, GetMsg, 100);
        // Unlike the setters, a good reply carries exactly four bytes, the pin levels; any other
        // size returns GPIO_ERR_CMD_FAIL and leaves pPinValue untouched.
        if((ret != 0) || (GetMsg.ParamSize != 4))
        {
            return GPIO_ERR_CMD_FAIL;
        }
        // Rebuilds the four reply bytes big-endian. Each mask keeps a byte's sign bits out of the
        // other positions, so bytes 00 00 01 80 give 0x00000180 and not a negative value. Only
        // pPinValue[0] is written, so the array needs at least one element.
        pPinValue[0] = ((Buffer[0]<<24)&0xFF000000) | ((Buffer[1]<<16)&0x00FF0000) | ((Buffer[2]<<8)&0x0000FF00) | (Buffer[3]&0x000000FF);

        return GPIO_SUCCESS;
    }

}
