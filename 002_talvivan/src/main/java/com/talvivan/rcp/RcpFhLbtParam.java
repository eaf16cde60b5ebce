package com.talvivan.rcp;

/**
 * LBT/CWパラメータ設定データクラス
 */
public class RcpFhLbtParam
{
	/** LBT/CWモード */
	public int cwmode;
	
	/** FHモード */
	public int fhmode;
	
	/** LBTモード */
	public int lbtmode;
	
	/** LBTレベル */
	public int lbtlevel;
	
	/** Carrier Sense Time */
	public int sensetime;
	
	/** Idle Time */
	public int idletime;
	
	/** リード時間 */
	public int readtime;

}
