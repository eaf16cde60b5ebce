/*
 * Exposes a static, process-wide API for a tag reader. init picks one of three transports, a
 * matching packet builder and a response parser, and wires the transport's incoming bytes into
 * that parser. Each command method fills a packet through the builder and sends it; the reader's
 * reply is not returned but arrives later through the parser, which reports to the registered
 * iRcpEvent. The same class also acts as a BroadcastReceiver, so an instance the app registers
 * turns headset-plug and Bluetooth intents into audio and Bluetooth callbacks and drives Bluetooth
 * discovery and connection. All state is static, so open or init must run before any command, and
 * a Bluetooth listener reaches BluetoothIo only if setBluetoothEvent is called after init has
 * selected BLUETOOTH.
 */
package com.talvivan.rcp;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talvivan.common.ReaderIo;

/**
 * Extends BroadcastReceiver only to receive intents; the reader API itself is static, so every
 * instance, including one the system creates, shares the fields below.
 */
public class RcpApi extends BroadcastReceiver {
	private final static boolean D = true;	

	//----------------------------------------------------------------------------------
	// the user must select the correct I/O
	//----------------------------------------------------------------------------------
	public enum ioType {AUDIO, SD, BLUETOOTH};
	//----------------------------------------------------------------------------------

	private static RcpResponse rcpResponse = null;
	/**
	 * Kept so that init can hand it to each newly built RcpResponse; without it, a listener set
	 * before init would never reach the parser.
	 */
	private static iRcpEvent mRcpEvent = null;
	/**
	 * Passed to AudioIo only in its constructor during init, so a change after init reaches
	 * AudioIo only on the next init or open; onReceive reads this field directly for plug
	 * callbacks.
	 */
	private static iAudioEvent mAudioEvent = null;
	/**
	 * onReceive reads this field directly for discovery, pairing and disconnect callbacks,
	 * whatever BluetoothIo itself holds.
	 */
	private static iBluetoothEvent mBluetoothEvent = null;
	
	/**
	 * Defaults to AUDIO, so open() without a prior open(type) or init uses the audio transport.
	 */
	private static ioType mIoType = ioType.AUDIO;	
	/**
	 * Packet builder: Rcp9200 for AUDIO and SD, Rcp9000 for BLUETOOTH. It stays null until init
	 * runs, so any command called before that throws NullPointerException.
	 */
	private static iRcp mIRcp = null;
	
	/**
	 * Counts discovery restarts after a scan finished without a target address; reset to 0 on
	 * success and after giving up.
	 */
	private static int mDiscoveryCount = 0;
	
	/**
	 * A public no-argument constructor lets the system instantiate this class when it is declared
	 * as a receiver in the manifest.
	 */
	public RcpApi(){}
	
	/**
	 * Set true only after readerIo.open returns without throwing, and false only after close
	 * returns. open(type) reads it to decide whether the old transport must be closed first.
	 */
	public static boolean isOpen = false;
	
	//----------------------------------------------------------------------------------
	// Log
	//----------------------------------------------------------------------------------
	public static void startLog(String path) throws Exception{ ReaderIo.log_start(path); }	
	public static void stopLog() throws Exception{ ReaderIo.log_stop(); }
	
	//----------------------------------------------------------------------------------
	// I/O & Event
	//----------------------------------------------------------------------------------
	public static void init(ioType io){
		// Stored first, because onReceive and setBluetoothEvent dispatch on this value and must
		// see the new transport.
		mIoType = io;
		if( mIoType == ioType.AUDIO ){
			// Each branch builds a fresh parser, which drops any earlier parser and its event
			// link; the next line restores the link from the stored field.
			rcpResponse = new RcpResponse(RcpResponse.targetType.PR9200);
			rcpResponse.setRcpEvent(mRcpEvent);
			
			mIRcp = new Rcp9200();
			// AudioIo receives the audio listener only here, at construction.
			readerIo = new AudioIo(mAudioEvent);
			// Routes received bytes into the parser; without this call, replies would never reach
			// iRcpEvent.
			readerIo.setOnBytesAvailableListener(rcpResponse.getOnBytesAvailableListener());
		
		}else if( mIoType == ioType.SD ){
			// SD uses the same parser target and builder as AUDIO and differs only in transport.
			rcpResponse = new RcpResponse(RcpResponse.targetType.PR9200);
			rcpResponse.setRcpEvent(mRcpEvent);
			
			mIRcp = new Rcp9200();
			readerIo = new SdIo();
			readerIo.setOnBytesAvailableListener(rcpResponse.getOnBytesAvailableListener());
			
		}else if( mIoType == ioType.BLUETOOTH ){
			// Bluetooth pairs the PR9000 parser target with the Rcp9000 builder, so parsed replies
			// match the packets that were built.
			rcpResponse = new RcpResponse(RcpResponse.targetType.PR9000);
			rcpResponse.setRcpEvent(mRcpEvent);
			
			mIRcp = new Rcp9000();
			// BluetoothIo is built without the Bluetooth listener; setBluetoothEvent attaches it
			// afterwards.
			readerIo = new BluetoothIo();
			readerIo.setOnBytesAvailableListener(rcpResponse.getOnBytesAvailableListener());
		}
	}	
	/**
	 * If init has already run, the live parser is updated at once; otherwise the value is only
	 * stored and applied by the next init.
	 */
	public static void setRcpEvent(iRcpEvent e){ mRcpEvent = e; if( rcpResponse != null ) rcpResponse.setRcpEvent(mRcpEvent); }
	public static void setAudioEvent(iAudioEvent e){ mAudioEvent = e; }
	/**
	 * The listener is stored for onReceive in every case, but it is forwarded to the transport
	 * only when BLUETOOTH is the current type.
	 */
	public static void setBluetoothEvent(iBluetoothEvent e){ 
		mBluetoothEvent = e;
		// When BLUETOOTH is selected, init has built readerIo as a BluetoothIo, which this cast
		// relies on.
		if( mIoType == ioType.BLUETOOTH )
			((BluetoothIo) readerIo).setBluetoothEvent(mBluetoothEvent); 
	}	
	/**
	 * The transport that every command sends through; it is replaced on each init, and commands
	 * and onReceive read it at call time.
	 */
	public static ReaderIo readerIo = null;
	
	//----------------------------------------------------------------------------------
	// Reader Api
	//----------------------------------------------------------------------------------
	public static void open(ioType type) throws Exception { if( isOpen && type != mIoType ) close(); init(type); readerIo.open(); isOpen = true; }
	/**
	 * Rebuilds all objects for the current type and opens the new transport without closing any
	 * earlier one.
	 */
	public static void open() throws Exception { init(mIoType); readerIo.open(); isOpen = true; }
	/**
	 * If readerIo.close throws, isOpen stays true.
	 */
	public static void close() throws Exception { readerIo.close(); isOpen = false; }	
	
	//----------------------------------------------------------------------------------
	// RCP Functions 
	//----------------------------------------------------------------------------------
	public static boolean setReaderPowerManagement(int sleepmode) throws RcpException {
		RcpPacket rcpPacket = RcpPacket.getInstance();
		if( mIRcp.setReaderPowerManagement(rcpPacket, sleepmode) == false )
			return false;
		
		// Only the first packet_len bytes of the buffer are sent. The catch rethrows unchanged, so
		// an RcpException from TransmitData reaches the caller.
		try{ readerIo.TransmitData(rcpPacket.packet, rcpPacket.packet_len);	}
		catch(RcpException exception){ throw exception; }	
		return true;	
	}
	
	public static boolean getReaderInfo(int info) throws RcpException {
		RcpPacket rcpPacket = RcpPacket.getInstance();
		// info is passed unchanged; the builder alone decides whether it can be encoded, and false
		// means nothing was sent.
		if( mIRcp.getReaderInfo(rcpPacket, info) == false )
			return false;
		
		try{ readerIo.TransmitData(rcpPacket.packet, rcpPacket.packet_len);	}
		catch(RcpException exception){ throw exception; }	
		return true;	
	}
	
	public static boolean getRegion() throws RcpException {
		RcpPacket rcpPacket = RcpPacket.getInstance();
		if( mIRcp.getRegion(rcpPacket) == false )
			return false;
		
		try{ readerIo.TransmitData(rcpPacket.packet, rcpPacket.packet_len);	}
		catch(RcpException exception){ throw exception; }	
		return true;	
	}
	
	/**
	 * The region code is forwarded as given; the new setting is confirmed only through the
	 * reader's reply event.
	 */
	public static boolean setRegion(int code) throws RcpException {
		RcpPacket rcpPacket = RcpPacket.getInstance();
		if( mIRcp.setRegion(rcpPacket, code) == false )
			return false;
		
		try{ readerIo.TransmitData(rcpPacket.packet, rcpPacket.packet_len);	}
		catch(RcpException exception){ throw exception; }	
		return true;	
	}
	
	public static boolean resetReader() throws RcpException {
		RcpPacket rcpPacket = RcpPacket.getInstance();
		if( mIRcp.resetReader(rcpPacket) == false )
			return false;
		
		try{ readerIo.TransmitData(rcpPacket.packet, rcpPacket.packet_len);	}
		catch(RcpException exception){ throw exception; }	
		return true;	
	}
	
	public static boolean getTypeCSelectParam() throws RcpException {
		RcpPacket rcpPacket = RcpPacket.getInstance();
		if( mIRcp.getTypeCSelectParam(rcpPacket) == false )
			return false;
		
		try{ readerIo.TransmitData(rcpPacket.packet, rcpPacket.packet_len);	}
		catch(RcpException exception){ throw exception; }	
		return true;	
	}
	
	/**
	 * The select settings are encoded from the RcpTypeCSelect object by the builder; the matching
	 * getter requests the current values from the reader.
	 */
	public static boolean setTypeCSelectParam(RcpTypeCSelect select) throws RcpException {
		RcpPacket rcpPacket = RcpPacket.getInstance();
		if( mIRcp.setTypeCSelectParam(rcpPacket, select) == false )
			return false;
		
		try{ readerIo.TransmitData(rcpPacket.packet, rcpPacket.packet_len);	}
		catch(RcpException exception){ throw exception; }	
		return true;	
	}
	
	public static boolean getTypeCQueryParam() throws RcpException {
		RcpPacket rcpPacket = RcpPacket.getInstance();
		if( mIRcp.getTypeCQueryParam(rcpPacket) == false )
			return false;
		
		try{ readerIo.TransmitData(rcpPacket.packet, rcpPacket.packet_len);	}
		catch(RcpException exception){ throw exception; }	
		return true;	
	}
	
	public static boolean setTypeCQueryParam(RcpTypeCQuery query) throws RcpException {
		RcpPacket rcpPacket = RcpPacket.getInstance();
		if( mIRcp.setTypeCQueryParam(rcpPacket, query) == false )
			return false;
		
		try{ readerIo.TransmitData(rcpPacket.packet, rcpPacket.packet_len);	}
		catch(RcpException exception){ throw exception; }	
		return true;	
	}
	
	public static boolean getCurrChannel() throws RcpException {
		RcpPacket rcpPacket = RcpPacket.getInstance();
		if( mIRcp.getCurrChannel(rcpPacket) == false )
			return false;
		
		try{ readerIo.TransmitData(rcpPacket.packet, rcpPacket.packet_len);	}
		catch(RcpException exception){ throw exception; }	
		return true;	
	}
	
	public static boolean getFhLbtParam() throws RcpException {
		RcpPacket rcpPacket = RcpPacket.getInstance();
		if( mIRcp.getFhLbtParam(rcpPacket) == false )
			return false;
		
		try{ readerIo.TransmitData(rcpPacket.packet, rcpPacket.packet_len);	}
		catch(RcpException exception){ throw exception; }	
		return true;	
	}
	
	/**
	 * The builder encodes the RcpFhLbtParam fields; a refusal returns false before anything is
	 * transmitted.
	 */
	public static boolean setFhLbtParam(RcpFhLbtParam param) throws RcpException {
		RcpPacket rcpPacket = RcpPacket.getInstance();
		if( mIRcp.setFhLbtParam(rcpPacket, param) == false )
			return false;
		
		try{ readerIo.TransmitData(rcpPacket.packet, rcpPacket.packet_len);	}
		catch(RcpException exception){ throw exception; }	
		return true;	
	}
	
	public static boolean getOutputPowerLevel() throws RcpException {
		RcpPacket rcpPacket = RcpPacket.getInstance();
		if( mIRcp.getOutputPowerLevel(rcpPacket) == false )
			return false;
		
		try{ readerIo.TransmitData(rcpPacket.packet, rcpPacket.packet_len);	}
		catch(RcpException exception){ throw exception; }	
		return true;	
	}
	
	/**
	 * The level is a byte and is forwarded as it is; what range the reader accepts is left to the
	 * builder and the reader.
	 */
	public static boolean setOutputPowerLevel(byte level) throws RcpException {
		RcpPacket rcpPacket = RcpPacket.getInstance();
		if( mIRcp.setOutputPowerLevel(rcpPacket, level) == false )
			return false;
		
		try{ readerIo.TransmitData(rcpPacket.packet, rcpPacket.packet_len);	}
		catch(RcpException exception){ throw exception; }	
		return true;	
	}
	
	/**
	 * The RcpTypeCTag object carries what the builder needs for the read; the data read comes back
	 * through iRcpEvent, not through this return value.
	 */
	public static boolean ReadTypeCUserData(RcpTypeCTag tag) throws RcpException {
		RcpPacket rcpPacket = RcpPacket.getInstance();
		if( mIRcp.ReadTypeCUserData(rcpPacket, tag) == false )
			return false;
		
		try{ readerIo.TransmitData(rcpPacket.packet, rcpPacket.packet_len);	}
		catch(RcpException exception){ throw exception; }	
		return true;	
	}
	
	public static boolean readFromTagMemory(RcpTypeCTag tag) throws RcpException {
		RcpPacket rcpPacket = RcpPacket.getInstance();
		if( mIRcp.readFromTagMemory(rcpPacket, tag) == false )
			return false;
		
		try{ readerIo.TransmitData(rcpPacket.packet, rcpPacket.packet_len);	}
		catch(RcpException exception){ throw exception; }	
		return true;	
	}
	
	public static boolean getFreqHoppingTable() throws RcpException {
		RcpPacket rcpPacket = RcpPacket.getInstance();
		if( mIRcp.getFreqHoppingTable(rcpPacket) == false )
			return false;
		
		try{ readerIo.TransmitData(rcpPacket.packet, rcpPacket.packet_len);	}
		catch(RcpException exception){ throw exception; }	
		return true;	
	}
	
	/**
	 * The three limits are passed unchanged; tag reports then arrive through the parser as they
	 * come, and stopReadTags sends the matching stop command.
	 */
	public static boolean startReadTags(int max_tags, int max_time, int repeat_cycle) throws RcpException {
		RcpPacket rcpPacket = RcpPacket.getInstance();
		if( mIRcp.startReadTags(rcpPacket, max_tags, max_time, repeat_cycle) == false )
			return false;
		
		try{ readerIo.TransmitData(rcpPacket.packet, rcpPacket.packet_len);	}
		catch(RcpException exception){ throw exception; }	
		return true;	
	}	

	/**
	 * Same limits as startReadTags, but the builder encodes the RSSI variant of the read command.
	 */
	public static boolean startReadTagsWithRssi(int max_tags, int max_time, int repeat_cycle) throws RcpException {
		RcpPacket rcpPacket = RcpPacket.getInstance();
		if( mIRcp.startReadTagsWithRssi(rcpPacket, max_tags, max_time, repeat_cycle) == false )
			return false;
		
		try{ readerIo.TransmitData(rcpPacket.packet, rcpPacket.packet_len);	}
		catch(RcpException exception){ throw exception; }	
		return true;	
	}	
	
	public static boolean startReadTagsWithTid(int max_tags, int max_time, int repeat_cycle) throws RcpException {
		RcpPacket rcpPacket = RcpPacket.getInstance();
		// Uses the builder's extended read with the fixed values 0xA0, 0 and 0 ahead of the
		// caller's three limits.
		if( mIRcp.startReadTagsEx2(rcpPacket, 0xA0, 0, 0, max_tags, max_time, repeat_cycle) == false )
			return false;
		
		try{ readerIo.TransmitData(rcpPacket.packet, rcpPacket.packet_len);	}
		catch(RcpException exception){ throw exception; }	
		return true;	
	}	
	
	/**
	 * Builds and sends the stop command regardless of whether a read is running; only the builder
	 * can refuse it.
	 */
	public static boolean stopReadTags() throws RcpException {
		RcpPacket rcpPacket = RcpPacket.getInstance();
		if( mIRcp.stopReadTags(rcpPacket) == false )
			return false;
		
		try{ readerIo.TransmitData(rcpPacket.packet, rcpPacket.packet_len);	}
		catch(RcpException exception){ throw exception; }	
		return true;	
	}	
	
	/**
	 * Each of the tag write, erase, kill and lock methods takes its target and data from the
	 * RcpTypeCTag, and the outcome is reported by the reader's reply.
	 */
	public static boolean writeToTagMemory(RcpTypeCTag tag) throws RcpException {
		RcpPacket rcpPacket = RcpPacket.getInstance();
		if( mIRcp.writeToTagMemory(rcpPacket, tag) == false )
			return false;
		
		try{ readerIo.TransmitData(rcpPacket.packet, rcpPacket.packet_len);	}
		catch(RcpException exception){ throw exception; }	
		return true;	
	}
	
	public static boolean blockwriteToTagMemory(RcpTypeCTag tag) throws RcpException {
		RcpPacket rcpPacket = RcpPacket.getInstance();
		if( mIRcp.blockwriteToTagMemory(rcpPacket, tag) == false )
			return false;
		
		try{ readerIo.TransmitData(rcpPacket.packet, rcpPacket.packet_len);	}
		catch(RcpException exception){ throw exception; }	
		return true;	
	}
	
	public static boolean blockeraseTagMemory(RcpTypeCTag tag) throws RcpException {
		RcpPacket rcpPacket = RcpPacket.getInstance();
		if( mIRcp.blockeraseTagMemory(rcpPacket, tag) == false )
			return false;
		
		try{ readerIo.TransmitData(rcpPacket.packet, rcpPacket.packet_len);	}
		catch(RcpException exception){ throw exception; }	
		return true;	
	}
	
	public static boolean killTag(RcpTypeCTag tag) throws RcpException {
		RcpPacket rcpPacket = RcpPacket.getInstance();
		if( mIRcp.killTag(rcpPacket, tag) == false )
			return false;
		
		try{ readerIo.TransmitData(rcpPacket.packet, rcpPacket.packet_len);	}
		catch(RcpException exception){ throw exception; }	
		return true;	
	}	

	public static boolean lockTagMemory(RcpTypeCTag tag) throws RcpException {
		RcpPacket rcpPacket = RcpPacket.getInstance();
		if( mIRcp.lockTagMemory(rcpPacket, tag) == false )
			return false;
		
		try{ readerIo.TransmitData(rcpPacket.packet, rcpPacket.packet_len);	}
		catch(RcpException exception){ throw exception; }	
		return true;	
	}	
	
	public static boolean getTemperature() throws RcpException {
		RcpPacket rcpPacket = RcpPacket.getInstance();
		if( mIRcp.getTemperature(rcpPacket) == false )
			return false;
		
		try{ readerIo.TransmitData(rcpPacket.packet, rcpPacket.packet_len);	}
		catch(RcpException exception){ throw exception; }	
		return true;	
	}		
	
	public static boolean getRssi() throws RcpException {
		RcpPacket rcpPacket = RcpPacket.getInstance();
		if( mIRcp.getRssi(rcpPacket) == false )
			return false;
		
		try{ readerIo.TransmitData(rcpPacket.packet, rcpPacket.packet_len);	}
		catch(RcpException exception){ throw exception; }	
		return true;	
	}	
	
	/**
	 * addr is forwarded as given; the registry value comes back through the reply event.
	 */
	public static boolean getRegistry(int addr) throws RcpException {
		RcpPacket rcpPacket = RcpPacket.getInstance();
		if( mIRcp.getRegistry(rcpPacket, addr) == false )
			return false;
		
		try{ readerIo.TransmitData(rcpPacket.packet, rcpPacket.packet_len);	}
		catch(RcpException exception){ throw exception; }	
		return true;	
	}
	
	public static boolean genericTransport(RcpTypeCTag tag) throws RcpException {
		RcpPacket rcpPacket = RcpPacket.getInstance();
		if( mIRcp.genericTransport(rcpPacket, tag) == false )
			return false;
		
		try{ readerIo.TransmitData(rcpPacket.packet, rcpPacket.packet_len);	}
		catch(RcpException exception){ throw exception; }	
		return true;	
	}
	
	/**
	 * The caller's raw command bytes are handed to the builder, which decides how they are packed
	 * into the packet.
	 */
	public static boolean nativeRcp(byte[] cmd) throws RcpException {	
		RcpPacket rcpPacket = RcpPacket.getInstance();
		if( mIRcp.nativeRcp(rcpPacket, cmd) == false )
			return false;
		
		try{ readerIo.TransmitData(rcpPacket.packet, rcpPacket.packet_len);	}
		catch(RcpException exception){ throw exception; }	
		return true;
	}
	
	/**
	 * itemLevel, ich and tag are forwarded unchanged to the builder.
	 */
	public static boolean authentication(boolean itemLevel, byte[] ich, byte[] tag) throws RcpException{
		RcpPacket rcpPacket = RcpPacket.getInstance();
		if( mIRcp.authentication(rcpPacket, itemLevel, ich, tag) == false )
			return false;
		
		try{ readerIo.TransmitData(rcpPacket.packet, rcpPacket.packet_len);	}
		catch(RcpException exception){ throw exception; }	
		return true;	
	}
	
	/**
	 * Unlike every other command, this one is an instance method, reached through an RcpApi
	 * instance such as the one an app registers as a receiver.
	 */
	public boolean untraceable(byte[] password, byte[] tag, byte uflag, byte epc, byte tid, byte user, byte range) throws RcpException{
		RcpPacket rcpPacket = RcpPacket.getInstance();
		// All seven caller arguments are forwarded unchanged; this method reads the same static
		// builder and transport as the static commands.
		if( mIRcp.untraceable(rcpPacket, password, tag, uflag, epc, tid, user, range) == false )
			return false;
		
		try{ readerIo.TransmitData(rcpPacket.packet, rcpPacket.packet_len);	}
		catch(RcpException exception){ throw exception; }	
		return true;	
	}
	
	public static boolean getBeep() throws RcpException {
		RcpPacket rcpPacket = RcpPacket.getInstance();
		if( mIRcp.getBeep(rcpPacket) == false )
			return false;
		
		try{ readerIo.TransmitData(rcpPacket.packet, rcpPacket.packet_len);	}
		catch(RcpException exception){ throw exception; }	
		return true;	
	}
	
	/**
	 * The flag is forwarded as given; getBeep asks the reader for the current setting.
	 */
	public static boolean setBeep(boolean set) throws RcpException {
		RcpPacket rcpPacket = RcpPacket.getInstance();
		if( mIRcp.setBeep(rcpPacket, set) == false )
			return false;
		
		try{ readerIo.TransmitData(rcpPacket.packet, rcpPacket.packet_len);	}
		catch(RcpException exception){ throw exception; }	
		return true;	
	}
	
	/**
	 * FERtest, loopBackTest and waveTest build test commands with the same send-and-return shape
	 * as the others; results arrive through the reply event.
	 */
	public static boolean FERtest() throws RcpException {
		RcpPacket rcpPacket = RcpPacket.getInstance();
		if( mIRcp.FERtest(rcpPacket) == false )
			return false;
		
		try{ readerIo.TransmitData(rcpPacket.packet, rcpPacket.packet_len);	}
		catch(RcpException exception){ throw exception; }	
		return true;	
	}
	
	public static boolean loopBackTest() throws RcpException {
		RcpPacket rcpPacket = RcpPacket.getInstance();
		if( mIRcp.loopBackTest(rcpPacket) == false )
			return false;
		
		try{ readerIo.TransmitData(rcpPacket.packet, rcpPacket.packet_len);	}
		catch(RcpException exception){ throw exception; }	
		return true;	
	}
	
	/**
	 * index is passed unchanged to the builder.
	 */
	public static boolean waveTest(int index) throws RcpException {
		RcpPacket rcpPacket = RcpPacket.getInstance();
		if( mIRcp.waveTest(rcpPacket, index) == false )
			return false;
		
		try{ readerIo.TransmitData(rcpPacket.packet, rcpPacket.packet_len);	}
		catch(RcpException exception){ throw exception; }	
		return true;	
	}
	
	/**
	 * Builds the long-read variant from the RcpTypeCTag; the data read arrives through iRcpEvent.
	 */
	public static boolean readLongTag(RcpTypeCTag tag) throws RcpException {
		RcpPacket rcpPacket = RcpPacket.getInstance();
		if( mIRcp.readLongTag(rcpPacket, tag) == false )
			return false;
		
		try{ readerIo.TransmitData(rcpPacket.packet, rcpPacket.packet_len);	}
		catch(RcpException exception){ throw exception; }	
		return true;	
	}

	
	//----------------------------------------------------------------------------------
	// broadcast
	//----------------------------------------------------------------------------------
	public void onReceive(Context context, Intent intent) {
		// Prints every received intent to standard output before dispatch.
		System.out.println(intent.toString());
		String action = intent.getAction();		
	
		// Dispatch depends on the transport init selected: AUDIO handles only headset plug,
		// BLUETOOTH handles Bluetooth actions, and SD ignores every intent.
		if( mIoType == ioType.AUDIO ){
			if( action.equalsIgnoreCase(android.media.AudioManager.ACTION_HEADSET_PLUG) )
				actionHeadsetPlug(context, intent);
			
		}else if( mIoType == ioType.BLUETOOTH ){
			// Relies on init having built readerIo as a BluetoothIo whenever BLUETOOTH is the
			// current type.
			BluetoothIo io = (BluetoothIo)readerIo;
			// Without the Bluetooth API object, every Bluetooth intent is dropped and no callback
			// fires.
			if( io.getBluetoothApi() == null )
				return;
						
			//----------------------------------------------------------------------
			// BluetoothDevice.ACTION_FOUND (Broadcast Action: A remote device has been discovered.)
			// 	Always contains the extra field BluetoothDevice.EXTRA_DEVICE.
			// BluetoothAdapter.ACTION_DISCOVERY_FINISHED (Broadcast Action: The local Bluetooth adapter has finished the device discovery process.)
			// BluetoothAdapter.ACTION_SCAN_MODE_CHANGED (Broadcast Action: The Bluetooth adapter scan mode has changed) 
			// BluetoothDevice.ACTION_ACL_DISCONNECTED (Broadcast Action: A remote device has been disconnected from us.)
			// BluetoothAdapter.ACTION_DISCOVERY_STARTED (Broadcast Action: The local Bluetooth adapter has started the remote device discovery process.)
			// BluetoothDevice.ACTION_BOND_STATE_CHANGED (Intent used to broadcast the change in bond state of the remote device.)
			// BluetoothDevice.ACTION_CLASS_CHANGED (Broadcast Action: The Bluetooth class of a remote device has changed.)
			// BluetoothDevice.ACTION_NAME_CHANGED (Broadcast Action: The friendly name of a remote device has been retrieved for the first time, or changed since the last retrieval) 
			// BluetoothAdapter.ACTION_REQUEST_ENABLE (Activity Action: Show a system activity that allows the user to turn on Bluetooth) 
			// BluetoothAdapter.ACTION_LOCAL_NAME_CHANGED (Broadcast Action: The local Bluetooth adapter has changed its friendly Bluetooth name.)
			// BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE (Activity Action: Show a system activity that allows the user to enable global discoverability for the bluetooth device)
			// BluetoothAdapter.ACTION_STATE_CHANGED (Broadcast Action: The state of the local Bluetooth adapter has been changed.) 
			// BluetoothDevice.ACTION_ACL_CONNECTED (Broadcast Action: A remote device has been connected to us.)
			// BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED (Broadcast Action: Indicates a low level (ACL) disconnection request from a remote device.)
			//----------------------------------------------------------------------
			if( action.equalsIgnoreCase(BluetoothAdapter.ACTION_DISCOVERY_STARTED) ){
				// Reports only that discovery started; connecting happens after it finishes.
				if( mBluetoothEvent != null ) mBluetoothEvent.onDiscovering();
				
			}else if( action.equalsIgnoreCase(BluetoothAdapter.ACTION_DISCOVERY_FINISHED) ){
				// The target address is recorded by the ACTION_FOUND branch below; a finished scan
				// with an address moves on to connect.
				String address = io.getBluetoothApi().getTargetAddress();
				if( address != null ){
					// Resetting here gives the next failed discovery its full set of retries.
					mDiscoveryCount = 0;
					if( mBluetoothEvent != null ) mBluetoothEvent.onDiscoveredAndConnecting();
					io.getBluetoothApi().connect(address);
				}
				else{
					// retry discovery up to 3 times before reporting not found
					if( mDiscoveryCount < 3 ){ io.getBluetoothApi().startDiscovery(); mDiscoveryCount++; }
					else{ 
						// Retry trace: the first failed finish sees count 0 and restarts, and
						// counts 1 and 2 restart again, so the fourth failed finish, with count 3,
						// lands here, resets to 0 and reports not found.
						mDiscoveryCount = 0;
						if( mBluetoothEvent != null ) mBluetoothEvent.onDiscoveredAndNotFound(); 
					}
				}
				
			}else if( action.equalsIgnoreCase(BluetoothDevice.ACTION_ACL_CONNECTED) ){
				
			}else if( action.equalsIgnoreCase(BluetoothDevice.ACTION_ACL_DISCONNECTED) ){
				// Reports any ACL disconnect to the listener, without checking which device
				// disconnected.
				if( mBluetoothEvent != null ) mBluetoothEvent.onDisconnected();
					
			}else if( action.equalsIgnoreCase(BluetoothDevice.ACTION_BOND_STATE_CHANGED) ){
				// A missing extra yields -1, which, like BOND_BONDED, falls to the default case
				// and fires no callback.
				int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
				System.out.println("EXTRA_BOND_STATE : " + state);
				switch(state){
				// The callbacks onNotFaired and onFairing are used as named.
				case BluetoothDevice.BOND_NONE: if( mBluetoothEvent != null ) mBluetoothEvent.onNotFaired(); break;
				case BluetoothDevice.BOND_BONDING: if( mBluetoothEvent != null )mBluetoothEvent.onFairing(); break;
				default: break;
				}
				
			}else if( action.equalsIgnoreCase(BluetoothDevice.ACTION_FOUND) ){
				// A null result leaves discovery running, so later ACTION_FOUND intents are still
				// checked.
				String address = io.getBluetoothApi().getDiscoveredAddress(intent);
				if( address != null ){
					// Discovery is stopped and the address stored; the ACTION_DISCOVERY_FINISHED
					// branch above then reads this address and connects to it.
					io.getBluetoothApi().stopDiscovery();
					io.getBluetoothApi().setTargetAddress(address);
				}
				
			}else if( action.equalsIgnoreCase(BluetoothAdapter.ACTION_LOCAL_NAME_CHANGED) ){
				
			}else if( action.equalsIgnoreCase(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE) ){
				
			}else if( action.equalsIgnoreCase(BluetoothAdapter.ACTION_REQUEST_ENABLE) ){
				
			}else if( action.equalsIgnoreCase(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED) ){
				
			}else if( action.equalsIgnoreCase(BluetoothAdapter.ACTION_STATE_CHANGED) ){
				
			}else if( action.equalsIgnoreCase(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED) ){
				
			}else if( action.equalsIgnoreCase(BluetoothDevice.ACTION_CLASS_CHANGED) ){
				
			}else if( action.equalsIgnoreCase(BluetoothDevice.ACTION_NAME_CHANGED) ){
			
			}
		}
	}
	
	
	
	//----------------------------------------------------------------------------------
	// for audio
	//----------------------------------------------------------------------------------
	public void actionHeadsetPlug(Context context, Intent intent){
		// 0 일때 Headset off
		// 1 일때  Headset On
		if( intent.hasExtra("state") ){
			// The state extra is read twice with default 0; values other than 0 and 1 fire no
			// callback.
			if( intent.getIntExtra("state", 0) == 0 ){
				if( mAudioEvent != null ) mAudioEvent.onPlugged(false);
				
			}else if( intent.getIntExtra("state", 0) == 1 ){
				// onPlugged(true) reports plug-in; both calls go to mAudioEvent only when a
				// listener is set.
				if( mAudioEvent != null ) mAudioEvent.onPlugged(true);	
			}
		}
	}		
}
