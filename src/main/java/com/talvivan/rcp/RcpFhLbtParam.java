/*
 * Groups seven int settings for timings, power level and modes.
 */
package com.talvivan.rcp;

public class RcpFhLbtParam {
	public int readtime;
	public int idletime;
	public int sensetime;
	public int powerlevel;
	public int fhmode;
	public int lbtmode;
	public int cwmode;
}
