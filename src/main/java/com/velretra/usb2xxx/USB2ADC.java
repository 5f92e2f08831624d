/*
 * Drives the analog inputs of a USB adapter, one capture at a time or as a continuous stream.
 * ADC_Init and ADC_Read pack big-endian parameters, send a command with Transmit.MSG_Send and
 * check the reply from Transmit.MSG_Get, mapping failures to negative codes. ADC_StartContinueRead
 * starts a reader thread that pulls little-endian 16-bit samples from the bulk-in endpoint into a
 * callback or a queue drained by ADC_GetData, and ADC_StopContinueRead ends it with a stop command
 * and a join. Per-device settings live in ADCDevice slots that ADC_Init creates, and the instance
 * monitor serializes bulk reads, the stop command and queue access.
 */
package com.velretra.usb2xxx;

import java.util.LinkedList;
import java.util.Queue;

public class USB2ADC {
    public static int ADC_SUCCESS = 0;
    public static int ADC_ERR_NOT_SUPPORT = -1;
    public static int ADC_ERR_USB_WRITE_FAIL = -2;
    public static int ADC_ERR_USB_READ_FAIL = -3;
    public static int ADC_ERR_CMD_FAIL = -4;
    public static int ADC_ERR_CH_NO_INIT = -5;
    public static int MAX_DEV_NUM = 20;

    /**
     * Runs on the reader thread after each successful bulk read, with samples in buffer[0] to
     * buffer[Length-1]; the array is new for each read, so the receiver may keep it, and the next
     * read waits until the callback returns.
     */
    public interface ADC_GET_DATA_HANDLE {
        public void ReceiveCallback(int DevIndex, short [] buffer, int Length);
    }

    class ADC_Device
    {
        public byte ADC_Channel;
        public int ADC_Frequency;
        public int FrameSize;
        public Thread ADC_Thread;
        /**
         * Volatile because the reader thread sets it and ADC_StopContinueRead, on another thread,
         * reads it.
         */
        public volatile boolean ADC_ThreadExitFlag;
        public ADC_GET_DATA_HANDLE ADCGetDataHandle;
        /**
         * Unbounded and not thread-safe on its own; the reader and ADC_GetData touch it only while
         * holding the USB2ADC monitor.
         */
        public Queue<Short> ADC_DataBufQueue = new LinkedList<>();
    };
    ADC_Device[] ADCDevice = new ADC_Device[MAX_DEV_NUM];
    /**
     * Clears the lowest set bit on each pass: 0x05 becomes 0x04, then 0, giving 2. A byte mask
     * widens with sign extension, so 0x80 arrives as 0xFFFFFF80 and counts 25.
     */
    public static int BitCount(int data)
    {
        int count = 0;
        while(0 != data)
        {
            count++;
            data &= (data - 1);
        }
        return count;
    }

    /**
     * Does not poll ADC_ThreadExitFlag, so it ends only when a bulk transfer returns zero or less,
     * on timeout or error.
     */
    class ADC_ReadThread extends Thread{
        int DevIndex;
        ADC_ReadThread(int DevIndex)
        {
            this.DevIndex = DevIndex;
        }
        @Override
        public void run(){
            // Timeout example: FrameSize 1000 at 1000 Hz gives 1000 ms, while FrameSize 1000 at
            // 20000 Hz gives 50 and is raised to 100.
            int ReadCnt;
            // Timeout for bulkTransfer in milliseconds: the time one frame takes, never below 100.
            int TimeOut = (ADCDevice[DevIndex].FrameSize*1000/ADCDevice[DevIndex].ADC_Frequency > 100) ?
                    (ADCDevice[DevIndex].FrameSize*1000/ADCDevice[DevIndex].ADC_Frequency) : 100;
            while (true)
            {
                byte[] buffer = new byte[ADCDevice[DevIndex].FrameSize*2];
                short[] adcBuffer = new short[ADCDevice[DevIndex].FrameSize];
                // Holding the monitor during the blocking read means ADC_StopContinueRead and
                // ADC_GetData wait until this transfer returns, up to TimeOut ms.
                synchronized (USB2ADC.this)
                {
                    ReadCnt = USBDevice.usbDeviceList.get(DevIndex).connection.bulkTransfer(
                            USBDevice.usbDeviceList.get(DevIndex).BulkInEndpoint, buffer, buffer.length, TimeOut);
                }
                // Zero or negative means timeout or error; the flag lets a later
                // ADC_StopContinueRead return ADC_SUCCESS at once without sending anything.
                if (ReadCnt <= 0)
                {
                    ADCDevice[DevIndex].ADC_ThreadExitFlag = true;
                    return;
                }
                else
                {
                    int i = 0;
                    // Little-endian pairs: bytes 0x34, 0x12 give 0x1234. The masks stop a byte's
                    // sign from spreading, so a low byte 0xF0 stays 0x00F0 and not 0xFFF0; an odd
                    // ReadCnt drops the final byte.
                    for (i = 0; i < (ReadCnt/2); i++) {
                        adcBuffer[i] = (short)(((buffer[i*2+1]<<8)&0xFF00) | (buffer[i*2]&0xFF));
                    }
                    // The callback runs on the reader thread, outside the lock. Length can be
                    // smaller than buffer.length after a short read. With no callback, the samples
                    // are queued for ADC_GetData, under the lock that it takes.
                    if (ADCDevice[DevIndex].ADCGetDataHandle != null)
                    {
                        ADCDevice[DevIndex].ADCGetDataHandle.ReceiveCallback(DevIndex, adcBuffer, (ReadCnt/2));
                    }
                    else
                    {
                        synchronized (USB2ADC.this)
                        {
                            for (i = 0; i < (ReadCnt/2); i++) {
                                ADCDevice[DevIndex].ADC_DataBufQueue.add(adcBuffer[i]);
                            }
                        }
                    }
                }
            }
        }
    }


    /****************************************************************************************************
    函数名称: int ADC_Init(int DevIndex, byte Channel, int SampleRateHz)
    功    能: 初始化ADC通道
    输入参数: DevIndex：待操作的设备序号；
                     Channel：需要初始化的ADC通道，可以初始化一个通道，也可以初始化多个通道。每个通道采用BIT(n)
                                   方式表示，如0x01表示初始化第一个通道，0x03表示初始化第一个和第二个通道。
                     SampleRateHz：采样频率
    输出参数: 无
    返 回 值: 函数执行成功返回ADC_SUCCESS，执行失败返回ADC_ERR错误码。
    *****************************************************************************************************/
    public int ADC_Init(int DevIndex, byte Channel, int SampleRateHz)
    {
        Transmit.USB_MSG SendMsg = new Transmit.USB_MSG();
        Transmit.USB_MSG GetMsg = new Transmit.USB_MSG();
        int ret;
        int i = 0;
        byte[] Buffer = new byte[18];

        // Only this device's slot is replaced; the others keep their state.
        ADCDevice[DevIndex] = new ADC_Device();

        // Byte 0 is the channel mask and bytes 1 to 4 are the rate, big-endian, so 10000 Hz
        // (0x2710) goes as 00 00 27 10. The slot keeps these settings even if the command then
        // fails.
        ADCDevice[DevIndex].ADC_Channel = Buffer[i++] = Channel;
        ADCDevice[DevIndex].ADC_Frequency = SampleRateHz;
        Buffer[i++] = (byte)(SampleRateHz >> 24);
        Buffer[i++] = (byte)(SampleRateHz >> 16);
        Buffer[i++] = (byte)(SampleRateHz >> 8);
        Buffer[i++] = (byte)(SampleRateHz >> 0);

        SendMsg.Message = Transmit.MSG_ENUM.MSG_ADC_INIT;
        SendMsg.ParamSize = i;
        SendMsg.pParam = Buffer;
        ret = Transmit.MSG_Send(DevIndex, SendMsg, 100);
        if(ret != 0)
        {
            return ADC_ERR_USB_WRITE_FAIL;
        }

        // A successful acknowledgement carries no parameters, so a nonzero ParamSize counts as
        // failure, just like a receive error.
        GetMsg.pParam = Buffer;
        ret = Transmit.MSG_Get(DevIndex, GetMsg, 100);
        if((ret != 0) || (GetMsg.ParamSize > 0))
        {
            return ADC_ERR_CMD_FAIL;
        }

        return ADC_SUCCESS;
    }


    /****************************************************************************************************
    函数名称: int ADC_Read(int DevIndex, short[] pData, int DataNum)
    功    能: 采集指定个数数据
    输入参数: DevIndex：待操作的设备序号；
                     DataNum：采集的数据个数。
    输出参数:pData：采集到的数据；
    返 回 值: 函数执行成功返回ADC_SUCCESS，执行失败返回ADC_ERR错误码。
    *****************************************************************************************************/
    public int ADC_Read(int DevIndex, short[] pData, int DataNum)
    {
        Transmit.USB_MSG SendMsg = new Transmit.USB_MSG();
        Transmit.USB_MSG GetMsg = new Transmit.USB_MSG();
        int ret;
        int i = 0;
        byte[] Buffer = new byte[18];

        Buffer[i++] = (byte)(DataNum >> 24);
        Buffer[i++] = (byte)(DataNum >> 16);
        Buffer[i++] = (byte)(DataNum >> 8);
        Buffer[i++] = (byte)(DataNum >> 0);

        SendMsg.Message = Transmit.MSG_ENUM.MSG_ADC_READ;
        SendMsg.ParamSize = i;
        SendMsg.pParam = Buffer;
        ret = Transmit.MSG_Send(DevIndex, SendMsg, 100);
        if(ret != 0)
        {
            return ADC_ERR_USB_WRITE_FAIL;
        }

        // Total samples across the enabled channels: DataNum 100 with mask 0x03 gives 200 samples,
        // or 400 bytes.
        int SampleNum = DataNum*BitCount(ADCDevice[DevIndex].ADC_Channel);
        byte [] readBuffer = new byte[SampleNum*2];

        GetMsg.pParam = readBuffer;

        int NeedTime = 0;
        // The timeout covers DataNum-1 sample intervals plus 100 ms: 1000 samples at 10000 Hz give
        // 999000/10000 = 99, so 199 ms; one sample or fewer uses a flat 100 ms.
        if(DataNum <= 1)
        {
            NeedTime = 100;
        }
        else
        {
            NeedTime = (1000*(DataNum-1)/ADCDevice[DevIndex].ADC_Frequency) + 100;
        }
        ret = Transmit.MSG_Get(DevIndex, GetMsg, NeedTime);
        if((ret != 0) || (GetMsg.ParamSize != (SampleNum*2)))
        {
            return ADC_ERR_CMD_FAIL;
        }

        // pData must hold at least DataNum entries for each enabled channel, in the order the
        // adapter sends them.
        for (i = 0; i < SampleNum; i++) {
            pData[i] = (short)(((readBuffer[i*2+1]<<8)&0xFF00) | (readBuffer[i*2]&0xFF));
        }

        return ADC_SUCCESS;
    }


    /****************************************************************************************************
    函数名称: int ADC_StartContinueRead(int DevIndex, byte Channel, int SampleRateHz, int FrameSize, ADC_GET_DATA_HANDLE pGetDataHandle)
    功    能: 开始ADC持续采集，采集到的数据在线程中读取后通过回调函数pGetDataHandle返回。
    输入参数: DevIndex：待操作的设备序号；
                     Channel：需要采集的ADC通道；
                     SampleRateHz：采样频率；
                     FrameSize：每帧数据个数；
                     pGetDataHandle：接收数据的回调函数。
    输出参数:无
    返 回 值: 函数执行成功返回ADC_SUCCESS，执行失败返回ADC_ERR错误码。
    *****************************************************************************************************/
    public int ADC_StartContinueRead(int DevIndex, byte Channel, int SampleRateHz, int FrameSize, ADC_GET_DATA_HANDLE pGetDataHandle)
    {
        Transmit.USB_MSG SendMsg = new Transmit.USB_MSG();
        Transmit.USB_MSG GetMsg = new Transmit.USB_MSG();
        int ret;
        int i = 0;
        byte[] Buffer = new byte[18];

        // ADC_Init must have created the slot. The nine-byte request is the channel mask, then the
        // rate and frame size, each big-endian.
        ADCDevice[DevIndex].ADC_Channel = Buffer[i++] = Channel;
        ADCDevice[DevIndex].ADC_Frequency = SampleRateHz;
        Buffer[i++] = (byte)(SampleRateHz >> 24);
        Buffer[i++] = (byte)(SampleRateHz >> 16);
        Buffer[i++] = (byte)(SampleRateHz >> 8);
        Buffer[i++] = (byte)(SampleRateHz >> 0);
        Buffer[i++] = (byte)(FrameSize >> 24);
        Buffer[i++] = (byte)(FrameSize >> 16);
        Buffer[i++] = (byte)(FrameSize >> 8);
        Buffer[i++] = (byte)(FrameSize >> 0);

        SendMsg.Message = Transmit.MSG_ENUM.MSG_ADC_START_CONTINUE_READ;
        SendMsg.ParamSize = i;
        SendMsg.pParam = Buffer;
        ret = Transmit.MSG_Send(DevIndex, SendMsg, 100);
        if(ret != 0)
        {
            return ADC_ERR_USB_WRITE_FAIL;
        }

        GetMsg.pParam = Buffer;
        ret = Transmit.MSG_Get(DevIndex, GetMsg, 100);
        if((ret != 0) || (GetMsg.ParamSize > 0))
        {
            return ADC_ERR_CMD_FAIL;
        }

        // These are written only after the device has acknowledged and before start(), which makes
        // them visible to the new thread; the reader sizes its buffers from FrameSize.
        ADCDevice[DevIndex].FrameSize = FrameSize;
        ADCDevice[DevIndex].ADC_ThreadExitFlag = false;
        ADCDevice[DevIndex].ADCGetDataHandle = pGetDataHandle;

        ADCDevice[DevIndex].ADC_Thread = new Thread(new ADC_ReadThread(DevIndex));
        ADCDevice[DevIndex].ADC_Thread.start();

        return ADC_SUCCESS;
    }


    /****************************************************************************************************
    函数名称: int ADC_StopContinueRead(int DevIndex)
    功    能: 停止ADC持续采集。
    输入参数: DevIndex：待操作的设备序号；
    输出参数:无
    返 回 值: 函数执行成功返回ADC_SUCCESS，执行失败返回ADC_ERR错误码。
    补    充: 采集在线程中进行并通过回调函数返回数据，停止时使用join等待采集线程退出。
    *****************************************************************************************************/
    public int ADC_StopContinueRead(int DevIndex)
    {
        Transmit.USB_MSG SendMsg = new Transmit.USB_MSG();
        int ret;
        int i = 0;
        byte[] Buffer = new byte[64];

        if(ADCDevice[DevIndex].ADC_ThreadExitFlag)
        {
            return ADC_SUCCESS;
        }

        SendMsg.Message = Transmit.MSG_ENUM.MSG_ADC_STOP_CONTINUE_READ;
        SendMsg.ParamSize = 0;
        SendMsg.pParam = Buffer;
        // Taking the monitor keeps this command from going out during a bulk read, so it may wait
        // up to one read timeout. No reply is fetched afterwards.
        synchronized (USB2ADC.this)
        {
            ret = Transmit.MSG_Send(DevIndex, SendMsg, 100);
        }
        if(ret != 0)
        {
            return ADC_ERR_USB_WRITE_FAIL;
        }

        try {
            // Blocks until the reader's next bulk read returns zero or less. If this thread is
            // interrupted, it prints the trace and still returns ADC_SUCCESS.
            ADCDevice[DevIndex].ADC_Thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return ADC_SUCCESS;
    }


    /****************************************************************************************************
    函数名称: int ADC_GetData(int DevIndex, short[] pDataBuffer, int BufferSize)
    功    能: 取出ADC缓存的数据。
    输入参数: DevIndex：待操作的设备序号；
                    BufferSize：需要提取的数据个数。
    输出参数:pDataBuffer：提取到的数据
    返 回 值: 返回实际提取到的数据个数
    *****************************************************************************************************/
    public int ADC_GetData(int DevIndex, short[] pDataBuffer, int BufferSize)
    {
        // Takes the oldest samples first and returns the count: with 300 queued and BufferSize 256
        // it returns 256 and leaves 44. An empty queue or zero BufferSize returns 0.
        int DataIndex = 0;
        synchronized (USB2ADC.this)
        {
            while((BufferSize > 0) && (ADCDevice[DevIndex].ADC_DataBufQueue.size() > 0))
            {
                pDataBuffer[DataIndex++] = ADCDevice[DevIndex].ADC_DataBufQueue.poll();
                BufferSize--;
            }
        }
        return DataIndex;
    }

}
