package com.talvivan.rcp;

import android.util.Log;

import com.talvivan.common.OnBytesAvailableListener;
import com.talvivan.common.ReaderIo;

public class RcpResponse 
{
    public enum targetType 
    { 
    	PR9000, PR9200
    } 
    private targetType mTarget=null;
    
    final int ADC_ARRAY_LEN=10;
    final int ADC_INIT= 0xffffffff;
    int[] adcArray=new int[ADC_ARRAY_LEN];    
   
    public RcpResponse(targetType target)
    {
        mTarget = target;
        adcArray[0]=ADC_INIT;
    }
    
    public OnBytesAvailableListener getOnBytesAvailableListener() 
    {
        return mListener;
    }
    
    public iRcpEvent 	mRcpEvent=null;
    public iRcpEvent2 	mRcpEvent2=null;
    public void setRcpEvent(iRcpEvent o) {
		this.mRcpEvent = o;
	}
    public void setRcpEvent(iRcpEvent2 o) {
		this.mRcpEvent2 = o;
	}
    private int getPcEpcLength( int _pcmsb )
    {
    	int len = (((_pcmsb&0xff)>>2)&0xfe);
    	return 2 + len; // 2 is for PC length
    }
    public void parse9200RxData(int[] rcv) 
    {
        int paylord_length= (int)((rcv[3]&0xff)<<8) | (int)(rcv[4] & 0xff);    
        byte code = (byte)rcv[2];
        int[] dest = new int[paylord_length];
        System.arraycopy(rcv, 5, dest, 0, paylord_length);
        
        switch (code) 
        {             
            case (byte)0x03: 
            	if( mRcpEvent!=null )
            		mRcpEvent.onReaderInfoReceived(dest);
            	if( mRcpEvent2!=null )
            		mRcpEvent2.onReaderInfoReceived(dest);
            	break;
            	
            case (byte)0x06:  	
            	if( mRcpEvent!=null )
            		mRcpEvent.onRegionReceived(dest);
            	if( mRcpEvent2!=null )
            		mRcpEvent2.onRegionReceived( dest[0] );
            	break;
            	
            case (byte)0x08:
            	if( mRcpEvent!=null )
            		mRcpEvent.onResetReceived(dest);
            	if( mRcpEvent2!=null )
            		mRcpEvent2.onResetReceived();
            	break;
        	
            case (byte)0x0B: 
            	if( mRcpEvent!=null )
            		mRcpEvent.onSelectParamReceived(dest);
            	if( mRcpEvent2!=null )
            		mRcpEvent2.onSelectParamReceived(dest);
            	break;

            case (byte)0x0D: 
            	if( mRcpEvent!=null )
            		mRcpEvent.onQueryParamReceived(dest);
            	if( mRcpEvent2!=null )
            		mRcpEvent2.onQueryParamReceived(dest);  
            	break;

            case (byte)0x11:
            	if(mRcpEvent!=null)
            		mRcpEvent.onChannelReceived(dest);
            	if(mRcpEvent2!=null)
            		mRcpEvent2.onChannelReceived(dest[0], dest[1]);
            	break;
            	
            case (byte)0x13:
            	if(mRcpEvent!=null)
            		mRcpEvent.onFhLbtReceived(dest);
            	if(mRcpEvent2!=null)
            		mRcpEvent2.onFhLbtReceived(dest);
            	break;
            	
            case (byte)0x82:
            case (byte)0x85:
            case (byte)0x87:
            case (byte)0xAB:
            case (byte)0xB2:
            case (byte)0xD2:
            case (byte)0xD3:
            case (byte)0x07:
            case (byte)0x0C:
            case (byte)0x0E:
            case (byte)0x12:
            case (byte)0x14:
            case (byte)0x17:
            case (byte)0x31:
            case (byte)0x33:
            case (byte)0x35:
            case (byte)0x37:
            case (byte)0x46:
            case (byte)0x47:
            case (byte)0x48:
            case (byte)0x58:
            case (byte)0x65:
        		if(mRcpEvent!=null)
	                mRcpEvent.onSuccessReceived(dest);
        		if(mRcpEvent2!=null)
        			mRcpEvent2.onSuccessReceived( dest, code );
        		break;
				
            case (byte)0x30: 
        		if(mRcpEvent!=null)
	            	mRcpEvent.onHoppingTableReceived(dest);
        		if(mRcpEvent2!=null)
        			mRcpEvent2.onSuccessReceived( dest, code );
        		break;
        		
            case (byte)0x32: 
        		if(mRcpEvent!=null)
            		mRcpEvent.onModulationParamReceived(dest);
	        	if(mRcpEvent2!=null)
	    			mRcpEvent2.onSuccessReceived( dest, code );
	        	break;
	        	
            case (byte)0x34:            	
        		if(mRcpEvent!=null)
            		mRcpEvent.onAnticolParamReceived(dest);
        		if(mRcpEvent2!=null)
        			mRcpEvent2.onSuccessReceived( dest, code );
        		break;

            case (byte)0x22: 
            	if(mRcpEvent!=null)
            		mRcpEvent.onTagReceived(dest);
            	if(mRcpEvent2!=null)
            		mRcpEvent2.onTagReceived( dest );
            	break; 
            	
            case (byte)0x29:
            	if(mRcpEvent!=null)
            		mRcpEvent.onTagMemoryReceived(dest);
            	if(mRcpEvent2!=null)
            		mRcpEvent2.onTagMemoryReceived( dest );
            	break;
            	
            case (byte)0x2A:
            	if(mRcpEvent!=null)
            		mRcpEvent.onTagMemoryLongReceived(dest);
            	if(mRcpEvent2!=null)
            		mRcpEvent2.onTagMemoryLongReceived( dest );
            	break;
            	
            case (byte)0x2E:
            	if(mRcpEvent2!=null)
            		mRcpEvent2.onSessionReceived( dest[0] );
            	break;

            case (byte)0xB3:
            	if( mRcpEvent!=null )
            		mRcpEvent.onTxPowerLevelReceived(dest);
            	if( mRcpEvent2!=null )
            		mRcpEvent2.onTxPowerLevelReceived( dest[0] );
        		break;
        		
            case (byte)0xB7:
            	if( mRcpEvent!=null )
            		mRcpEvent.onTempReceived(dest);
        		if(mRcpEvent2!=null)
        			mRcpEvent2.onSuccessReceived( dest, code );
            	break;
            	
        	case (byte)0xC5:
            	if( mRcpEvent!=null )
            		mRcpEvent.onRssiReceived(dest);
        		if(mRcpEvent2!=null)
        			mRcpEvent2.onSuccessReceived( dest, code );
            	break;
            	
            case (byte)0xD4: 
            	if( mRcpEvent!=null )
            		mRcpEvent.onRegistryItemReceived(dest);
        		if(mRcpEvent2!=null)
        			mRcpEvent2.onSuccessReceived( dest, code );
            	break;                
        		
        	case (byte)0x23:
        		// the last four payload bytes hold the I/Q RSSI and I/Q gain
        		int rssi_i = dest[paylord_length-4]&0xff;
        		int rssi_q = dest[paylord_length-3]&0xff;
        		int gain_i = dest[paylord_length-2]&0xff;
        		int gain_q = dest[paylord_length-1]&0xff;

        		double rfin_i = 20*Math.log10(rssi_i) - gain_i - 33 - 30;
        		double rfin_q = 20*Math.log10(rssi_q) - gain_q - 33 - 30;
        				       
        		rfin_i = Math.pow(10, rfin_i / 20);
        		rfin_q = Math.pow(10, rfin_q / 20);
                int rssi = (int)(20* Math.log10( Math.sqrt( Math.pow(rfin_i, 2) + Math.pow(rfin_q, 2) ) ) );
        		        
        		int newDest[] = new int[ paylord_length - 4 ];
        		System.arraycopy(dest, 0, newDest, 0, paylord_length - 4 );

        		if( mRcpEvent!=null )
                	mRcpEvent.onTagWithRssiReceived(newDest, rssi );
        		if( mRcpEvent2!=null )
            		mRcpEvent2.onTagWithRssiReceived(newDest, rssi );
        		break;
        		
        	case (byte)0x25:
        		System.out.println( "0. dest = " + dest[0] );
	        	if(mRcpEvent!=null)
            		mRcpEvent.onTagReceived(dest);
            	if(mRcpEvent2!=null)
            	{
            		System.out.println( "1. dest = " + dest[0] );
            		if( dest.length == 1 ) break;
            		
            		// split the payload into PC+EPC and TID
            		int len = getPcEpcLength(dest[0]);
            		if( len > dest.length ) break;
            		
            		int[] pcEpc = new int[len];
            		int[] tid   = new int[dest.length - len];
            		System.arraycopy(dest, 0, pcEpc, 0, pcEpc.length);
            		System.arraycopy(dest, pcEpc.length, tid, 0, tid.length);
            		
            		mRcpEvent2.onTagWithTidReceived( pcEpc, tid );
            	}
            	break;
            	
        	case (byte)0x26:
            	if(mRcpEvent!=null)
            		mRcpEvent.onTagReceived(dest);
            	if(mRcpEvent2!=null)
            	{
            		System.out.println( "1. dest = " + dest[0] );
            		if( dest.length <= 3) break;
            		int offset = 3;

            		int len = getPcEpcLength(dest[offset]);
            		if( len > dest.length - offset ) break;
            		
            		int[] pcEpc = new int[len];
            		int[] tid   = new int[dest.length - len - offset];
            		System.arraycopy(dest, offset, pcEpc, 0, pcEpc.length);
            		System.arraycopy(dest, offset + pcEpc.length, tid, 0, tid.length);
            		
            		mRcpEvent2.onTagWithTidReceived( pcEpc, tid );
            	}
        		break;
        		
        	case (byte)0xDD:
        	{
        		// moving average over the last readings, without the lowest and highest
        		int minLevel = 255;
        		int maxLevel = 0;
        		int sumLevel = 0;
        		
        		if(adcArray[0] == ADC_INIT)
        		{
        			for(int i=0; i<ADC_ARRAY_LEN; i++)
        				adcArray[i] = dest[0]&0xff;
        		}
        		
        		for(int i=0; i<ADC_ARRAY_LEN-1; i++)
        		{
        			adcArray[i] = adcArray[i+1];
        			sumLevel += adcArray[i];
        		}
        		adcArray[ADC_ARRAY_LEN-1] = dest[0]&0xff;
        		sumLevel += dest[0]&0xff;
        		
        		for(int i=0; i<ADC_ARRAY_LEN; i++)
        		{
        			if(minLevel > adcArray[i])
        				minLevel = adcArray[i];
        			if(maxLevel < adcArray[i])
        				maxLevel = adcArray[i];
        		}
        		
        		sumLevel -= minLevel;
        		sumLevel -= maxLevel;
        		sumLevel >>= 3;
        		dest[0] = sumLevel&0xff;
        		
        		if( mRcpEvent!=null )
        			mRcpEvent.onAdcReceived( dest );
	        	if( mRcpEvent2!=null )
	        		mRcpEvent2.onBatteryStateReceived( dest );
        		break;
        	}
        		
        	case (byte)0x84:
        		if( mRcpEvent!=null )
        			mRcpEvent.onAuthenticate(dest);	        	
	        	if( mRcpEvent2!=null )
		        	mRcpEvent2.onSuccessReceived( dest, code );
        		break;
        		
        	case (byte)0x86:
        		if( mRcpEvent!=null )
        			mRcpEvent.onAuthenticate(dest);	        	
	        	if( mRcpEvent2!=null )
		        	mRcpEvent2.onSuccessReceived( dest, code );
        		break;
        		
        	case (byte)0xAA:
        		if( mRcpEvent!=null )
        			mRcpEvent.onBeepStateReceived( dest );
	        	if( mRcpEvent2!=null )
		        	mRcpEvent2.onSuccessReceived( dest, code );
        		break;
        		
        	case (byte)0xAD:
        		if( mRcpEvent!=null )
        			mRcpEvent.onTestFerPacketReceived( dest );
	        	if( mRcpEvent2!=null )
		        	mRcpEvent2.onSuccessReceived( dest, code );
        		break;
        		
        	case (byte)0xFF:
        		if( mRcpEvent!=null )
        			mRcpEvent.onFailureReceived( dest );
	        	if( mRcpEvent2!=null )
		        	mRcpEvent2.onFailureReceived( dest );
        		break;
                    	            	
            default:
            	if(mRcpEvent2!=null)
	        		mRcpEvent2.onSuccessReceived( dest, code );
            	break;
        }        
    }

    public void parse9000RxData(int[] rcv) 
    {
        int paylord_length= (int)((rcv[3]&0xff)<<8) | (int)(rcv[4] & 0xff);    
        byte code = (byte)rcv[2];
        int[] dest = new int[paylord_length];
        System.arraycopy(rcv, 5, dest, 0, paylord_length);
        // PR9000 replies are given to iRcpEvent alone
        if( mRcpEvent==null )
        	return;
        switch(code) 
        {              
            case (byte)0x03: 
            	mRcpEvent.onReaderInfoReceived(dest);
            	break;
            	
            case (byte)0x06:  	
            	mRcpEvent.onRegionReceived(dest);
            	break;
        	
            case (byte)0x0B: 
            	mRcpEvent.onSelectParamReceived(dest);
            	break;

            case (byte)0x0D: 
                mRcpEvent.onQueryParamReceived(dest);
                break;
                
            case (byte)0x01: 
            	mRcpEvent.onResetReceived(dest);
            	dest = new int[3];
            	dest[0] = 90;
            	dest[2] = 100;
            	mRcpEvent.onAdcReceived(dest);
            	break;
                        
            case (byte)0xEC:
            	dest = new int[3];
            	dest[0] = 1;
             	dest[2] = 100;
    			mRcpEvent.onAdcReceived(dest);
           		break;
           		
            case (byte)0x22: 
            	dest = new int[paylord_length - 2];
            	System.arraycopy(rcv, 5, dest, 0, dest.length);
            	mRcpEvent.onTagReceived(dest);            	
            	break;
            	
            case (byte)0xE9:
            {
            	System.out.println("");
            	StringBuilder s = new StringBuilder(paylord_length);
                for(int i = 0; i < paylord_length; i++)
                {
                	if(dest[i]==0) break;
                	s.append((char)dest[i]);
                }
                System.out.println(s.toString());
            	mRcpEvent.onResetReceived(dest);            	            	
            }
            break;          
            
            case (byte)0xFF: 
              	mRcpEvent.onFailureReceived(dest);
              	break;
            	
            case (byte)0xAB: 
            case (byte)0xB0: 
            case (byte)0xB2: 
            case (byte)0x27: 
            case (byte)0x28:
            case (byte)0x07:
            case (byte)0x0E:
            case (byte)0x0C:            	
            case (byte)0x14:            	
            	mRcpEvent.onSuccessReceived(dest);
            	break;
            	
            case (byte)0xAA: 
            	mRcpEvent.onChannelReceived(dest);
            	break;
               
            default:
            	System.out.println("");
            	System.out.printf("Unknown Command: ");
            	for(int i = 0; i < rcv.length; i++)
            	{
            		System.out.printf("%02X ", (byte)rcv[i]);
            	}
	        	System.out.println("");
    		    break;
        }     
    }
   
    private OnBytesAvailableListener mListener = new OnBytesAvailableListener() 
    {
        @Override
        public void onBytesAvailable(byte[] rxData) 
        {
            int rcv[] = new int[rxData.length];
            
            for(int i = 0; i < rcv.length; i++) 
            {
            	byte temp = Byte.valueOf(rxData[i]);
                rcv[i] = temp;
            }
            if (mTarget != targetType.PR9000)
            {
	            if(!RcpLib.Chk_CRC(rcv))
	            {
	            	Log.i("RCPRsp", "crc_error");
	            	return;
	            }
            }
            
            try
            {
            	ReaderIo.log_write( ReaderIo.logType.RSP,  rxData);
            } 
            catch (Exception e) 
            {
				e.printStackTrace();
			}

            switch (mTarget) 
            {
				case PR9000:
					parse9000RxData(rcv);
					 break;
					 
				case PR9200:
				default: 
					parse9200RxData(rcv);
					 break;
            }           
        }
    };    

}
