/*
 * Drives IIC and SMBus operations on a USB adapter from the host. Each public method packs its
 * arguments into a byte array, sends it as one USB_MSG with Transmit.MSG_Send, then calls MSG_Get
 * once on the same DevIndex and decodes that reply. Request fields wider than a byte go out high
 * byte first. Master transfers and block commands reply with a status byte that is returned
 * unchanged, while send or receive failures and bad replies map to the negative IIC_ERR_* codes.
 * The SMBus helpers reuse the IIC transfer methods or dedicated block messages, IIC_GetSlaveAddr
 * builds a bus scan from zero-length writes, and the object keeps no state between calls.
 */
package com.velretra.usb2xxx;

import com.velretra.usb2xxx.Transmit.USB_MSG;

import static com.velretra.usb2xxx.Transmit.MSG_Get;
import static com.velretra.usb2xxx.Transmit.MSG_Send;

public class USB2IIC {
    /**
     * Negative codes come from the host side: USB send failure, an unexpected reply or a bad
     * argument.
     */
    public static int IIC_SUCCESS           = 0;
    public static int IIC_ERR_NOT_SUPPORT   = -1;
    public static int IIC_ERR_USB_WRITE_FAIL= -2;
    public static int IIC_ERR_USB_READ_FAIL = -3;
    public static int IIC_ERR_CMD_FAIL      = -4;
    public static int IIC_ERR_PARA_ERROR    = -5;

    /**
     * Status values reported by the adapter in the first reply byte; transfer methods hand that
     * byte back as-is, so a caller can see these values or one of the negative codes above.
     */
    public static int IIC_ERROR_SUCCESS	= 0;
    public static int IIC_ERROR_CHANNEL = 1;
    public static int IIC_ERROR_BUSY = 2;
    public static int IIC_ERROR_START_FAILD = 3;
    public static int IIC_ERROR_TIMEOUT = 4;
    public static int IIC_ERROR_NACK = 5;

    /**
     * Non-static inner class, so an instance needs an enclosing USB2IIC, e.g. usb.new
     * IIC_CONFIG(); IIC_Init copies its fields into the init request.
     */
    public class IIC_CONFIG
    {
        public int ClockSpeedHz;//频率
        public short OwnAddr;//从机模式下的本机地址
        public byte Master;//1-主机模式，0-从机模式
        public byte AddrBits;//7或10
        public byte  EnablePu;//1-使能上拉，0-不使能上拉

        /**
         * Argument order differs from field order: mode, address width, pull-up, then speed and
         * own address.
         */
        public IIC_CONFIG(byte _Master, byte _AddrBits, byte _EnablePu, int _ClockSpeedHz, short _OwnAddr)
        {
            ClockSpeedHz = _ClockSpeedHz;
            OwnAddr = _OwnAddr;
            Master = _Master;
            AddrBits = _AddrBits;
            EnablePu = _EnablePu;
        }

        public IIC_CONFIG()
        {
            // Defaults give a 100 kHz master with 7-bit addressing and pull-up enabled.
            ClockSpeedHz = 100000;
            OwnAddr = 0;
            Master = 1;
            AddrBits = 7;
            EnablePu = 1;
        }
    }

    //DevIndex:设备索引
    //IICIndex:IIC索引,对应SCL,SDA引脚，具体请参考硬件接口说明文档
    public int IIC_Init(int DevIndex, int IICIndex, IIC_CONFIG IICConfig)
    {
        // Sends a 10-byte MSG_IIC_INIT request: IICIndex, AddrBits, Master, OwnAddr as 2 bytes,
        // ClockSpeedHz as 4 bytes, then EnablePu. The adapter acknowledges with an empty reply.
        USB_MSG SendMsg = new USB_MSG();
        USB_MSG GetMsg = new USB_MSG();
        int i = 0;
        int ret = 0;
        byte[] Buffer = new byte[64];

        //CTRL字段
        Buffer[i++] = (byte)IICIndex;

        //可选参数
        //封装字段
        //地址位7或者10
        Buffer[i++] = IICConfig.AddrBits;

        //主从机模式
        Buffer[i++] = IICConfig.Master;

        //从机模式下的本机地址
        Buffer[i++] = (byte)(IICConfig.OwnAddr >> 8);
        Buffer[i++] = (byte)(IICConfig.OwnAddr);

        //速率，4个字节，高字节在前
        Buffer[i++] = (byte)(IICConfig.ClockSpeedHz >> 24);
        // Example: 100000 Hz is 0x000186A0, so the four speed bytes are 00 01 86 A0.
        Buffer[i++] = (byte)(IICConfig.ClockSpeedHz >> 16);
        Buffer[i++] = (byte)(IICConfig.ClockSpeedHz >> 8);
        Buffer[i++] = (byte)(IICConfig.ClockSpeedHz);

        //EnablePu---1-打开上拉电阻，EnablePu---0-关闭上拉电阻
        Buffer[i++] = IICConfig.EnablePu;

        //填充信息
        SendMsg.Message = Transmit.MSG_ENUM.MSG_IIC_INIT;
        // ParamSize is the filled length (10), not the 64-byte array size, so only the packed
        // fields are sent.
        SendMsg.ParamSize = i;
        SendMsg.pParam = Buffer;

        ret = MSG_Send(DevIndex, SendMsg, 100);

        if (ret != 0)
        {
            return IIC_ERR_USB_WRITE_FAIL;
        }
        // The request array is reused to receive the reply, which is only checked for its size.
        GetMsg.pParam = Buffer;
        ret = MSG_Get(DevIndex, GetMsg, 100);

        // Success requires no reply payload at all; a receive error or ParamSize above zero both
        // give IIC_ERR_CMD_FAIL.
        if(ret != 0 || GetMsg.ParamSize > 0)
        {
            return IIC_ERR_CMD_FAIL;
        }

        return IIC_SUCCESS;
    }

    /**
     * Scans addresses 0 to 126 with a zero-length write and a 5 ms adapter timeout each. Every
     * address whose write returns IIC_SUCCESS is stored in ascending order, so pSlaveAddr needs
     * room for up to 127 entries. Returns the count found, or IIC_ERR_PARA_ERROR for a null array;
     * any other result, USB errors included, just skips that address.
     */
    public int IIC_GetSlaveAddr(int DevIndex, int IICIndex, short [] pSlaveAddr)
    {
        if(pSlaveAddr == null)
        {
            return IIC_ERR_PARA_ERROR;
        }

        int SlaveAddrCount = 0;
        short i = 0;
        int ret = 0;

        for(i=0; i<127; i++)
        {
            // Null data is accepted because with WriteLen 0 the copy loop never runs, leaving an
            // 8-byte header-only request.
            ret = IIC_WriteBytes(DevIndex, IICIndex, i, null, 0, 5);
            if (ret == IIC_SUCCESS)
            {
                pSlaveAddr[SlaveAddrCount++] = i;
            }
        }

        return SlaveAddrCount;
    }

    /**
     * Master write: an 8-byte header (IICIndex, SlaveAddr, TimeOutMs, WithPEC) followed by
     * WriteLen bytes from pWriteData, which must hold at least that many. The reply must be
     * exactly one status byte.
     */
    public int IIC_WriteBytesHavePEC(int DevIndex, int IICIndex, short SlaveAddr, byte[] pWriteData, int WriteLen, int TimeOutMs, byte WithPEC)
    {
        USB_MSG SendMsg = new USB_MSG();
        USB_MSG GetMsg = new USB_MSG();
        int i = 0;
        int ret = 0;
        byte[] Buffer = new byte[64];
        byte [] pWriteBuffer = new byte[WriteLen + 8];

        //此处 + 8 是因为：1个字节 IICIndex + 2个字节 SalveAddr + 4个字节 TimeOutMs + 1个字节 WithPEC
        pWriteBuffer[0] = (byte) IICIndex;
        pWriteBuffer[1] = (byte) (SlaveAddr >> 8);
        pWriteBuffer[2] = (byte) (SlaveAddr & 0xff);
        pWriteBuffer[3] = (byte) (TimeOutMs >> 24);
        pWriteBuffer[4] = (byte) (TimeOutMs >> 16);
        pWriteBuffer[5] = (byte) (TimeOutMs >> 8);
        pWriteBuffer[6] = (byte) (TimeOutMs);
        pWriteBuffer[7] = WithPEC;
        for(i = 0; i < WriteLen; i++)
        {
            pWriteBuffer[8 + i] = pWriteData[i];
        }

        //发送
        SendMsg.Message = Transmit.MSG_ENUM.MSG_IIC_WRITE;
        // The whole array is sent because it is sized exactly to header plus data.
        SendMsg.ParamSize = pWriteBuffer.length;
        SendMsg.pParam = pWriteBuffer;
        ret = MSG_Send(DevIndex, SendMsg, 100);
        if (ret != 0)
        {
            return IIC_ERR_USB_WRITE_FAIL;
        }

        GetMsg.pParam = Buffer;
        // The 5000 ms USB wait is separate from TimeOutMs, which here only travels to the adapter.
        ret = MSG_Get(DevIndex, GetMsg, 5000);
        if(ret != 0 || GetMsg.ParamSize != 1)
        {
            return IIC_ERR_CMD_FAIL;
        }

        // Buffer[0] is a signed byte, so a status of 0x80 or above comes back as a negative int.
        return Buffer[0];
    }

    /**
     * Master read: sends a 12-byte request (IICIndex, SlaveAddr, TimeOutMs, ReadLen, WithPEC). It
     * expects either a lone status byte or the status followed by ReadLen data bytes. Only the
     * first ReadLen entries of pReadData are filled, and only when the status is 0.
     */
    public int IIC_ReadBytesHavePEC(int DevIndex, int IICIndex, short SlaveAddr, byte [] pReadData, int ReadLen, int TimeOutMs, byte WithPEC)
    {
        USB_MSG SendMsg = new USB_MSG();
        USB_MSG GetMsg = new USB_MSG();
        int i = 0;
        int ret = 0;
        byte[] Buffer = new byte[64];

        //CTRL字段
        Buffer[i++] = (byte) IICIndex;

        //可选参数
        //封装字段
        Buffer[i++] = (byte) (SlaveAddr >> 8);
        Buffer[i++] = (byte) (SlaveAddr & 0xff);
        Buffer[i++] = (byte) (TimeOutMs >> 24);
        Buffer[i++] = (byte) (TimeOutMs >> 16);
        Buffer[i++] = (byte) (TimeOutMs >> 8);
        Buffer[i++] = (byte) (TimeOutMs);
        Buffer[i++] = (byte) (ReadLen >> 24);
        Buffer[i++] = (byte) (ReadLen >> 16);
        Buffer[i++] = (byte) (ReadLen >> 8);
        Buffer[i++] = (byte) (ReadLen);
        Buffer[i++] = WithPEC;

        //发送
        SendMsg.Message = Transmit.MSG_ENUM.MSG_IIC_READ;
        SendMsg.ParamSize = i;
        SendMsg.pParam = Buffer;
        ret = MSG_Send(DevIndex, SendMsg, 100);

        if (ret != 0)
        {
            return IIC_ERR_USB_WRITE_FAIL;
        }

        //接收
        byte [] pBuffer  = new byte[ReadLen + 1];
        byte Status;
        // One extra byte holds the leading status; with ReadLen 0 the buffer is just that byte and
        // pReadData is never touched, so it may be null then.
        GetMsg.pParam = pBuffer;
        ret = MSG_Get(DevIndex, GetMsg, 5000);
        // A 1-byte reply lets a failed transfer report its status without data; any other length,
        // e.g. 3 bytes when ReadLen is 4, is a command failure.
        if (ret != 0 || (GetMsg.ParamSize != 1 && GetMsg.ParamSize != (ReadLen+1)))
        {
            return IIC_ERR_CMD_FAIL;
        }

        Status = pBuffer[0];
        //拷贝数据
        if(Status == IIC_ERROR_SUCCESS)
        {
            for (i = 0; i < ReadLen; i++)
            {
                pReadData[i] = pBuffer[1 + i];
            }
        }
        return Status;
    }

    /**
     * Combined write-then-read in one message. The 12-byte header matches IIC_ReadBytesHavePEC's
     * and the WriteLen bytes of pWriteData follow it. Reply length checks and the copy-on-status-0
     * rule are the same as the plain read.
     */
    public int IIC_WriteReadBytesHavePEC(int DevIndex, int IICIndex, short SlaveAddr, byte [] pWriteData, int WriteLen, byte [] pReadData, int ReadLen, int TimeOutMs, byte WithPEC)
    {
        USB_MSG SendMsg = new USB_MSG();
        USB_MSG GetMsg = new USB_MSG();
        int i = 0;
        int ret = 0;

        //发送数据
        byte [] pWriteBuffer = new byte[WriteLen + 12];
        //CTRL字段
        pWriteBuffer[i++] = (byte) IICIndex;

        //可选参数
        //封装字段
        pWriteBuffer[i++] = (byte) (SlaveAddr >> 8);
        pWriteBuffer[i++] = (byte) (SlaveAddr & 0xff);
        pWriteBuffer[i++] = (byte) (TimeOutMs >> 24);
        pWriteBuffer[i++] = (byte) (TimeOutMs >> 16);
        pWriteBuffer[i++] = (byte) (TimeOutMs >> 8);
        pWriteBuffer[i++] = (byte) (TimeOutMs);
        pWriteBuffer[i++] = (byte) (ReadLen >> 24);
        pWriteBuffer[i++] = (byte) (ReadLen >> 16);
        pWriteBuffer[i++] = (byte) (ReadLen >> 8);
        pWriteBuffer[i++] = (byte) (ReadLen);
        pWriteBuffer[i++] = WithPEC;
        // Write data is copied into pWriteBuffer before any reply is received, which lets
        // SMBUS_ReadWordProtocol pass one array as both pWriteData and pReadData.
        for(int j=0; j<WriteLen; j++)
        {
            pWriteBuffer[i++] = pWriteData[j];
        }

        //发送
        SendMsg.Message = Transmit.MSG_ENUM.MSG_IIC_WRITE_READ;
        SendMsg.ParamSize = pWriteBuffer.length;
        SendMsg.pParam = pWriteBuffer;
        ret = MSG_Send(DevIndex, SendMsg, 100);
        if (ret != 0)
        {
            return IIC_ERR_USB_WRITE_FAIL;
        }

        //接收
        byte [] pReadBuffer  = new byte[ReadLen+1];
        byte Status;
        GetMsg.pParam = pReadBuffer;
        ret = MSG_Get(DevIndex, GetMsg, 5000);

        if (ret != 0 || (GetMsg.ParamSize != 1 && GetMsg.ParamSize != (ReadLen+1)))
        {
            return IIC_ERR_CMD_FAIL;
        }
        Status = pReadBuffer[0];

        //解析接收数据
        if(Status == IIC_ERROR_SUCCESS)
        {
            for(int j=0; j<ReadLen; j++)
            {
                pReadData[j] = pReadBuffer[1+j];
            }
        }
        return Status;
    }

    //DevIndex--设备索引，
    //IICIndex--IIC索引,对应SCL,SDA引脚，具体请参考硬件接口说明文档
    //SlaveAddr--要写的从机地址
    //pWriteData--需要写的数据指针
    //WriteLen--一共要写多少个字节
    //TimeOutMs--命令超时时间
    public int IIC_WriteBytes(int DevIndex, int IICIndex, short SlaveAddr, byte[] pWriteData, int WriteLen, int TimeOutMs)
    {
        // The plain transfer methods are the PEC variants called with WithPEC 0.
        return IIC_WriteBytesHavePEC(DevIndex, IICIndex, SlaveAddr, pWriteData, WriteLen, TimeOutMs, (byte)0);
    }

    public int IIC_ReadBytes(int DevIndex, int IICIndex, short SlaveAddr, byte [] pReadData, int ReadLen, int TimeOutMs)
    {
        return IIC_ReadBytesHavePEC(DevIndex, IICIndex, SlaveAddr, pReadData, ReadLen, TimeOutMs, (byte)0);
    }

    public int IIC_WriteReadBytes(int DevIndex, int IICIndex, short SlaveAddr, byte[] pWriteData, int WriteLen, byte [] pReadData, int ReadLen, int TimeOutMs)
    {
        return IIC_WriteReadBytesHavePEC(DevIndex, IICIndex, SlaveAddr, pWriteData, WriteLen, pReadData, ReadLen, TimeOutMs, (byte)0);
    }

    /**
     * Event-triggered write: a 12-byte header (IICIndex, SlaveAddr, EventPin as 4 bytes,
     * EventType, TimeOutOfEventMs as 4 bytes) then WriteLen data bytes. No separate transfer
     * timeout is sent, and the reply is one status byte as in IIC_WriteBytesHavePEC.
     */
    public int IIC_WriteBytesOfEvent(int DevIndex, int IICIndex, short SlaveAddr, byte[] pWriteData, int WriteLen, int EventPin, byte EventType, int TimeOutOfEventMs)
    {
        USB_MSG SendMsg = new USB_MSG();
        USB_MSG GetMsg = new USB_MSG();
        int i = 0;
        int ret = 0;
        byte[] Buffer = new byte[64];
        byte [] pBuffer = new byte[WriteLen + 12];

        //参数设置
        pBuffer[i++] = (byte) IICIndex;
        pBuffer[i++] = (byte) (SlaveAddr >> 8);
        pBuffer[i++] = (byte) (SlaveAddr & 0xff);
        pBuffer[i++] = (byte) (EventPin >> 24);
        pBuffer[i++] = (byte) (EventPin >> 16);
        pBuffer[i++] = (byte) (EventPin >> 8);
        pBuffer[i++] = (byte) (EventPin);
        pBuffer[i++] = EventType;
        pBuffer[i++] = (byte) (TimeOutOfEventMs >> 24);
        pBuffer[i++] = (byte) (TimeOutOfEventMs >> 16);
        pBuffer[i++] = (byte) (TimeOutOfEventMs >> 8);
        pBuffer[i++] = (byte) (TimeOutOfEventMs);
        for(int j=0; j<WriteLen; j++)
        {
            pBuffer[i++] = pWriteData[j];
        }

        //发送
        SendMsg.Message = Transmit.MSG_ENUM.MSG_IIC_WRITE_OF_EVENT;
        SendMsg.ParamSize = pBuffer.length;
        SendMsg.pParam = pBuffer;
        ret = MSG_Send(DevIndex, SendMsg, 100);
        if (ret != 0)
        {
            return IIC_ERR_USB_WRITE_FAIL;
        }

        GetMsg.pParam = Buffer;
        ret = MSG_Get(DevIndex, GetMsg, 5000);
        if(ret != 0 || GetMsg.ParamSize != 1)
        {
            return IIC_ERR_CMD_FAIL;
        }

        return Buffer[0];
    }

    /**
     * Event-triggered read: a 16-byte request of IICIndex, SlaveAddr, ReadLen, EventPin, EventType
     * and TimeOutOfEventMs. Reply length checks and copying follow IIC_ReadBytesHavePEC.
     */
    public int IIC_ReadBytesOfEvent(int DevIndex, int IICIndex, short SlaveAddr, byte [] pReadData, int ReadLen, int EventPin, byte EventType, int TimeOutOfEventMs)
    {
        USB_MSG SendMsg = new USB_MSG();
        USB_MSG GetMsg = new USB_MSG();
        int i = 0;
        int ret = 0;
        byte[] Buffer = new byte[64];

        //CTRL字段
        Buffer[i++] = (byte) IICIndex;

        //可选参数
        //封装字段
        Buffer[i++] = (byte) (SlaveAddr >> 8);
        Buffer[i++] = (byte) (SlaveAddr & 0xff);
        Buffer[i++] = (byte) (ReadLen >> 24);
        Buffer[i++] = (byte) (ReadLen >> 16);
        Buffer[i++] = (byte) (ReadLen >> 8);
        Buffer[i++] = (byte) (ReadLen);
        Buffer[i++] = (byte) (EventPin >> 24);
        Buffer[i++] = (byte) (EventPin >> 16);
        Buffer[i++] = (byte) (EventPin >> 8);
        Buffer[i++] = (byte) (EventPin);
        Buffer[i++] = EventType;
        Buffer[i++] = (byte) (TimeOutOfEventMs >> 24);
        Buffer[i++] = (byte) (TimeOutOfEventMs >> 16);
        Buffer[i++] = (byte) (TimeOutOfEventMs >> 8);
        Buffer[i++] = (byte) (TimeOutOfEventMs);

        //发送
        SendMsg.Message = Transmit.MSG_ENUM.MSG_IIC_READ_OF_EVENT;
        SendMsg.ParamSize = i;
        SendMsg.pParam = Buffer;
        ret = MSG_Send(DevIndex, SendMsg, 100);
        if (ret != 0)
        {
            return IIC_ERR_USB_WRITE_FAIL;
        }

        //接收
        byte [] pBuffer  = new byte[ReadLen + 1];
        byte Status;
        GetMsg.pParam = pBuffer;
        ret = MSG_Get(DevIndex, GetMsg, 5000);

        if (ret != 0 || (GetMsg.ParamSize != 1 && GetMsg.ParamSize != (ReadLen+1)))
        {
            return IIC_ERR_CMD_FAIL;
        }
        Status = pBuffer[0];
        //拷贝接收数据
        if(Status == IIC_ERROR_SUCCESS)
        {
            for (i = 0; i < ReadLen; i++)
            {
                pReadData[i] = pBuffer[1 + i];
            }

        }
        return Status;
    }

    /**
     * Uses the same 16-byte header as IIC_ReadBytesOfEvent with WriteLen data bytes appended,
     * hence the WriteLen + 16 array.
     */
    public int IIC_WriteReadBytesOfEvent(int DevIndex, int IICIndex, short SlaveAddr, byte [] pWriteData,int WriteLen, byte [] pReadData,int ReadLen, int EventPin, byte EventType, int TimeOutOfEventMs)
    {
        USB_MSG SendMsg = new USB_MSG();
        USB_MSG GetMsg = new USB_MSG();
        int i = 0;
        int ret = 0;

        //设置参数
        byte [] pWriteBuffer = new byte[WriteLen + 16];
        //CTRL字段
        pWriteBuffer[i++] = (byte) IICIndex;

        //可选参数
        //封装字段
        pWriteBuffer[i++] = (byte) (SlaveAddr >> 8);
        pWriteBuffer[i++] = (byte) (SlaveAddr & 0xff);
        pWriteBuffer[i++] = (byte) (ReadLen >> 24);
        pWriteBuffer[i++] = (byte) (ReadLen >> 16);
        pWriteBuffer[i++] = (byte) (ReadLen >> 8);
        pWriteBuffer[i++] = (byte) (ReadLen);
        pWriteBuffer[i++] = (byte) (EventPin >> 24);
        pWriteBuffer[i++] = (byte) (EventPin >> 16);
        pWriteBuffer[i++] = (byte) (EventPin >> 8);
        pWriteBuffer[i++] = (byte) (EventPin);
        pWriteBuffer[i++] = EventType;
        pWriteBuffer[i++] = (byte) (TimeOutOfEventMs >> 24);
        pWriteBuffer[i++] = (byte) (TimeOutOfEventMs >> 16);
        pWriteBuffer[i++] = (byte) (TimeOutOfEventMs >> 8);
        pWriteBuffer[i++] = (byte) (TimeOutOfEventMs);
        for(int j=0; j<WriteLen; j++)
        {
            pWriteBuffer[i++] = pWriteData[j];
        }

        //发送
        SendMsg.Message = Transmit.MSG_ENUM.MSG_IIC_WRITE_READ_OF_EVENT;
        SendMsg.ParamSize = pWriteBuffer.length;
        SendMsg.pParam = pWriteBuffer;
        ret = MSG_Send(DevIndex, SendMsg, 100);
        if (ret != 0)
        {
            return IIC_ERR_USB_WRITE_FAIL;
        }

        //接收
        byte [] pReadBuffer = new byte[ReadLen + 1];
        byte Status;
        GetMsg.pParam = pReadBuffer;
        ret = MSG_Get(DevIndex, GetMsg, 5000);
        //判断是否成功
        if (ret != 0 || (GetMsg.ParamSize != 1 && GetMsg.ParamSize != (ReadLen+1)))
        {
            return IIC_ERR_CMD_FAIL;
        }
        Status = pReadBuffer[0];
        //拷贝接收数据
        if(Status == IIC_ERROR_SUCCESS)
        {
            for(int j=0; j<ReadLen; j++)
            {
                pReadData[j] = pReadBuffer[1+j];
            }
        }
        return Status;
    }

    /**
     * Slave-mode write: a 5-byte header (IICIndex, TimeOutMs) then WriteLen bytes from pWriteData.
     * The reply must be exactly 2 bytes and is decoded low byte first, e.g. {0x10, 0x00} gives 16.
     */
    public int IIC_SlaveWriteBytes(int DevIndex, int IICIndex, byte [] pWriteData, int WriteLen, int TimeOutMs)
    {
        USB_MSG SendMsg = new USB_MSG();
        USB_MSG GetMsg = new USB_MSG();
        int i = 0;
        int ret = 0;
        byte[] Buffer = new byte[64];

        byte[] WriteBuffer = new byte[WriteLen + 5];
        //设置参数
        WriteBuffer[i++] = (byte) IICIndex;
        WriteBuffer[i++] = (byte) (TimeOutMs >> 24);
        WriteBuffer[i++] = (byte) (TimeOutMs >> 16);
        WriteBuffer[i++] = (byte) (TimeOutMs >> 8);
        WriteBuffer[i++] = (byte) (TimeOutMs);

        for(int j = 0; j < WriteLen; j++)
        {
            WriteBuffer[i++] = pWriteData[j];
        }

        //发送
        SendMsg.Message = Transmit.MSG_ENUM.MSG_IIC_SLAVE_WRITE;
        SendMsg.ParamSize = WriteBuffer.length;
        SendMsg.pParam = WriteBuffer;

        ret = MSG_Send(DevIndex, SendMsg, 100);
        if (ret != 0)
        {
            return IIC_ERR_USB_WRITE_FAIL;
        }

        GetMsg.pParam = Buffer;
        // The USB wait is TimeOutMs plus 100 ms, so it runs 100 ms past the timeout handed to the
        // adapter.
        ret = MSG_Get(DevIndex, GetMsg, TimeOutMs+100);

        if(ret != 0 || GetMsg.ParamSize != 2)
        {
            return IIC_ERR_CMD_FAIL;
        }
        // The & 0xff00 and & 0xff masks drop sign extension from each byte; the short cast then
        // makes values of 0x8000 or more come back negative.
        return (short)((Buffer[1] << 8 & 0xff00) | (Buffer[0] & 0xff));
    }

    /**
     * Slave-mode read: the request carries no length, and the reply is written straight into
     * pReadData, so that array must fit whatever the adapter sends. Returns the received byte
     * count, or a negative code on failure.
     */
    public int IIC_SlaveReadBytes(int DevIndex, int IICIndex, byte [] pReadData, int TimeOutMs)
    {
        USB_MSG SendMsg = new USB_MSG();
        USB_MSG GetMsg = new USB_MSG();
        int i = 0;
        int ret = 0;
        byte[] Buffer = new byte[64];

        //发送参数
        Buffer[i++] = (byte) IICIndex;
        Buffer[i++] = (byte) (TimeOutMs >> 24);
        Buffer[i++] = (byte) (TimeOutMs >> 16);
        Buffer[i++] = (byte) (TimeOutMs >> 8);
        Buffer[i++] = (byte)(TimeOutMs);

        //发送
        SendMsg.Message = Transmit.MSG_ENUM.MSG_IIC_SLAVE_READ;
        SendMsg.ParamSize = i;
        SendMsg.pParam = Buffer;

        ret = MSG_Send(DevIndex, SendMsg, 100);
        if (ret != 0)
        {
            return IIC_ERR_USB_WRITE_FAIL;
        }

        //接收
        GetMsg.pParam = pReadData;
        ret = MSG_Get(DevIndex, GetMsg, TimeOutMs+100);
        if(ret != 0)
        {
            return IIC_ERR_CMD_FAIL;
        }

        // The byte count of the reply is the result, so 0 means an empty reply rather than an
        // error.
        return GetMsg.ParamSize;
    }

    /**
     * Sends a 1-byte MSG_IIC_SLAVE_WRITE_REMAIN request and expects exactly 2 reply bytes.
     */
    public int IIC_SlaveWriteRemain(int DevIndex, int IICIndex)
    {
        USB_MSG SendMsg = new USB_MSG();
        USB_MSG GetMsg = new USB_MSG();
        int i = 0;
        int ret = 0;
        byte[] Buffer = new byte[64];
        byte[] WriteRemain = new byte[2];

        //发送参数
        Buffer[i++] = (byte) IICIndex;

        //发送
        SendMsg.Message = Transmit.MSG_ENUM.MSG_IIC_SLAVE_WRITE_REMAIN;
        SendMsg.ParamSize = i;
        SendMsg.pParam = Buffer;
        ret = MSG_Send(DevIndex, SendMsg, 100);
        if (ret != 0)
        {
            return IIC_ERR_USB_WRITE_FAIL;
        }

        //获取
        GetMsg.pParam = WriteRemain;
        ret = MSG_Get(DevIndex, GetMsg, 100);
        if(ret != 0 || GetMsg.ParamSize != 2)
        {
            return IIC_ERR_CMD_FAIL;
        }
        // Low byte first: a reply of {0x05, 0x01} gives 0x0105 = 261.
        short RemainLen = (short)(((WriteRemain[1]) << 8) & 0xff00 | ((WriteRemain[0]) & 0xff));
        return RemainLen;
    }
    //***********************SMBUS 接口********************************//
    public int SMBUS_Init(int DevIndex, int IICIndex, int ClockSpeedHz, byte EnablePu)
    {
        //复用IIC初始化函数进行SMBUS总线初始化
        IIC_CONFIG IICConfig = new IIC_CONFIG((byte)1, (byte)7, EnablePu, ClockSpeedHz, (short)0);
        // Fixes master mode, 7-bit addresses and own address 0; only speed and pull-up come from
        // the caller.
        return IIC_Init(DevIndex, IICIndex, IICConfig);
    }

    /**
     * A zero-length transfer with a 10 ms adapter timeout: any nonzero WriteReadFlag selects a
     * write and 0 selects a read. Neither needs a data array.
     */
    public int SMBUS_QuickCommand(int DevIndex, int IICIndex, short SlaveAddr, byte WriteReadFlag)
    {
        if (WriteReadFlag != 0)
        {
            return IIC_WriteBytes(DevIndex, IICIndex, SlaveAddr, null, 0, 10);
        }
        return IIC_ReadBytes(DevIndex, IICIndex, SlaveAddr, null, 0, 10);
    }

    /**
     * Sends the single byte Data with a 10 ms adapter timeout; the SMBus byte and word helpers
     * below use that same fixed timeout.
     */
    public int SMBUS_WriteByte(int DevIndex, int IICIndex, short SlaveAddr, byte Data, byte WithPEC)
    {
        byte[] pData = new byte[1];
        pData[0] = Data;
        return IIC_WriteBytesHavePEC(DevIndex, IICIndex, SlaveAddr, pData, 1, 10, WithPEC);
    }

    public int SMBUS_ReadByte(int DevIndex, int IICIndex, short SlaveAddr, byte [] pData, byte WithPEC)
    {
        // pData must hold at least one byte, and it is written only when the status is 0.
        return IIC_ReadBytesHavePEC(DevIndex, IICIndex, SlaveAddr, pData, 1, 10, WithPEC);
    }

    public int SMBUS_WriteByteProtocol(int DevIndex, int IICIndex, short SlaveAddr, byte CommandCode, byte Data, byte WithPEC)
    {
        byte[] Buffer = new byte[2];
        // The command code goes first, then the data byte.
        Buffer[0] = CommandCode;
        Buffer[1] = Data;
        return IIC_WriteBytesHavePEC(DevIndex, IICIndex, SlaveAddr, Buffer, Buffer.length, 10, WithPEC);
    }

    public int SMBUS_WriteWordProtocol(int DevIndex, int IICIndex, short SlaveAddr, byte CommandCode, short Data, byte WithPEC)
    {
        byte[] Buffer = new byte[3];
        Buffer[0] = CommandCode;
        // The word goes high byte first: 0x1234 is sent as CommandCode, 0x12, 0x34.
        Buffer[1] = (byte) (Data >> 8); //高字节
        Buffer[2] = (byte) (Data & 0xff);                                    //低字节
        return IIC_WriteBytesHavePEC(DevIndex, IICIndex, SlaveAddr, Buffer, Buffer.length, 10, WithPEC);
    }

    public int SMBUS_ReadByteProtocol(int DevIndex, int IICIndex, short SlaveAddr, byte CommandCode, byte  [] pData, byte WithPEC)
    {
        byte[] Buffer = new byte[1];
        Buffer[0] = CommandCode;
        // Writes the command code and reads one byte into pData[0] in a single combined message.
        return IIC_WriteReadBytesHavePEC(DevIndex, IICIndex, SlaveAddr, Buffer, 1, pData, 1, 10, WithPEC);
    }

    public int SMBUS_ReadWordProtocol(int DevIndex, int IICIndex, short SlaveAddr, byte CommandCode, short [] pData, byte WithPEC)
    {
        byte[] Buffer = new byte[2];
        Buffer[0] = CommandCode;
        // Buffer serves as both the write and the read array. CommandCode is copied into the
        // request before the reply overwrites Buffer.
        int ret = IIC_WriteReadBytesHavePEC(DevIndex, IICIndex, SlaveAddr, Buffer, 1, Buffer, 2, 10, WithPEC);
        // The first byte read becomes the high byte, e.g. 0x12, 0x34 gives 0x1234. pData[0] is set
        // even when ret is nonzero, when it is built from the unchanged Buffer, so callers should
        // check ret first.
        pData[0] = (short)(Buffer[0] << 8 | (Buffer[1] & 0xff));
        return ret;
    }

    public int SMBUS_ProcessCall(int DevIndex, int IICIndex, short SlaveAddr, byte CommandCode, short WriteData, short [] pReadData, byte WithPEC)
    {
        byte[] WriteBuffer= new byte[3];
        WriteBuffer[0] = CommandCode;
        // The outgoing word is sent high byte first, as in SMBUS_WriteWordProtocol.
        WriteBuffer[1] = (byte) (WriteData >> 8);
        WriteBuffer[2] = (byte) (WriteData & 0xff);

        byte[] ReadBuffer = new byte[2];
        int ret = IIC_WriteReadBytesHavePEC(DevIndex, IICIndex, SlaveAddr, WriteBuffer, WriteBuffer.length, ReadBuffer, 2, 10, WithPEC);
        // Combines the two read bytes high byte first, and writes pReadData[0] whatever ret is.
        pReadData[0] = (short)((ReadBuffer[0] << 8) | (ReadBuffer[1] & 0xff));
        return ret;
    }

    /**
     * Block write via MSG_IIC_BLOCK_WRITE: a 9-byte header (IICIndex, SlaveAddr, a fixed 10 ms
     * timeout, CommandCode, WithPEC) then WriteCount bytes from pWriteData.
     */
    public int SMBUS_BlockWrite(int DevIndex, int IICIndex, short SlaveAddr, byte CommandCode, byte [] pWriteData, int WriteCount, byte WithPEC)
    {
        USB_MSG SendMsg = new USB_MSG();
        USB_MSG GetMsg = new USB_MSG();
        int i = 0;
        int ret = 0;
        int TimeOutMs = 10;
        byte[] Buffer = new byte[WriteCount + 9];

        Buffer[i++] = (byte)IICIndex;
        Buffer[i++] = (byte)(SlaveAddr >> 8);
        Buffer[i++] = (byte)(SlaveAddr & 0xff);
        Buffer[i++] = (byte)(TimeOutMs >> 24);
        Buffer[i++] = (byte)(TimeOutMs >> 16);
        Buffer[i++] = (byte)(TimeOutMs >> 8);
        Buffer[i++] = (byte)(TimeOutMs & 0xff);

        Buffer[i++] = CommandCode;
        Buffer[i++] = WithPEC;
        for(int j=0; j<WriteCount; j++)
        {
            Buffer[i++] = pWriteData[j];
        }

        //填充信息
        SendMsg.Message = Transmit.MSG_ENUM.MSG_IIC_BLOCK_WRITE;
        SendMsg.ParamSize = Buffer.length;
        SendMsg.pParam = Buffer;

        ret = MSG_Send(DevIndex, SendMsg, 100);

        if (ret != 0)
        {
            return IIC_ERR_USB_WRITE_FAIL;
        }
        // The request array is reused for the reply, which must be a single status byte.
        GetMsg.pParam = Buffer;
        ret = MSG_Get(DevIndex, GetMsg, 5000);
        if(ret != 0 || GetMsg.ParamSize != 1)
        {
            return IIC_ERR_CMD_FAIL;
        }
        return Buffer[0];
    }

    /**
     * Block read: sends the 9-byte header without data and receives into a fixed 20480-byte array,
     * status byte first. A MSG_Get failure returns MSG_Get's own code rather than
     * IIC_ERR_CMD_FAIL.
     */
    public int SMBUS_BlockRead(int DevIndex, int IICIndex, short SlaveAddr, byte CommandCode, byte  [] pReadData, int [] pReadCount, byte WithPEC)
    {
        USB_MSG SendMsg = new USB_MSG();
        USB_MSG GetMsg = new USB_MSG();
        int i = 0;
        int ret = 0;
        int TimeOutMs = 10;
        byte[] Buffer = new byte[64];

        Buffer[i++] = (byte)IICIndex;
        Buffer[i++] = (byte)(SlaveAddr >> 8);
        Buffer[i++] = (byte)(SlaveAddr & 0xff);
        Buffer[i++] = (byte)(TimeOutMs >> 24);
        Buffer[i++] = (byte)(TimeOutMs >> 16);
        Buffer[i++] = (byte)(TimeOutMs >> 8);
        Buffer[i++] = (byte)(TimeOutMs & 0xff);

        Buffer[i++] = CommandCode;
        Buffer[i++] = WithPEC;

        SendMsg.Message = Transmit.MSG_ENUM.MSG_IIC_BLOCK_READ;
        SendMsg.ParamSize = i;
        SendMsg.pParam = Buffer;

        ret = MSG_Send(DevIndex, SendMsg, 100);

        if (ret != 0)
        {
            return IIC_ERR_USB_WRITE_FAIL;
        }
        byte Status;
        byte  [] DataBuffer  = new byte[20480];
        GetMsg.pParam = DataBuffer;
        ret = MSG_Get(DevIndex, GetMsg, 5000);
        if(ret != 0)
        {
            return ret;
        }
        Status = DataBuffer[0];
        if((Status == IIC_ERROR_SUCCESS))
        {
            // Example: a 5-byte reply with status 0 copies 4 data bytes and sets pReadCount[0] to
            // 4. If only the status byte arrives, pReadCount[0] keeps its earlier value, so
            // callers should preset it.
            if(GetMsg.ParamSize > 1)
            {
                for(i=0; i<(GetMsg.ParamSize -1); i++)
                {
                    pReadData[i] = DataBuffer[1 + i];
                }
                pReadCount[0] = GetMsg.ParamSize-1;
            }
        }
        return Status;
    }

    /**
     * Block process call: the same header and data layout as SMBUS_BlockWrite, sent as
     * MSG_IIC_BLOCK_WRITE_READ, with the reply handled as in SMBUS_BlockRead.
     */
    public int SMBUS_BlockProcessCall(int DevIndex, int IICIndex, short SlaveAddr, byte CommandCode, byte  [] pWriteData,int WriteCount, byte  [] pReadData, int [] pReadCount, byte WithPEC)
    {
        USB_MSG SendMsg = new USB_MSG();
        USB_MSG GetMsg = new USB_MSG();
        int i = 0;
        int ret = 0;
        int TimeOutMs = 10;
        byte[] Buffer = new byte[WriteCount + 9];
        Buffer[i++] = (byte)IICIndex;
        Buffer[i++] = (byte)(SlaveAddr >> 8);
        Buffer[i++] = (byte)(SlaveAddr & 0xff);
        Buffer[i++] = (byte)(TimeOutMs >> 24);
        Buffer[i++] = (byte)(TimeOutMs >> 16);
        Buffer[i++] = (byte)(TimeOutMs >> 8);
        Buffer[i++] = (byte)(TimeOutMs & 0xff);

        Buffer[i++] = CommandCode;
        Buffer[i++] = WithPEC;
        for(int j=0; j<WriteCount; j++)
        {
            Buffer[i++] = pWriteData[j];
        }

        //填充信息
        SendMsg.Message = Transmit.MSG_ENUM.MSG_IIC_BLOCK_WRITE_READ;
        SendMsg.ParamSize = Buffer.length;
        SendMsg.pParam = Buffer;

        ret = MSG_Send(DevIndex, SendMsg, 100);

        if (ret != 0)
        {
            return IIC_ERR_USB_WRITE_FAIL;
        }
        byte Status;
        byte  [] DataBuffer = new byte[20480];
        GetMsg.pParam = DataBuffer;
        ret = MSG_Get(DevIndex, GetMsg, 5000);
        if(ret != 0)
        {
            return ret;
        }
        Status = DataBuffer[0];
        if((Status == IIC_ERROR_SUCCESS))
        {
            if(GetMsg.ParamSize > 1)
            {
                // pReadData must have room for ParamSize - 1 bytes; the copy is not limited by its
                // length.
                for(i = 0; i < (GetMsg.ParamSize -1); i++)
                    pReadData[i] = DataBuffer[1 + i];
                pReadCount[0] = GetMsg.ParamSize-1;
            }
        }
        return Status;
    }
}
