/*
 * Sends one request frame at a time and waits for its reply, then hands the decoded result to the
 * addressed device or to the controller. _Send holds lockSend for the whole round trip. It builds
 * the frame with the given IProtocol and picks an outlet from the frame's bus, address and
 * protocol class name. It then polls for reply bytes every 10 ms until the protocol finds a
 * complete frame or TimeOut ms pass. RecvData decodes the gathered bytes and NotifyDevice routes
 * the result; both read curBusNo, curAddress and loopCardInteraction as written by the running
 * _Send.
 */
package com.talderia.mcframe.lib;

import android.util.Log;

import com.talderia.mcframe.device.Device;
import com.talderia.mcframe.interfaces.IProtocol;
import com.talderia.mcframe.support.Algorithm;
import com.talderia.mcframe.support.LoopCardInterHost;
import com.talderia.mcframe.support.RecvResult;

public class Host 
{
	private Host()
	{
	}
	private static Host host=null;	
	private static Object singleton = new Object();
	/**
	 * Created lazily with a second null check inside the lock, so concurrent first calls still
	 * build one Host.
	 */
	public static Host Instance()
	{
		if(host==null)
		{
			synchronized (singleton) 
			{
				if(host==null)
				{
					host=new Host();
				}
			}	
		}
		return host;
	}
	private int curBusNo=0x0;
	private int curAddress=0x0;
	/**
	 * recvBuf holds one 64-byte USB packet. receiveData gathers payload bytes across packets, or
	 * serial reads, at offset until TakeOneFrame finds a frame; offset goes back to 0 after a
	 * frame, a timeout or a failed copy.
	 */
	private int[] recvBuf= new int[64];
	private int[] receiveData = new int[1024];
	private int offset = 0;
	private Object lockSend = new Object();
	private long sendTime;
	private long waitTime;
	/**
	 * Set for each send and consumed by NotifyDevice, which clears it after forwarding one reply
	 * to LoopCardInterHost.
	 */
	private boolean loopCardInteraction;
	
	private String module="Host";
	/**
	 * Same round trip as Send, but the reply is also passed to LoopCardInterHost.
	 */
	public void LoopCardInterSend(int busNo, int address, byte[] data, int dataLen, IProtocol proto)
	{
		_Send(busNo, address, data, dataLen, proto,true);
	}
	public void Send(int busNo, int address, byte[] data, int dataLen, IProtocol proto)
	{
		_Send(busNo, address, data, dataLen, proto,false);
	}
	public void _Send(int busNo, int address, byte[] data, int dataLen, IProtocol proto,boolean loopCardInteraction)
	{
		try
		{
		    synchronized (lockSend) 
		    {

				byte[] sendData= proto.CreateFrame(busNo, address, data, dataLen);
				this.loopCardInteraction=loopCardInteraction;
				// Bus and address are read back from the built frame rather than from the
				// arguments, so routing and notification follow what the protocol actually
				// encoded.
				curBusNo=proto.GetBusNo(sendData);
				curAddress=proto.GetAddress(sendData);
				
				
				// Bus 0 with address 0 always goes to USB port 3, whatever the protocol; Modbus
				// frames to any other target go out on the serial commu1, MOCAPLUS on USB port 5,
				// and all others on port 3. Example: a MOCAPLUS frame to bus 0, address 0 uses
				// port 3.
				if(curBusNo==0&&curAddress==0)
			    {
			    	USBHost.Instance().SendQueue(sendData,3);
			    }
			    else if( (proto.getClass().getSimpleName().equals("MOCAPLUS")|| (proto.getClass().getSimpleName().equals("Modbus")))  )
			    {
		            if (proto.getClass().getSimpleName().equals("Modbus"))
		            {
		                MContext.Instance().getICommu1().Send(sendData);
		               
		                String result="";
		                for (int i = 0; i < sendData.length; i++)
		                {
		                    // Masking with 0xff turns a signed byte such as -1 into 255, so it
		                    // prints as "ff" instead of "ffffffff".
		                    result+=Integer.toHexString(sendData[i]&0xff)+" ";
		                }
		                Log.i("modbus write", result);
		                
		            }
		            else
		            {
		                USBHost.Instance().SendQueue(sendData,5);
		                Log.i("HOST","PORT5");
		            }
			    }
			    else
			    {
			    	USBHost.Instance().SendQueue(sendData,3);
			    }
			    if( MContext.Instance().GetDebugTools().DebugEN() )
			    {
			        String info="";
			        for (int i = 0; i < sendData.length; i++)
			        {
			            info+=Algorithm.IntToHexString(sendData[i])+" ";
			        }
					MContext.Instance().GetDebugTools().Log(module, "Send", "frame:" + info, 0);
			    }

			    // The TimeOut window starts only after the frame is queued and logged.
			    sendTime = System.currentTimeMillis();
				waitTime = System.currentTimeMillis();
				int frameSize=0;
				while (true)
				{	

				    int recvSize = 0;
				    
				    if(proto.getClass().getSimpleName().equals("Modbus"))
				    {
				        // Serial bytes land directly in receiveData at offset, so several short
				        // reads join up before TakeOneFrame checks them.
				        recvSize =MContext.Instance().getICommu1().ReadBytes(receiveData, offset);
				        if (recvSize>0)
                        {
                            offset+=recvSize;
                            frameSize = proto.TakeOneFrame(receiveData, offset);
                        }
				        if(frameSize>0)
				        {
                            offset=0;
							MContext.Instance().GetDebugTools().Log(module, "Recv", "frameSize:" + frameSize, 0);
							try{
								RecvData(RecvStat.RECEIVED, frameSize, proto);
								}catch (Exception e){
								   e.printStackTrace();
								}
						   return;
				        }
				        waitTime = System.currentTimeMillis();
					    // With the default TimeOut of 300, a reply still incomplete 300 ms after
					    // sending is dropped, and RecvData reports it; NotifyDevice then delivers
					    // RecvResult.TimeOut.
					    if (waitTime - sendTime >= TimeOut)
					    {
                            offset=0;
					    	if (recvBuf.length > 0)
						    {
						    	try {
									RecvData(RecvStat.DROPBUF, 0, proto);
								} catch (Exception e) {
									e.printStackTrace();
								}
						    	
						    }
						    else
						    {
						    	try {
									RecvData(RecvStat.TIMEOUT, 0, proto);
								} catch (Exception e) {
									e.printStackTrace();
								}
						    }
						    return;
				        }
				        
				    }
					else
					{
					
                    // Only a full 64-byte read counts as a packet; any other size leaves offset
                    // unchanged and the loop polls again.
                    recvSize =USBHost.Instance().ReadBytes(recvBuf, frameSize);
				
					if(recvSize==64)
					{
						// the payload position and length field depend on the port the frame came through
						try
						{
						    // Port 3 packets carry the length at index 2 and the payload from
						    // index 28. MOCAPLUS packets to a nonzero target carry them at 3 and
						    // 52, where the packet has room for 12 bytes. The copy and the offset
						    // advance below must use the same test.
						    if(curBusNo==0&&curAddress==0||!proto.getClass().getSimpleName().equals("MOCAPLUS"))
						    {
						        System.arraycopy(recvBuf,28, receiveData, offset,recvBuf[2]&0xf);
						    }
						    else
						    {
						        System.arraycopy(recvBuf,52, receiveData, offset,Math.min(recvBuf[3]&0xf, 12));
						    }
						}
                        catch(Exception e)
                        {
                            Log.i("error", "error");
                            // A failed copy wrote nothing: the bytes gathered so far are dropped and
                            // the loop reads again, so offset never passes over stale bytes and the
                            // timeout test below still ends the send.
                            offset=0;
                            continue;
                        }
						
						if(curBusNo==0&&curAddress==0||!proto.getClass().getSimpleName().equals("MOCAPLUS"))
						{
							// Masking with 0xf keeps the length field within 0 to 15, the same
							// amount the copy above moved.
							offset+=(recvBuf[2]&0xf);
						}
						else
						{
						    offset+=Math.min(recvBuf[3]&0xf, 12);
						}

						// TakeOneFrame sees everything gathered so far; a positive result is the
						// frame size and ends the wait.
						frameSize = proto.TakeOneFrame(receiveData, offset);						
					}	
					if(frameSize>0)
					{
                        offset=0;
					    Log.i("state", "正常");
						MContext.Instance().GetDebugTools().Log(module, "Recv", "frameSize:" + frameSize, 0);
						try {
							RecvData(RecvStat.RECEIVED, frameSize, proto);
						} catch (Exception e) {
							e.printStackTrace();
						}
						return;
					}
					waitTime = System.currentTimeMillis();
					if (waitTime - sendTime >= TimeOut)
					{
					    Log.i("state", "超时");
                        offset=0;
						if (recvBuf.length > 0)
						{
							try
							{
								RecvData(RecvStat.DROPBUF, 0, proto);
							} catch (Exception e)
							{
								e.printStackTrace();
							}
						}
						else
						{
							try
							{
								RecvData(RecvStat.TIMEOUT, 0, proto);
							} catch (Exception e)
							{
								e.printStackTrace();
							}
						}
						return;
					}
					}

					// Pauses between polls; with TimeOut 300 that allows about 30 polls before
					// giving up.
					Thread.sleep(10);
				}
		    }
		}
		catch(Exception ex)
		{
			// An exception not caught inside the loop ends the send here with only a log, so no
			// result reaches RecvData.
			Log.i("host", "a");
			Log.i("host", ex.getMessage());
		}
	}
	private enum RecvStat {
		RECEIVED,DROPBUF,TIMEOUT
	}
	/**
	 * Milliseconds, compared with differences of System.currentTimeMillis.
	 */
	public int TimeOut = 300;
	int readoffset=0;
	/**
	 * Decodes the reply for the current send and passes it on through NotifyDevice. A drop or
	 * timeout is passed on as RecvResult.TimeOut. Every exception is swallowed by the outer catch,
	 * including the one raised when the protocol returns null.
	 */
	public void RecvData(RecvStat rs, int frameSize, IProtocol proto)throws Exception 
	{
	MContext.Instance().GetDebugTools().Log(module, "RecvData", "RecvStat:" + rs.toString(), 0);
		
		try
		{
		if (rs == RecvStat.RECEIVED) 
		{
			int[] frameData = proto.UnPackFrame(receiveData, frameSize);
			if (frameData == null)
				throw new Exception("协议组件错误,返回NULL");
			// A zero bus or a zero address alone is enough to skip notification, not only the 0/0
			// target; a null unpack result also ends here.
			if (curBusNo == 0 || curAddress == 0
					|| proto.GetUnPackResult() == null)
				return;
			RecvResult result = proto.GetUnPackResult();
			MContext.Instance().GetDebugTools().Log(module, "RecvData", "result:" + result.toString(), 0);
			
				NotifyDevice(curBusNo, curAddress, result, frameData);
			
		} else {
			MContext.Instance().GetDebugTools().Log(module, "RecvData", "result:" + "TimeOut", 0);
			
			// On a drop or timeout there is no reply, so the protocol is asked to unpack null with
			// length 0; a null answer still counts as a protocol error.
			int[] frameData = proto.UnPackFrame(null, 0);
			if (frameData == null)
				throw new Exception("协议组件错误,返回NULL");
			if (curBusNo == 0 || curAddress == 0)
				return;
			// 保存TimeOut状态
			
				NotifyDevice(curBusNo, curAddress, RecvResult.TimeOut, frameData);
			
		}
		 }catch(Exception ex){}
	}

	/**
	 * Looks up the pooled device for the bus and address and delivers the result to it, or to the
	 * controller when no device is pooled there. Exceptions are swallowed.
	 */
	private void NotifyDevice(int busNo, int address, RecvResult result,
			int[] frameData)
	{
	    try
	    {
		if( MContext.Instance().GetDebugTools().DebugEN() )
        {
            String info="";
            for (int i = 0; i < frameData.length; i++)
            {
                info+=Algorithm.IntToHexString(frameData[i])+" ";
            }
            MContext.Instance().GetDebugTools().Log(module, "RecvData", "frame:" + info, 0);
        }

		Device dev = MContext.Instance().GetDevPool().GetDev(busNo, address);
		MContext.Instance().GetDebugTools().Log(module, "NotifyDevice", "busNo:" + busNo
				+";address:"+address, 0);
	    // The flag is cleared before forwarding, so only the reply to this loop-card send reaches
	    // LoopCardInterHost; the device or controller below is notified as well.
	    if (loopCardInteraction)
	    {
	        loopCardInteraction=false;
            LoopCardInterHost.Instance().RecvData(busNo, address, result, frameData);
	    }
	    if(dev!=null)
        {
            dev.OnRecvFrame(result, frameData);
        }
        else
        {
            if(MContext.Instance().GetCTL()!=null)
                MContext.Instance().GetCTL().OnRecvFrame(busNo, address, result, frameData);
        }
	    } catch (Exception e) {
	    }

	}

}
