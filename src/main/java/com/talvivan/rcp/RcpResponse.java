/*
 * Decodes reader reply frames and passes each payload to the event listeners that are set. The
 * listener from getOnBytesAvailableListener widens the bytes to ints, checks the CRC unless the
 * target is PR9000, logs the frame and then picks a parser by target. Both parsers read the code
 * from element 2, a big-endian payload length from elements 3 and 4, and the payload from element
 * 5 on. The PR9200 parser also keeps a history of battery readings between calls.
 */
package com.talvivan.rcp;

import android.util.Log;

import com.talvivan.common.OnBytesAvailableListener;
import com.talvivan.common.ReaderIo;

public class RcpResponse 
{
    /**
     * Picks the frame handling: PR9000 skips the CRC check and uses parse9000RxData, while PR9200
     * uses parse9200RxData.
     */
    public enum targetType 
    { 
    	PR9000, PR9200
    } 
    /**
     * Must not be null, because the listener switches on it and a null target would throw
     * NullPointerException on the first frame.
     */
    private targetType mTarget=null;
    
    final int ADC_ARRAY_LEN=10;
    /**
     * When slot 0 equals ADC_INIT (all bits set, so -1), the ten-reading history counts as empty;
     * masked readings of 0 to 255 never equal it.
     */
    final int ADC_INIT= 0xffffffff;
    int[] adcArray=new int[ADC_ARRAY_LEN];    
   
    public RcpResponse(targetType target)
    {
        mTarget = target;
        adcArray[0]=ADC_INIT;
    }
    
    /**
     * The transport must be given this listener for incoming frames to reach the parsers.
     */
    public OnBytesAvailableListener getOnBytesAvailableListener() 
    {
        return mListener;
    }
    
    /**
     * The PR9200 parser calls each non-null listener in turn; the PR9000 parser uses mRcpEvent
     * only.
     */
    public iRcpEvent 	mRcpEvent=null;
    public iRcpEvent2 	mRcpEvent2=null;
    /**
     * A bare null argument is ambiguous between these two overloads, so it needs a cast.
     */
    public void setRcpEvent(iRcpEvent o) {
		this.mRcpEvent = o;
	}
    public void setRcpEvent(iRcpEvent2 o) {
		this.mRcpEvent2 = o;
	}
    /**
     * Returns 2 PC bytes plus bits 7 to 3 of the first PC byte, taken times two. Example: 0x30 >>
     * 2 is 0x0C, so the result is 14. Masking with 0xff first turns a sign-extended negative back
     * into its byte value.
     */
    private int getPcEpcLength( int _pcmsb )
    {
    	int len = (((_pcmsb&0xff)>>2)&0xfe);
    	return 2 + len; // 2 is for PC length
    }
    /**
     * For each listed code, mRcpEvent gets the whole payload. mRcpEvent2 gets single fields for
     * some codes; for many others, including every unlisted code, it gets the generic
     * onSuccessReceived with the code so it can tell replies apart. Elements are sign-extended
     * bytes, so any element left unmasked can be negative.
     */
    public void parse9200RxData(int[] rcv) 
    {
        int payload_length= ((rcv[3]&0xff)<<8) | (rcv[4] & 0xff);    
        byte code = (byte)rcv[2];
        int[] dest = new int[payload_length];
        // A stated length that runs past the end of the frame throws IndexOutOfBoundsException; a
        // length of zero gives an empty payload.
        System.arraycopy(rcv, 5, dest, 0, payload_length);
        
        switch (code) 
        {             
            case RcpConst.RCP_CMD_GET_RD_INFO: 
            	if( mRcpEvent!=null )
            		mRcpEvent.onReaderInfoReceived(dest);
            	if( mRcpEvent2!=null )
            		mRcpEvent2.onReaderInfoReceived(dest);
            	break;
            	
            case RcpConst.RCP_CMD_GET_REGION:  	
            	if( mRcpEvent!=null )
            		mRcpEvent.onRegionReceived(dest);
            	// Only dest[0] is passed, and it is unmasked, so an empty payload throws here when
            	// mRcpEvent2 is set.
            	if( mRcpEvent2!=null )
            		mRcpEvent2.onRegionReceived( dest[0] );
            	break;
            	
            case RcpConst.RCP_CMD_CTL_RESET:
            	if( mRcpEvent!=null )
            		mRcpEvent.onResetReceived(dest);
            	if( mRcpEvent2!=null )
            		mRcpEvent2.onResetReceived();
            	break;
        	
            case RcpConst.RCP_CMD_GET_C_SEL_PARAM: 
            	if( mRcpEvent!=null )
            		mRcpEvent.onSelectParamReceived(dest);
            	if( mRcpEvent2!=null )
            		mRcpEvent2.onSelectParamReceived(dest);
            	break;

            case RcpConst.RCP_CMD_GET_C_QRY_PARAM: 
            	if( mRcpEvent!=null )
            		mRcpEvent.onQueryParamReceived(dest);
            	if( mRcpEvent2!=null )
            		mRcpEvent2.onQueryParamReceived(dest);  
            	break;

            case RcpConst.RCP_CMD_GET_CH:
            	if(mRcpEvent!=null)
            		mRcpEvent.onChannelReceived(dest);
            	if(mRcpEvent2!=null)
            		mRcpEvent2.onChannelReceived(dest[0], dest[1]);
            	break;
            	
            case RcpConst.RCP_CMD_GET_FH_LBT:
            	if(mRcpEvent!=null)
            		mRcpEvent.onFhLbtReceived(dest);
            	if(mRcpEvent2!=null)
            		mRcpEvent2.onFhLbtReceived(dest);
            	break;
            	
            // Plain acknowledgements; only mRcpEvent2 is told which command they answer.
            case RcpConst.RCP_CMD_LOCK_C:
            case RcpConst.RCP_CMD_UNTRACEABLE:
            case RcpConst.RCP_CMD_UNTRACEABLE_EX:
            case RcpConst.RCP_CMD_SET_BEEP:
            case RcpConst.RCP_CMD_SET_TX_PWR:
            case RcpConst.RCP_UPDATE_REGISTRY:
            case RcpConst.RCP_ERASE_REGISTRY:
            case RcpConst.RCP_CMD_SET_REGION:
            case RcpConst.RCP_CMD_SET_C_SEL_PARAM:
            case RcpConst.RCP_CMD_SET_C_QRY_PARAM:
            case RcpConst.RCP_CMD_SET_CH:
            case RcpConst.RCP_CMD_SET_FH_LBT:
            case RcpConst.RCP_CMD_CTL_CW:
            case RcpConst.RCP_CMD_SET_HOPPING_TBL:
            case RcpConst.RCP_CMD_SET_MODULATION:
            case RcpConst.RCP_CMD_SET_ANTICOL_MODE:
            case RcpConst.RCP_CMD_STOP_AUTO_READ_EX:
            case RcpConst.RCP_CMD_WRITE_C_DT:
            case RcpConst.RCP_CMD_BLOCKWRITE_C_DT:
            case RcpConst.RCP_CMD_BLOCKERASE_C_DT:
            case RcpConst.RCP_CMD_READSIGNATURE:
            case RcpConst.RCP_CMD_KILL_RECOM_C:
        		if(mRcpEvent!=null)
	                mRcpEvent.onSuccessReceived(dest);
        		if(mRcpEvent2!=null)
        			mRcpEvent2.onSuccessReceived( dest, code );
        		break;
				
            // In this case and the later ones that call onSuccessReceived, mRcpEvent2 has no
            // dedicated callback and must read dest by its code.
            case RcpConst.RCP_CMD_GET_HOPPING_TBL: 
        		if(mRcpEvent!=null)
	            	mRcpEvent.onHoppingTableReceived(dest);
        		if(mRcpEvent2!=null)
        			mRcpEvent2.onSuccessReceived( dest, code );
        		break;
        		
            case RcpConst.RCP_CMD_GET_MODULATION: 
        		if(mRcpEvent!=null)
            		mRcpEvent.onModulationParamReceived(dest);
	        	if(mRcpEvent2!=null)
	    			mRcpEvent2.onSuccessReceived( dest, code );
	        	break;
	        	
            case RcpConst.RCP_CMD_GET_ANTICOL_MODE:            	
        		if(mRcpEvent!=null)
            		mRcpEvent.onAnticolParamReceived(dest);
        		if(mRcpEvent2!=null)
        			mRcpEvent2.onSuccessReceived( dest, code );
        		break;

            case RcpConst.RCP_CMD_READ_C_UII: 
            	if(mRcpEvent!=null)
            		mRcpEvent.onTagReceived(dest);
            	if(mRcpEvent2!=null)
            		mRcpEvent2.onTagReceived( dest );
            	break; 
            	
            case RcpConst.RCP_CMD_READ_C_DT:
            	if(mRcpEvent!=null)
            		mRcpEvent.onTagMemoryReceived(dest);
            	if(mRcpEvent2!=null)
            		mRcpEvent2.onTagMemoryReceived( dest );
            	break;
            	
            case RcpConst.RCP_CMD_READ_C_DT_EX:
            	if(mRcpEvent!=null)
            		mRcpEvent.onTagMemoryLongReceived(dest);
            	if(mRcpEvent2!=null)
            		mRcpEvent2.onTagMemoryLongReceived( dest );
            	break;
            	
            case RcpConst.RCP_CMD_GET_SESSION:
            	if(mRcpEvent2!=null)
            		mRcpEvent2.onSessionReceived( dest[0] );
            	break;

            case RcpConst.RCP_CMD_GET_TX_PWR:
            	if( mRcpEvent!=null )
            		mRcpEvent.onTxPowerLevelReceived(dest);
            	if( mRcpEvent2!=null )
            		mRcpEvent2.onTxPowerLevelReceived( dest[0] );
        		break;
        		
            case RcpConst.RCP_CMD_GET_TEMPERATURE:
            	if( mRcpEvent!=null )
            		mRcpEvent.onTempReceived(dest);
        		if(mRcpEvent2!=null)
        			mRcpEvent2.onSuccessReceived( dest, code );
            	break;
            	
        	case RcpConst.RCP_CMD_GET_RSSI:
            	if( mRcpEvent!=null )
            		mRcpEvent.onRssiReceived(dest);
        		if(mRcpEvent2!=null)
        			mRcpEvent2.onSuccessReceived( dest, code );
            	break;
            	
            case RcpConst.RCP_GET_REGISTRY_ITEM: 
            	if( mRcpEvent!=null )
            		mRcpEvent.onRegistryItemReceived(dest);
        		if(mRcpEvent2!=null)
        			mRcpEvent2.onSuccessReceived( dest, code );
            	break;                
        		
        	case RcpConst.RCP_CMD_READ_C_UII_RSSI:
        		// the last four payload bytes hold the I/Q RSSI and I/Q gain
        		int rssi_i = dest[payload_length-4]&0xff;
        		int rssi_q = dest[payload_length-3]&0xff;
        		int gain_i = dest[payload_length-2]&0xff;
        		int gain_q = dest[payload_length-1]&0xff;

        		// Each channel's level is 20·log10(raw) minus its gain minus 63, which is then
        		// turned back into an amplitude. The two amplitudes add as a vector and go back to
        		// decibels, truncated toward zero. Example: raw 100 and gain 20 on both channels
        		// give -43 each; the sum adds about 3.01, so -39.99 becomes -39.
        		double rfin_i = 20*Math.log10(rssi_i) - gain_i - 33 - 30;
        		double rfin_q = 20*Math.log10(rssi_q) - gain_q - 33 - 30;
        				       
        		rfin_i = Math.pow(10, rfin_i / 20);
        		rfin_q = Math.pow(10, rfin_q / 20);
                // If both raw readings are 0, the logarithm is negative infinity and the int cast
                // gives Integer.MIN_VALUE.
                int rssi = (int)(20* Math.log10( Math.sqrt( Math.pow(rfin_i, 2) + Math.pow(rfin_q, 2) ) ) );
        		        
        		// Listeners get the payload without those four bytes; a payload of fewer than four
        		// throws at the first index read above.
        		int newDest[] = new int[ payload_length - 4 ];
        		System.arraycopy(dest, 0, newDest, 0, payload_length - 4 );

        		if( mRcpEvent!=null )
                	mRcpEvent.onTagWithRssiReceived(newDest, rssi );
        		if( mRcpEvent2!=null )
            		mRcpEvent2.onTagWithRssiReceived(newDest, rssi );
        		break;
        		
        	// mRcpEvent gets the unsplit payload. The payload must have at least one element,
        	// since dest[0] is printed first.
        	case RcpConst.RCP_CMD_READ_C_UII_TID:
        		System.out.println( "0. dest = " + dest[0] );
	        	if(mRcpEvent!=null)
            		mRcpEvent.onTagReceived(dest);
            	if(mRcpEvent2!=null)
            	{
            		System.out.println( "1. dest = " + dest[0] );
            		// With a single element, or with a derived length beyond the payload,
            		// mRcpEvent2 gets no call.
            		if( dest.length == 1 ) break;
            		
            		// split the payload into PC+EPC and TID
            		int len = getPcEpcLength(dest[0]);
            		if( len > dest.length ) break;
            		
            		// Example: 26 elements with dest[0] = 0x30 split into 14 PC+EPC elements and
            		// 12 TID elements.
            		int[] pcEpc = new int[len];
            		int[] tid   = new int[dest.length - len];
            		System.arraycopy(dest, 0, pcEpc, 0, pcEpc.length);
            		System.arraycopy(dest, pcEpc.length, tid, 0, tid.length);
            		
            		mRcpEvent2.onTagWithTidReceived( pcEpc, tid );
            	}
            	break;
            	
        	// Splits like the TID reply, except that the PC starts at element 3 and the first
        	// three elements are not passed to mRcpEvent2. Example: 29 elements with dest[3] =
        	// 0x30 give 14 PC+EPC elements and 12 TID elements.
        	case RcpConst.RCP_CMD_READ_C_EX2:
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
        		
        	case RcpConst.RCP_BATTERY_RES:
        	{
        		// moving average over the last readings, without the lowest and highest
        		int minLevel = 255;
        		int maxLevel = 0;
        		int sumLevel = 0;
        		
        		// The first reading seeds all ten slots, so the average starts at that value
        		// instead of being pulled down by zeros.
        		if(adcArray[0] == ADC_INIT)
        		{
        			for(int i=0; i<ADC_ARRAY_LEN; i++)
        				adcArray[i] = dest[0]&0xff;
        		}
        		
        		// Drops the oldest slot while summing the nine that are kept; the new reading then
        		// fills the last slot.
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
        		
        		// Ten values without the lowest and highest leave eight, so the shift divides by
        		// eight. Example: nine 200s and a new 120 give 1920 - 120 - 200 = 1600, and 1600
        		// >> 3 = 200.
        		sumLevel -= minLevel;
        		sumLevel -= maxLevel;
        		sumLevel >>= 3;
        		// Only dest[0] is replaced, and both listeners see the same array.
        		dest[0] = sumLevel&0xff;
        		
        		if( mRcpEvent!=null )
        			mRcpEvent.onAdcReceived( dest );
	        	if( mRcpEvent2!=null )
	        		mRcpEvent2.onBatteryStateReceived( dest );
        		break;
        	}
        		
        	// Both authenticate codes reach the same mRcpEvent callback; only mRcpEvent2 gets the
        	// code.
        	case RcpConst.RCP_CMD_AUTHENTICATE:
        		if( mRcpEvent!=null )
        			mRcpEvent.onAuthenticate(dest);	        	
	        	if( mRcpEvent2!=null )
		        	mRcpEvent2.onSuccessReceived( dest, code );
        		break;
        		
        	case RcpConst.RCP_CMD_AUTHENTICATE_EX:
        		if( mRcpEvent!=null )
        			mRcpEvent.onAuthenticate(dest);	        	
	        	if( mRcpEvent2!=null )
		        	mRcpEvent2.onSuccessReceived( dest, code );
        		break;
        		
        	case RcpConst.RCP_CMD_GET_BEEP:
        		if( mRcpEvent!=null )
        			mRcpEvent.onBeepStateReceived( dest );
	        	if( mRcpEvent2!=null )
		        	mRcpEvent2.onSuccessReceived( dest, code );
        		break;
        		
        	case RcpConst.RCP_CMD_FER_TEST:
        		if( mRcpEvent!=null )
        			mRcpEvent.onTestFerPacketReceived( dest );
	        	if( mRcpEvent2!=null )
		        	mRcpEvent2.onSuccessReceived( dest, code );
        		break;
        		
        	case RcpConst.COMMAND_FAIL:
        		if( mRcpEvent!=null )
        			mRcpEvent.onFailureReceived( dest );
	        	if( mRcpEvent2!=null )
		        	mRcpEvent2.onFailureReceived( dest );
        		break;
                    	            	
            // Unlisted codes reach only mRcpEvent2.
            default:
            	if(mRcpEvent2!=null)
	        		mRcpEvent2.onSuccessReceived( dest, code );
            	break;
        }        
    }

    /**
     * Uses the same header layout as the PR9200 parser, but no CRC is checked upstream. Some cases
     * pass arrays built here instead of the payload.
     */
    public void parse9000RxData(int[] rcv) 
    {
        int payload_length= ((rcv[3]&0xff)<<8) | (rcv[4] & 0xff);    
        byte code = (byte)rcv[2];
        int[] dest = new int[payload_length];
        System.arraycopy(rcv, 5, dest, 0, payload_length);
        // PR9000 replies are given to iRcpEvent alone
        if( mRcpEvent==null )
        	return;
        switch(code) 
        {              
            case RcpConst.RCP_CMD_GET_RD_INFO: 
            	mRcpEvent.onReaderInfoReceived(dest);
            	break;
            	
            case RcpConst.RCP_CMD_GET_REGION:  	
            	mRcpEvent.onRegionReceived(dest);
            	break;
        	
            case RcpConst.RCP_CMD_GET_C_SEL_PARAM: 
            	mRcpEvent.onSelectParamReceived(dest);
            	break;

            case RcpConst.RCP_CMD_GET_C_QRY_PARAM: 
                mRcpEvent.onQueryParamReceived(dest);
                break;
                
            case RcpConst.RCP_CMD_CTL_RESET_OBSOLETE: 
            	mRcpEvent.onResetReceived(dest);
            	// After the reset, mRcpEvent also gets a three-element ADC array with fixed values
            	// in slots 0 and 2.
            	dest = new int[3];
            	dest[0] = 90;
            	dest[2] = 100;
            	mRcpEvent.onAdcReceived(dest);
            	break;
                        
            // The payload is ignored; mRcpEvent gets a fixed array like the post-reset one, with 1
            // in slot 0.
            case BluetoothIo.CMD_BATTERY_LOW:
            	dest = new int[3];
            	dest[0] = 1;
             	dest[2] = 100;
    			mRcpEvent.onAdcReceived(dest);
           		break;
           		
            case RcpConst.RCP_CMD_READ_C_UII: 
            	// The last two payload elements are dropped. A payload under two elements gives a
            	// negative size and throws NegativeArraySizeException.
            	dest = new int[payload_length - 2];
            	System.arraycopy(rcv, 5, dest, 0, dest.length);
            	mRcpEvent.onTagReceived(dest);            	
            	break;
            	
            // Prints the payload as characters up to the first zero, then reports the full payload
            // as a reset.
            case BluetoothIo.CMD_CONNECT:
            {
            	System.out.println("");
            	StringBuilder s = new StringBuilder(payload_length);
                for(int i = 0; i < payload_length; i++)
                {
                	if(dest[i]==0) break;
                	s.append((char)dest[i]);
                }
                System.out.println(s.toString());
            	mRcpEvent.onResetReceived(dest);            	            	
            }
            break;          
            
            case RcpConst.COMMAND_FAIL: 
              	mRcpEvent.onFailureReceived(dest);
              	break;
            	
            // These acknowledgements all share onSuccessReceived, without the code.
            case RcpConst.RCP_CMD_SET_CH_OBSOLETE: 
            case RcpConst.RCP_CMD_CTL_CW_OBSOLETE: 
            case RcpConst.RCP_CMD_SET_TX_PWR: 
            case RcpConst.RCP_CMD_STRT_AUTO_READ: 
            case RcpConst.RCP_CMD_STOP_AUTO_READ:
            case RcpConst.RCP_CMD_SET_REGION:
            case RcpConst.RCP_CMD_SET_C_QRY_PARAM:
            case RcpConst.RCP_CMD_SET_C_SEL_PARAM:            	
            case RcpConst.RCP_CMD_SET_FH_LBT:            	
            	mRcpEvent.onSuccessReceived(dest);
            	break;
            	
            case RcpConst.RCP_CMD_GET_CH_OBSOLETE: 
            	mRcpEvent.onChannelReceived(dest);
            	break;
               
            // Unknown codes are only printed. The byte cast makes %02X show negatives in two's
            // complement, for example -1 as FF.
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
   
    /**
     * Treats each delivered array as one whole frame.
     */
    private OnBytesAvailableListener mListener = new OnBytesAvailableListener() 
    {
        @Override
        public void onBytesAvailable(byte[] rxData) 
        {
            int rcv[] = new int[rxData.length];
            
            for(int i = 0; i < rcv.length; i++) 
            {
                // Assigning a byte to an int sign-extends it, so 0x80 to 0xff become -128 to -1.
                rcv[i] = rxData[i];
            }
            // A failed CRC check drops the frame before it is logged or parsed.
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
            	// Logging errors are printed and do not stop parsing.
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
