/*
 * Drives an RFID reader over an audio-jack, SD or Bluetooth link, and also acts as an Android
 * broadcast receiver for headset-plug and Bluetooth events. open picks the link type through init,
 * which builds a matching response parser, packet builder and ReaderIo. init then routes the IO's
 * incoming bytes into the parser, so replies reach the registered iRcpEvent listeners
 * asynchronously. Each command method fills the shared RcpPacket through the current builder,
 * sends it over the current IO, and returns only whether building and sending worked. open must
 * run first, and five configuration commands also need submitPassword to have accepted the
 * password.
 */
package com.talvivan.rcp;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.talvivan.common.ReaderIo;

/**
 * All session state lives in one instance reached through getInstance. The private constructor
 * stops code outside this class from making a second one with new.
 */
public class RcpApi2 extends BroadcastReceiver {
	private final boolean 		D = true;
	/**
	 * Created when the class loads, so every caller of getInstance shares the same listeners, open
	 * flag, password flag and link.
	 */
	private final static RcpApi2 mInstance = new RcpApi2();
	/**
	 * Response parser built by init. It receives the bytes that readerIo delivers and holds both
	 * event listeners, so it is where command replies turn into events.
	 */
	private RcpResponse 	m_RcpResponse = null;
	/**
	 * Both listener fields are kept here, not only on the parser, so that init can attach them
	 * again to each new parser it builds.
	 */
	private iRcpEvent 		mRcpEvent = null;
	private iRcpEvent2		mRcpEvent2 = null;
	/**
	 * Handed to AudioIo only when init constructs it. It is also told the current plug state
	 * whenever a listener is registered or the headset broadcast arrives.
	 */
	private iAudioEvent 	mAudioEvent = null;
	/**
	 * Read directly by onReceive for the discovery, bonding and disconnect callbacks, and
	 * forwarded to a BluetoothIo that already exists.
	 */
	private iBluetoothEvent mBluetoothEvent = null;
	/**
	 * Current link type. It is null until the first init, and init compares against it to decide
	 * whether to rebuild the parser, builder and IO.
	 */
	private ioType			mIoType = null;
	/**
	 * Packet builder for the current link, null until init runs with a non-null type. Command
	 * methods call it outside their try block, so calling one before open throws a
	 * NullPointerException instead of returning false.
	 */
	private iRcp 			mIRcp = null;
	/**
	 * Counts how many times discovery has been restarted because it ended without a target
	 * address. It is reset when a target is found or when the search gives up.
	 */
	private int				mDiscoveryCount = 0;
	/**
	 * submitPassword compares against this value with a case-sensitive equals.
	 */
	private final String 	mPassword = "0925";
	/**
	 * Checked by setRegion, setChannel, setRfCw, updateRegistry and eraseRegistry. It stays set
	 * until a later submitPassword call fails.
	 */
	private boolean			isPasswordValidated = false;
	/**
	 * Becomes true only when readerIo.open returns without throwing. It becomes false only when
	 * readerIo.close in close returns without throwing.
	 */
	private boolean			isOpen = false;
	/**
	 * Current link. It is null until the first init with a type, and replaced with a new object
	 * whenever the type changes.
	 */
	private ReaderIo 		readerIo = null;
	/**
	 * Last headset state taken from the plug broadcast. It starts false and is replayed to each
	 * newly registered audio listener.
	 */
	private boolean			mPlugged = false;

	/**
	 * AUDIO and SD both pick the PR9200 parser with the Rcp9200 builder. BLUETOOTH picks the
	 * PR9000 parser with the Rcp9000 builder.
	 */
	public static enum ioType{
		AUDIO,
		SD,
		BLUETOOTH,
	}

	private RcpApi2(){
	}

	public static RcpApi2 getInstance()
	{
		return mInstance;
	}

	/**
	 * Returns null before the first open with a type. A reference kept from here still points at
	 * the old link after a type change, because init builds a new object.
	 */
	public ReaderIo getIo()
	{
		return readerIo;
	}

	/**
	 * Each branch builds the parser first, because the IO's bytes-available listener is taken from
	 * that parser.
	 */
	private void init(ioType io)
	{
		// Rebuild the response parser, protocol and IO only when the IO type changes
		if(mIoType != io)
		{
			// mIoType starts null, so init(null) changes nothing and leaves readerIo null, and
			// open then fails inside its try and returns false. Opening again with the same type
			// reuses the existing readerIo and parser instead of building new ones. A link of
			// another type that is open is closed first.
			if(isOpen) close();
			mIoType = io;
			if(mIoType == ioType.AUDIO)
			{
				// AudioIo gets mAudioEvent as it is at this moment. A listener registered later
				// through setOnAudioEventListener is stored in the field but never passed to an
				// AudioIo that already exists.
				m_RcpResponse = new RcpResponse(RcpResponse.targetType.PR9200);
				// Both listener kinds are attached, even if one is still null, so a new parser
				// always matches the fields.
				m_RcpResponse.setRcpEvent(mRcpEvent);
				m_RcpResponse.setRcpEvent(mRcpEvent2);
				mIRcp = new Rcp9200();
				readerIo = new AudioIo(mAudioEvent);
				readerIo.setOnBytesAvailableListener(m_RcpResponse.getOnBytesAvailableListener());
			}
			else if(mIoType == ioType.SD)
			{
				// The SD branch uses the same parser target and builder as audio and differs only
				// in the IO object.
				m_RcpResponse = new RcpResponse(RcpResponse.targetType.PR9200);
				m_RcpResponse.setRcpEvent(mRcpEvent);
				m_RcpResponse.setRcpEvent(mRcpEvent2);
				mIRcp = new Rcp9200();
				readerIo = new SdIo();
				readerIo.setOnBytesAvailableListener(m_RcpResponse.getOnBytesAvailableListener());
			}
			else if(mIoType == ioType.BLUETOOTH)
			{
				// The BluetoothIo is created without the Bluetooth listener.
				// setOnsetBluetoothEventListener forwards the listener only when this type is
				// already current.
				m_RcpResponse = new RcpResponse(RcpResponse.targetType.PR9000);
				m_RcpResponse.setRcpEvent(mRcpEvent);
				m_RcpResponse.setRcpEvent(mRcpEvent2);
				mIRcp = new Rcp9000();
				readerIo = new BluetoothIo();
				readerIo.setOnBytesAvailableListener(m_RcpResponse.getOnBytesAvailableListener());
			}
		}
	}

	/*
	 * iRcpEvent Listener
	 */
	public void setOnRcpEventListener(iRcpEvent eventListener)
	{
		// Stored so that a later init attaches it. It is also pushed to the current parser right
		// away if one exists.
		mRcpEvent = eventListener;
		if(m_RcpResponse != null)
			m_RcpResponse.setRcpEvent(mRcpEvent);
	}

	public void setOnRcpEventListener(iRcpEvent2 eventListener2)
	{
		// Same pattern for the second listener interface, which goes through the setRcpEvent
		// overload for iRcpEvent2.
		mRcpEvent2 = eventListener2;
		if(m_RcpResponse != null)
			m_RcpResponse.setRcpEvent(mRcpEvent2);
	}

	/*
	 * iAudioEvent Listener
	 */
	public void setOnAudioEventListener(iAudioEvent audioEventListener)
	{
		// Calls onPlugged at once with the remembered state, so a new listener learns whether the
		// headset is in without waiting for the next broadcast.
		mAudioEvent = audioEventListener;
		if(mAudioEvent != null)
			mAudioEvent.onPlugged(mPlugged);
	}

	/*
	 * iBluetoothEvent Listener
	 */
	public void setOnsetBluetoothEventListener(iBluetoothEvent bluetoothEventListener)
	{
		mBluetoothEvent = bluetoothEventListener;
		// The cast depends on init having built a BluetoothIo whenever the type is BLUETOOTH.
		// Under any other type the listener is only stored for onReceive.
		if(mIoType == ioType.BLUETOOTH)
		{
			BluetoothIo bio =  (BluetoothIo)readerIo;
			bio.setBluetoothEvent(mBluetoothEvent);
		}
	}

	/**
	 * A wrong password also clears an earlier success, because the flag always takes the result of
	 * the latest call. A null pw throws a NullPointerException from equals.
	 */
	public boolean submitPassword(String pw)
	{
		boolean rc = false;
		if(pw.equals(mPassword)) rc = true;
		isPasswordValidated = rc;
		return rc;
	}

	public boolean startLog(String fileName) {
		boolean stateLog = true;
		try
		{
			// Logging is static on ReaderIo, so it does not depend on which link is open. Any
			// exception is logged and turned into false.
			ReaderIo.log_start(fileName);
		} catch (Exception e) {
			Log.e(this.getClass().getSimpleName(),e.toString());
			stateLog = false;
		}
		return stateLog;
	}
	/**
	 * Declares throws Exception, yet every Exception from log_stop is caught here and reported as
	 * false.
	 */
	public boolean stopLog() throws Exception {
		boolean stateLog = true;
		try
		{
			ReaderIo.log_stop();
		} catch (Exception e) {
			Log.e(this.getClass().getSimpleName(),e.toString());
			stateLog = false;
		}
		return stateLog;
	}

	/*
	 * open(ioType) opens the reader over the given IO type
	 */
	public boolean open(ioType io)
	{
		boolean state = true;

		try {
			// init may close an open link of another type before switching. If the type is the
			// same and the link is already open, readerIo.open is called again on the same object.
			init(io);
			readerIo.open();
			// Skipped when open throws, so isOpen never claims a link that failed to open.
			isOpen = true;
		} catch (Exception e) {
			Log.e(this.getClass().getSimpleName(),e.toString());
			state = false;
		}
		return state;
	}

	 /*
	 * open() method is for only audio io
	 * for other IO types
	 * must use open(ioType)
	 */
	public boolean open()
	{
		boolean state = true;

		try {
			// Behaves exactly like open(ioType.AUDIO).
			init(ioType.AUDIO);
			readerIo.open();
			isOpen = true;
		} catch (Exception e) {
			Log.e(this.getClass().getSimpleName(),e.toString());
			state = false;
		}
		return state;
	}

	public boolean isOpen(){
		return isOpen;
	}

	public boolean close()
	{
		boolean state = true;

		try {
			// With no link ever created, readerIo is null. The NullPointerException is caught and
			// false is returned, and isOpen stays as it was whenever close throws.
			readerIo.close();
			isOpen = false;
		} catch (Exception e) {
			Log.e(this.getClass().getSimpleName(),e.toString());
			state = false;
		}
		return state;
	}

	public boolean startReadTags(int maxTags, int maxTime, int repeatCycle)
	{
		boolean state = true;
		// The packet object comes from RcpPacket.getInstance and is shared by every command. The
		// builder fills it, then TransmitData sends its first packet_len bytes. The tag data comes
		// back later through the parser's events, not through this return value.
		RcpPacket rcpPacket = RcpPacket.getInstance();

		// A builder that rejects the arguments makes the method return false without sending
		// anything and without a log entry.
		if(!mIRcp.startReadTags(rcpPacket, maxTags, maxTime, repeatCycle))
			return false;

		try {
			readerIo.TransmitData(rcpPacket.packet, rcpPacket.packet_len);
		} catch (Exception e) {
			Log.e(this.getClass().getSimpleName(),e.toString());
			state = false;
		}
		return state;
	}

	public boolean startReadTagsWithRssi(int maxTags, int maxTime, int repeatCycle)
	{
		boolean state = true;
		RcpPacket rcpPacket = RcpPacket.getInstance();

		// Same flow as startReadTags, but built through startReadTagsWithRssi.
		if(!mIRcp.startReadTagsWithRssi(rcpPacket, maxTags, maxTime, repeatCycle))
			return false;

		try {
			readerIo.TransmitData(rcpPacket.packet, rcpPacket.packet_len);
		} catch (Exception e) {
			Log.e(this.getClass().getSimpleName(),e.toString());
			state = false;
		}
		return state;
	}

	public boolean startReadTagsWithTid(int maxTags, int maxTime, int repeatCycle)
	{
		boolean state = true;
		RcpPacket rcpPacket = RcpPacket.getInstance();

		// Uses the extended start command with the fixed values 0xA0, 0x00, 0x00 ahead of the
		// caller's three limits. The send step is the same as in the other start commands.
		if(!mIRcp.startReadTagsEx2(rcpPacket, 0xA0, 0x00, 0x00, maxTags, maxTime, repeatCycle))
			return false;

		try {
			readerIo.TransmitData(rcpPacket.packet, rcpPacket.packet_len);
		} catch (Exception e) {
			Log.e(this.getClass().getSimpleName(),e.toString());
			state = false;
		}
		return state;
	}

	public boolean stopReadTags()
	{
		boolean state = true;
		RcpPacket rcpPacket = RcpPacket.getInstance();

		// Sends the stop packet the same way as the start commands, so the result only says that
		// it was sent.
		if(!mIRcp.stopReadTags(rcpPacket))
			return false;

		try {
			readerIo.TransmitData(rcpPacket.packet, rcpPacket.packet_len);
		} catch (Exception e) {
			Log.e(this.getClass().getSimpleName(),e.toString());
			state = false;
		}
		return state;
	}

	public boolean getRegion()
	{
		boolean state = true;
		RcpPacket rcpPacket = RcpPacket.getInstance();

		// Query commands such as this one are sent without a password check. The region value
		// itself arrives later as an event.
		if(!mIRcp.getRegion(rcpPacket))
			return false;

		try {
			readerIo.TransmitData(rcpPacket.packet, rcpPacket.packet_len);
		} catch (Exception e) {
			Log.e(this.getClass().getSimpleName(),e.toString());
			state = false;
		}
		return state;
	}

	public boolean getReaderInfo(int type)
	{
		boolean state = true;
		RcpPacket rcpPacket = RcpPacket.getInstance();

		if(!mIRcp.getReaderInfo(rcpPacket, type))
			return false;

		try {
			readerIo.TransmitData(rcpPacket.packet, rcpPacket.packet_len);
		} catch (Exception e) {
			Log.e(this.getClass().getSimpleName(),e.toString());
			state = false;
		}
		return state;
	}

	public boolean setRegion(int region)
	{
		boolean state = true;
		RcpPacket rcpPacket = RcpPacket.getInstance();

		// The password check comes before the builder is called, so a locked call sends nothing
		// and only logs the error.
		if(!isPasswordValidated)
		{
			Log.e(this.getClass().getSimpleName(),"ERROR - PASSWORD REQUIRED COMMAND");
			return false;
		}

		if(!mIRcp.setRegion(rcpPacket, region))
			return false;

		try {
			readerIo.TransmitData(rcpPacket.packet, rcpPacket.packet_len);
		} catch (Exception e) {
			Log.e(this.getClass().getSimpleName(),e.toString());
			state = false;
		}
		return state;
	}

	public boolean getSelectParam()
	{
		boolean state = true;
		RcpPacket rcpPacket = RcpPacket.getInstance();

		if(!mIRcp.getTypeCSelectParam(rcpPacket))
			return false;

		try {
			readerIo.TransmitData(rcpPacket.packet, rcpPacket.packet_len);
		} catch (Exception e) {
			Log.e(this.getClass().getSimpleName(),e.toString());
			state = false;
		}
		return state;
	}

	public boolean setSelectParam(int target, int action, int memoryBank, long pointer, int length, byte[] mask)
	{
		boolean state = true;
		// The select record is sized from length, and length is also stored in its field. truncate
		// is always 0, and mask is stored as the caller's array reference.
		RcpTypeCSelect select = new RcpTypeCSelect(length);
		select.target = target;
		select.action = action;
		select.memoryBank = memoryBank;
		select.truncate = 0;
		select.pointer = pointer;
		select.length = length;
		select.mask = mask;
		RcpPacket rcpPacket = RcpPacket.getInstance();

		if(!mIRcp.setTypeCSelectParam(rcpPacket, select))
			return false;

		try {
			readerIo.TransmitData(rcpPacket.packet, rcpPacket.packet_len);
		} catch (Exception e) {
			Log.e(this.getClass().getSimpleName(),e.toString());
			state = false;
		}
		return state;
	}

	public boolean getQueryParam()
	{
		boolean state = true;
		RcpPacket rcpPacket = RcpPacket.getInstance();

		if(!mIRcp.getTypeCQueryParam(rcpPacket))
			return false;

		try {
			readerIo.TransmitData(rcpPacket.packet, rcpPacket.packet_len);
		} catch (Exception e) {
			Log.e(this.getClass().getSimpleName(),e.toString());
			state = false;
		}
		return state;
	}

	/*
	 * TypeC Query Parameter
	 */
	public boolean setQueryParam(int dr, int m, int trext, int sel, int session, int target, int q)
	{
		boolean state = true;
		RcpPacket rcpPacket = RcpPacket.getInstance();
		// The Q argument is stored in slot_num. The other six arguments map one to one onto the
		// query record.
		RcpTypeCQuery define = new RcpTypeCQuery();
		define.queryDR = dr;
		define.queryM = m;
		define.trext = trext;
		define.sel = sel;
		define.session = session;
		define.target = target;
		define.slot_num = q;
		if(!mIRcp.setTypeCQueryParam(rcpPacket, define))
			return false;

		try {
			readerIo.TransmitData(rcpPacket.packet, rcpPacket.packet_len);
		} catch (Exception e) {
			Log.e(this.getClass().getSimpleName(),e.toString());
			state = false;
		}
		return state;
	}

	public boolean getChannel()
	{
		boolean state = true;
		RcpPacket rcpPacket = RcpPacket.getInstance();

		if(!mIRcp.getCurrChannel(rcpPacket))
			return false;

		try {
			readerIo.TransmitData(rcpPacket.packet, rcpPacket.packet_len);
		} catch (Exception e) {
			Log.e(this.getClass().getSimpleName(),e.toString());
			state = false;
		}
		return state;
	}

	public boolean setChannel(int channel, int channelOffset)
	{
		boolean state = true;

		// Checked before any record is built, the same gate as setRegion.
		if(!isPasswordValidated)
		{
			Log.e(this.getClass().getSimpleName(),"ERROR - PASSWORD REQUIRED COMMAND");
			return false;
		}

		// The channel and its offset travel together in one RcpChannelInfo for the builder.
		RcpChannelInfo channelInfo = new RcpChannelInfo();
		channelInfo.channel_num = channel;
		channelInfo.channel_offset = channelOffset;
		RcpPacket rcpPacket = RcpPacket.getInstance();

		if(!mIRcp.setCurrChannel(rcpPacket, channelInfo))
			return false;

		try {
			readerIo.TransmitData(rcpPacket.packet, rcpPacket.packet_len);
		} catch (Exception e) {
			Log.e(this.getClass().getSimpleName(),e.toString());
			state = false;
		}
		return state;
	}

	public boolean getSession()
	{
		boolean state = true;
		RcpPacket rcpPacket = RcpPacket.getInstance();

		if(!mIRcp.getSession(rcpPacket))
			return false;

		try {
			readerIo.TransmitData(rcpPacket.packet, rcpPacket.packet_len);
		} catch (Exception e) {
			Log.e(this.getClass().getSimpleName(),e.toString());
			state = false;
		}
		return state;
	}

	public boolean setSession(int session)
	{
		boolean state = true;
		RcpPacket rcpPacket = RcpPacket.getInstance();

		// Unlike region and channel, changing the session needs no password.
		if(!mIRcp.setSession(rcpPacket, session))
			return false;

		try {
			readerIo.TransmitData(rcpPacket.packet, rcpPacket.packet_len);
		} catch (Exception e) {
			Log.e(this.getClass().getSimpleName(),e.toString());
			state = false;
		}
		return state;
	}

	public boolean getFhLbtParam()
	{
		boolean state = true;
		RcpPacket rcpPacket = RcpPacket.getInstance();

		if(!mIRcp.getFhLbtParam(rcpPacket)) return false;

		try {
			readerIo.TransmitData(rcpPacket.packet, rcpPacket.packet_len);
		} catch (Exception e) {
			Log.e(this.getClass().getSimpleName(),e.toString());
			state = false;
		}
		return state;
	}

	public boolean setFhLbtParam(
			  int 	readTime
			, int	idleTime
			, int	carrierSenseTime
			, int	rfLevel
			, int	frequencyHopping
			, int	listenBeforeTalk
			, int	continuousWave)
	{
		boolean state = true;
		// Several names differ between argument and field: carrierSenseTime goes to sensetime,
		// rfLevel to powerlevel, frequencyHopping to fhmode, listenBeforeTalk to lbtmode, and
		// continuousWave to cwmode.
		RcpFhLbtParam param_define = new RcpFhLbtParam();
		param_define.readtime	= readTime;
		param_define.idletime	= idleTime;
		param_define.sensetime	= carrierSenseTime;
		param_define.powerlevel	= rfLevel;
		param_define.fhmode	= frequencyHopping;
		param_define.lbtmode	= listenBeforeTalk;
		param_define.cwmode		= continuousWave;

		RcpPacket rcpPacket = RcpPacket.getInstance();

		if(!mIRcp.setFhLbtParam(rcpPacket, param_define))
			return false;

		try {
			readerIo.TransmitData(rcpPacket.packet, rcpPacket.packet_len);
		} catch (Exception e) {
			Log.e(this.getClass().getSimpleName(),e.toString());
			state = false;
		}
		return state;
	}

	public boolean getOutputPowerLevel()
	{
		boolean state = true;
		RcpPacket rcpPacket = RcpPacket.getInstance();

		if(!mIRcp.getOutputPowerLevel(rcpPacket))
			return false;

		try {
			readerIo.TransmitData(rcpPacket.packet, rcpPacket.packet_len);
		} catch (Exception e) {
			Log.e(this.getClass().getSimpleName(),e.toString());
			state = false;
		}
		return state;
	}

	public boolean setOutputPowerLevel(int power_level)
	{
		boolean state = true;
		RcpPacket rcpPacket = RcpPacket.getInstance();

		// Only the low 8 bits are passed on. For example 300 & 0xFF gives 44, and 200 becomes the
		// byte -56, whose bit pattern is 0xC8.
		if(!mIRcp.setOutputPowerLevel(rcpPacket, (byte)(power_level & 0xFF)))
			return false;

		try {
			readerIo.TransmitData(rcpPacket.packet, rcpPacket.packet_len);
		} catch (Exception e) {
			Log.e(this.getClass().getSimpleName(),e.toString());
			state = false;
		}
		return state;
	}

	public boolean setRfCw(int control)
	{
		boolean state = true;
		RcpPacket rcpPacket = RcpPacket.getInstance();

		// Turning the continuous wave on or off is password gated like the other configuration
		// writes.
		if(!isPasswordValidated)
		{
			Log.e(this.getClass().getSimpleName(),"ERROR - PASSWORD REQUIRED COMMAND");
			return false;
		}

		if(!mIRcp.setRfCw(rcpPacket, control))
			return false;

		try {
			readerIo.TransmitData(rcpPacket.packet, rcpPacket.packet_len);
		} catch (Exception e) {
			Log.e(this.getClass().getSimpleName(),e.toString());
			state = false;
		}
		return state;
	}

	public boolean readUserMemory(byte[] epc, int startAddress, int dataLength)
	{
		boolean state = true;
		// The record is sized from epc.length and dataLength. Only epc and start_address are set
		// afterwards, and a null epc throws a NullPointerException before anything is built.
		RcpTypeCTag define = new RcpTypeCTag(epc.length, dataLength);
		define.epc = epc;
		define.start_address = startAddress;
		RcpPacket rcpPacket = RcpPacket.getInstance();

		if(!mIRcp.ReadTypeCUserData(rcpPacket, define))
			return false;

		try {
			readerIo.TransmitData(rcpPacket.packet, rcpPacket.packet_len);
		} catch (Exception e) {
			Log.e(this.getClass().getSimpleName(),e.toString());
			state = false;
		}
		return state;
	}

	public boolean readFromTagMemory(long accessPassword, byte[] epc, int memoryBank, int startAddress, int dataLength)
	{
		boolean state = true;
		RcpTypeCTag define = new RcpTypeCTag(epc.length, dataLength);
		define.password = accessPassword;
		define.epc = epc;
		define.memory_bank = memoryBank;
		define.start_address = startAddress;
		// data_length is set explicitly here, in addition to the constructor size, together with
		// the access password and memory bank.
		define.data_length = dataLength;
		RcpPacket rcpPacket = RcpPacket.getInstance();

		if(!mIRcp.readFromTagMemory(rcpPacket, define))
			return false;

		try {
			readerIo.TransmitData(rcpPacket.packet, rcpPacket.packet_len);
		} catch (Exception e) {
			Log.e(this.getClass().getSimpleName(),e.toString());
			state = false;
		}
		return state;
	}

	public boolean readFromTagMemoryLong(long accessPassword, byte[] epc, int memoryBank, int startAddress, int dataLength)
	{
		boolean state = true;
		RcpTypeCTag define = new RcpTypeCTag(epc.length, dataLength);
		define.password = accessPassword;
		define.epc = epc;
		define.memory_bank = memoryBank;
		define.start_address = startAddress;
		define.data_length = dataLength;
		RcpPacket rcpPacket = RcpPacket.getInstance();

		// Fills the same fields as readFromTagMemory but builds through readLongTag.
		if(!mIRcp.readLongTag(rcpPacket, define))
			return false;

		try {
			readerIo.TransmitData(rcpPacket.packet, rcpPacket.packet_len);
		} catch (Exception e) {
			Log.e(this.getClass().getSimpleName(),e.toString());
			state = false;
		}
		return state;
	}

	public boolean getFreqHoppingTable()
	{
		boolean state = true;
		RcpPacket rcpPacket = RcpPacket.getInstance();

		if(!mIRcp.getFreqHoppingTable(rcpPacket))
			return false;

		try {
			readerIo.TransmitData(rcpPacket.packet, rcpPacket.packet_len);
		} catch (Exception e) {
			Log.e(this.getClass().getSimpleName(),e.toString());
			state = false;
		}
		return state;
	}

	public boolean writeToTagMemory(long accessPassword, byte[] epc, int memoryBank, int startAddress, byte[] data)
	{
		boolean state = true;
		// The second size is half the byte count, using integer division. Six data bytes give 3,
		// and five give 2.
		RcpTypeCTag define = new RcpTypeCTag(epc.length, data.length / 2);
		define.password = accessPassword;
		define.epc = epc;
		define.memory_bank = memoryBank;
		define.start_address = startAddress;
		define.data = data;
		RcpPacket rcpPacket = RcpPacket.getInstance();

		if(!mIRcp.writeToTagMemory(rcpPacket, define))
			return false;

		try {
			readerIo.TransmitData(rcpPacket.packet, rcpPacket.packet_len);
		} catch (Exception e) {
			Log.e(this.getClass().getSimpleName(),e.toString());
			state = false;
		}
		return state;
	}

	public boolean blockwriteToTagMemory(long accessPassword, byte[] epc, int memoryBank, int startAddress, byte[] data)
	{
		boolean state = true;
		// Same record as writeToTagMemory, built through the block-write command instead.
		RcpTypeCTag define = new RcpTypeCTag(epc.length, data.length / 2);
		define.password = accessPassword;
		define.epc = epc;
		define.memory_bank = memoryBank;
		define.start_address = startAddress;
		define.data = data;
		RcpPacket rcpPacket = RcpPacket.getInstance();

		if(!mIRcp.blockwriteToTagMemory(rcpPacket, define))
			return false;

		try {
			readerIo.TransmitData(rcpPacket.packet, rcpPacket.packet_len);
		} catch (Exception e) {
			Log.e(this.getClass().getSimpleName(),e.toString());
			state = false;
		}
		return state;
	}

	public boolean blockeraseTagMemory(long accessPassword, byte[] epc, int memoryBank, int startAddress, int dataLength)
	{
		boolean state = true;
		// Block erase carries a length but no data array.
		RcpTypeCTag define = new RcpTypeCTag(epc.length, dataLength);
		define.password = accessPassword;
		define.epc = epc;
		define.memory_bank = memoryBank;
		define.start_address = startAddress;
		define.data_length = dataLength;
		RcpPacket rcpPacket = RcpPacket.getInstance();

		if(!mIRcp.blockeraseTagMemory(rcpPacket, define))
			return false;

		try {
			readerIo.TransmitData(rcpPacket.packet, rcpPacket.packet_len);
		} catch (Exception e) {
			Log.e(this.getClass().getSimpleName(),e.toString());
			state = false;
		}
		return state;
	}

	public boolean killTag(long killPassword, byte[] epc)
	{
		boolean state = true;
		// Built with a zero data size. The kill password goes in the password field, and recom is
		// fixed at 0.
		RcpTypeCTag define = new RcpTypeCTag(epc.length, 0);
		define.password = killPassword;
		define.epc = epc;
		define.recom = 0;
		RcpPacket rcpPacket = RcpPacket.getInstance();

		if(!mIRcp.killTag(rcpPacket, define))
			return false;

		try {
			readerIo.TransmitData(rcpPacket.packet, rcpPacket.packet_len);
		} catch (Exception e) {
			Log.e(this.getClass().getSimpleName(),e.toString());
			state = false;
		}
		return state;
	}

	public boolean lockTagMemory(long accessPassword, byte[] epc, int lockData)
	{
		boolean state = true;
		// lockData is stored unchanged as lock_mask, and the record has a zero data size.
		RcpTypeCTag define = new RcpTypeCTag(epc.length, 0);
		define.password = accessPassword;
		define.epc = epc;
		define.lock_mask = lockData;
		RcpPacket rcpPacket = RcpPacket.getInstance();

		if(!mIRcp.lockTagMemory(rcpPacket, define))
			return false;

		try {
			readerIo.TransmitData(rcpPacket.packet, rcpPacket.packet_len);
		} catch (Exception e) {
			Log.e(this.getClass().getSimpleName(),e.toString());
			state = false;
		}
		return state;
	}

	public boolean getTemperature()
	{
		boolean state = true;
		RcpPacket rcpPacket = RcpPacket.getInstance();

		// Like the other getters, this only sends the request. The temperature is delivered
		// through the parser's events.
		if(!mIRcp.getTemperature(rcpPacket))
			return false;

		try {
			readerIo.TransmitData(rcpPacket.packet, rcpPacket.packet_len);
		} catch (Exception e) {
			Log.e(this.getClass().getSimpleName(),e.toString());
			state = false;
		}
		return state;
	}

	public boolean getRssi()
	{
		boolean state = true;
		RcpPacket rcpPacket = RcpPacket.getInstance();

		if(!mIRcp.getRssi(rcpPacket))
			return false;

		try {
			readerIo.TransmitData(rcpPacket.packet, rcpPacket.packet_len);
		} catch (Exception e) {
			Log.e(this.getClass().getSimpleName(),e.toString());
			state = false;
		}
		return state;
	}

	public boolean updateRegistry(int action)
	{
		boolean state = true;
		RcpPacket rcpPacket = RcpPacket.getInstance();

		// Writing the registry is password gated, while getRegistry further down is not.
		if(!isPasswordValidated)
		{
			Log.e(this.getClass().getSimpleName(),"ERROR - PASSWORD REQUIRED COMMAND");
			return false;
		}

		if(!mIRcp.updateRegistry(rcpPacket, action))
			return false;

		try {
			readerIo.TransmitData(rcpPacket.packet, rcpPacket.packet_len);
		} catch (Exception e) {
			Log.e(this.getClass().getSimpleName(),e.toString());
			state = false;
		}
		return state;
	}

	public boolean eraseRegistry(int action)
	{
		boolean state = true;
		RcpPacket rcpPacket = RcpPacket.getInstance();

		// Erasing the registry uses the same gate as updateRegistry.
		if(!isPasswordValidated)
		{
			Log.e(this.getClass().getSimpleName(),"ERROR - PASSWORD REQUIRED COMMAND");
			return false;
		}

		if(!mIRcp.eraseRegistry(rcpPacket, action))
			return false;

		try {
			readerIo.TransmitData(rcpPacket.packet, rcpPacket.packet_len);
		} catch (Exception e) {
			Log.e(this.getClass().getSimpleName(),e.toString());
			state = false;
		}
		return state;
	}

	public boolean getRegistry(int item)
	{
		boolean state = true;
		RcpPacket rcpPacket = RcpPacket.getInstance();

		// The item number is passed straight to the builder with no range check here.
		if(!mIRcp.getRegistry(rcpPacket, item))
			return false;

		try {
			readerIo.TransmitData(rcpPacket.packet, rcpPacket.packet_len);
		} catch (Exception e) {
			Log.e(this.getClass().getSimpleName(),e.toString());
			state = false;
		}
		return state;
	}

	public boolean getBeep()
	{
		boolean state = true;
		RcpPacket rcpPacket = RcpPacket.getInstance();

		if(!mIRcp.getBeep(rcpPacket))
			return false;

		try {
			readerIo.TransmitData(rcpPacket.packet, rcpPacket.packet_len);
		} catch (Exception e) {
			Log.e(this.getClass().getSimpleName(),e.toString());
			state = false;
		}
		return state;
	}

	public boolean setBeep(boolean on_off)
	{
		boolean state = true;
		RcpPacket rcpPacket = RcpPacket.getInstance();

		// The on/off flag goes to the builder as a boolean, and no password check applies.
		if(!mIRcp.setBeep(rcpPacket, on_off))
			return false;

		try {
			readerIo.TransmitData(rcpPacket.packet, rcpPacket.packet_len);
		} catch (Exception e) {
			Log.e(this.getClass().getSimpleName(),e.toString());
			state = false;
		}
		return state;
	}

	public boolean calGpAdc(int min, int max)
	{
		boolean state = true;
		RcpPacket rcpPacket = RcpPacket.getInstance();

		// min and max are passed unchanged to the builder.
		if(!mIRcp.calGpAdc(rcpPacket, min, max))
			return false;

		try {
			readerIo.TransmitData(rcpPacket.packet, rcpPacket.packet_len);
		} catch (Exception e) {
			Log.e(this.getClass().getSimpleName(),e.toString());
			state = false;
		}
		return state;
	}

	public boolean testReader(int type)
	{
		boolean state = true;
		RcpPacket rcpPacket = RcpPacket.getInstance();

		// The test type is passed straight through, and the builder decides whether it is valid.
		if(!mIRcp.testReader(rcpPacket, type))
			return false;

		try {
			readerIo.TransmitData(rcpPacket.packet, rcpPacket.packet_len);
		} catch (Exception e) {
			Log.e(this.getClass().getSimpleName(),e.toString());
			state = false;
		}
		return state;
	}

	public boolean genericTransport(long accessPassword, byte[] epc, int ts, int rm, int gcBitLen, byte[] gc)
	{
		boolean state = true;
		// gcBitLen sizes the record, and gc is stored as data. ts and rm keep only their low 8
		// bits, so 0x1FF becomes 0xFF.
		RcpTypeCTag define = new RcpTypeCTag(epc.length, gcBitLen);
		define.password = accessPassword;
		define.epc = epc;
		define.ts			= (byte)(ts & 0xFF);
		define.rm		= (byte)(rm & 0xFF);
		define.data			= gc;
		RcpPacket rcpPacket = RcpPacket.getInstance();

		if(!mIRcp.genericTransport(rcpPacket, define)) return false;

		try {
			readerIo.TransmitData(rcpPacket.packet, rcpPacket.packet_len);
		} catch (Exception e) {
			Log.e(this.getClass().getSimpleName(),e.toString());
			state = false;
		}
		return state;
	}

	public boolean nativeRcp(byte[] packet)
	{
		boolean state = true;
		RcpPacket rcpPacket = RcpPacket.getInstance();

		// The caller's raw bytes go to the builder, which may refuse them. Only what it writes
		// into the shared packet is sent.
		if(!mIRcp.nativeRcp(rcpPacket, packet))
			return false;

		try {
			readerIo.TransmitData(rcpPacket.packet, rcpPacket.packet_len);
		} catch (Exception e) {
			Log.e(this.getClass().getSimpleName(),e.toString());
			state = false;
		}
		return state;
	}

	public boolean authentication(boolean itemLevel, byte[] ich, byte[] tag)
	{
		boolean state = true;
		RcpPacket rcpPacket = RcpPacket.getInstance();

		// The level flag and both arrays are passed unchanged. authenticationEx below differs only
		// in the builder method it calls.
		if(!mIRcp.authentication(rcpPacket, itemLevel, ich, tag))
			return false;

		try {
			readerIo.TransmitData(rcpPacket.packet, rcpPacket.packet_len);
		} catch (Exception e) {
			Log.e(this.getClass().getSimpleName(),e.toString());
			state = false;
		}
		return state;
	}

	public boolean authenticationEx(boolean itemLevel, byte[] ich, byte[] tag)
	{
		boolean state = true;
		RcpPacket rcpPacket = RcpPacket.getInstance();

		if(!mIRcp.authenticationEx(rcpPacket, itemLevel, ich, tag))
			return false;

		try {
			readerIo.TransmitData(rcpPacket.packet, rcpPacket.packet_len);
		} catch (Exception e) {
			Log.e(this.getClass().getSimpleName(),e.toString());
			state = false;
		}
		return state;
	}

	public boolean untraceable(byte[] password, byte[] tag, byte uflag, byte epc, byte tid, byte user, byte range)
	{
		boolean state = true;
		RcpPacket rcpPacket = RcpPacket.getInstance();

		// All seven arguments go straight to the builder, and untraceableEx follows the same
		// pattern.
		if(!mIRcp.untraceable(rcpPacket, password, tag, uflag, epc, tid, user, range))
			return false;

		try {
			readerIo.TransmitData(rcpPacket.packet, rcpPacket.packet_len);
		} catch (Exception e) {
			Log.e(this.getClass().getSimpleName(),e.toString());
			state = false;
		}
		return state;
	}

	public boolean untraceableEx(byte[] password, byte[] tag, byte uflag, byte epc, byte tid, byte user, byte range)
	{
		boolean state = true;
		RcpPacket rcpPacket = RcpPacket.getInstance();

		if(!mIRcp.untraceableEx(rcpPacket, password, tag, uflag, epc, tid, user, range))
			return false;

		try {
			readerIo.TransmitData(rcpPacket.packet, rcpPacket.packet_len);
		} catch (Exception e) {
			Log.e(this.getClass().getSimpleName(),e.toString());
			state = false;
		}
		return state;
	}

	public boolean readSignature(byte[] password, byte[] tag, byte ptr, byte cnt)
	{
		boolean state = true;
		RcpPacket rcpPacket = RcpPacket.getInstance();

		// The password, tag, pointer and count are handed to the builder unchanged.
		if(!mIRcp.readSignature(rcpPacket, password, tag, ptr, cnt))
			return false;

		try {
			readerIo.TransmitData(rcpPacket.packet, rcpPacket.packet_len);
		} catch (Exception e) {
			Log.e(this.getClass().getSimpleName(),e.toString());
			state = false;
		}
		return state;
	}

	public boolean FERtest()
	{
		boolean state = true;
		RcpPacket rcpPacket = RcpPacket.getInstance();

		// The test commands FERtest, loopBackTest and waveTest are sent without the password gate.
		if(!mIRcp.FERtest(rcpPacket))
			return false;

		try {
			readerIo.TransmitData(rcpPacket.packet, rcpPacket.packet_len);
		} catch (Exception e) {
			Log.e(this.getClass().getSimpleName(),e.toString());
			state = false;
		}
		return state;
	}

	public boolean loopBackTest()
	{
		boolean state = true;
		RcpPacket rcpPacket = RcpPacket.getInstance();

		if(!mIRcp.loopBackTest(rcpPacket))
			return false;

		try {
			readerIo.TransmitData(rcpPacket.packet, rcpPacket.packet_len);
		} catch (Exception e) {
			Log.e(this.getClass().getSimpleName(),e.toString());
			state = false;
		}
		return state;
	}

	public boolean waveTest(int data)
	{
		boolean state = true;
		RcpPacket rcpPacket = RcpPacket.getInstance();

		if(!mIRcp.waveTest(rcpPacket, data))
			return false;

		try {
			readerIo.TransmitData(rcpPacket.packet, rcpPacket.packet_len);
		} catch (Exception e) {
			Log.e(this.getClass().getSimpleName(),e.toString());
			state = false;
		}
		return state;
	}


	// 이벤트 리시버
	@Override
	public void onReceive(Context context, Intent intent) {
		// Writes every received intent to standard output before it is handled.
		System.out.println("onReceive");
		System.out.println(intent.toString());
		String action = intent.getAction();
		// The headset check runs whatever the link type is. The Bluetooth chain below runs only
		// while the link type is BLUETOOTH.
		if(action.equalsIgnoreCase("android.intent.action.HEADSET_PLUG"))
		{
			actionHeadsetPlug(context, intent);
		}

		if(mIoType == ioType.BLUETOOTH)
		{
			BluetoothIo bio =  (BluetoothIo)readerIo;
			// Without a Bluetooth API object, no Bluetooth callback fires for this broadcast.
			if(bio.getBluetoothApi() == null) return;
			if(action.equalsIgnoreCase(BluetoothAdapter.ACTION_DISCOVERY_STARTED))
			{
				if(mBluetoothEvent != null) mBluetoothEvent.onDiscovering();
			}
			else if(action.equalsIgnoreCase(BluetoothAdapter.ACTION_DISCOVERY_FINISHED))
			{
				// A non-null target, such as the address the ACTION_FOUND branch stored through
				// setTargetAddress, ends the search. The counter is reset, the listener is told,
				// and a connection is started.
				String targetAddr = bio.getBluetoothApi().getTargetAddress();

				if(targetAddr != null)
				{
					mDiscoveryCount = 0;
					if(mBluetoothEvent != null) mBluetoothEvent.onDiscoveredAndConnecting(); 
					bio.getBluetoothApi().connect(targetAddr);
				}
				else
				{
					// Retry discovery up to three times before reporting not found
					if(mDiscoveryCount < 3)
					{
						// The counter counts restarts. With no target, discovery runs at most four
						// times (the first run plus three restarts). Then the count goes back to 0
						// and onDiscoveredAndNotFound fires. The count is also reset when a target
						// is found.
						bio.getBluetoothApi().startDiscovery();
						mDiscoveryCount++;
					}
					else
					{
						mDiscoveryCount = 0;
						if(mBluetoothEvent != null) mBluetoothEvent.onDiscoveredAndNotFound();
					}
				}
			}
			else if(action.equalsIgnoreCase(BluetoothDevice.ACTION_ACL_CONNECTED))
			{
			}
			else if(action.equalsIgnoreCase(BluetoothDevice.ACTION_ACL_DISCONNECTED))
			{
				// The listener learns of a lost link here. Nothing in this class changes isOpen in
				// response.
				if(mBluetoothEvent != null) mBluetoothEvent.onDisconnected();
			}
			else if(action.equalsIgnoreCase(BluetoothDevice.ACTION_BOND_STATE_CHANGED))
			{
				// The default of -1 matches none of the cases, so a broadcast without the extra is
				// ignored. BOND_BONDED produces no callback.
				int extraBondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
				System.out.println("EXTRA_BOND_STATE : " + extraBondState);
				switch(extraBondState)
				{
					case BluetoothDevice.BOND_BONDED :
					break;
					
					case BluetoothDevice.BOND_BONDING : 
						if(mBluetoothEvent != null) mBluetoothEvent.onFairing();
					break;
					
					case BluetoothDevice.BOND_NONE :
						if(mBluetoothEvent != null) mBluetoothEvent.onNotFaired();
					break;
				}
			}
			else if(action.equalsIgnoreCase(BluetoothDevice.ACTION_FOUND))
			{
				// Only an address returned as non-null is accepted. Discovery is stopped and the
				// address kept as the target, which the discovery-finished branch then reads.
				String discoveredAddress = bio.getBluetoothApi().getDiscoveredAddress(intent);
				if(discoveredAddress != null)
				{
					bio.getBluetoothApi().stopDiscovery();
					bio.getBluetoothApi().setTargetAddress(discoveredAddress);
				}
			}
			else if(action.equalsIgnoreCase(BluetoothAdapter.ACTION_LOCAL_NAME_CHANGED))
			{
			}
			else if(action.equalsIgnoreCase(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE))
			{
			}
			else if(action.equalsIgnoreCase(BluetoothAdapter.ACTION_REQUEST_ENABLE))
			{
			}
			else if(action.equalsIgnoreCase(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED))
			{
			}
			else if(action.equalsIgnoreCase(BluetoothAdapter.ACTION_STATE_CHANGED))
			{
			}
			else if(action.equalsIgnoreCase(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED))
			{
			}
			else if(action.equalsIgnoreCase(BluetoothDevice.ACTION_CLASS_CHANGED))
			{
			}
			else if(action.equalsIgnoreCase(BluetoothDevice.ACTION_NAME_CHANGED))
			{
			}
		}
	}


	public void actionHeadsetPlug(Context context, Intent intent)
	{
		// "state" extra: 0 = unplugged, 1 = plugged
		if(intent.hasExtra("state"))
		{
			// A missing extra, or any value other than 0 or 1, leaves mPlugged and the listener
			// untouched.
			if(intent.getIntExtra("state", 0) == 0)
			{
				mPlugged = false;
				if(mAudioEvent != null) mAudioEvent.onPlugged(false);
			}
			else if(intent.getIntExtra("state", 0) == 1)
			{
				mPlugged = true;
				if(mAudioEvent != null) mAudioEvent.onPlugged(true);
			}
		}
	}
}
