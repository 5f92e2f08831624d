package com.velretra.usb2xxx;

/**
 * Each call becomes one request message and one reply through Transmit. The instance holds
 * per-controller flash configurations and per-device slave-read threads. Multi-byte ints go out
 * big-endian unless noted, and results are SPI_SUCCESS or a negative SPI_ERR value.
 */
public class USB2SPI {
	/**
	 * The low bit of an SPI index picks the controller (0 for SPI1, 1 for SPI2), and the upper
	 * nibble picks the chip select. For example, SPI2_CS3 is 0x31 = 3<<4 | 1. The whole value is
	 * sent as one byte, but the local tables only use bit 0.
	 */
	static public int SPI1=0;//SPI1、SPI2：Represent two independent SPI devices
	static public int SPI1_CS0=0;
	static public int SPI1_CS1=0x10;
	static public int SPI1_CS2=0x20;
	static public int SPI1_CS3=0x30;
	static public int SPI1_CS4=0x40;
	static public int SPI2=1;
	static public int SPI2_CS0=1;
	static public int SPI2_CS1=0x11;
	static public int SPI2_CS2=0x21;
	static public int SPI2_CS3=0x31;
	static public int SPI2_CS4=0x41;
	static public int SPI_MODE_HARD_FDX = 0;//Hardware full-duplex
	static public int SPI_MODE_HARD_HDX = 1;//Hardware half-duplex
	static public int SPI_MODE_SOFT_HDX = 2;//Software half-duplex
	static public int SPI_MODE_SOFT_ONE_WIRE = 3;//Single-wire mode
	static public int SPI_MASTER = 1;//As the master
	static public int SPI_SLAVE = 0;//As the slave
	static public int SPI_MSB = 0;
	static public int SPI_LSB = 1;
	static public int SPI_SEL_LOW=0;
	static public int SPI_SEL_HIGH=1;
	/**
	 * This is a non-static inner class, so instances come from an owning object, e.g. spi.new
	 * SPI_CONFIG(). SPI_Init sends the six byte fields in declaration order, followed by the clock
	 * speed.
	 */
	public class SPI_CONFIG{
		public byte  Mode;    //Mode selection
		public byte  Master;  //As the master or the slave
		public byte  CPOL;     //Clock polarity
		public byte  CPHA;      //Clock phase
		public byte  LSBFirst;      //0:MSB,1:LSB
		public byte  SelPolarity;      //0:Active low level,1:Active high level
		public int ClockSpeedHz;        //SPI clock speed，Unit:HZ
	};

	/**
	 * SPI_FlashInit stores this object itself for its controller. Later edits to its fields change
	 * what SPI_FlashReadID and SPI_FlashEraseChip use.
	 */
	public class SPI_FLASH_CONFIG{
		public byte  CMD_WriteEnable;         /* Set the Write Enable Latch bit */
		public byte  CMD_WriteDisable;        /* Reset the Write Enable Latch bit */
		public byte  CMD_WritePage;           /* Write to Memory instruction */
		public byte  WritePageAddressBytes ;  /* write page address bytes  */
		public byte  CMD_EraseSector;         /* Erase Sector instruction*/
		public byte  EraseSectorAddressBytes ;/* Erase Sector   address bytes */
		public byte   CMD_EraseBulk;           /* Erase Bulk instruction */
		public byte   CMD_EraseChip;          /* Erase Chip instruction */
		public byte   CMD_ReadID;              /* Read Identification instruction */
		public byte   CMD_ReadData;            /* Read from Memory instruction */
		public byte   ReadDataAddressBytes ;    /* read data address bytes  */
		public byte   CMD_ReadFast;            /* Read from Memory instruction at higher speed*/
		public byte   ReadFastAddressBytes ;    /* read data address bytes  */
		public byte   CMD_ReadStatus;         /* Read Status Register instruction */
		public byte   CMD_WriteStatus;        /* Write Status Register instruction */
		/**
		 * All 16 bytes are always sent, whatever ID_Length says, so the array must keep at least
		 * 16 entries.
		 */
		public byte[] ID = new byte[16];                             /* Data board to be identified by the id code*/

		/**
		 * Java bytes are signed, so a value above 127 reads as negative here, and SPI_FlashInit
		 * replaces it with 1.
		 */
		public byte  ID_Length;                     /* Number of bytes in the ID */
		public int PageSize;                       /* Physical page size  */
		public int NumPages;                       /* Number of pages  */
		public int SectorSize;                     /* Sector size  */
	};
	/**
	 * Errors are negative so that SPI_SlaveReadBytes can return a byte count of zero or more
	 * through the same int.
	 */
	static public int SPI_SUCCESS=0;
	static public int SPI_ERR_NOT_SUPPORT=-1; //ERROR:The version does not support this command!
	static public int SPI_ERR_USB_WRITE_FAIL=-2;
	static public int SPI_ERR_USB_READ_FAIL=-3;
	static public int SPI_ERR_CMD_FAIL=-4;
	static public int SPI_ERR_PARAMETER=-5;
	/**
	 * One flash configuration per controller, set only when SPI_FlashInit succeeds. Until then the
	 * slot is null, and SPI_FlashReadID and SPI_FlashEraseChip throw when they read it.
	 */
	SPI_FLASH_CONFIG[] SPI_FlashConfig=new SPI_FLASH_CONFIG[2];
	/**
	 * MAX_DEV_NUM must stay declared above the three per-device tables. Instance field
	 * initializers run in textual order, so if it moved below them it would still be 0 and every
	 * table would have zero columns. DevIndex must stay below 20 for the slave-read calls.
	 */
	int MAX_DEV_NUM=20;
	/**
	 * Called on the slave-read thread, outside the instance lock. pReadData is a new 16 KiB array
	 * each time, so it may be kept; only its first ReadCnt bytes are valid. The return value is
	 * not used.
	 */
	public interface SPI_GET_DATA_HANDLE{
		public int SPI_GetDataHandle(int DevIndex,int SPIIndex,byte pReadData[],int ReadCnt);//The user needs to realize this function
	};
	/**
	 * These tables are indexed [SPIIndex&1][DevIndex], so SPI2 (1) and SPI2_CS3 (0x31) share slot
	 * 1, and so do all chip selects of one controller.
	 */
	boolean[][] SPI_SlaveThreadExitFlag=new boolean[2][MAX_DEV_NUM];
	SPI_GET_DATA_HANDLE[][] SPI_SlaveReadDataHandle=new SPI_GET_DATA_HANDLE[2][MAX_DEV_NUM];
	Thread[][] SPI_SlaveReadThreadHandle=new Thread[2][MAX_DEV_NUM];

	/*******************************************
	Function：Initialize SPI，Master Mode or Slave Mode
	Parameter：
	DevIndex: Device ID, refer to "USBXXXDeviceDef"
	SPIIndex: SPI number. Please refer to "SPI1, SPI2" below
	SPIConfig: Configuration parameters. Please refer to "SPI_CONFIG "below
	Return value: 
	refer to "SPI**" below
	********************************************/
	public int SPI_Init(int DevIndex,int SPIIndex,SPI_CONFIG SPIConfig)
	{
		// The payload is 11 bytes: index, the six config bytes, then ClockSpeedHz big-endian. For
		// example, 4000000 = 0x003D0900 goes out as 00 3D 09 00.
		int i,ret;
		byte[] Buffer=new byte[64];
		Transmit.USB_MSG SendMsg=new Transmit.USB_MSG();
		Transmit.USB_MSG GetMsg=new Transmit.USB_MSG();

		i=0;
		Buffer[i++]=(byte)SPIIndex;
		Buffer[i++]=SPIConfig.Mode;    //Mode selection
		Buffer[i++]=SPIConfig.Master;  //As the master or the slave
		Buffer[i++]=SPIConfig.CPOL;     //Clock polarity
		Buffer[i++]=SPIConfig.CPHA;      //Clock phase
		Buffer[i++]=SPIConfig.LSBFirst;      //0:MSB,1:LSB
		Buffer[i++]=SPIConfig.SelPolarity;      //0:Active low level,1:Active high level
		Buffer[i++]=(byte)(SPIConfig.ClockSpeedHz>>24);
		Buffer[i++]=(byte)(SPIConfig.ClockSpeedHz>>16);
		Buffer[i++]=(byte)(SPIConfig.ClockSpeedHz>>8);
		Buffer[i++]=(byte)(SPIConfig.ClockSpeedHz);

		SendMsg.Message=Transmit.MSG_ENUM.MSG_SPI_INIT;
		SendMsg.ParamSize=i;
		SendMsg.pParam=Buffer;
		// Each request gets a 100 ms send window. A send failure is reported as
		// SPI_ERR_USB_WRITE_FAIL, and a failed or unexpected reply as SPI_ERR_CMD_FAIL.
		ret=Transmit.MSG_Send(DevIndex,SendMsg,100);
		if(ret!=0)
			return SPI_ERR_USB_WRITE_FAIL;
		// The request buffer is reused for the reply because the request has already gone out. Any
		// reply carrying parameters counts as failure.
		GetMsg.pParam=Buffer;
		ret=Transmit.MSG_Get(DevIndex,GetMsg,100);
		if(ret!=0 || GetMsg.ParamSize>0)
			return SPI_ERR_CMD_FAIL;

		return SPI_SUCCESS;
	}

	/*****************************************************************************
	Function：SPI send data(byte)
	parametor：
	DevIndex：Device Index
	SPIIndex: SPI number. Please refer to "SPI1, SPI2" below
	pWriteData: byte indicating the data to be transmitted 
	WriteLen: The length (number of bytes) of the sent data. 

	return value: to refer to "SPI**".
	example code: 
	short SPI_WriteBytes(USBIndex,SPI_CH1,{0x02,0x03,0x04},3);//Send data 2,3,4 to the channel 1 of the USB2SPI
	******************************************************************************/
	public int SPI_WriteBytes(int DevIndex,int SPIIndex,byte[] pWriteData,int WriteLen)
	{
		// Only the first WriteLen bytes of pWriteData are sent, behind one index byte; WriteLen 0
		// sends the index alone. The reply wait is 10 s, against 100 ms for the send.
		int i;
		byte[] pWriteBuffer;
		byte[] Buffer=new byte[64];
		Transmit.USB_MSG SendMsg=new Transmit.USB_MSG();
		Transmit.USB_MSG GetMsg=new Transmit.USB_MSG();

		pWriteBuffer=new byte[WriteLen+1];
		pWriteBuffer[0]=(byte)SPIIndex;
		for(i=0;i<WriteLen;i++)
			pWriteBuffer[1+i]=pWriteData[i];

		SendMsg.Message=Transmit.MSG_ENUM.MSG_SPI_WRITE_BYTES;
		SendMsg.ParamSize=WriteLen+1;
		SendMsg.pParam=pWriteBuffer;
		int ret=Transmit.MSG_Send(DevIndex,SendMsg,100);
		if(ret!=0)
			return SPI_ERR_USB_WRITE_FAIL;

		GetMsg.pParam=Buffer;
		ret=Transmit.MSG_Get(DevIndex,GetMsg,10000);
		if(ret!=0 || GetMsg.ParamSize>0)
			return SPI_ERR_CMD_FAIL;

		return SPI_SUCCESS;
	}

	/*****************************************************
	Function: SPI asynchronous write message data, the instruction has no reply
	Parameter:
	DevIndex: Device number
	SPIIndex: SPI number. Please refer to "SPI1, SPI2" below
	pWriteData: byte indicating the data to be transmitted
	WriteLen: length (number of bytes) of the data to be transmitted

	Return value: refer to "SPI**" below
	example code:SPI_AsyncWriteBytes(USBIndex,SPI_CH1,{0x02,0x03,0x04},3);//Write data 2,3,4 to channel 1 of USB2SPI
	******************************************/
	public int SPI_AsyncWriteBytes(int DevIndex,int SPIIndex, byte pWriteData[],int WriteLen)
	{
		// Same framing as SPI_WriteBytes with a different message code. This call still waits up
		// to 10 s for the device reply and treats a non-empty one as failure.
		int i;
		byte[] pWriteBuffer;
		byte[] Buffer=new byte[64];
		Transmit.USB_MSG SendMsg=new Transmit.USB_MSG();
		Transmit.USB_MSG GetMsg=new Transmit.USB_MSG();

		pWriteBuffer=new byte[WriteLen+1];
		pWriteBuffer[0]=(byte)SPIIndex;
		for(i=0;i<WriteLen;i++)
			pWriteBuffer[1+i]=pWriteData[i];

		SendMsg.Message=Transmit.MSG_ENUM.MSG_SPI_ASYNC_WRITE_BYTES;
		SendMsg.ParamSize=WriteLen+1;
		SendMsg.pParam=pWriteBuffer;
		int ret=Transmit.MSG_Send(DevIndex,SendMsg,100);
		if(ret!=0)
			return SPI_ERR_USB_WRITE_FAIL;

		GetMsg.pParam=Buffer;
		ret=Transmit.MSG_Get(DevIndex,GetMsg,10000);
		if(ret!=0 || GetMsg.ParamSize>0)
			return SPI_ERR_CMD_FAIL;

		return SPI_SUCCESS;
	}

	/*****************************************************
	Function: SPI Read data
	Parameter:
	DevIndex:Device Index
	SPIIndex: SPI number. Please refer to "SPI1, SPI2" below
	pReadData: The address of a buffer for the data received
	ReadLen: The number of bytes to be read

	Return value: refer to "SPI**" below
	example code:SPI_ReadBytes(USBIndex,SPI_CH1, pByte,3);//Read 3 bytes data from channel 1 of USB2SPI bus
	******************************************/
	public int SPI_ReadBytes(int DevIndex,int SPIIndex, byte[] pReadData,int ReadLen)
	{
		// The request uses 5 bytes of the 8-byte buffer: index, then ReadLen big-endian. The reply
		// is written straight into pReadData, which must hold ReadLen bytes; the reply length is
		// not compared with ReadLen.
		int i;
		byte[] Buffer=new byte[8];
		Transmit.USB_MSG SendMsg=new Transmit.USB_MSG();
		Transmit.USB_MSG GetMsg=new Transmit.USB_MSG();

		i=0;
		Buffer[i++]=(byte)SPIIndex; 
		Buffer[i++]=(byte)(ReadLen>>24);
		Buffer[i++]=(byte)(ReadLen>>16);
		Buffer[i++]=(byte)(ReadLen>>8);
		Buffer[i++]=(byte)(ReadLen);
		SendMsg.Message=Transmit.MSG_ENUM.MSG_SPI_READ_BYTES;
		SendMsg.ParamSize=i;
		SendMsg.pParam=Buffer;
		int ret=Transmit.MSG_Send(DevIndex,SendMsg,100);
		if(ret!=0)
			return SPI_ERR_USB_WRITE_FAIL;

		GetMsg.pParam=pReadData;
		ret=Transmit.MSG_Get(DevIndex,GetMsg,10000);
		if(ret!=0)
			return SPI_ERR_CMD_FAIL;
		return SPI_SUCCESS;
	}

	/*****************************************************
	Function：SPI Send data and read data at the same time
	Parameter:
	DevIndex: Device Index
	SPIIndex: SPI number. Please refer to "SPI1, SPI2" below
	pWriteData: Send buffer
	WriteLen: The number of bytes to be sent
	pReadData: reception buffer
	ReadLen: The number of bytes to be read
	IntervalTimeUs: Interval time set.The unit is us.
	Return value: Refer to "SPI* *" below
	******************************************/
	public int SPI_WriteReadBytes(int DevIndex,int SPIIndex, byte[] pWriteData,int WriteLen, byte[] pReadData,int ReadLen, int IntervalTimeUs)
	{
		// Layout is index, ReadLen, IntervalTimeUs (both 4 bytes big-endian), then the write data,
		// so the header is 9 bytes; for example, WriteLen 3 gives a 12-byte message. Read bytes
		// land in pReadData without a length check.
		int i,j,ret;
		byte[] WriteBuffer;
		Transmit.USB_MSG SendMsg=new Transmit.USB_MSG();
		Transmit.USB_MSG GetMsg=new Transmit.USB_MSG();

		i=0;
		WriteBuffer=new byte[WriteLen+1+4+4];
		WriteBuffer[i++]=(byte)SPIIndex; 
		WriteBuffer[i++]=(byte)(ReadLen>>24);  //Number of bytes read back
		WriteBuffer[i++]=(byte)(ReadLen>>16);  //Number of bytes read back
		WriteBuffer[i++]=(byte)(ReadLen>>8);  //Number of bytes read back
		WriteBuffer[i++]=(byte)(ReadLen);  //Number of bytes read back

		WriteBuffer[i++]=(byte)(IntervalTimeUs>>24);  //Time interval（us）
		WriteBuffer[i++]=(byte)(IntervalTimeUs>>16);  //Time interval（us）
		WriteBuffer[i++]=(byte)(IntervalTimeUs>>8);  //Time interval（us）
		WriteBuffer[i++]=(byte)(IntervalTimeUs);  //Time interval（us）

		for(j=0;j<WriteLen;j++)
			WriteBuffer[i++]=pWriteData[j];
		SendMsg.Message=Transmit.MSG_ENUM.MSG_SPI_WRITE_READ_BYTES;
		SendMsg.ParamSize=WriteLen+1+4+4;
		SendMsg.pParam=WriteBuffer;
		ret=Transmit.MSG_Send(DevIndex,SendMsg,100);
		if(ret!=0)
			return SPI_ERR_USB_WRITE_FAIL;

		GetMsg.pParam=pReadData;
		ret=Transmit.MSG_Get(DevIndex,GetMsg,10000);
		if(ret!=0)
			return SPI_ERR_CMD_FAIL;
		return SPI_SUCCESS;
	}

	/*****************************************************
	Function：SPI Write data of bit stream(MSB)
	Parameter:
	DevIndex: Device Index
	SPIIndex: SPI number. Please refer to "SPI1, SPI2" below
	pWriteBitStr: Bit stream of '0' and '1' characters, e.g: "100010101"
	Return value: to refer to "SPI**"
	example code： SPI_WriteBits(USBIndex,SPI_CH1,"100010110");//Send the bit stream data "100010110" to the SPI1
	******************************************/
	public int SPI_WriteBits(int DevIndex,int SPIIndex, byte[] pWriteBitStr)
	{
		// Every used input byte must be the character '0' or '1'. Anything else returns
		// SPI_ERR_PARAMETER before anything is sent.
		int i,j,k,WriteBitNum;
		byte[] pWriteBuffer;
		byte[] Buffer=new byte[64];
		Transmit.USB_MSG SendMsg=new Transmit.USB_MSG();
		Transmit.USB_MSG GetMsg=new Transmit.USB_MSG();

		WriteBitNum=pWriteBitStr.length;
		// The byte count is the bit count rounded up; for example, 9 bits need 2 bytes. Input
		// longer than 20*1024 bytes is cut to 163840 bits, and characters past that are neither
		// checked nor sent.
		if((WriteBitNum/8+(((WriteBitNum%8)!=0)?1:0))>20*1024)
			WriteBitNum=20*8*1024;
		for(i=0;i<WriteBitNum;i++)
			if(pWriteBitStr[i]!='0' && pWriteBitStr[i]!='1')
				return SPI_ERR_PARAMETER;
		// Array length is the packed bytes plus 1 index byte plus 4 bytes of bit count.
		pWriteBuffer=new byte[WriteBitNum/8+(((WriteBitNum%8)!=0)?1:0)+1+4];
		k=0;
		pWriteBuffer[k++]=(byte)SPIIndex;
		pWriteBuffer[k++]=(byte)(WriteBitNum>>24);
		pWriteBuffer[k++]=(byte)(WriteBitNum>>16);
		pWriteBuffer[k++]=(byte)(WriteBitNum>>8);
		pWriteBuffer[k++]=(byte)(WriteBitNum);
		// Packs MSB first and pads the last byte with zero bits. For "100010110", the first eight
		// characters 10001011 give 0x8B, and the trailing '0' gives 0x00, with a bit count of 9.
		for(i=0;i<WriteBitNum/8+(((WriteBitNum%8)!=0)?1:0);i++)
		{
			for(j=0;j<8;j++)
			{
				if(i*8+j<WriteBitNum)
					pWriteBuffer[k]|=((pWriteBitStr[i*8+j]=='1'?1:0)<<(7-j));
			}
			k++;
		}
		
		
        // k now equals 5 plus the packed byte count, which matches the array length.
		SendMsg.Message=Transmit.MSG_ENUM.MSG_SPI_WRITE_BITS;
		SendMsg.ParamSize=k;
		SendMsg.pParam=pWriteBuffer;
		int ret=Transmit.MSG_Send(DevIndex,SendMsg,100);
		if(ret!=0)
			return SPI_ERR_USB_WRITE_FAIL;

		GetMsg.pParam=Buffer;
		ret=Transmit.MSG_Get(DevIndex,GetMsg,10000);
		if(ret!=0 || GetMsg.ParamSize>0)
			return SPI_ERR_CMD_FAIL;

		return SPI_SUCCESS;
	}

	/***********************************************************
	Function：SPI Reading Bit Stream Data(MSB)
	Parameter:
	DevIndex: Device Index
	SPIIndex: SPI number. Please refer to "SPI1, SPI2" below
	pReadBitStr: bit stream data obtained from the SPI device
	ReadBitsNum: The length of the data received by the bit stream
	Return value: to refer to "SPI**"
	example code: char BitsStringBuffer[256];SPI_ReadBits(USBIndex,SPI_CH1, BitsStringBuffer, 10);//Read data of 10 bits
	**************************************************************/
	public int SPI_ReadBits(int DevIndex,int SPIIndex, byte[] pReadBitStr,int ReadBitsNum)
	{
		// pReadBitStr receives one '0' or '1' character per bit followed by a 0 terminator, so it
		// needs ReadBitsNum+1 bytes.
		int i,k;
		byte[] Buffer=new byte[8];
		Transmit.USB_MSG SendMsg=new Transmit.USB_MSG();
		Transmit.USB_MSG GetMsg=new Transmit.USB_MSG();

		i=0;
		Buffer[i++]=(byte)SPIIndex;
		Buffer[i++]=(byte)(ReadBitsNum>>24);
		Buffer[i++]=(byte)(ReadBitsNum>>16);
		Buffer[i++]=(byte)(ReadBitsNum>>8);
		Buffer[i++]=(byte)(ReadBitsNum);
		SendMsg.Message=Transmit.MSG_ENUM.MSG_SPI_READ_BITS;
		SendMsg.ParamSize=i;
		SendMsg.pParam=Buffer;
		int ret=Transmit.MSG_Send(DevIndex,SendMsg,100);
		if(ret!=0)
			return SPI_ERR_USB_WRITE_FAIL;

		// The reply buffer is the bit count rounded up to whole bytes; for example, 10 bits give 2
		// bytes.
		byte[] pBuffer=new byte[ReadBitsNum/8+(((ReadBitsNum%8)!=0)?1:0)];
		GetMsg.pParam=pBuffer;
		ret=Transmit.MSG_Get(DevIndex,GetMsg,10000);
		if(ret!=0)
			return SPI_ERR_CMD_FAIL;

		// If the reply carries no bytes, the terminator step below is skipped and the result stays
		// an empty string.
		pReadBitStr[0]=0;
		for(k=0;k<GetMsg.ParamSize;k++)//Bit data to strings
		{
			// Bits are taken MSB first, and the ReadBitsNum limit drops the padding bits of the
			// last byte. After the loops, i holds the bit count of the last byte, which gives the
			// terminator index. With 10 bits, k ends at 2 and i at 2, so the 0 lands at index 10.
			for(i=0;i<8 && k*8+i<ReadBitsNum;i++)
			{
				pReadBitStr[k*8+i]=(((pBuffer[k]>>(7-i))&0x01)==1)?(byte)'1':(byte)'0';
			}
		}
		// Terminate right after the last converted bit
		if(k>0)
			pReadBitStr[(k-1)*8+i]=0;
		return SPI_SUCCESS;
	}

	/**************************************************************
	Function：SPI Send data and read data at the same time(MSB)
	Parameter:
	DevIndex: Device Index
	SPIIndex: SPI number. Please refer to "SPI1, SPI2" below
	pWriteBitStr: Bit stream of '0' and '1' characters, for example: "100010101"
	pReadBitStr: The length of the buffer for the data received is determined by the usage of the user
	ReadBitsNum: The length of the bit stream read
	Return value: to refer to "SPI**"
	example code: char WriteStringBuffer[256];strcpy(WriteStringBuffer,"0101010101");SPI_WriteReadBits(USBIndex,SPI_CH1, "0101010101", BitsStringBuffer, 10);
	******************************************************************/
	public int SPI_WriteReadBits(int DevIndex,int SPIIndex, byte[] pWriteBitStr,byte[] pReadBitStr,int ReadBitsNum)
	{
		// The 9-byte header is index, write bit count, then read bit count, each count 4 bytes
		// big-endian. The write bits follow, packed as in SPI_WriteBits.
		int i,j,k,WriteBitNum;
		byte[] pWriteBuffer;
		byte[] Buffer=new byte[64];
		Transmit.USB_MSG SendMsg=new Transmit.USB_MSG();
		Transmit.USB_MSG GetMsg=new Transmit.USB_MSG();

		WriteBitNum=pWriteBitStr.length;
		// Same 20*1024-byte cap and '0'/'1' check as SPI_WriteBits.
		if((WriteBitNum/8+(((WriteBitNum%8)!=0)?1:0))>20*1024)
			WriteBitNum=20*8*1024;
		for(i=0;i<WriteBitNum;i++)
			if(pWriteBitStr[i]!='0' && pWriteBitStr[i]!='1')
				return SPI_ERR_PARAMETER;
		pWriteBuffer=new byte[WriteBitNum/8+(((WriteBitNum%8)!=0)?1:0)+1+4+4];
		k=0;
		pWriteBuffer[k++]=(byte)SPIIndex; 
		pWriteBuffer[k++]=(byte)(WriteBitNum>>24);
		pWriteBuffer[k++]=(byte)(WriteBitNum>>16);
		pWriteBuffer[k++]=(byte)(WriteBitNum>>8);
		pWriteBuffer[k++]=(byte)(WriteBitNum);

		pWriteBuffer[k++]=(byte)(ReadBitsNum>>24);
		pWriteBuffer[k++]=(byte)(ReadBitsNum>>16);
		pWriteBuffer[k++]=(byte)(ReadBitsNum>>8);
		pWriteBuffer[k++]=(byte)(ReadBitsNum);

		for(i=0;i<WriteBitNum/8+(((WriteBitNum%8)!=0)?1:0);i++)
		{
			for(j=0;j<8;j++)
			{
				if(i*8+j<WriteBitNum)
					pWriteBuffer[k]|=((pWriteBitStr[i*8+j]=='1'?1:0)<<(7-j));
			}
			k++;
		}
		SendMsg.Message=Transmit.MSG_ENUM.MSG_SPI_WRITE_READ_BITS;
		SendMsg.ParamSize=WriteBitNum/8+(((WriteBitNum%8)!=0)?1:0)+1+4+4;
		SendMsg.pParam=pWriteBuffer;
		int ret=Transmit.MSG_Send(DevIndex,SendMsg,100);
		if(ret!=0)
			return SPI_ERR_USB_WRITE_FAIL;

		byte[] pReadBuffer;
		pReadBuffer=new byte[ReadBitsNum/8+(((ReadBitsNum%8)!=0)?1:0)];
		GetMsg.pParam=pReadBuffer;
		ret=Transmit.MSG_Get(DevIndex,GetMsg,10000);
		if(ret!=0)
			return SPI_ERR_CMD_FAIL;
		// Same bit-to-character conversion as SPI_ReadBits, so pReadBitStr needs ReadBitsNum+1
		// bytes.
		pReadBitStr[0]=0;
		i=0;
		for(k=0;k<GetMsg.ParamSize;k++)//Bit data to strings
		{
			for(i=0;i<8 && k*8+i<ReadBitsNum;i++)
			{
				pReadBitStr[k*8+i]=(((pReadBuffer[k]>>(7-i))&0x01)==1)?(byte)'1':(byte)'0';
			}
		}
		// Terminate right after the last converted bit
		if(k>0)
			pReadBitStr[(k-1)*8+i]=0;

		return SPI_SUCCESS;
	}

	/*****************************************************
	Function：SPI_SlaveWriteBytes
	Parameter:
	DevIndex: Device Index
	SPIIndex: SPI number. Please refer to "SPI1, SPI2" below
	pWriteData: Data to be sent
	WriteLen: The number of bytes to be sent
	TimeOutMs: The timeout time when the data is ready to be fetched in response
	Return value: to refer to "SPI**"
	example code:SPI_SlaveWriteBytes(USBIndex,SPI1,{0x02,0x03,0x04},3); //USB2SPI sent data 2,3,4 to the master
	******************************************/
	public int SPI_SlaveWriteBytes(int DevIndex,int SPIIndex, byte[] pWriteData,int WriteLen,int TimeOutMs)
	{
		// Layout is index, TimeOutMs big-endian, then the data. The same TimeOutMs bounds the
		// reply wait, so the call can block that long.
		int i,j;
		byte[] pWriteBuffer;
		byte[] Buffer=new byte[64];
		Transmit.USB_MSG SendMsg=new Transmit.USB_MSG();
		Transmit.USB_MSG GetMsg=new Transmit.USB_MSG();

		i=0;
		pWriteBuffer=new byte[WriteLen+1+4];
		pWriteBuffer[i++]=(byte)SPIIndex; 
		pWriteBuffer[i++]=(byte)(TimeOutMs>>24);  //TimeOutMs
		pWriteBuffer[i++]=(byte)(TimeOutMs>>16);  //TimeOutMs
		pWriteBuffer[i++]=(byte)(TimeOutMs>>8);  //TimeOutMs
		pWriteBuffer[i++]=(byte)(TimeOutMs);  //TimeOutMs

		
		
		for(j=0;j<WriteLen;j++)
			pWriteBuffer[i++]=pWriteData[j];
		SendMsg.Message=Transmit.MSG_ENUM.MSG_SPI_SLAVE_WRITE_BYTES;
		SendMsg.ParamSize=WriteLen+1+4;
		SendMsg.pParam=pWriteBuffer;
		int ret=Transmit.MSG_Send(DevIndex,SendMsg,100);
		if(ret!=0)
			return SPI_ERR_USB_WRITE_FAIL;

		GetMsg.pParam=Buffer;
		ret=Transmit.MSG_Get(DevIndex,GetMsg,TimeOutMs);
		if(ret!=0 || GetMsg.ParamSize>0)
			return SPI_ERR_CMD_FAIL;

		return SPI_SUCCESS;
	}

	/*****************************************************
	Function：SPI_SlaveReadBytes（poll read data from master）
	Parameter:
	DevIndex: Device Index
	SPIIndex: SPI number. Please refer to "SPI1, SPI2" below
	pReadData: Received buffer
	TimeOutMs: timeout time waiting for response
	Return value: to refer to "SPI**", and return the number of successfully received data bytes
	example code:SPI_SlaveReadBytes(USBIndex,SPI1,pByte);// Read data from channel 1
	******************************************/
	public int SPI_SlaveReadBytes(int DevIndex,int SPIIndex, byte[] pReadData,int TimeOutMs)
	{
		// Polls the device every 10 ms until a reply carries data or TimeOutMs runs out. Returns
		// the received byte count (0 when nothing arrived) or a negative SPI_ERR code, so callers
		// must test the sign.
		int i,ret;
		byte[] Buffer=new byte[8];
		Transmit.USB_MSG SendMsg=new Transmit.USB_MSG();
		Transmit.USB_MSG GetMsg=new Transmit.USB_MSG();

		i=0;
		Buffer[i++]=(byte)SPIIndex; 
		
		do
		{
			SendMsg.Message=Transmit.MSG_ENUM.MSG_SPI_SLAVE_READ_BYTES;
			SendMsg.ParamSize=i;
			SendMsg.pParam=Buffer;
			ret=Transmit.MSG_Send(DevIndex,SendMsg,100);
			if(ret!=0)
				return SPI_ERR_USB_WRITE_FAIL;

			// Each poll writes into pReadData, so it must hold one full reply.
			GetMsg.pParam=pReadData;
			ret=Transmit.MSG_Get(DevIndex,GetMsg,100);
			if(ret!=0)
				return SPI_ERR_CMD_FAIL;
			// A TimeOutMs of 0 or less makes exactly one poll. The budget counts only the sleeps:
			// with 25 ms the polls happen with 25, 15 and 5 left, so three polls plus the USB time
			// of each.
			if(GetMsg.ParamSize>0 || TimeOutMs<=0)
			break;
			try{
				Thread.sleep(10);
			}catch(Exception ep){
				ep.printStackTrace();
			}
			TimeOutMs-=10;
		}while(TimeOutMs>0 && GetMsg.ParamSize==0);

		return GetMsg.ParamSize;
	}


	/*****************************************************
	Function：SPI start a new thread to continuously read the data of the slave,and if there is data to be read, call back to "SlaveReadDataHandle".
	Parameter:
	    DevIndex: device index
		SPIIndex: SPI number.Please refer to "SPI1, SPI2" below
		SlaveReadDataHandle: callback function,to process slave data
	Return value:
	    Return value to refer to "SPIERR_** ", while the reading is successful and the read data is called back to SlaveReadDataHandle() function
	******************************************/
    class SPI_SlaveReadThread extends Thread{
        /**
         * Per-slot loop that polls with TimeOutMs 0, so each pass makes exactly one request. It
         * sleeps 10 ms between passes until the slot's exit flag is set.
         */
        int DevIndex=0;
        int SPIIndex=0;
        SPI_SlaveReadThread(int DevIndex,int SPIIndex){
            this.DevIndex=DevIndex;
            this.SPIIndex=SPIIndex;
            SPI_SlaveThreadExitFlag[SPIIndex&1][DevIndex]=false;
        }
        @Override
        public void run(){
            int ReadCnt;
            while(SPI_SlaveThreadExitFlag[SPIIndex&1][DevIndex]==false){
                // A new buffer each pass lets the handler keep the array it was given.
                byte[] ReadBuffer=new byte[16*1024];
                // This lock only serialises against other code that also locks this instance; the
                // plain API methods do not take it.
                synchronized(USB2SPI.this){
                    ReadCnt=SPI_SlaveReadBytes(DevIndex,SPIIndex,ReadBuffer,0);
                }
                // The handler is read from the table on every pass, so replacing it takes effect
                // on the next read.
                if(ReadCnt>0 && SPI_SlaveReadDataHandle[SPIIndex&1][DevIndex]!=null){
                    SPI_SlaveReadDataHandle[SPIIndex&1][DevIndex].SPI_GetDataHandle(DevIndex,SPIIndex,ReadBuffer,ReadCnt);
                }
                try{Thread.sleep(10);}catch(Exception ep){ep.printStackTrace();}

            }
        }

    }
	public int SPI_SlaveContinueRead(int DevIndex,int SPIIndex,SPI_GET_DATA_HANDLE SlaveReadDataHandle)
	{
		// The flag is cleared before the thread starts; a flag left true by an earlier stop would
		// otherwise end the new loop at once. Starting twice for one slot leaves only the latest
		// thread in the table, so only that one is joined on stop.
		SPI_SlaveThreadExitFlag[SPIIndex&1][DevIndex]=false;
		SPI_SlaveReadDataHandle[SPIIndex&1][DevIndex]=SlaveReadDataHandle;
		// The SPI_SlaveReadThread object only serves as the Runnable of a new Thread; its own
		// start() is never called.
		SPI_SlaveReadThreadHandle[SPIIndex&1][DevIndex]=new Thread(new SPI_SlaveReadThread(DevIndex,SPIIndex));
		SPI_SlaveReadThreadHandle[SPIIndex&1][DevIndex].start();
		return SPI_SUCCESS;
	}

	/*****************************************************
	Function：SPI stop the new thread to continuously read the data of the slave
	Parameter:
	    DevIndex: device index
		SPIIndex: SPI number. Please refer to "SPI1, SPI2" below

	Return value: refer to "SPI**"" below, indicating that the read data has been called back to SlaveReadDataHandle() function Successfully

	******************************************/
	public int SPI_SlaveContinueReadStop(int DevIndex,int SPIIndex)
	{
		// Setting the flag and then joining returns once the pass in progress has finished,
		// including any handler call and the 10 ms sleep. If no thread was ever started for the
		// slot, the null handle throws, the exception is printed, and SPI_SUCCESS is still
		// returned.
		SPI_SlaveThreadExitFlag[SPIIndex&1][DevIndex]=true;
		try{
			SPI_SlaveReadThreadHandle[SPIIndex&1][DevIndex].join();
		}catch(Exception ep){
			ep.printStackTrace();
		}

		return SPI_SUCCESS;
	}


	/*****************************************************
	Function： Initialize the SPI flash operation through the serial port.
	Parameter:
	DevIndex: Device Index
	SPIIndex: SPI number. Please refer to "SPI1, SPI2" below
	ClockSpeed: FLASH serial port clock: unit is Hz
	pConfig:FLASH PARAMATER ,please refer to below "SPI_FLASH_CONFIG"
	Return value: refer to "SPI**" below
	example code： SPI_FlashInit(USBIndex,SPI1,4000000,&SPI1_FlashConfig);//Initialize the FLASH operation via SPI1 and set the SPI1 clock to 4M.
	******************************************/
	public int SPI_FlashInit(int DevIndex,int SPIIndex,int ClockSpeed,SPI_FLASH_CONFIG  pConfig)
	{
		// The payload is 49 bytes: index, ClockSpeed big-endian, 15 command and address-byte
		// fields, 16 ID bytes, ID_Length, then PageSize, NumPages and SectorSize.
		int i,j,ret;
		byte[] Buffer=new byte[128];
		Transmit.USB_MSG SendMsg=new Transmit.USB_MSG();
		Transmit.USB_MSG GetMsg=new Transmit.USB_MSG();

		i=0;
		Buffer[i++]=(byte)SPIIndex;
		Buffer[i++]=(byte)(ClockSpeed>>24);
		Buffer[i++]=(byte)(ClockSpeed>>16);
		Buffer[i++]=(byte)(ClockSpeed>>8);
		Buffer[i++]=(byte)(ClockSpeed);

		// This writes back into the caller's object, so an ID_Length of 0 stays 1 after the call.
		if(pConfig.ID_Length<=0)
			pConfig.ID_Length = 1;
	
		Buffer[i++]=pConfig.CMD_WriteEnable;    /* Set the Write Enable Latch bit */
		Buffer[i++]=pConfig.CMD_WriteDisable;   /* Reset the Write Enable Latch bit */
		Buffer[i++]=pConfig.CMD_WritePage;      /* Write to Memory instruction */
		Buffer[i++]=pConfig.WritePageAddressBytes ; /* write page address bytes  */
		Buffer[i++]=pConfig.CMD_EraseSector;    /* Erase Sector instruction*/
		Buffer[i++]=pConfig.EraseSectorAddressBytes ;    /* Erase Sector address bytes */
		Buffer[i++]=pConfig.CMD_EraseBulk;      /* Erase Bulk instruction */
		Buffer[i++]=pConfig.CMD_EraseChip;      /* Erase Chip instruction */
		Buffer[i++]=pConfig.CMD_ReadID;         /* Read Identification instruction */
		Buffer[i++]=pConfig.CMD_ReadData;       /* Read from Memory instruction */
		Buffer[i++]=pConfig.ReadDataAddressBytes;        /* read data address bytes  */
		Buffer[i++]=pConfig.CMD_ReadFast;       /* Read from Memory instruction at higher speed*/
		Buffer[i++]=pConfig.ReadFastAddressBytes ;        /* read data address bytes  */
		Buffer[i++]=pConfig.CMD_ReadStatus;     /* Read Status Register instruction */
		Buffer[i++]=pConfig.CMD_WriteStatus;    /* Write Status Register instruction */

		for(j=0;j<16;j++)
			Buffer[i++]=pConfig.ID[j];                /* Data board to be identified by the id code*/
		Buffer[i++]=pConfig.ID_Length;            /* Number of bytes in the ID */

		// These three sizes are sent little-endian, unlike every other multi-byte field in this
		// class. For example, PageSize 256 goes out as 00 01 00 00.
		Buffer[i++]=(byte)pConfig.PageSize;
		Buffer[i++]=(byte)(pConfig.PageSize>>8);
		Buffer[i++]=(byte)(pConfig.PageSize>>16);
		Buffer[i++]=(byte)(pConfig.PageSize>>24);

		Buffer[i++]=(byte)pConfig.NumPages;
		Buffer[i++]=(byte)(pConfig.NumPages>>8);
		Buffer[i++]=(byte)(pConfig.NumPages>>16);
		Buffer[i++]=(byte)(pConfig.NumPages>>24);
		
		Buffer[i++]=(byte)pConfig.SectorSize;
		Buffer[i++]=(byte)(pConfig.SectorSize>>8);
		Buffer[i++]=(byte)(pConfig.SectorSize>>16);
		Buffer[i++]=(byte)(pConfig.SectorSize>>24);

		SendMsg.Message=Transmit.MSG_ENUM.MSG_SPI_FLASH_INIT;
		SendMsg.ParamSize=i;
		SendMsg.pParam=Buffer;
		ret=Transmit.MSG_Send(DevIndex,SendMsg,100);
		if(ret!=0)
			return SPI_ERR_USB_WRITE_FAIL;

		GetMsg.pParam=Buffer;
		ret=Transmit.MSG_Get(DevIndex,GetMsg,100);
		if(ret!=0 || GetMsg.ParamSize>0)
			return SPI_ERR_CMD_FAIL;
		// The object is stored only after the device accepted it. A failed init leaves the
		// previous configuration for this controller in place.
		SPI_FlashConfig[SPIIndex&1]=pConfig;
		return SPI_SUCCESS;
	}

	/*****************************************************
	Function： Read Flash ID through SPI Bus
	Parameter:
	DevIndex: Device Index
	SPIIndex: SPI number. Please refer to "SPI1, SPI2" below
	pID: Obtained ID value
	Return value: refer to "SPI**" below.
	example code： byte FlashDeviceID[2];SPI_FlashReadID(USBIndex,SPI1,FlashDeviceID);//Read FLASH ID
	******************************************/
	public int SPI_FlashReadID(int DevIndex,int SPIIndex,byte[] pID)
	{
		// Needs a prior successful SPI_FlashInit for the same controller bit, because the reply
		// length must equal that configuration's ID_Length. pID receives the reply and must hold
		// ID_Length bytes.
		int i,ret;
		byte[] Buffer=new byte[64];
		Transmit.USB_MSG SendMsg=new Transmit.USB_MSG();
		Transmit.USB_MSG GetMsg=new Transmit.USB_MSG();

		i=0;
		Buffer[i++]=(byte)SPIIndex;
		SendMsg.Message=Transmit.MSG_ENUM.MSG_SPI_FLASH_READ_ID;
		SendMsg.ParamSize=i;
		SendMsg.pParam=Buffer;
		ret=Transmit.MSG_Send(DevIndex,SendMsg,100);
		if(ret!=0)
			return SPI_ERR_USB_WRITE_FAIL;
		GetMsg.pParam=pID;
		ret=Transmit.MSG_Get(DevIndex,GetMsg,100);
		if(ret!=0 || GetMsg.ParamSize!=SPI_FlashConfig[SPIIndex&1].ID_Length)
			return SPI_ERR_CMD_FAIL;
		return SPI_SUCCESS;
	}


	/*****************************************************
	Function：Erase the sectors in FLASH memory
	Parameter:
	DevIndex: Device Index
	SPIIndex: SPI number. Please refer to "SPI1, SPI2" below
	StartSector: start sector
	NumSector：total number of sectors
	Return value: refer to "SPI**" below.
	example code：SPI_FlashEraseSector(USBIndex,SPI1, 0,2);//Erase from sector 0 and erase 2 sectors
	******************************************/
	public int SPI_FlashEraseSector(int DevIndex,int SPIIndex,int StartSector,int NumSector)
	{
		// Start sector and count go out as two big-endian 4-byte values. The reply wait is 1 s.
		int i,ret;
		byte[] Buffer=new byte[64];
		Transmit.USB_MSG SendMsg=new Transmit.USB_MSG();
		Transmit.USB_MSG GetMsg=new Transmit.USB_MSG();

		i=0;
		Buffer[i++]=(byte)SPIIndex;
		Buffer[i++]=(byte)(StartSector>>24);
		Buffer[i++]=(byte)(StartSector>>16);
		Buffer[i++]=(byte)(StartSector>>8);
		Buffer[i++]=(byte)(StartSector);

		Buffer[i++]=(byte)(NumSector>>24);
		Buffer[i++]=(byte)(NumSector>>16);
		Buffer[i++]=(byte)(NumSector>>8);
		Buffer[i++]=(byte)(NumSector>>0);
		SendMsg.Message=Transmit.MSG_ENUM.MSG_SPI_FLASH_ERASE_SECTORS;
		SendMsg.ParamSize=i;
		SendMsg.pParam=Buffer;
		ret=Transmit.MSG_Send(DevIndex,SendMsg,100);
		if(ret!=0)
			return SPI_ERR_USB_WRITE_FAIL;
		GetMsg.pParam=Buffer;
		ret=Transmit.MSG_Get(DevIndex,GetMsg,1000);
		if(ret!=0 || GetMsg.ParamSize>0)
			return SPI_ERR_CMD_FAIL;
		return SPI_SUCCESS;
	}

	/*****************************************************
	Function： Erase all of the FLASH memory
	Parameter:
	DevIndex: Device Index
	SPIIndex: SPI number. Please refer to "SPI1, SPI2" below
	Return value: refer to "SPI**" below.
	example code：SPI_FlashEraseChip(USBIndex,SPI1);
	******************************************/
	public int SPI_FlashEraseChip(int DevIndex,int SPIIndex)
	{
		// Runs the erase from the host with plain transfers, using the commands of the stored
		// flash configuration, so SPI_FlashInit must have succeeded first. Each status check sends
		// CMD_ReadStatus and reads back one byte.
		int TimeOutMs;
		byte[] Status=new byte[1];
		byte[] WriteData=new byte[1];

		// Wait while the flash is busy
		WriteData[0]=SPI_FlashConfig[SPIIndex & 0x01].CMD_ReadStatus;
		// Bit 0 of the status byte is tested as busy. Each wait gives up after 60000 ms, counted
		// from the 10 ms sleeps alone, so the real time also includes the USB round trips.
		TimeOutMs=0;
		do
		{
			SPI_WriteReadBytes(DevIndex,SPIIndex,WriteData,1,Status,1,0);
			TimeOutMs+=10;
			try{
				Thread.sleep(10);
			}catch(Exception ep){
				ep.printStackTrace();
			}
			if(TimeOutMs>60000)
				return SPI_ERR_CMD_FAIL;
		}while((Status[0]&0x01)!=0);

		// Write enable is repeated until status bit 1, the write enable latch, reads set. SPI NOR
		// flash ignores an erase command while that latch is clear.
		TimeOutMs=0;
		do
		{
			// Enable writing
			WriteData[0]=SPI_FlashConfig[SPIIndex & 0x01].CMD_WriteEnable;
			SPI_WriteBytes(DevIndex, SPIIndex, WriteData, 1);
			// Check the write enable latch
			WriteData[0]=SPI_FlashConfig[SPIIndex & 0x01].CMD_ReadStatus;
			SPI_WriteReadBytes(DevIndex, SPIIndex, WriteData, 1, Status, 1,0);
			TimeOutMs+=10;
			try{
				Thread.sleep(10);
			}catch(Exception ep){
				ep.printStackTrace();
			}
			if(TimeOutMs > 60*1000)
				return SPI_ERR_CMD_FAIL;
		}while((Status[0]&0x02)==0);

		// Erase the whole chip
		WriteData[0]=SPI_FlashConfig[SPIIndex & 0x01].CMD_EraseChip;
		// Only the erase command's own transfer is checked; the other return values are not, and
		// only the status bits and the timeouts end the loops.
		if(SPI_WriteBytes(DevIndex, SPIIndex,WriteData,1)!=SPI_SUCCESS)
			return SPI_ERR_CMD_FAIL;

		TimeOutMs=0;
		do
		{
			// Wait until erasing is done
			WriteData[0]=SPI_FlashConfig[SPIIndex & 0x01].CMD_ReadStatus;
			SPI_WriteReadBytes(DevIndex, SPIIndex,WriteData,1,Status,1,0);
			TimeOutMs+=10;
			try{
				Thread.sleep(10);
			}catch(Exception ep){
				ep.printStackTrace();
			}
			if(TimeOutMs > 60*1000)
				return SPI_ERR_CMD_FAIL;
		}while((Status[0]&0x01)!=0);
		return SPI_SUCCESS;

	}
	/**************************************************************
	Function： Write the data to FLASH via SPI bus
	Parameter:
	DevIndex: Device Index
	SPIIndex: SPI number.Please refer to "SPI1,  SPI2" below
	StartAddr:Start address in the FLASH
	pWriteData:Data to be written
	WriteLen:The length of the data to be written
	Return value: refer to "SPI**" below.
	example code：SPI_FlashWrite(USBIndex,SPI1,0,pWriteBuffer,3);//Write data to FLASH via SPI1
	**************************************************************/
	public int SPI_FlashWrite(int DevIndex,int SPIIndex,int StartAddr,byte[] pWriteData,int WriteLen)
	{
		// Layout is index, StartAddr big-endian, then WriteLen data bytes.
		int i,j;
		byte[] pWriteBuffer;
		byte[] Buffer=new byte[64];
		Transmit.USB_MSG SendMsg=new Transmit.USB_MSG();
		Transmit.USB_MSG GetMsg=new Transmit.USB_MSG();

		i=0;
		pWriteBuffer=new byte[WriteLen+1+4];
		
		
		pWriteBuffer[i++]=(byte)SPIIndex;
		pWriteBuffer[i++]=(byte)(StartAddr>>24);
		pWriteBuffer[i++]=(byte)(StartAddr>>16);
		pWriteBuffer[i++]=(byte)(StartAddr>>8);
		pWriteBuffer[i++]=(byte)(StartAddr);

		for(j=0;j<WriteLen;j++)
			pWriteBuffer[i++]=pWriteData[j];
		SendMsg.Message=Transmit.MSG_ENUM.MSG_SPI_FLASH_WRITE;
		SendMsg.ParamSize=WriteLen+1+4;
		SendMsg.pParam=pWriteBuffer;
		int ret=Transmit.MSG_Send(DevIndex,SendMsg,100);
		if(ret!=0)
			return SPI_ERR_USB_WRITE_FAIL;

		GetMsg.pParam=Buffer;
		ret=Transmit.MSG_Get(DevIndex,GetMsg,10000);
		if(ret!=0 || GetMsg.ParamSize>0)
			return SPI_ERR_CMD_FAIL;

		return SPI_SUCCESS;
	}

	/***************************************************************
	Function：Read data from FLASH via SPI bus
	Parameter:
	DevIndex: Device Index
	SPIIndex: SPI number.Please refer to "SPI1,  SPI2" below
	StartAddr:Start address in the FLASH
	pReadData:Receive data buffer
	ReadLen:The length of the data to be read
	Return value:refer to "SPI**" below.
	example code：SPI_FlashRead(USBIndex,SPI1,0,Buffer,3);//Read 3 bytes from FLASH via SPI1
	******************************************************************/
	public int SPI_FlashRead(int DevIndex,int SPIIndex, int StartAddr,byte[] pReadData,int ReadLen)
	{
		// The request uses 9 bytes of the 16-byte buffer: index, StartAddr and ReadLen, both
		// big-endian. Success requires exactly ReadLen bytes back in pReadData.
		int i;
		byte[] Buffer=new byte[16];
		Transmit.USB_MSG SendMsg=new Transmit.USB_MSG();
		Transmit.USB_MSG GetMsg=new Transmit.USB_MSG();

		i=0;
		Buffer[i++]=(byte)SPIIndex; 
		Buffer[i++]=(byte)(StartAddr>>24);
		Buffer[i++]=(byte)(StartAddr>>16);
		Buffer[i++]=(byte)(StartAddr>>8);
		Buffer[i++]=(byte)(StartAddr);
		Buffer[i++]=(byte)(ReadLen>>24);  //Number of bytes read back
		Buffer[i++]=(byte)(ReadLen>>16);  //Number of bytes read back
		Buffer[i++]=(byte)(ReadLen>>8);  //Number of bytes read back
		Buffer[i++]=(byte)(ReadLen);  //Number of bytes read back

		SendMsg.Message=Transmit.MSG_ENUM.MSG_SPI_FLASH_READ;
		SendMsg.ParamSize=i;
		SendMsg.pParam=Buffer;
		int ret=Transmit.MSG_Send(DevIndex,SendMsg,100);
		if(ret!=0)
			return SPI_ERR_USB_WRITE_FAIL;

		GetMsg.pParam=pReadData;
		ret=Transmit.MSG_Get(DevIndex,GetMsg,10000);
		if(ret!=0 || GetMsg.ParamSize!=ReadLen)
			return SPI_ERR_CMD_FAIL;
		return SPI_SUCCESS;

	}
	/***************************************************************
	Function： Read Flash data at higher speed through SPI Bus
	Parameter:
	DevIndex: Device Index
	SPIIndex: SPI number.Please refer to "SPI1,  SPI2" below
	StartAddr:Start address in the FLASH
	pReadData:Receive data buffer
	ReadLen:The length of the data to be read
	Return value: refer to "SPI**" below.
	example code：SPI_FlashReadFast(USBIndex,SPI1,0,Buffer,3);//Read 3 bytes from FLASH via the SPI Bus
	******************************************************************/
	public int SPI_FlashReadFast(int DevIndex,int SPIIndex,int StartAddr,byte[] pReadData,int ReadLen)
	{
		// Same request layout as SPI_FlashRead with a different message code; the reply length is
		// not checked.
		int i,ret;
		byte[] Buffer=new byte[16];
		Transmit.USB_MSG SendMsg=new Transmit.USB_MSG();
		Transmit.USB_MSG GetMsg=new Transmit.USB_MSG();

		i=0;
		Buffer[i++]=(byte)SPIIndex; 
		Buffer[i++]=(byte)(StartAddr>>24);
		Buffer[i++]=(byte)(StartAddr>>16);
		Buffer[i++]=(byte)(StartAddr>>8);
		Buffer[i++]=(byte)(StartAddr);
		Buffer[i++]=(byte)(ReadLen>>24);  //Number of bytes read back
		Buffer[i++]=(byte)(ReadLen>>16);  //Number of bytes read back
		Buffer[i++]=(byte)(ReadLen>>8);  //Number of bytes read back
		Buffer[i++]=(byte)(ReadLen);  //Number of bytes read back

		SendMsg.Message=Transmit.MSG_ENUM.MSG_SPI_FLASH_READ_FAST;
		SendMsg.ParamSize=i;
		SendMsg.pParam=Buffer;
		ret=Transmit.MSG_Send(DevIndex,SendMsg,100);
		if(ret!=0)
			return SPI_ERR_USB_WRITE_FAIL;

		GetMsg.pParam=pReadData;
		ret=Transmit.MSG_Get(DevIndex,GetMsg,10000);
		if(ret!=0)
			return SPI_ERR_CMD_FAIL;
		return SPI_SUCCESS;
	}	



	/*******************************************************
	Function : send SPI DATA per N bytes data
	if ADC communication protocol is : DI DO AUTOCS, send the data in the format of "one byte followed by two bytes".
	Parameter：
	DevIndex: Device Index
	SPIIndex： SPI index, reference to"SPI1,SPI2" below.
	pWriteData：data buffer to be sent
	BlockSize：size per transfer byte
	BlockNum：transfer nums (<64*1024)
	IntervalTimeUs : Every interval of N US to send once
	return: see "SPI**"
********************************************************/
	public int SPI_BlockWriteBytes(int DevIndex,int SPIIndex,byte[] pWriteData,int BlockSize,int BlockNum,int IntervalTimeUs)
	{
		// The 9-byte header is index, BlockSize and BlockNum as 16-bit big-endian values, then
		// IntervalTimeUs as 32-bit big-endian. BlockSize*BlockNum data bytes follow.
		int i,j,ret;
		byte[] pWriteBuffer;
		byte[] Buffer=new byte[64];
		Transmit.USB_MSG SendMsg=new Transmit.USB_MSG();
		Transmit.USB_MSG GetMsg=new Transmit.USB_MSG();

		i=0;
		int AllDataSize=BlockSize*BlockNum+1+2+2+4;
		pWriteBuffer=new byte[AllDataSize];
		pWriteBuffer[i++]=(byte)SPIIndex;
		// Only the low 16 bits of BlockSize and BlockNum reach the device, while the local buffer
		// uses the full product. Both must stay within 65535 for the two to agree; for example,
		// BlockNum 65536 would go out as 00 00.
		pWriteBuffer[i++]=(byte)(BlockSize>>8);//High byte
		pWriteBuffer[i++]=(byte)(BlockSize&0xFF);//Low byte
		pWriteBuffer[i++]=(byte)(BlockNum>>8);
		pWriteBuffer[i++]=(byte)(BlockNum&0xFF);
		pWriteBuffer[i++]=(byte)(IntervalTimeUs>>24);
		pWriteBuffer[i++]=(byte)(IntervalTimeUs>>16);
		pWriteBuffer[i++]=(byte)(IntervalTimeUs>>8);
		pWriteBuffer[i++]=(byte)(IntervalTimeUs);
		
		for(j=0;j<BlockSize*BlockNum;j++)
			pWriteBuffer[i++]=pWriteData[j];
		SendMsg.Message=Transmit.MSG_ENUM.MSG_SPI_BLOCK_WRITE;
		SendMsg.ParamSize=AllDataSize;
		SendMsg.pParam=pWriteBuffer;
		ret=Transmit.MSG_Send(DevIndex,SendMsg,100);
		if(ret!=0)
			return SPI_ERR_USB_WRITE_FAIL;

		GetMsg.pParam=Buffer;
		ret=Transmit.MSG_Get(DevIndex,GetMsg,100+IntervalTimeUs*BlockNum/1000);
		if(ret!=0 || GetMsg.ParamSize>0)
			return SPI_ERR_CMD_FAIL;
		return SPI_SUCCESS;
	}

	/*******************************************************
	Function：SPI read data
	Parameter：
	DevIndex: Device Index
	SPIIndex:SPI index, reference to"SPI1,SPI2" below.
	pReadData:data buffer read back
	BlockSize:bytes per transfer
	BlockNum:transfer numns (<64*1024)
	IntervalTimeUs : Every interval of N US read once
	return: see"SPI**"
	********************************************************/
	public int SPI_BlockReadBytes(int DevIndex,int SPIIndex,byte[] pReadData,int BlockSize,int BlockNum,int IntervalTimeUs)
	{
		// Sends only the 9-byte header. Success requires exactly BlockNum*BlockSize bytes back in
		// pReadData.
		int i;
		byte[] pWriteBuffer;
		Transmit.USB_MSG SendMsg=new Transmit.USB_MSG();
		Transmit.USB_MSG GetMsg=new Transmit.USB_MSG();

		i=0;
		int AllDataSize=1+2+2+4;
		pWriteBuffer=new byte[AllDataSize];
		pWriteBuffer[i++]=(byte)SPIIndex;
		pWriteBuffer[i++]=(byte)(BlockSize>>8);//High byte
		pWriteBuffer[i++]=(byte)(BlockSize&0xFF);//Low byte
		pWriteBuffer[i++]=(byte)(BlockNum>>8);
		pWriteBuffer[i++]=(byte)(BlockNum&0xFF);
		pWriteBuffer[i++]=(byte)(IntervalTimeUs>>24);
		pWriteBuffer[i++]=(byte)(IntervalTimeUs>>16);
		pWriteBuffer[i++]=(byte)(IntervalTimeUs>>8);
		pWriteBuffer[i++]=(byte)(IntervalTimeUs);
		
		SendMsg.Message=Transmit.MSG_ENUM.MSG_SPI_BLOCK_READ;
		SendMsg.ParamSize=AllDataSize;
		SendMsg.pParam=pWriteBuffer;
		int ret=Transmit.MSG_Send(DevIndex,SendMsg,100);
		if(ret!=0)
			return SPI_ERR_USB_WRITE_FAIL;

		GetMsg.pParam=pReadData;
		// The reply wait grows with block pacing: 100 ms plus IntervalTimeUs*BlockNum/1000. For
		// example, 1000 us over 500 blocks gives 600 ms. The product is computed in int.
		ret=Transmit.MSG_Get(DevIndex,GetMsg,100+IntervalTimeUs*BlockNum/1000);
		if(ret!=0 || GetMsg.ParamSize!=BlockNum*BlockSize)
			return SPI_ERR_CMD_FAIL;
		return SPI_SUCCESS;
	}

	/*******************************************************
	Function：send SPI DATA per N bytes data then read per M bytes data
	if ADC communication protocol is : DI DO AUTOCS, send the data in the format of "one byte followed by two bytes".
	Parameter：
	DevIndex: Device Index
	SPIIndex：SPI index, reference to"SPI1,SPI2" below.
	pWriteData：data buffer to be sent
	WriteBlockSize：size per transfer byte during writing
	pReadData：read buffer
	ReadBlockSize：size per transfer byte during reading
	BlockNum：number of transfers(<64*1024)
	IntervalTimeUs :every interval of N US to read and write
	return: refer to"SPI**"
********************************************************/
	public int SPI_BlockWriteReadBytes(int DevIndex,int SPIIndex,byte[] pWriteData,int WriteBlockSize,byte[] pReadData,int ReadBlockSize,int BlockNum,int IntervalTimeUs)
	{
		int i,j;
		byte[] pWriteBuffer;
		Transmit.USB_MSG SendMsg=new Transmit.USB_MSG();
		Transmit.USB_MSG GetMsg=new Transmit.USB_MSG();

		i=0;
		// The 11-byte header is index, then write block size, read block size and block count
		// (each 16-bit big-endian), then IntervalTimeUs.
		int AllDataSize=WriteBlockSize*BlockNum+1+2+2+2+4;
		pWriteBuffer=new byte[AllDataSize];
		pWriteBuffer[i++]=(byte)SPIIndex;

		pWriteBuffer[i++]=(byte)(WriteBlockSize>>8);//High byte
		pWriteBuffer[i++]=(byte)(WriteBlockSize&0xFF);//Low byte
		pWriteBuffer[i++]=(byte)(ReadBlockSize>>8);
		pWriteBuffer[i++]=(byte)(ReadBlockSize&0xFF);

		
		pWriteBuffer[i++]=(byte)(BlockNum>>8);//High byte
		pWriteBuffer[i++]=(byte)(BlockNum&0xFF);//Low byte
		pWriteBuffer[i++]=(byte)(IntervalTimeUs>>24);
		pWriteBuffer[i++]=(byte)(IntervalTimeUs>>16);
		pWriteBuffer[i++]=(byte)(IntervalTimeUs>>8);
		pWriteBuffer[i++]=(byte)(IntervalTimeUs);
		
		for(j=0;j<WriteBlockSize*BlockNum;j++)
			pWriteBuffer[i++]=pWriteData[j];
		SendMsg.Message=Transmit.MSG_ENUM.MSG_SPI_BLOCK_WRITE_READ;
		SendMsg.ParamSize=AllDataSize;
		SendMsg.pParam=pWriteBuffer;
		int ret=Transmit.MSG_Send(DevIndex,SendMsg,100);
		if(ret!=0)
			return SPI_ERR_USB_WRITE_FAIL;

		GetMsg.pParam=pReadData;
		ret=Transmit.MSG_Get(DevIndex,GetMsg,100+IntervalTimeUs*BlockNum/1000);
		// Success requires exactly BlockNum*ReadBlockSize bytes back.
		if(ret!=0 || GetMsg.ParamSize!=BlockNum*ReadBlockSize)
			return SPI_ERR_CMD_FAIL;
		return SPI_SUCCESS;
	}



	/*****************************************************
	Function：When the specified pin meets the condition, SPI sends the data.
	Parameter：
		DevIndex: Device Index
		SPIIndex: SPI index, reference to"SPI1,SPI2" below.
		pWriteData:Data sent by the SPI
		WriteLen:Bytes of the data sent by the SPI.
		EventPin:Pin to be detected,from 0 to 31.
		EventType: the type of event.Reference to below：“IN_EVENT_TYPE”
		TimeOutOfMs:The specified time of detecting, and the unit is ms. If timeout, it will return error
	Return value: see "SPI**"
	******************************************.*/
	public int SPI_WriteBytesOfEvent(int DevIndex,int SPIIndex,byte[] pWriteData,int WriteLen,int EventPin,byte EventType,int TimeOutOfMs)
	{
		int i,ret;
		byte[] pWriteBuffer;
		byte[] Buffer=new byte[64];
		Transmit.USB_MSG SendMsg=new Transmit.USB_MSG();
		Transmit.USB_MSG GetMsg=new Transmit.USB_MSG();

		i=0;
		// The 10 header bytes are index, EventPin (4 bytes big-endian), EventType and TimeOutOfMs
		// (4 bytes big-endian), followed by WriteLen data bytes. ParamSize is taken from the array
		// length.
		pWriteBuffer=new byte[WriteLen+1+1+8];
		pWriteBuffer[i++]=(byte)SPIIndex;

		pWriteBuffer[i++]=(byte)(EventPin>>24);
		pWriteBuffer[i++]=(byte)(EventPin>>16);
		pWriteBuffer[i++]=(byte)(EventPin>>8);
		pWriteBuffer[i++]=(byte)(EventPin&0xFF);

		pWriteBuffer[i++]=EventType;//Triggering type：0:low level, 1:rising edge, 2:falling edge

		pWriteBuffer[i++]=(byte)(TimeOutOfMs>>24);
		pWriteBuffer[i++]=(byte)(TimeOutOfMs>>16);
		pWriteBuffer[i++]=(byte)(TimeOutOfMs>>8);
		pWriteBuffer[i++]=(byte)(TimeOutOfMs&0xFF);

		for(int j=0;j<WriteLen;j++)
			pWriteBuffer[i++]=pWriteData[j];
		
		SendMsg.Message=Transmit.MSG_ENUM.MSG_SPI_WRITE_BYTES_OF_EVENT;
		SendMsg.ParamSize=pWriteBuffer.length;
		SendMsg.pParam=pWriteBuffer;
		ret=Transmit.MSG_Send(DevIndex,SendMsg,100);
		if(ret!=0)
			return SPI_ERR_USB_WRITE_FAIL;
		GetMsg.pParam=Buffer;
		// The reply wait is a fixed 10 s, independent of TimeOutOfMs.
		ret=Transmit.MSG_Get(DevIndex,GetMsg,10000);
		if(ret!=0 || GetMsg.ParamSize>0)
			return SPI_ERR_CMD_FAIL;
		return SPI_SUCCESS;
	}

	/*****************************************************
	Function： When the specified pin meets the condition, SPI reads the data from the master.
	Parameter：
		DevIndex: Device Index
		SPIIndex: SPI index, reference to"SPI1,SPI2" below.
		pReadData:Received buffer
		ReadLen:The bytes to be received
		EventPin:Pin to be detected,from 0 to 31.
		EventType:the type of event.
		TimeOutOfMs:the specified time of detecting, and the unit is ms. If timeout, it will return error.
	Return value: refer to "SPI**"
	******************************************.*/
	public int SPI_ReadBytesOfEvent(int DevIndex,int SPIIndex,byte[] pReadData,int ReadLen,int EventPin,byte EventType,int TimeOutOfMs)
	{
		int i,ret;
		// 14 bytes: index, ReadLen, EventPin, EventType and TimeOutOfMs, in that order, with all
		// ints big-endian.
		byte[] WriteBuffer=new byte[1+4+8+1];
		Transmit.USB_MSG SendMsg=new Transmit.USB_MSG();
		Transmit.USB_MSG GetMsg=new Transmit.USB_MSG();

		i=0;
		WriteBuffer[i++]=(byte)SPIIndex; 
		WriteBuffer[i++]=(byte)(ReadLen>>24);  //Number of bytes read back
		WriteBuffer[i++]=(byte)(ReadLen>>16);  //Number of bytes read back
		WriteBuffer[i++]=(byte)(ReadLen>>8);  //Number of bytes read back
		WriteBuffer[i++]=(byte)(ReadLen);  //Number of bytes read back

		WriteBuffer[i++]=(byte)(EventPin>>24);
		WriteBuffer[i++]=(byte)(EventPin>>16);
		WriteBuffer[i++]=(byte)(EventPin>>8);
		WriteBuffer[i++]=(byte)(EventPin&0xFF);

		WriteBuffer[i++]=EventType;//0 is low level, 1 is the rising edge, 2is the falling edge

		WriteBuffer[i++]=(byte)(TimeOutOfMs>>24);
		WriteBuffer[i++]=(byte)(TimeOutOfMs>>16);
		WriteBuffer[i++]=(byte)(TimeOutOfMs>>8);
		WriteBuffer[i++]=(byte)(TimeOutOfMs&0xFF);

		SendMsg.Message=Transmit.MSG_ENUM.MSG_SPI_READ_BYTES_OF_EVENT;
		SendMsg.ParamSize=i;
		SendMsg.pParam=WriteBuffer;
		ret=Transmit.MSG_Send(DevIndex,SendMsg,100);
		if(ret!=0)
			return SPI_ERR_USB_WRITE_FAIL;

		GetMsg.pParam=pReadData;
		ret=Transmit.MSG_Get(DevIndex,GetMsg,10000);
		if(ret!=0)
			return SPI_ERR_CMD_FAIL;
		return SPI_SUCCESS;
	}

	/*****************************************************
	Function：When the specified pin meets the condition, SPI sends the data,  read the reply from the master.
	Parameter：
		DevIndex: Device Index
		SPIIndex: SPI index, reference to"SPI1,SPI2" below.
		pWriteData:Data sent by the SPI
		WriteLen:Bytes of the data sent by the SPI
		pReadData:Received buffer
		ReadLen:The bytes to be received
		IntervalTimeUs: Bytes interval time of writing data and fetching data
		EventPin:Pin to be detected,from 0 to 31.
		EventType:the type of event.
		TimeOutOfMs:the specified time of detecting, and the unit is ms. If timeout, it will return error
	Return value:refer to "SPI**"
	******************************************.*/
	public int SPI_WriteReadBytesOfEvent(int DevIndex,int SPIIndex,byte[] pWriteData,int WriteLen, byte[] pReadData,int ReadLen, int IntervalTimeUs,int EventPin,byte EventType,int TimeOutOfMs)
	{
		int i,j,ret;
		byte[] WriteBuffer;
		Transmit.USB_MSG SendMsg=new Transmit.USB_MSG();
		Transmit.USB_MSG GetMsg=new Transmit.USB_MSG();

		i=0;
		// The 18 header bytes are index, ReadLen, IntervalTimeUs, EventPin, EventType and
		// TimeOutOfMs, followed by the data.
		WriteBuffer=new byte[WriteLen+1+4+4+4+1+4];
		WriteBuffer[i++]=(byte)SPIIndex; 
		WriteBuffer[i++]=(byte)(ReadLen>>24);  //Number of bytes read back
		WriteBuffer[i++]=(byte)(ReadLen>>16);  //Number of bytes read back
		WriteBuffer[i++]=(byte)(ReadLen>>8);  //Number of bytes read back
		WriteBuffer[i++]=(byte)(ReadLen);  //Number of bytes read back

		WriteBuffer[i++]=(byte)(IntervalTimeUs>>24);  //Time interval（us）
		WriteBuffer[i++]=(byte)(IntervalTimeUs>>16);  //Time interval（us）
		WriteBuffer[i++]=(byte)(IntervalTimeUs>>8);  //Time interval（us）
		WriteBuffer[i++]=(byte)(IntervalTimeUs);  //Time interval（us）

		WriteBuffer[i++]=(byte)(EventPin>>24);
		WriteBuffer[i++]=(byte)(EventPin>>16);
		WriteBuffer[i++]=(byte)(EventPin>>8);
		WriteBuffer[i++]=(byte)(EventPin&0xFF);

		WriteBuffer[i++]=(byte)EventType;//=0 is low level, =1 is rising edge, =2 is falling edge.

		WriteBuffer[i++]=(byte)(TimeOutOfMs>>24);
		WriteBuffer[i++]=(byte)(TimeOutOfMs>>16);
		WriteBuffer[i++]=(byte)(TimeOutOfMs>>8);
		WriteBuffer[i++]=(byte)(TimeOutOfMs&0xFF);

		for(j=0;j<WriteLen;j++)
			WriteBuffer[i++]=pWriteData[j];
		SendMsg.Message=Transmit.MSG_ENUM.MSG_SPI_WRITE_READ_BYTES_OF_EVENT;
		SendMsg.ParamSize=WriteBuffer.length;
		SendMsg.pParam=WriteBuffer;
		ret=Transmit.MSG_Send(DevIndex,SendMsg,100);
		if(ret!=0)
			return SPI_ERR_USB_WRITE_FAIL;

		GetMsg.pParam=pReadData;
		// Waits TimeOutOfMs plus 100 ms, so a device-side event timeout can still be reported
		// before this call gives up.
		ret=Transmit.MSG_Get(DevIndex,GetMsg,100+TimeOutOfMs);
		if(ret!=0)
			return SPI_ERR_CMD_FAIL;
		return SPI_SUCCESS;
	}

	/*****************************************************
	Function：When the specified pin meets the condition, SPI sends the data blocks.
	Parameter:
		DevIndex: Device Index
		SPIIndex: SPI index, reference to"SPI1,SPI2" below.
		pWriteData:Data sent by the SPI
		BlockSize:bytes of each transfer（<= 65535）
		BlockNum:number of transfers(<=64K)
		EventPin:Pin to be detected,from 0 to 31.
		EventType:the type of event.
		TimeOutOfMs:the specified time of detecting, and the unit is ms. If timeout, it will return error
	Return value:refer to  "SPI**"
	******************************************.*/
	public int SPI_BlockWriteBytesOfEvent(int DevIndex,int SPIIndex,byte[] pWriteData,int BlockSize,int BlockNum,int EventPin,byte  EventType,int TimeOutOfMs)
	{
		int i,j,ret;
		byte[] WriteBuffer;
		byte[] Buffer=new byte[64];
		Transmit.USB_MSG SendMsg=new Transmit.USB_MSG();
		Transmit.USB_MSG GetMsg=new Transmit.USB_MSG();

		i=0;
		// The 14 header bytes are index, BlockSize and BlockNum as 16-bit values, EventPin,
		// EventType and TimeOutOfMs. BlockSize*BlockNum data bytes follow.
		int AllDataSize=BlockSize*BlockNum+1+2+2+4+1+4;
		WriteBuffer=new byte[AllDataSize];
		WriteBuffer[i++]=(byte)SPIIndex;

		WriteBuffer[i++]=(byte)(BlockSize>>8);//High byte
		WriteBuffer[i++]=(byte)(BlockSize&0xFF);//Low byte
		WriteBuffer[i++]=(byte)(BlockNum>>8);
		WriteBuffer[i++]=(byte)(BlockNum&0xFF);

		WriteBuffer[i++]=(byte)(EventPin>>24);
		WriteBuffer[i++]=(byte)(EventPin>>16);
		WriteBuffer[i++]=(byte)(EventPin>>8);
		WriteBuffer[i++]=(byte)(EventPin&0xFF);

		WriteBuffer[i++]=(byte)EventType;//=0 is low level, =1 is rising edge, =2 is falling edge.

		WriteBuffer[i++]=(byte)(TimeOutOfMs>>24);
		WriteBuffer[i++]=(byte)(TimeOutOfMs>>16);
		WriteBuffer[i++]=(byte)(TimeOutOfMs>>8);
		WriteBuffer[i++]=(byte)(TimeOutOfMs&0xFF);

		for(j=0;j<BlockSize*BlockNum;j++)
			WriteBuffer[i++]=pWriteData[j];
		SendMsg.Message=Transmit.MSG_ENUM.MSG_SPI_BLOCK_WRITE_OF_EVENT;
		SendMsg.ParamSize=AllDataSize;
		SendMsg.pParam=WriteBuffer;
		ret=Transmit.MSG_Send(DevIndex,SendMsg,100);
		if(ret!=0)
			return SPI_ERR_USB_WRITE_FAIL;
		GetMsg.pParam=Buffer;
		// Allows one TimeOutOfMs per block plus 100 ms; for example, 50 ms and 10 blocks give 600
		// ms.
		ret=Transmit.MSG_Get(DevIndex,GetMsg,100+TimeOutOfMs*BlockNum);
		if(ret!=0 || GetMsg.ParamSize>0)
			return SPI_ERR_CMD_FAIL;
		return SPI_SUCCESS;
	}
	/*******************************************************
	Function：When the specified pin meets the condition, SPI reads the data from the master.
	Parameter：
		DevIndex: Device Index
		SPIIndex: SPI index, reference to"SPI1,SPI2" below.
		pReadData:received buffer
		BlockSize：bytes of each transfer（<= 65535）
		BlockNum：number of transfers(<=64K)
		EventPin :Pin to be detected,from 0 to 31.
		EventType:the type of event.
		TimeOutOfMs:the specified time detecting, and the unit is ms. If timeout, it will return error
	Return value：refer to "SPI**"
	********************************************************/
	public int SPI_BlockReadBytesOfEvent(int DevIndex,int SPIIndex,byte[] pReadData,int BlockSize,int BlockNum,int EventPin,byte EventType,int TimeOutOfMs)
	{
		int i,ret;
		byte[] WriteBuffer;
		Transmit.USB_MSG SendMsg=new Transmit.USB_MSG();
		Transmit.USB_MSG GetMsg=new Transmit.USB_MSG();

		i=0;
		// Header only: the same 14-byte order as SPI_BlockWriteBytesOfEvent, without data.
		int AllDataSize=1+2+2+4+1+4;
		WriteBuffer=new byte[AllDataSize];
		WriteBuffer[i++]=(byte)SPIIndex;
		WriteBuffer[i++]=(byte)(BlockSize>>8);//High byte
		WriteBuffer[i++]=(byte)(BlockSize&0xFF);//Low byte
		WriteBuffer[i++]=(byte)(BlockNum>>8);
		WriteBuffer[i++]=(byte)(BlockNum&0xFF);

		WriteBuffer[i++]=(byte)(EventPin>>24);
		WriteBuffer[i++]=(byte)(EventPin>>16);
		WriteBuffer[i++]=(byte)(EventPin>>8);
		WriteBuffer[i++]=(byte)(EventPin&0xFF);

		WriteBuffer[i++]=EventType;

		WriteBuffer[i++]=(byte)(TimeOutOfMs>>24);
		WriteBuffer[i++]=(byte)(TimeOutOfMs>>16);
		WriteBuffer[i++]=(byte)(TimeOutOfMs>>8);
		WriteBuffer[i++]=(byte)(TimeOutOfMs&0xFF);

		SendMsg.Message=Transmit.MSG_ENUM.MSG_SPI_BLOCK_READ_OF_EVENT;
		SendMsg.ParamSize=AllDataSize;
		SendMsg.pParam=WriteBuffer;
		ret=Transmit.MSG_Send(DevIndex,SendMsg,100);
		if(ret!=0)
			return SPI_ERR_USB_WRITE_FAIL;
			
		GetMsg.pParam=pReadData;
		ret=Transmit.MSG_Get(DevIndex,GetMsg,100+TimeOutOfMs*BlockNum);
		if(ret!=0 || GetMsg.ParamSize!=BlockNum*BlockSize)
			return SPI_ERR_CMD_FAIL;
		return SPI_SUCCESS;
	}

	/**********************************************************
	Function：When the specified pin meets the condition, SPI sends the data and reads the data from the master.
	Parameter：
		DevIndex: Device Index
		SPIIndex: SPI index, reference to"SPI1,SPI2" below.
		pWriteData:to send data
		WriteBlockSize:bytes of each write transfer(<= 65535）。
		pReadData:received buffer
		ReadBlockSize:bytes of each read transfer(<= 65535）。
		BlockNum:number of transfers(<=64K)
		EventPin：Pin to be detected,from 0 to 31.
		EventType:the type of event.
		TimeOutOfMs:the specified time detecting, and the unit is ms. If timeout, it will return error
	Return value：refer to  "SPI**"
	******************************************.*/
	public int SPI_BlockWriteReadBytesOfEvent(int DevIndex,int SPIIndex,byte[] pWriteData,int WriteBlockSize,byte[] pReadData,int ReadBlockSize,int BlockNum,int EventPin,byte EventType,int TimeOutOfMs)
	{
		int i,j,ret;
		byte[] WriteBuffer;
		Transmit.USB_MSG SendMsg=new Transmit.USB_MSG();
		Transmit.USB_MSG GetMsg=new Transmit.USB_MSG();

		i=0;
		// The 16 header bytes are index, then write block size, read block size and block count
		// (16-bit each), EventPin, EventType and TimeOutOfMs. WriteBlockSize*BlockNum data bytes
		// follow.
		int AllDataSize=WriteBlockSize*BlockNum+1+2+2+2+4+1+4;
		WriteBuffer=new byte[AllDataSize];
		WriteBuffer[i++]=(byte)SPIIndex;

		WriteBuffer[i++]=(byte)(WriteBlockSize>>8);//High byte
		WriteBuffer[i++]=(byte)(WriteBlockSize&0xFF);//Low byte
		WriteBuffer[i++]=(byte)(ReadBlockSize>>8);
		WriteBuffer[i++]=(byte)((ReadBlockSize&0xFF));
		
		WriteBuffer[i++]=(byte)(BlockNum>>8);
		WriteBuffer[i++]=(byte)(BlockNum&0xFF);

		WriteBuffer[i++]=(byte)(EventPin>>24);
		WriteBuffer[i++]=(byte)(EventPin>>16);
		WriteBuffer[i++]=(byte)(EventPin>>8);
		WriteBuffer[i++]=(byte)(EventPin&0xFF);

		WriteBuffer[i++]=EventType;

		WriteBuffer[i++]=(byte)(TimeOutOfMs>>24);
		WriteBuffer[i++]=(byte)(TimeOutOfMs>>16);
		WriteBuffer[i++]=(byte)(TimeOutOfMs>>8);
		WriteBuffer[i++]=(byte)(TimeOutOfMs&0xFF);

		for(j=0;j<WriteBlockSize*BlockNum;j++)
			WriteBuffer[i++]=pWriteData[j];
		SendMsg.Message=Transmit.MSG_ENUM.MSG_SPI_BLOCK_WRITE_READ_OF_EVENT;
		SendMsg.ParamSize=AllDataSize;
		SendMsg.pParam=WriteBuffer;
		ret=Transmit.MSG_Send(DevIndex,SendMsg,100);
		if(ret!=0)
			return SPI_ERR_USB_WRITE_FAIL;
		GetMsg.pParam=pReadData;
		ret=Transmit.MSG_Get(DevIndex,GetMsg,100+TimeOutOfMs*BlockNum);
		// Success requires exactly BlockNum*ReadBlockSize bytes back in pReadData.
		if(ret!=0 || GetMsg.ParamSize!=BlockNum*ReadBlockSize)
			return SPI_ERR_CMD_FAIL;
		return SPI_SUCCESS;

	}
	
}
