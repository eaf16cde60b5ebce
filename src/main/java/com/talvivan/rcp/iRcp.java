/*
 * Declares the reader command set, grouped into system settings, basic settings, tag reads and
 * writes, miscellaneous commands, and calibration and test. Every method takes an RcpPacket first
 * and returns only a boolean. Any data the reader sends back therefore has to arrive another way,
 * such as the callbacks that RcpResponse drives.
 */
package com.talvivan.rcp;

public interface iRcp {

    // ===========================================================
    // Methods
    // ===========================================================
    // System Setting
    boolean setReaderPowerManagement(RcpPacket rcp, int mode);
    boolean getReaderInfo(RcpPacket rcp, int info);
    boolean getRegion(RcpPacket rcp);
    boolean setRegion(RcpPacket rcp, int region);
    boolean resetReader(RcpPacket rcp);
    
    // Basic Setting
    boolean getTypeCSelectParam( RcpPacket rcp );
    /**
     * The select parameter carries its mask length in bits, with the mask array already sized to
     * fit.
     */
    boolean setTypeCSelectParam( RcpPacket rcp, RcpTypeCSelect param );
    
    boolean getTypeCQueryParam( RcpPacket rcp );
    boolean setTypeCQueryParam( RcpPacket rcp, RcpTypeCQuery param );
    
    boolean getCurrChannel( RcpPacket rcp );
    boolean setCurrChannel( RcpPacket rcp, RcpChannelInfo param );
    
    boolean getSession( RcpPacket rcp );
    boolean setSession( RcpPacket rcp, int session );
    
    boolean getFhLbtParam(RcpPacket rcp);
    boolean setFhLbtParam(RcpPacket rcp, RcpFhLbtParam param);
    
    boolean getOutputPowerLevel(RcpPacket rcp);
    boolean setOutputPowerLevel(RcpPacket rcp, byte powerLevel);
    
    boolean setRfCw(RcpPacket rcp, int OnOff);
    
    // Read/Write Data Tag
    boolean ReadTypeCUserData( RcpPacket rcp, RcpTypeCTag param );
    boolean readFromTagMemory( RcpPacket rcp, RcpTypeCTag param );
	boolean getFreqHoppingTable(RcpPacket rcp);
	/**
	 * The read start variants share maxTags, maxTime and repeatCycle; startReadTagsEx2 adds three
	 * option values.
	 */
	boolean startReadTags(RcpPacket rcp, int maxTags, int maxTime, int repeatCycle);
	boolean startReadTagsWithRssi(RcpPacket rcp, int maxTags, int maxTime, int repeatCycle);
	boolean startReadTagsWithTid(RcpPacket rcp, int maxTags, int maxTime, int repeatCycle);
	boolean startReadTagsEx2(RcpPacket rcp, int maxTags, int maxTime, int repeatCycle, int option1, int option2, int option3);
	boolean stopReadTags(RcpPacket rcp);
	/**
	 * These tag memory operations take an RcpTypeCTag, whose data buffer holds four bytes per
	 * data_length unit.
	 */
	boolean writeToTagMemory( RcpPacket rcp, RcpTypeCTag param );
	boolean blockwriteToTagMemory( RcpPacket rcp, RcpTypeCTag param );
	boolean blockeraseTagMemory( RcpPacket rcp, RcpTypeCTag param );
	boolean killTag( RcpPacket rcp, RcpTypeCTag param );
	boolean lockTagMemory( RcpPacket rcp, RcpTypeCTag param );
	boolean getTemperature(RcpPacket rcp);
	boolean getRssi(RcpPacket rcp);
	boolean scanRssi(RcpPacket rcp);
	boolean updateRegistry(RcpPacket rcp, int address);
	boolean eraseRegistry(RcpPacket rcp, int address);
	boolean getRegistry(RcpPacket rcp, int address);
	boolean getOutputPowerTable(RcpPacket rcp);
	
	// Etc
	boolean nativeRcp(RcpPacket rcp, byte[] native_rcp);
	/**
	 * Both authentication methods take the same key and answer arrays. They differ in their
	 * boolean flag, named challenge in one and ESI in the other.
	 */
	boolean authentication(RcpPacket rcp, boolean challenge, byte[] key, byte[] answer);
	boolean authenticationEx(RcpPacket rcp, boolean ESI, byte[] key, byte[] answer);
	/**
	 * The untraceable pair share one signature: label and hide3 byte arrays plus five single-byte
	 * options.
	 */
	boolean untraceable(RcpPacket rcp, byte[] label, byte[] hide3, byte option1, byte option2, byte option3, byte option4, byte option5);
	boolean untraceableEx(RcpPacket rcp, byte[] label, byte[] hide3, byte option1, byte option2, byte option3, byte option4, byte option5);
	boolean readSignature(RcpPacket rcp, byte[] key, byte[] challenge, byte option1, byte option2);
	
	//CAL and TEST
	boolean getBeep(RcpPacket rcp);
	boolean testReader(RcpPacket rcp, int testMode);
	boolean setBeep(RcpPacket rcp, boolean beepMode);
	boolean calGpAdc(RcpPacket rcp, int channel, int delay);
	boolean FERtest(RcpPacket rcp);
	boolean loopBackTest(RcpPacket rcp);
	boolean waveTest(RcpPacket rcp, int mode);
	
	/**
	 * These two also take an RcpTypeCTag instead of separate parameters.
	 */
	boolean readLongTag(RcpPacket rcp, RcpTypeCTag tag);
	boolean genericTransport(RcpPacket rcp, RcpTypeCTag tag);
}
