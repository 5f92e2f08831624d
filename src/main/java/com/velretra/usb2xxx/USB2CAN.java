/*
 * Wraps a USB CAN adapter: each public method packs its arguments into a byte buffer, sends it as
 * one request through Transmit.MSG_Send and reads the reply with Transmit.MSG_Get, where a return
 * of 0 means the transfer worked. CAN_Init, CAN_Filter_Init, CAN_SendMsg, CAN_GetMsg and
 * CAN_GetStatus drive one channel directly. The CAN_BL_* methods run a bootloader exchange on top
 * of them: the low 4 bits of each frame ID carry a command code and the higher bits carry the node
 * address. CAN_BL_Init must run first for a DevIndex, because it stores the command list that
 * every later CAN_BL_* call reads from CAN_BootCmdsList[DevIndex].
 */
package com.velretra.usb2xxx;

public class USB2CAN {
	/**
	 * One CAN frame in the adapter's format; as a non-static inner class it needs an enclosing
	 * USB2CAN instance, so outside code creates it with usb2can.new CAN_MSG().
	 */
	public class CAN_MSG{
		public int ID=0;
		public int TimeStamp=0;
		public byte RemoteFlag=0;//是否是远程帧
		public byte ExternFlag=0;//是否是扩展帧
		public byte DataLen=0;	 //数据长度
		/**
		 * Always 8 bytes; DataLen says how many are meaningful, and CAN_SendMsg always copies all
		 * 8 into the request.
		 */
		public byte[] Data=new byte[8];//数据	
	}
	//报文过滤
	public class CAN_FILTER_CONFIG{
		public byte Enable=1;//1使能
		/**
		 * Reduced modulo 14 and offset by 14 per channel before sending, so index 3 on CANIndex 1
		 * becomes bank 17.
		 */
		public byte FilterIndex=0;//0-13
		public byte FilterMode=0;//0屏蔽位模式，1序列号模式
		public byte ExtFrame=0;//是否扩展帧
		
		public int ID_Std_Ext=0;	//验收标准或扩展号，如果是扩展帧为29位ID。标准帧为11位ID。在Mode=1时该值为验收ID号
		public int ID_IDE=0;		//IDE类型 0-标准帧 1-扩展帧	
		public int ID_RTR=0;	         //RTR类型 0-数据帧 1-远程帧
		public int MASK_Std_Ext=0;	//屏蔽标准或扩展号。		
		public int MASK_IDE=0;	    //屏蔽IDE类型
		public int MASK_RTR=0;	    //屏蔽RTR类型	
	}
	//CAN初始化
	public class CAN_INIT_CONFIG{
		public int       CAN_BRP;     //波特率分频
	    public byte      CAN_SJW;     //重新同步补偿宽度
	    public byte      CAN_BS1;
	    public byte      CAN_BS2;	
	    public byte      CAN_Mode=1;   //正常模式/回环模式/静默模式
	    public byte      CAN_ABOM=0;   //自动离线管理
	    public byte      CAN_NART=1;   //是否自动重传
	    public byte      CAN_RFLM=0;   //是否锁定 FIFO 溢出后新的报文覆盖以前的报文
	    public byte      CAN_TXFP=1;   //发送 FIFO 优先级
	    
	    /**
	     * Default timing BRP 25, BS1 2, BS2 1, SJW 1, sent to the adapter as 25, 1, 0 and 0.
	     */
	    public CAN_INIT_CONFIG(){
	    	CAN_BRP=25;
	    	CAN_BS1=2;
	    	CAN_BS2=1;
	    	CAN_SJW=1;
	    }
	}
	//CAN总线状态
	public class CAN_STATUS{
		public int TSR;
		public int ESR;
		public byte LECode;
		public byte TECounter;
		public byte RECounter;
	}
	/**
	 * Command codes for the bootloader frames; only the low 4 bits count because every ID is built
	 * with CMD_MASK, and replies are matched against CmdSuccess and CmdFaild.
	 */
	public class CBL_CMD_LIST{
		public byte Erase=0;
		public byte WriteInfo=1;
		public byte Write=2;
		public byte Check=3;
		public byte SetBaudRate=4;
		public byte Excute=5;
		public byte CmdSuccess=8;	
		public byte CmdFaild=9;			
	};
	/**
	 * The command occupies the low CMD_WIDTH bits of the frame ID, so NodeAddr 5 with Check 3
	 * gives ID (5<<4)|3 = 0x53, and a success reply from that node is 0x58.
	 */
	private int CMD_WIDTH=4;
	private int CMD_MASK=0x0F;
	/**
	 * Used both as ExternFlag on every bootloader frame and as the IDE bit of the filter set up by
	 * CAN_BL_Init and CAN_BL_SetNewBaudRate.
	 */
	public byte CAN_ID_TYPE=1;
	
	/**
	 * One command list per device, indexed by DevIndex, so DevIndex must be 0 to 19; a slot stays
	 * null until CAN_BL_Init fills it.
	 */
	private CBL_CMD_LIST[] CAN_BootCmdsList=new CBL_CMD_LIST[20];

    public static int CAN_SUCCESS=0;
    public static int CAN_ERR_NOT_SUPPORT=-1;
    public static int CAN_ERR_USB_WRITE_FAIL=-2;
    public static int CAN_ERR_USB_READ_FAIL=-3;
    public static int CAN_ERR_CMD_FAIL=-4;

    /**
     * As signed ints these four are -20, -21, -22 and -23, so they can never collide with a
     * non-negative frame count.
     */
    public static int CAN_BL_ERR_CONFIG=0xFFFFFFEC;
    public static int CAN_BL_ERR_SEND=0xFFFFFFEB;
    public static int CAN_BL_ERR_TIME_OUT=0xFFFFFFEA;
    public static int CAN_BL_ERR_CMD=0xFFFFFFE9;
    /**
     * Values for the Type argument of CAN_BL_Excute; they are sent as four big-endian data bytes.
     */
    public static int CAN_BL_BOOT=0x55555555;//boot程序
    public static int CAN_BL_APP=0xAAAAAAAA; //APP程序

    
	/*----------------------------------------------------------------------------------
	                    CAN
	函数	：UINT CAN_Init(int DevIndex,byte CANIndex,CAN_INIT_CONFIG *pCanConfig);
	功能  ：初始化CAN
	参数	：	
	  输入
	  DevIndex ：硬件索引号
	  CANIndex ：CAN通道1或2
	  pCanConfig : 初始化CAN参数指针
	返回值：0-成功，其他值查表
	------------------------------------------------------------------------------------*/
	public  int CAN_Init(int DevIndex,byte CANIndex,CAN_INIT_CONFIG pCanConfig)
	{	
		Transmit.USB_MSG SendMsg=new Transmit.USB_MSG();
		Transmit.USB_MSG GetMsg=new Transmit.USB_MSG();
		int i=0;
		byte[] Buffer=new byte[256];
		// Request layout is channel, 0, ABOM, 0, NART, RFLM, TXFP, mode, SJW, BS1, BS2, then BRP
		// high and low byte, 13 bytes in all.
		Buffer[i++]=CANIndex;
		Buffer[i++]=0;
		// The modulo keeps each flag to one bit and the mode to 0-3, whatever the caller stored.
		Buffer[i++]=(byte)(pCanConfig.CAN_ABOM%2);
		Buffer[i++]=0;
		Buffer[i++]=(byte)(pCanConfig.CAN_NART%2);
		Buffer[i++]=(byte)(pCanConfig.CAN_RFLM%2);
		Buffer[i++]=(byte)(pCanConfig.CAN_TXFP%2);
		Buffer[i++]=(byte)(pCanConfig.CAN_Mode%4);
		// Timing fields go out minus one; a zero field is sent as 1 instead of wrapping to -1.
		Buffer[i++]=(byte)((pCanConfig.CAN_SJW>0)?(pCanConfig.CAN_SJW-1):1);
		Buffer[i++]=(byte)((pCanConfig.CAN_BS1>0)?(pCanConfig.CAN_BS1-1):1);
		Buffer[i++]=(byte)((pCanConfig.CAN_BS2>0)?(pCanConfig.CAN_BS2-1):1);
		// BRP is sent big-endian and only its low 16 bits survive, e.g. 25 becomes 0x00, 0x19.
		Buffer[i++]=(byte)(pCanConfig.CAN_BRP>>8);
		Buffer[i++]=(byte)pCanConfig.CAN_BRP;
		
		SendMsg.Message=Transmit.MSG_ENUM.MSG_CAN_INIT;
		SendMsg.ParamSize=i;
		SendMsg.pParam=Buffer;
		
		// A failed send is reported before any reply is read; Buffer is reused as the reply area
		// afterwards.
		int ret=Transmit.MSG_Send(DevIndex,SendMsg,100);
		if(ret!=0){
			return CAN_ERR_USB_WRITE_FAIL;
		}
		GetMsg.pParam=Buffer;
		ret=Transmit.MSG_Get(DevIndex,GetMsg,100);
		// Success requires both a good read and an empty reply payload; any payload is treated as
		// a command failure.
		if(ret==0&&GetMsg.ParamSize<=0){
			return CAN_SUCCESS;
		}
		else{
			return CAN_ERR_CMD_FAIL;
		}

	}
	/*----------------------------------------------------------------------------------
	          CAN端口报文过滤设置函数
	函数	：UINT CAN_Filter_Init(int DevIndex,byte CANIndex,CAN_FILTER_CONFIG *pFilterConfig);
	功能  ：初始化CAN报文过滤
	参数	：	
	  输入
	  DevIndex ：硬件索引号
	  CANIndex ：CAN通道1或2
	  pFilterConfig : 配置过滤参数指针
	返回值：0-成功，其他值查表
	------------------------------------------------------------------------------------*/
	public int CAN_Filter_Init(int DevIndex,byte CANIndex,CAN_FILTER_CONFIG pFilterConfig)
	{
		Transmit.USB_MSG SendMsg=new Transmit.USB_MSG();
		Transmit.USB_MSG GetMsg=new Transmit.USB_MSG();
		int i=0;
		int ID_StdId=0,ID_ExtId=0,MASK_StdId=0,MASK_ExtId=0;
		byte[] Buffer=new byte[256];
		
		Buffer[i++]=CANIndex;
		// Channel filter banks are laid out as 14 per channel, so the index is reduced modulo 14
		// first.
		Buffer[i++]=(byte)((pFilterConfig.FilterIndex % 14) + 14*CANIndex);				
		Buffer[i++]=pFilterConfig.FilterMode;
		Buffer[i++]=1;//32位过滤器
	
		// An extended 29-bit ID is split into its top 11 bits and low 18 bits; a standard ID keeps
		// only 11 bits and the extended part is zero.
		if(pFilterConfig.ExtFrame==1){
			ID_ExtId=pFilterConfig.ID_Std_Ext&0x3FFFF;
			ID_StdId=pFilterConfig.ID_Std_Ext>>18&0x7FF;
		}else{
			ID_ExtId=0;
			ID_StdId=pFilterConfig.ID_Std_Ext&0x7FF;
		}
		// Only mask mode takes the mask ID from MASK_Std_Ext; in the other mode the mask ID bits
		// stay zero while MASK_IDE and MASK_RTR are still packed.
		if(pFilterConfig.FilterMode==0){//屏蔽位模式
			if(pFilterConfig.ExtFrame==1){
				MASK_ExtId=pFilterConfig.MASK_Std_Ext&0x3FFFF;
				MASK_StdId=pFilterConfig.MASK_Std_Ext>>18&0x7FF;
			}else{
				MASK_ExtId=0;
				MASK_StdId=pFilterConfig.MASK_Std_Ext&0x7FF;
			}
		}
		
		// Together the high and low halves form a 32-bit word with StdId in bits 31-21, ExtId in
		// bits 20-3, IDE in bit 2 and RTR in bit 1; standard ID 0x123 gives a high half of 0x2460.
		short CAN_FilterIdHigh         =(short)(((ID_StdId&0x7FF)<<5)|(ID_ExtId>>13&0x1F));  			//要过滤的ID高位 
		short CAN_FilterIdLow          =(short)(((ID_ExtId&0X1FFF)<<3)|((pFilterConfig.ID_IDE&0x01)<<2)|((pFilterConfig.ID_RTR&0x01)<<1));//要过滤的ID低位 
		short CAN_FilterMaskIdHigh     =(short)(((MASK_StdId&0x7FF)<<5)|(MASK_ExtId>>13&0x1F));//要过滤的MASK高位 
		short CAN_FilterMaskIdLow      =(short)(((MASK_ExtId&0X1FFF)<<3)|((pFilterConfig.MASK_IDE&0x01)<<2)|((pFilterConfig.MASK_RTR&0x01)<<1));//要过滤的MASK低位 
		
		Buffer[i++]=(byte)(CAN_FilterIdHigh>>8);
		Buffer[i++]=(byte)(CAN_FilterIdHigh&0xFF);
		Buffer[i++]=(byte)(CAN_FilterIdLow>>8);
		Buffer[i++]=(byte)(CAN_FilterIdLow&0xFF);
		Buffer[i++]=(byte)(CAN_FilterMaskIdHigh>>8);
		Buffer[i++]=(byte)(CAN_FilterMaskIdHigh&0xFF);
		Buffer[i++]=(byte)(CAN_FilterMaskIdLow>>8);
		Buffer[i++]=(byte)(CAN_FilterMaskIdLow&0xFF);
		
		// Matching frames are assigned to FIFO 0; the last byte enables or disables the bank.
		Buffer[i++]=0;//FIFO
		Buffer[i++]=pFilterConfig.Enable;

		SendMsg.Message=Transmit.MSG_ENUM.MSG_CAN_FILTER_INIT;
		SendMsg.ParamSize=i;
		SendMsg.pParam=Buffer;
		
		int ret=Transmit.MSG_Send(DevIndex,SendMsg,100);
		if(ret!=0){
			return CAN_ERR_USB_WRITE_FAIL;
		}
		GetMsg.pParam=Buffer;
		
		ret=Transmit.MSG_Get(DevIndex,GetMsg,100);
		if(ret==0&&GetMsg.ParamSize<=0){
			return CAN_SUCCESS;
		}
		else{
			return CAN_ERR_CMD_FAIL;
		}
	}
	/*----------------------------------------------------------------------------------
	                   发送CAN数据
	函数	：UINT CAN_SendMsg(int DevIndex,byte CANIndex,CAN_MSG *pCanSendMsg,UINT SendMsgNum);
	功能  ：发送CAN数据
	参数	：	
	  输入
	  DevIndex ：硬件索引号
	  CANIndex ：CAN通道1或2
	  pCanSendMsg : 发送CAN数据结构体指针
	  SendMsgNum  : 要发送的数据数量
	返回值：>=0-成功发送的数量，其他值查表
	------------------------------------------------------------------------------------*/
	public int CAN_SendMsg(int DevIndex,byte CANIndex,CAN_MSG[] pCanSendMsg,int SendMsgNum)	
	{
		Transmit.USB_MSG SendMsg=new Transmit.USB_MSG();
		Transmit.USB_MSG GetMsg=new Transmit.USB_MSG();
		int i=0,j,k;
		// Each frame takes 20 bytes after the one-byte channel prefix, so two frames make a
		// 41-byte request; pCanSendMsg must hold at least SendMsgNum non-null entries.
		byte[] pBuffer=new byte[1+20*SendMsgNum];
		
		pBuffer[i++]= CANIndex;
		for(j=0;j<SendMsgNum;j++){
			// ID and TimeStamp are written little-endian, followed by RemoteFlag, ExternFlag and
			// DataLen.
			pBuffer[i++]=(byte)(pCanSendMsg[j].ID&0xFF);
			pBuffer[i++]=(byte)(pCanSendMsg[j].ID>>8&0xFF);
			pBuffer[i++]=(byte)(pCanSendMsg[j].ID>>16&0xFF);
			pBuffer[i++]=(byte)(pCanSendMsg[j].ID>>24&0xFF);
			pBuffer[i++]=(byte)(pCanSendMsg[j].TimeStamp&0xFF);
			pBuffer[i++]=(byte)(pCanSendMsg[j].TimeStamp>>8&0xFF);
			pBuffer[i++]=(byte)(pCanSendMsg[j].TimeStamp>>16&0xFF);
			pBuffer[i++]=(byte)(pCanSendMsg[j].TimeStamp>>24&0xFF);
			pBuffer[i++]=pCanSendMsg[j].RemoteFlag;
			pBuffer[i++]=pCanSendMsg[j].ExternFlag;		
			pBuffer[i++]=pCanSendMsg[j].DataLen;
			// All 8 data bytes are copied regardless of DataLen, which keeps every record at a
			// fixed size.
			for(k=0;k<8;k++){
				pBuffer[i++]=pCanSendMsg[j].Data[k];
			}
			// The reserved byte completes the 20-byte record: 4 + 4 + 3 + 8 + 1.
			pBuffer[i++]=0;//预留
		}
		
	    SendMsg.Message=Transmit.MSG_ENUM.MSG_CAN_SEND_DATA;
		SendMsg.ParamSize=pBuffer.length;
		SendMsg.pParam=pBuffer;

		int ret=Transmit.MSG_Send(DevIndex,SendMsg,100);
		if(ret!=0){
			return CAN_ERR_USB_WRITE_FAIL;
		}
		
		int SendedNum=0;
		byte[] Buffer=new byte[4];
		GetMsg.pParam=Buffer;
		
		// The reply wait grows with the batch size, 500 ms plus 100 ms per frame, so one frame
		// allows 600 ms.
		ret=Transmit.MSG_Get(DevIndex,GetMsg,500+SendMsgNum*100);
		if(ret!=0){
			return CAN_ERR_CMD_FAIL;
		}
		// The reply's first four bytes are the count of frames the adapter sent, little-endian;
		// callers compare it with the number requested.
		SendedNum=(Buffer[0]&0xFF)|(Buffer[1]<<8&0xFF00)|(Buffer[2]<<16&0xFF0000)|(Buffer[3]<<24&0xFF000000);
		
	    return SendedNum;

	}
	/*----------------------------------------------------------------------------------
	                接收CAN数据
	函数	：UINT CAN_GetMsg(int DevIndex,byte CANIndex,CAN_MSG *pCanGetMsg);
	功能  ：接收CAN数据
	参数	：	
	  输入
	  DevIndex ：硬件索引号
	  CANIndex ：CAN通道1或2
	  pCanGetMsg : 接收CAN数据结构体指针
	返回值：>=0-成功接收的数量，其他值查表
	------------------------------------------------------------------------------------*/
	public int CAN_GetMsg(int DevIndex,byte CANIndex, CAN_MSG[] pCanGetMsg)
	{
		Transmit.USB_MSG SendMsg=new Transmit.USB_MSG();
		Transmit.USB_MSG GetMsg=new Transmit.USB_MSG();
		int i=0,ret,k;
		byte[] Buffer=new byte[1];
		// The request is only the channel number; the adapter answers with whatever frames it has
		// buffered.
		Buffer[0]=CANIndex;	
		
		SendMsg.Message=Transmit.MSG_ENUM.MSG_CAN_GET_DATA;
		SendMsg.ParamSize=1;
		SendMsg.pParam=Buffer;

		ret=Transmit.MSG_Send(DevIndex,SendMsg,100);
		if(ret!=0){
			return CAN_ERR_USB_WRITE_FAIL;
		}
		
		// Room for 1024 received records of 20 bytes each.
		Buffer=new byte[20*1024];
		GetMsg.pParam=Buffer;
		ret=Transmit.MSG_Get(DevIndex,GetMsg,100);
		if(ret!=0){
			return CAN_ERR_CMD_FAIL;
		}
		
		// Records are copied only while both the reply and pCanGetMsg have room; null slots are
		// created on demand and filled slots are overwritten in place.
		for(i=0;i<GetMsg.ParamSize/20&&i<pCanGetMsg.length;i++){	
			if(pCanGetMsg[i]==null){
				pCanGetMsg[i]=new CAN_MSG();
			}
			pCanGetMsg[i].ID=(Buffer[i*20+0]&0xFF)|(Buffer[i*20+1]<<8&0xFF00)|(Buffer[i*20+2]<<16&0xFF0000)|(Buffer[i*20+3]<<24&0xFF000000);
			pCanGetMsg[i].TimeStamp=(Buffer[i*20+4]&0xFF)|(Buffer[i*20+5]<<8&0xFF00)|(Buffer[i*20+6]<<16&0xFF0000)|(Buffer[i*20+7]<<24&0xFF000000);
			pCanGetMsg[i].RemoteFlag=Buffer[i*20+8];
			pCanGetMsg[i].ExternFlag=Buffer[i*20+9];
			pCanGetMsg[i].DataLen=Buffer[i*20+10];
			// Only DataLen bytes are copied, so bytes past DataLen in Data keep whatever an
			// earlier frame left there.
			for(k=0;k<pCanGetMsg[i].DataLen;k++){
				pCanGetMsg[i].Data[k]=Buffer[i*20+11+k];
			}
		}
		// The count covers every record in the reply, so it can exceed pCanGetMsg.length when the
		// reply held more frames than the array could take.
		return GetMsg.ParamSize/20;
	}
	/*----------------------------------------------------------------------------------
	                获取CAN总线状态
	函数	：UINT CAN_GetStatus(int DevIndex,byte CANIndex,CAN_STATUS *pCANStatus);
	功能  ：获取CAN总线状态
	参数	：	
	  输入
	  DevIndex ：硬件索引号
	  CANIndex ：CAN通道1或2
	  pCANStatus : 获取CAN通道的状态
	返回值：0-成功，其他值查表
	------------------------------------------------------------------------------------*/
	public int CAN_GetStatus(int DevIndex,byte CANIndex,CAN_STATUS pCANStatus)
	{
		Transmit.USB_MSG SendMsg=new Transmit.USB_MSG();
		Transmit.USB_MSG GetMsg=new Transmit.USB_MSG();
		int i=0,ret;
		byte[] Buffer=new byte[1];
		Buffer[0]=CANIndex;	
		
		SendMsg.Message=Transmit.MSG_ENUM.MSG_CAN_GET_STATUS;
		SendMsg.ParamSize=1;
		SendMsg.pParam=Buffer;

		ret=Transmit.MSG_Send(DevIndex,SendMsg,100);
		if(ret!=0){
			return CAN_ERR_USB_WRITE_FAIL;
		}
		Buffer=new byte[8];
		
		GetMsg.pParam=Buffer;
		ret=Transmit.MSG_Get(DevIndex,GetMsg,100);
		if(ret!=0){
			return CAN_ERR_CMD_FAIL;
		}
		
		// Reply is two little-endian words, TSR then ESR.
		pCANStatus.TSR=(Buffer[0]&0xFF)|(Buffer[1]<<8&0xFF00)|(Buffer[2]<<16&0xFF0000)|(Buffer[3]<<24&0xFF000000);
		pCANStatus.ESR=(Buffer[4]&0xFF)|(Buffer[5]<<8&0xFF00)|(Buffer[6]<<16&0xFF0000)|(Buffer[7]<<24&0xFF000000);
		
		// The last-error code is ESR bits 4-6, the transmit error counter bits 16-23 and the
		// receive error counter bits 24-31.
		pCANStatus.LECode=(byte)(pCANStatus.ESR>>4&0x7);
		pCANStatus.TECounter=(byte)(pCANStatus.ESR>>16&0xFF);
		pCANStatus.RECounter=(byte)(pCANStatus.ESR>>24&0xFF);
		
		return CAN_SUCCESS;
	}
	/*----------------------------------------------------------------------------------
	                   初始化CAN升级协议参数
	函数	：UINT CAN_BL_Init(int DevIndex,byte CANIndex,CAN_INIT_CONFIG *pInitConfig,CBL_CMD_LIST *pCmdList);
	功能  ：初始化CAN
	参数	：	
	  输入
	  DevIndex : 硬件索引号
	  CANIndex : CAN通道1或2
	  pInitConfig : 初始化配置信息
	  pCmdlist : 升级使用的命令参数。如需要修改而Boot必须一致
	返回值：0-成功，其他值查表
	------------------------------------------------------------------------------------*/
	public int CAN_BL_Init(int DevIndex,byte CANIndex,CAN_INIT_CONFIG pInitConfig,CBL_CMD_LIST pCmdList)
	{
		// Prepares the adapter for bootloader traffic: saves the command list, forces fixed mode
		// flags, initialises the channel and installs a single filter.
		CAN_FILTER_CONFIG CANFilter=new CAN_FILTER_CONFIG();
		
		// Stored per DevIndex so later CAN_BL_* calls on this device use the same codes the node
		// was set up with.
		CAN_BootCmdsList[DevIndex]= pCmdList;
		
		// The caller's config object is modified in place; only its timing fields are kept from
		// the caller.
		pInitConfig.CAN_Mode=0;//正常模式
		pInitConfig.CAN_NART=0;
		pInitConfig.CAN_RFLM=0;
		pInitConfig.CAN_TXFP=1;
		pInitConfig.CAN_ABOM=1;//自动离线
		int ret=CAN_Init(DevIndex,CANIndex,pInitConfig);
		if(ret!=CAN_SUCCESS)
		{
			return CAN_BL_ERR_CONFIG;
		}
		// Bank 0 in mask mode with every ID mask bit zero and only the IDE and RTR mask bits set,
		// with the IDE value taken from CAN_ID_TYPE and RTR 0.
		CANFilter.Enable=1;
		CANFilter.ExtFrame=1;
		CANFilter.FilterIndex=0;
		CANFilter.FilterMode=0;
		CANFilter.ID_IDE=CAN_ID_TYPE;
		CANFilter.ID_RTR=0;
		CANFilter.ID_Std_Ext=0;	
		CANFilter.MASK_IDE=1;
		CANFilter.MASK_RTR=1;	
		CANFilter.MASK_Std_Ext=0;
		ret=CAN_Filter_Init(DevIndex,CANIndex,CANFilter);
		if(ret!=CAN_SUCCESS)
		{
			return CAN_BL_ERR_CONFIG;
		}
		return CAN_SUCCESS;
	}
    /*----------------------------------------------------------------------------------
                        读取节点boot版本号和类型
    函数    ：UINT CAN_BL_NodeCheck(int DevIndex,byte CANIndex,short NodeAddr,UINT *pVersion,UINT *pType,UINT TimeOut);
    功能  ：节点Boot版本号和类型，确认连接的节点是否一样
    参数    ：   
          DevIndex ：硬件索引号
          CANIndex ：CAN通道1或2
        NodeAddr : 需要设置的设备地址
        pVersion ：设备程序版本号
        pType    : 设备程序类型，用户控制只效非法设备
        TimeOut  ：超时时间
    返回值：0-成功，其他值查表
    ------------------------------------------------------------------------------------*/	
    public int CAN_BL_NodeCheck(int DevIndex,byte CANIndex,short NodeAddr,int[] pVersion,int[] pType,int TimeOut)
    {
        // Reads the node's boot version and type; 64 pre-created receive slots are reused by every
        // CAN_GetMsg call here.
        CAN_MSG[] CAN_SendData=new CAN_MSG[1];
        CAN_MSG[] CAN_ReadData=new CAN_MSG[64];
    	
        
    	for(int i=0;i<CAN_SendData.length;i++){
    		CAN_SendData[i]=new CAN_MSG();
    	}
    	for(int i=0;i<CAN_ReadData.length;i++){
    		CAN_ReadData[i]=new CAN_MSG();
    	}
    	
    	int Time=0;
    	// Draining the adapter first discards stale frames, so an old reply cannot be taken as the
    	// answer to this Check command.
    	int ret=CAN_GetMsg(DevIndex,CANIndex,CAN_ReadData);
		if(ret<0){
			return ret;
		}
    	CAN_SendData[0].DataLen=0;
    	// A Check frame carries no data; the node is identified only by the upper ID bits.
    	CAN_SendData[0].ID=NodeAddr<<CMD_WIDTH|(CAN_BootCmdsList[DevIndex].Check&CMD_MASK);
    	CAN_SendData[0].ExternFlag=CAN_ID_TYPE;
    	CAN_SendData[0].RemoteFlag=0;
        ret=CAN_SendMsg(DevIndex,CANIndex,CAN_SendData,1);
        if(ret!=1)
        {
            return CAN_BL_ERR_SEND;
        }
        // Polls with a 1 ms sleep before each read, TimeOut + 1 times in all; an interrupted sleep
        // restores the interrupt flag and ends the call as a timeout.
        do
        {
            try {
				Thread.sleep(1);
			} catch(Exception ep) {
				ep.printStackTrace();
				Thread.currentThread().interrupt();
				return CAN_BL_ERR_TIME_OUT;
			}

            ret=CAN_GetMsg(DevIndex,CANIndex,CAN_ReadData);
            // Only the first frame of each read is examined, and it must come from NodeAddr with
            // the success code.
            if(ret>=1&&NodeAddr==(CAN_ReadData[0].ID>>CMD_WIDTH)&&
                	(CAN_ReadData[0].ID&CMD_MASK)==CAN_BootCmdsList[DevIndex].CmdSuccess)
            {
                // Version and type are the big-endian words in data bytes 0-3 and 4-7 of the
                // reply, returned through element 0 of each array.
                pVersion[0]=((CAN_ReadData[0].Data[0]<<24)&0xFF000000)|((CAN_ReadData[0].Data[1]<<16)&0x00FF0000)|
                	((CAN_ReadData[0].Data[2]<<8)& 0x0000FF00)|(CAN_ReadData[0].Data[3]&0x000000FF);
                pType[0]=((CAN_ReadData[0].Data[4]<<24)&0xFF000000)|((CAN_ReadData[0].Data[5]<<16)&0x00FF0000)|
                	((CAN_ReadData[0].Data[6]<<8)&0x0000FF00)|(CAN_ReadData[0].Data[7]&0x000000FF);
                return CAN_SUCCESS;
            }
            if(ret>=1&&NodeAddr==(CAN_ReadData[0].ID>>CMD_WIDTH)&&
                	(CAN_ReadData[0].ID&CMD_MASK)==CAN_BootCmdsList[DevIndex].CmdFaild)
            {
                return CAN_BL_ERR_CMD;
            }

        }
        while(++Time<=TimeOut);
       
        // Reached after TimeOut + 1 polls without a matching success or failure reply.
        return CAN_BL_ERR_TIME_OUT;
    }
	/*----------------------------------------------------------------------------------
	                 擦除FLASH
	函数	：UINT CAN_BL_Erase(int DevIndex,byte CANIndex,short NodeAddr,int FlashSize,int TimeOut)
	功能  ：擦除节点FLASH
	参数	：	
	  输入
	  DevIndex : 硬件索引号
	  CANIndex : CAN通道1或2
	  NodeAddr : 需要设置的设备地址 0-所有节点
	  FlashSize : 需要擦除的FLASH大小
	  TimeOut : 超时时间 ms
	返回值：0-成功，其他值查表
	------------------------------------------------------------------------------------*/	
	public int CAN_BL_Erase(int DevIndex,byte CANIndex,short NodeAddr,int FlashSize,int TimeOut)
	{
		CAN_MSG[] CAN_SendData=new CAN_MSG[1];
        CAN_MSG[] CAN_ReadData=new CAN_MSG[64];
    	
        
    	for(int i=0;i<CAN_SendData.length;i++){
    		CAN_SendData[i]=new CAN_MSG();
    	}
    	for(int i=0;i<CAN_ReadData.length;i++){
    		CAN_ReadData[i]=new CAN_MSG();
    	}
		int Time=0;		 		
		// Discard pending frames so only replies to this erase are seen.
		int ret=CAN_GetMsg(DevIndex,CANIndex,CAN_ReadData);
		if(ret<0){
			return ret;
		}
		
        // The size to erase travels big-endian in the first four data bytes.
        CAN_SendData[0].Data[0]=(byte)((FlashSize>>24)&0xFF);
        CAN_SendData[0].Data[1]=(byte)((FlashSize>>16)&0xFF);
        CAN_SendData[0].Data[2]=(byte)((FlashSize>>8)&0xFF);
        CAN_SendData[0].Data[3]=(byte)((FlashSize>>0)&0xFF);
        CAN_SendData[0].DataLen=4;
        // NodeAddr 0 addresses every node, per the header above.
        CAN_SendData[0].ID=(NodeAddr<<CMD_WIDTH)|(CAN_BootCmdsList[DevIndex].Erase&CMD_MASK);
        CAN_SendData[0].ExternFlag=CAN_ID_TYPE;
    	CAN_SendData[0].RemoteFlag=0;
        ret=CAN_SendMsg(DevIndex,CANIndex,CAN_SendData,1);
        if(ret!=1)
        {
            return CAN_BL_ERR_SEND;
        }

		// With NodeAddr 0 no reply is awaited and the method returns success right after the send.
		while(NodeAddr!=0)
		{
			try {
				Thread.sleep(1);
			} catch(Exception ep) {
				ep.printStackTrace();
				Thread.currentThread().interrupt();
				return CAN_BL_ERR_TIME_OUT;
			}

		    ret=CAN_GetMsg(DevIndex,CANIndex,CAN_ReadData);
		    // Every frame in the batch is checked, so a reply from the node is found even behind
		    // unrelated traffic; a negative read count skips the loop.
		    for(int i=0;i<ret;i++)
		    {
		         if(NodeAddr==(CAN_ReadData[i].ID>>CMD_WIDTH)&&
		         	(CAN_ReadData[i].ID&CMD_MASK)==CAN_BootCmdsList[DevIndex].CmdSuccess)
		         {
		             return CAN_SUCCESS;
		         }
		         else if(NodeAddr==(CAN_ReadData[i].ID>>CMD_WIDTH)&&
		         	(CAN_ReadData[i].ID&CMD_MASK)==CAN_BootCmdsList[DevIndex].CmdFaild)
		         {
		             return CAN_BL_ERR_CMD;
		         }
		    }
		    // Time counts polls, so the wait ends after TimeOut + 1 polls of about 1 ms plus read
		    // time each.
		    if(++Time>TimeOut)
		    {
		        return CAN_BL_ERR_TIME_OUT;
		    }
		}
		return CAN_SUCCESS;
	}
	/*----------------------------------------------------------------------------------
	                   写入固件数据
	函数	：UINT CAN_BL_Write(int DevIndex,byte CANIndex,short NodeAddr,UINT AddrOffset,byte *pData,UINT DataNum,UINT TimeOut)
	功能  ：写入固件数据
	参数	：	
	  输入
	  DevIndex     : 硬件索引号
	  CANIndex     : CAN通道1或2
	  NodeAddr     : 需要设置的设备地址 0-所有节点
	  AddrOffset   : 数据在FLASH中的偏移地址
	  pData        : 需要写入的数据指针
	  DataNum      : 需要写入的数据长度
	  TimeOut      : 超时时间 ms
	返回值：0-成功，其他值查表
	------------------------------------------------------------------------------------*/	
	public int CAN_BL_Write(int DevIndex,byte CANIndex,short NodeAddr,int AddrOffset,byte[] pData,int DataNum,int TimeOut)
	{
		int i,j;
		
		
		// One frame slot per 8 bytes of data plus the 2 CRC bytes, plus one: 14 data bytes become
		// 16 and need 3 slots, of which 2 are used; slot 0 also carries the info frame before it
		// is overwritten.
		CAN_MSG[] CAN_SendData=new CAN_MSG[(DataNum+2)/8+1];
        CAN_MSG[] CAN_ReadData=new CAN_MSG[64];

    	for(i=0;i<CAN_SendData.length;i++){
    		CAN_SendData[i]=new CAN_MSG();
    	}
    	for(i=0;i<CAN_ReadData.length;i++){
    		CAN_ReadData[i]=new CAN_MSG();
    	}
		int Time=0;		 		
		// Clears stale frames before the info frame is sent.
		int ret=CAN_GetMsg(DevIndex,CANIndex,CAN_ReadData);
		if(ret<0){
			return ret;
		}
		
		// A copy two bytes longer than the payload leaves room for the CRC; pData must hold at
		// least DataNum bytes.
		byte[] FirmwareData=new byte[DataNum+2];
		System.arraycopy(pData,0,FirmwareData,0, DataNum);	
        
        // The CRC covers only the original DataNum bytes and is appended high byte first.
        short crc_data = (short)CRC16.crc16_ccitt( FirmwareData, DataNum );
        FirmwareData[DataNum]=(byte)((crc_data>>8)&0xFF);
        FirmwareData[DataNum+1]=(byte)((crc_data)&0xFF);
        // From here on DataNum includes the CRC, both in the announced length and in the framing
        // below.
        DataNum+=2;
        
        // The info frame carries the flash offset and the total length, both big-endian, so the
        // node knows what to expect before the data arrives.
        CAN_SendData[0].Data[0]=(byte)(((AddrOffset)>>24)&0xFF);
        CAN_SendData[0].Data[1]=(byte)(((AddrOffset)>>16)&0xFF);
        CAN_SendData[0].Data[2]=(byte)(((AddrOffset)>>8)&0xFF);
        CAN_SendData[0].Data[3]=(byte)(((AddrOffset)>>0)&0xFF);
        CAN_SendData[0].Data[4] = (byte)((DataNum>>24)&0xFF);
        CAN_SendData[0].Data[5] = (byte)((DataNum>>16)&0xFF); 
        CAN_SendData[0].Data[6] = (byte)((DataNum>>8)&0xFF); 
        CAN_SendData[0].Data[7] = (byte)((DataNum>>0)&0xFF); 
        CAN_SendData[0].DataLen=8;
        // Sent as a single frame; the data frames follow only after this one is acknowledged when
        // a node address is given.
        CAN_SendData[0].ID=(NodeAddr<<CMD_WIDTH)|(CAN_BootCmdsList[DevIndex].WriteInfo&CMD_MASK);
        CAN_SendData[0].ExternFlag=CAN_ID_TYPE;
    	CAN_SendData[0].RemoteFlag=0;
        ret=CAN_SendMsg(DevIndex,CANIndex,CAN_SendData,1);
        if(ret!=1)
        {
            return CAN_BL_ERR_SEND;
        }
		// The first wait must stop on success without returning, so a flag ends the loop and the
		// data phase continues.
		boolean breakFlag=false;
		// Time is not reset after this loop, so this wait and the one after the data share a
		// single TimeOut budget.
		while(NodeAddr != 0 && breakFlag==false)
		{
			try {
				Thread.sleep(1);
			} catch(Exception ep) {
				ep.printStackTrace();
				Thread.currentThread().interrupt();
				return CAN_BL_ERR_TIME_OUT;
			}
        		
		    ret=CAN_GetMsg(DevIndex,CANIndex,CAN_ReadData);
		    for(i=0;i<ret;i++)
		    {
		            if(NodeAddr==(CAN_ReadData[i].ID>>CMD_WIDTH)&&
		            		(CAN_ReadData[i].ID&CMD_MASK)==CAN_BootCmdsList[DevIndex].CmdSuccess)
		            {
		                breakFlag=true;
		            }
		            if(NodeAddr==(CAN_ReadData[i].ID>>CMD_WIDTH)&&
		            	(CAN_ReadData[i].ID&CMD_MASK)==CAN_BootCmdsList[DevIndex].CmdFaild)
		            {
		                return CAN_BL_ERR_CMD;
		            }
		    }
            		
		    // Here the limit is reached after TimeOut polls, one fewer than in CAN_BL_Erase.
		    if(++Time>=TimeOut)
		    {
		        return CAN_BL_ERR_TIME_OUT;
		    }
		}	
		// Flushes the acknowledgement and anything else received before the data frames go out.
		ret=CAN_GetMsg(DevIndex,CANIndex,CAN_ReadData);
		if(ret<0){
			return ret;
		}
		int k=0;
						
		// Full 8-byte frames first; k walks FirmwareData and i ends as the number of frames
		// filled.
		for(i=0;i<DataNum/8;i++)
		{
			for(j=0;j<8;j++)
			{
			         CAN_SendData[i].Data[j]=FirmwareData[k++];
			}
		     CAN_SendData[i].DataLen=8;
		     CAN_SendData[i].ExternFlag=CAN_ID_TYPE;
		     // Each data frame uses the Write code with the same node address in the upper bits.
		     CAN_SendData[i].ID=(NodeAddr<<CMD_WIDTH)|CAN_BootCmdsList[DevIndex].Write;
		     CAN_SendData[i].RemoteFlag=0;
		}
		// A tail shorter than 8 bytes gets its own frame, e.g. 15 bytes give one full frame and
		// one 7-byte frame, 2 in all.
		if(DataNum%8>0)
		{
			for(j=0;j<DataNum%8;j++)
			{
				 CAN_SendData[i].Data[j]=FirmwareData[k++];
			}
		    CAN_SendData[i].DataLen=(byte)(DataNum%8);
		    CAN_SendData[i].ExternFlag=CAN_ID_TYPE;
		    CAN_SendData[i].ID=(NodeAddr<<CMD_WIDTH)|CAN_BootCmdsList[DevIndex].Write;
		    CAN_SendData[i].RemoteFlag=0;
			// Counts the tail frame so i is the full number of frames to send.
			i++;
		}
		// All data frames go out in one CAN_SendMsg call, which must report every frame as sent.
		ret=CAN_SendMsg(DevIndex,CANIndex,CAN_SendData,i);
		if(ret!=i)
		{
			return CAN_BL_ERR_SEND;
		}
		
		// Waits for the node to confirm the whole block, again skipped for NodeAddr 0.
		while(NodeAddr != 0)
		{
			try {
				Thread.sleep(1);
			} catch(Exception ep) {
				ep.printStackTrace();
				Thread.currentThread().interrupt();
				return CAN_BL_ERR_TIME_OUT;
			}
        		
			CAN_ReadData[0].ID=0;
		    ret=CAN_GetMsg(DevIndex,CANIndex,CAN_ReadData);
		    for(i=0;i<ret;i++)
		    {
		        if(NodeAddr==(CAN_ReadData[i].ID>>CMD_WIDTH)&&
		            (CAN_ReadData[i].ID&CMD_MASK)==CAN_BootCmdsList[DevIndex].CmdSuccess)
		        {
		            return CAN_SUCCESS;
		        }
		        else if(NodeAddr==(CAN_ReadData[i].ID>>CMD_WIDTH)&&
		        	(CAN_ReadData[i].ID&CMD_MASK)==CAN_BootCmdsList[DevIndex].CmdFaild)
		        {
		            return CAN_BL_ERR_CMD;
		        }
		    }
		    // Continues the count left by the first wait.
		    if(++Time>=TimeOut)
		    {
		        return CAN_BL_ERR_TIME_OUT;
		    }
		}
		    
		return CAN_SUCCESS;
	}
	/*----------------------------------------------------------------------------------
	                   进去到设备APP或者BOOT程序
	函数	：UINT CAN_BL_Excute(int DevIndex,byte CANIndex,short NodeAddr,UINT Type)
	功能  ：进入APP或者BOOT程序
	参数	：	
	  输入
	  DevIndex : 硬件索引号
	  CANIndex : CAN通道1或2
	  NodeAddr : 需要设置的设备地址
	  Type     : CAN_BL_BOOT--进入BOOT/CAN_BL_APP--进入APP
	返回值：0-成功，其他值查表
	------------------------------------------------------------------------------------*/
	public int CAN_BL_Excute(int DevIndex,byte CANIndex,short NodeAddr,int Type)
	{
    	CAN_MSG[] CAN_SendData=new CAN_MSG[1];
        	
    	for(int i=0;i<CAN_SendData.length;i++){
    		CAN_SendData[i]=new CAN_MSG();
    	}

        // Type is sent big-endian, e.g. CAN_BL_APP gives four 0xAA bytes.
        CAN_SendData[0].Data[0]=(byte)((Type>>24)&0xFF);
        CAN_SendData[0].Data[1]=(byte)((Type>>16)&0xFF);
        CAN_SendData[0].Data[2]=(byte)((Type>>8)&0xFF);
        CAN_SendData[0].Data[3]=(byte)((Type>>0)&0xFF);
        CAN_SendData[0].DataLen=4;
        CAN_SendData[0].ID=(NodeAddr<<CMD_WIDTH)|(CAN_BootCmdsList[DevIndex].Excute&CMD_MASK);
        CAN_SendData[0].ExternFlag=CAN_ID_TYPE;
    	CAN_SendData[0].RemoteFlag=0;
        // No reply is awaited, so success only means the adapter reported the frame as sent.
        int ret=CAN_SendMsg(DevIndex,CANIndex,CAN_SendData,1);
        if(ret!=1)
        {
            return CAN_BL_ERR_SEND;
        }

        // The node is not polled after this command, so nothing confirms that it switched
        // programs.
        return CAN_SUCCESS;
	}
	/*----------------------------------------------------------------------------------
	                   设置新的波特率
	函数	：UINT CAN_BL_SetNewBaudRate(int DevIndex,byte CANIndex,short NodeAddr,CAN_INIT_CONFIG *pInitConfig,UINT NewBaudRate,UINT TimeOut)
	功能  ：设置节点的CAN波特率
	参数	：	
	  输入
	  DevIndex   : 硬件索引号
	  CANIndex   : CAN通道1或2
	  NodeAddr   : 需要设置的设备地址
	  pInitConfig : 初始化配置信息
	  NewBaudRate : 新的波特率
	  TimeOut    ：超时时间
	返回值：0-成功，其他值查表
	------------------------------------------------------------------------------------*/
	public int CAN_BL_SetNewBaudRate(int DevIndex,byte CANIndex,short NodeAddr,CAN_INIT_CONFIG pInitConfig,int NewBaudRate,int TimeOut)
	{
		CAN_MSG[] CAN_SendData=new CAN_MSG[1];
        CAN_MSG[] CAN_ReadData=new CAN_MSG[64];
        CAN_FILTER_CONFIG CANFilter=new CAN_FILTER_CONFIG();
    	for(int i=0;i<CAN_SendData.length;i++){
    		CAN_SendData[i]=new CAN_MSG();
    	}
    	for(int i=0;i<CAN_ReadData.length;i++){
    		CAN_ReadData[i]=new CAN_MSG();
    	}
		int i,Time=0;
		// Drains old frames before the baud-rate command.
		int ret=CAN_GetMsg(DevIndex,CANIndex,CAN_ReadData);
		if(ret<0){
			return ret;
		}

        // The new rate is sent big-endian as four data bytes.
        CAN_SendData[0].Data[0]=(byte)((NewBaudRate>>24)&0xFF);
        CAN_SendData[0].Data[1]=(byte)((NewBaudRate>>16)&0xFF);
        CAN_SendData[0].Data[2]=(byte)((NewBaudRate>>8)&0xFF);
        CAN_SendData[0].Data[3]=(byte)((NewBaudRate>>0)&0xFF);
        CAN_SendData[0].DataLen=4;
        CAN_SendData[0].ID=(NodeAddr<<CMD_WIDTH)|(CAN_BootCmdsList[DevIndex].SetBaudRate&CMD_MASK);
        CAN_SendData[0].ExternFlag=CAN_ID_TYPE;
    	CAN_SendData[0].RemoteFlag=0;
        // The command goes out at the current bus settings, before the adapter itself is
        // reconfigured.
        ret=CAN_SendMsg(DevIndex,CANIndex,CAN_SendData,1);
        if(ret!=1)
        {
            return CAN_BL_ERR_SEND;
        }
        // Same forced mode flags as CAN_BL_Init; pInitConfig is changed in place and its timing
        // fields are used as given to reinitialise the channel.
        pInitConfig.CAN_Mode=0;//正常模式
		pInitConfig.CAN_NART=0;
		pInitConfig.CAN_RFLM=0;
		pInitConfig.CAN_TXFP=1;
		pInitConfig.CAN_ABOM=1;//自动离线
		ret=CAN_Init(DevIndex,CANIndex,pInitConfig);
		if(ret!=CAN_SUCCESS)
		{
			return CAN_BL_ERR_CONFIG;
		}
		CANFilter.Enable=1;
		CANFilter.ExtFrame=1;
		CANFilter.FilterIndex=0;
		CANFilter.FilterMode=0;
		CANFilter.ID_IDE=CAN_ID_TYPE;
		CANFilter.ID_RTR=0;
		CANFilter.ID_Std_Ext=0;	
		CANFilter.MASK_IDE=1;
		CANFilter.MASK_RTR=1;	
		CANFilter.MASK_Std_Ext=0;
		// The filter is installed again after CAN_Init, with the same settings as CAN_BL_Init.
		ret=CAN_Filter_Init(DevIndex,CANIndex,CANFilter);
		if(ret!=CAN_SUCCESS)
		{
			return CAN_BL_ERR_CONFIG;
		}

        // The node's reply is read only after the adapter has switched, so the acknowledgement is
        // expected under the new settings; NodeAddr 0 skips the wait.
        while(NodeAddr!=0)
        {
        	try {
				Thread.sleep(1);
			} catch(Exception ep) {
				ep.printStackTrace();
				Thread.currentThread().interrupt();
				return CAN_BL_ERR_TIME_OUT;
			}

            ret=CAN_GetMsg(DevIndex,CANIndex,CAN_ReadData);
            for(i=0;i<ret;i++)
            {
                if(NodeAddr==(CAN_ReadData[i].ID>>CMD_WIDTH)&&
                	(CAN_ReadData[i].ID&CMD_MASK)==CAN_BootCmdsList[DevIndex].CmdSuccess)
                {
                    return CAN_SUCCESS;	
                }
                else if(NodeAddr==(CAN_ReadData[i].ID>>CMD_WIDTH)&&
                	(CAN_ReadData[i].ID&CMD_MASK)==CAN_BootCmdsList[DevIndex].CmdFaild)
                {
                    return CAN_BL_ERR_CMD;
                }
            }
            // Gives up after TimeOut + 1 polls, as in CAN_BL_Erase.
            if(++Time>TimeOut)
            {
                return CAN_BL_ERR_TIME_OUT;
            }
        }
        return CAN_SUCCESS;
	}
    
}
