/*
 * Works out where a removable SD card is mounted and reports storage sizes in bytes. The static
 * size helpers multiply StatFs block size by the total block count or by the available block
 * count, and give -1 when the directory is unavailable. getuSDPath prints build and storage
 * details. For brand "samsung"/"Samsung" or "lge" it then parses the text that
 * getSystem_SDMountPath reads from /system/etc/vold.fstab. When that parse yields null, or for
 * other brands, it takes a fixed path from getSD_usrMountPath, keyed on brand and model. The
 * parsers find a "dev_mount <label> " marker, keep the rest of that line and cut it at the first
 * space. No state is kept between calls.
 */
package com.talvivan.sd;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;

public class PhoneInfo {
	/**
	 * Returns null whenever canUseExternalMemory is false, so callers must check the result before
	 * using the File.
	 */
	public static File getExternalMemoryMoutedPath(){//获取外部存储的绝对路径
		if(canUseExternalMemory()){
			return Environment.getExternalStorageDirectory();
		}else{
			return null;
		}
	}
	/**
	 * Only the exact MEDIA_MOUNTED state counts; a read-only mount, a shared card or a removed
	 * card all give false.
	 */
	public static boolean canUseExternalMemory(){//判断外部存储是否可用
		String state = Environment.getExternalStorageState();
		if(state.equals(Environment.MEDIA_MOUNTED)){
			return true;
		}else{
			return false;
		}
	}
	/**
	 * Free bytes are block size times available blocks, e.g. 4096-byte blocks with 1000 free give
	 * 4096000; -1 means external storage is not mounted.
	 */
	public static long getExteranlMemoryAvailableSize(){//获取外部存储可用空间
		long size = -1;
		if(canUseExternalMemory()){
			File exmemPath = getExternalMemoryMoutedPath();
			if(exmemPath != null){
				StatFs fs = new StatFs(exmemPath.getPath());
				// Both counts are held as long before multiplying, so large volumes do not
				// overflow int arithmetic.
				long bkSize = fs.getBlockSize();
				long avaBlocks = fs.getAvailableBlocks();
				size = bkSize*avaBlocks;
			}
		}
		return size;
	}
	/**
	 * Works like the free-space helper but multiplies by the total block count; the result is -1
	 * when external storage is not mounted.
	 */
	public static long getExteranlMemorySize(){//获取外部存储总空间
		long size = -1;
		if(canUseExternalMemory()){
			File exmemPath = getExternalMemoryMoutedPath();
			if(exmemPath != null){
				StatFs fs = new StatFs(exmemPath.getPath());
				long bkSize = fs.getBlockSize();
				long bkCount = fs.getBlockCount();
				size = bkSize*bkCount;
			}
		}
		return size;
	}
	
	public static long getInternalMemoryAvailableSize(){//获取机身存储可用空间
		long size = -1;
		// Measures the data partition; unlike the external helpers there is no mount check, so -1
		// appears only if the directory is null.
		File internalMemPath = Environment.getDataDirectory();
		if(internalMemPath != null){
			StatFs fs = new StatFs(internalMemPath.getPath());
			long blockSize = fs.getBlockSize();
			long availableBlockSize = fs.getAvailableBlocks();
			size = blockSize*availableBlockSize;
		}
		return size;
	}
	public static long getInternalMemorySize(){//获取机身存储总空间
		long size = -1;
		File internalMemPath = Environment.getDataDirectory();
		if(internalMemPath != null){
			StatFs fs = new StatFs(internalMemPath.getPath());
			long bkSize = fs.getBlockSize();
			long bkCount = fs.getBlockCount();
			size = bkSize*bkCount;
		}
		return size;
	}
	/**
	 * Prints build fields to stdout, then the current external-storage state next to the storage
	 * state constants for comparison, then the external directory; getuSDPath calls it only for
	 * this output.
	 */
	public void GetPhoneInfo(){
		System.out.println("############################################################");
		System.out.println("====> phoneInfoMsg :: BOARD ="+ Build.BOARD);
		System.out.println("====> phoneInfoMsg :: BRAND = "+ Build.BRAND);
		System.out.println("====> phoneInfoMsg :: DEVICE = "+ Build.DEVICE);
		System.out.println("====> phoneInfoMsg :: FINGERPRINT = "+Build.FINGERPRINT);
		System.out.println("====> phoneInfoMsg :: HOST = "+Build.HOST);
		System.out.println("====> phoneInfoMsg :: ID = "+Build.ID);
		System.out.println("====> phoneInfoMsg :: MODEL = "+Build.MODEL);
		System.out.println("====> phoneInfoMsg :: PRODUCT = "+Build.PRODUCT);
		System.out.println("====> phoneInfoMsg :: TAGS = "+Build.TAGS);
		System.out.println("====> phoneInfoMsg :: TIME = "+Build.TIME);
		System.out.println("====> phoneInfoMsg :: TYPE = "+Build.TYPE);
		System.out.println("====> phoneInfoMsg :: USER = "+Build.USER);
		System.out.println("====> phoneInfoMsg :: FirmwareVer RELEASE = "+Build.VERSION.RELEASE);
		
		System.out.println("====> phoneInfoMsg :: getExternalStorageState= "+ Environment.getExternalStorageState());
		System.out.println("====> phoneInfoMsg :: MEDIA_BAD_REMOVAL= " + Environment.MEDIA_BAD_REMOVAL);
		System.out.println("====> phoneInfoMsg :: MEDIA_CHECKING= " + Environment.MEDIA_CHECKING);
		System.out.println("====> phoneInfoMsg :: MEDIA_MOUNTED= " + Environment.MEDIA_MOUNTED);
		System.out.println("====> phoneInfoMsg :: MEDIA_MOUNTED_READ_ONLY= " + Environment.MEDIA_MOUNTED_READ_ONLY);
		System.out.println("====> phoneInfoMsg :: MEDIA_NOFS= " + Environment.MEDIA_NOFS);
		System.out.println("====> phoneInfoMsg :: MEDIA_REMOVED= " + Environment.MEDIA_REMOVED);
		System.out.println("====> phoneInfoMsg :: MEDIA_SHARED= " + Environment.MEDIA_SHARED);
		System.out.println("====> phoneInfoMsg :: MEDIA_UNMOUNTABLE= " + Environment.MEDIA_UNMOUNTABLE);
		System.out.println("====> phoneInfoMsg :: MEDIA_UNMOUNTED= " + Environment.MEDIA_UNMOUNTED);
		System.out.println("====> phoneInfoMsg :: getExternalStorageDirectory= " + Environment.getExternalStorageDirectory());
		
		System.out.println("====> phoneInfoMsg :: Path= " + Environment.getExternalStorageDirectory().getAbsolutePath());
		System.out.println("====> phoneInfoMsg :: Path= " + Environment.getExternalStorageDirectory().getPath());
		System.out.println("############################################################");
	}
	/**
	 * Brand-specific fstab parsing is tried first; the hard-coded table in getSD_usrMountPath is
	 * used only when parsing returns null or the brand has no parser here.
	 */
	public String getuSDPath()
    {
		String path = null;
    	String mountpath = null;
    	String brand = null;
    	
    	GetPhoneInfo();
    	
    	// Brand matching is exact and case-sensitive: "samsung" and "Samsung" go to the Samsung
    	// parser and "lge" to the LGE parser, while e.g. "SAMSUNG" or "LGE" go straight to the
    	// fallback table.
    	brand = Build.BRAND;
    	
    	// 삼성폰 마출해서 적당히
    	if( brand.compareTo("samsung") == 0 || brand.compareTo("Samsung") == 0 )
    	{
    		mountpath = getSamSung_MountPath();
    	}
    	else if( brand.compareTo("lge") == 0  )
    	{
    		mountpath = getLGE_MountPath();
    		
    	}

    	// Null covers an unreadable fstab, a missing marker, a missing "auto" where one is
    	// required, or no space after the path.
    	if( mountpath != null )
    	{
    		path = mountpath;
    	}
    	else
    	{
    		path = getSD_usrMountPath();
    	}
    	
    	System.out.println("====> getuSDPath :: mount Path= " + path);
    	System.out.println("====> getuSDPath :: mount Path= " + path);
    	System.out.println("PHY] " + path + " - " + Environment.getExternalStorageDirectory().getPath());
    	
    	return path;
    }
	
	/**
	 * Returns a fixed path chosen first by brand and then, for Samsung, by model; it never returns
	 * null, because unlisted models and brands fall to a default.
	 */
	@SuppressLint("SdCardPath") 
	public String getSD_usrMountPath()
    {	
		String path = null;
    	String model = null;
    	String brand = null;
    	
		System.out.println("====> getuSDPath :: mount search error");

		model = Build.MODEL;
		brand = Build.BRAND;
		// 삼성폰 모델에 따른 분활
    	if( brand.compareTo("samsung") == 0 || brand.compareTo("Samsung") == 0 )
    	{
    		// 삼성폰의 경우에는 모델에 따라서 path를 설정해 줘야 한다.
    		if( 
    			model.compareTo("SHW-M110L")	 == 0 || model.compareTo("SHW-M110S")	  == 0
    		)
    		{
    			path = "/sdcard/external_sd";
    		}
    		else if( 
    			model.compareTo("SHV-E250L")	 == 0 || model.compareTo("SHV-E250S")	  == 0 
    		)
    		{
    			path = "/storage/extSdCard";
    		}
    		else if(
    			model.compareTo("SHV-E210L")	 == 0 || model.compareTo("SHV-E210S")	  == 0 ||
    			model.compareTo("SHW-M440S")	 == 0 
    		)
    		{
    			path = "/mnt/extSdCard";
    		}
    		else if(
    			model.compareTo("SHV-E300L")	 == 0 || model.compareTo("SHV-E300S")	  == 0 
    		)
    		{
    			path = "/storage/extSdCard";
    		}
    		else
    		{
    			// Unlisted Samsung models share the /sdcard/external_sd default with the M110
    			// pair.
    			path = "/sdcard/external_sd";
    		}
    	}
    	else if( brand.compareTo("lge") == 0  )
    	{
    		path = "mnt/sdcard/_ExternalSD";
    	}
    	else if( brand.compareTo("SKY") == 0  )
    	{
    		path = "mnt/sdcard/external_sd";
    	}
    	else if( brand.compareTo("skt_kr") == 0  )
    	{
    		path = "mnt/sdcard/ext_sd";
    	}
    	else
    	{
    		// Any brand not matched exactly above gets this default.
    		path = "/sdcard/sd";
    	}
    	
		return path;
    }
	
	/**
	 * Returns the whole of /system/etc/vold.fstab as one String, or null on any failure; the
	 * Samsung, LGE and SKY parsers all start from this text.
	 */
	public String getSystem_SDMountPath()
	{
		String sdCardPath = null;
		//try read ----------------------------------------------------------------------------------------//
        String systemPath= "/system/etc/vold.fstab";
        
        FileInputStream fi = null;
        
        
        int len=0;
        
        try{
        	
            fi = new FileInputStream(systemPath);
            // available() is taken as the file size; both buffers are sized once from it, so the
            // resulting text is exactly len characters long.
            len = fi.available();
            
            byte[] data_test = new byte[len];
            char[] cdata_test = new char[len];
            
            // Reading repeats into the same buffer until the stream reports no more data; the
            // String is then built from whatever the buffer holds.
            while((fi.read(data_test) > 0)) {
            	System.out.println("=============>> line = " + data_test);
            }

            for(int i=0;i<len;i++)
            {
            	// Each byte is cast straight to char, so ASCII text comes through unchanged, while
            	// bytes above 0x7F become chars in the 0xFF80 to 0xFFFF range through sign
            	// extension.
            	cdata_test[i] = (char)data_test[i];
            }
            
            sdCardPath = String.copyValueOf(cdata_test, 0, len);

            System.out.println(sdCardPath);
            
            fi.close();
        }catch(Exception e){
           Log.i("Read","=======>Mount Path Read Fail!!");
           // Any exception, including a missing file, gives null, which each parser passes on as
           // no path found.
           sdCardPath = null;
        }

	    return sdCardPath;
	}
	
	/**
	 * Parses the Samsung fstab text. A "dev_mount sdcard " line whose remainder contains "auto"
	 * yields its first token; otherwise the path comes from a "dev_mount sdcard1 " line. Example:
	 * "dev_mount sdcard /mnt/ext 9 auto" leaves the remainder "/mnt/ext 9 auto", with "auto" at
	 * index 11 and the first space at 8, so the result is "/mnt/ext".
	 */
	public String getSamSung_MountPath()
	{
		String systemStr	= null;
		String retStr		= null;
		String startStr1	= "dev_mount sdcard1 ";
		String startStr3	= "dev_mount sdcard ";
		String autoStr		= "auto";
		String endStr		= " ";
		String pathStr		= "";
		
		String tempStr		= null;
		int start_index		= 0;
		int auto_index		= 0;
		int end_index		= 0;
		
		System.out.println("=============>> SamSung Phone ===================== ");
		
		systemStr = getSystem_SDMountPath();
		if( systemStr == null )
		{
			return null;
		}

		//G3 : dev_mount sdcard
		start_index = systemStr.indexOf(startStr3) + startStr3.length();
		// indexOf returns -1 when the marker is absent, which leaves start_index below the marker
		// length.
		if( start_index >= startStr3.length() )
		{
			// Takes the text after the marker; the split on the next line trims it to the rest of
			// that one line.
			tempStr = systemStr.substring(start_index);
			
			// 줄 끝까지만 남긴다.
			tempStr = tempStr.split("\n", 2)[0];
			
			// A match at index 0 is not accepted, so "auto" must appear after the start of the
			// remainder.
			auto_index = tempStr.indexOf(autoStr);
			
			// G3 : auto가 있는 경우
			if( auto_index > 0)
			{
				// end_index > 0 rejects a remainder starting with a space, which would give an
				// empty path.
				end_index = tempStr.indexOf(endStr);
				if( end_index > 0 ){
					pathStr = tempStr.substring(0, end_index);
				}
				else
				{
					System.out.println("=============>> G3 after end index error!!");
					return null;
				}
				
			}
			// G1 : dev_mount sdcard1
			else
			{
				// Same -1 arithmetic as above: a missing sdcard1 marker leads to the else branch
				// below.
				start_index = systemStr.indexOf(startStr1) + startStr1.length();
				// This is reached only when a "dev_mount sdcard " line exists without "auto".
				// "dev_mount sdcard " is not a substring of "dev_mount sdcard1 ", so a file with
				// only a sdcard1 line returns null at the first check and never gets here.
				if( start_index >= startStr1.length())
				{
					// The search restarts over the whole file, so the sdcard1 line may come before
					// or after the sdcard line.
					tempStr = systemStr.substring(start_index);
					
					tempStr = tempStr.split("\n", 2)[0];
					
					end_index = tempStr.indexOf(endStr);
					
					if( end_index > 0 )
					{
						pathStr = tempStr.substring(0, end_index);
					}
					else
					{
						System.out.println("=============>> G1 end index error !!");
						return null;
					}
				}
				else
				{
					System.out.println("=============>> G1 start index error !!");
					return null;
				}
				
			}
			// 둘다 아닐 경우 :: 각각 에러 리턴들을 만들어준다,.
			
			
			System.out.println("=============>> str path ==="+pathStr);
			System.out.println("=============>> str path ==="+pathStr);
			
			
			// 여기까지온건 최소 성공은.... pathStr에 sdcard path를 넣었다는 것이다.... 
			retStr = pathStr;

			
		}
		else
		{
			System.out.println("=============>> G3 start index error !!");
			return null;
		}
		
		return retStr;
	}

	/**
	 * Runs the same scan as the Samsung parser but for the "dev_mount extsdcard " marker, with no
	 * second marker to fall back on: the line must contain "auto" after its start, or null is
	 * returned.
	 */
	public String getLGE_MountPath()
	{
		String systemStr	= null;
		String retStr		= null;
		String startStr3	= "dev_mount extsdcard ";
		String autoStr		= "auto";
		String endStr		= " ";
		String pathStr		= "";
		
		String tempStr		= null;
		int start_index		= 0;
		int auto_index		= 0;
		int end_index		= 0;
		
		System.out.println("=============>> LGE Phone ===================== ");
		
		systemStr = getSystem_SDMountPath();
		if( systemStr == null )
		{
			return null;
		}

		start_index = systemStr.indexOf(startStr3) + startStr3.length();
		if( start_index >= startStr3.length() )
		{
			tempStr = systemStr.substring(start_index);
			
			// 줄 끝까지만 남긴다.
			tempStr = tempStr.split("\n", 2)[0];
			
			auto_index = tempStr.indexOf(autoStr);
			
			if( auto_index > 0)
			{
				end_index = tempStr.indexOf(endStr);
				if( end_index > 0 ){
					pathStr = tempStr.substring(0, end_index);
				}
				else
				{
					System.out.println("=============>> optimous after end index error ================ ");
					return null;
				}
				
			}
			else
			{
				System.out.println("=============>> optimous auto index error ================ ");
				return null;
			}
			
			System.out.println("=============>> str path ==="+pathStr);
			System.out.println("=============>> str path ==="+pathStr);
			retStr = pathStr;
		}
		else
		{
			System.out.println("=============>> optimous start index error ================ ");
			return null;
		}
		
		return retStr;
	}
	
	/**
	 * Matches getLGE_MountPath step for step, marker and messages included, so both return the
	 * same result for the same fstab text; getuSDPath sends "SKY" brands to the fixed table
	 * instead.
	 */
	public String getSKY_MountPath()
	{
		String systemStr	= null;
		String retStr		= null;
		String startStr3	= "dev_mount extsdcard ";
		String autoStr		= "auto";
		String endStr		= " ";
		String pathStr		= "";
		
		String tempStr		= null;
		int start_index		= 0;
		int auto_index		= 0;
		int end_index		= 0;
		
		System.out.println("=============>> SKY Phone ===================== ");
		
		systemStr = getSystem_SDMountPath();
		if( systemStr == null )
		{
			return null;
		}

		start_index = systemStr.indexOf(startStr3) + startStr3.length();
		if( start_index >= startStr3.length() )
		{
			tempStr = systemStr.substring(start_index);
			
			tempStr = tempStr.split("\n", 2)[0];
			
			auto_index = tempStr.indexOf(autoStr);
			
			if( auto_index > 0)
			{
				end_index = tempStr.indexOf(endStr);
				if( end_index > 0 ){
					pathStr = tempStr.substring(0, end_index);
				}
				else
				{
					System.out.println("=============>> optimous after end index error ================ ");
					return null;
				}
				
			}
			else
			{
				System.out.println("=============>> optimous auto index error ================ ");
				return null;
			}
			
			System.out.println("=============>> str path ==="+pathStr);
			System.out.println("=============>> str path ==="+pathStr);
			retStr = pathStr;
		}
		else
		{
			System.out.println("=============>> optimous start index error ================ ");
			return null;
		}
		
		return retStr;
	}
}
//end of class
