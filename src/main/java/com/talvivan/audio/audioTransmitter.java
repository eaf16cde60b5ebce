/*
 * Plays bytes as stereo audio. The right channel carries a continuous 300 Hz sine, and the left
 * carries data built from fixed pulse shapes. modulator turns each byte into a 20-symbol array,
 * queues it in m_bitArray and blocks until the queue is empty. The output thread, begun by start,
 * repeatedly fills an interleaved buffer, taking queued arrays, and writes it to the AudioTrack.
 * stop ends that thread, then clears the queue and releases the track.
 */
package com.talvivan.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.util.concurrent.CopyOnWriteArrayList;

public class audioTransmitter {
	
	private final int SAMPLE_FREQUENCY = 44100;		// sampling rate 
	private final int POWER_FREQUENCY = 300;		// power tone frequency 
	
	private short[] SIN_TABLE = null;					// data of sin wave going to speaker	
	private final int PILOT_TONE_BIT_LEN = 4;		// Start symbol
	private final int DATA_BIT_LEN = 8;				// length of N bit data
	private final int DUMMY_BIT_LEN = 6;			// dummy symbol length
	/**
	 * 4 pilot + 1 start + 8 data + 1 end + 6 dummy = 20 symbols per byte.
	 */
	private final int BYTE_BIT_LEN = 20;			// Byte bit length
	
	private final byte STARTFRAME_BIT = 0x00;
	private final byte ENDFRAME_BIT = 0x01;	
	private boolean DATA_ENDIAN = audioConst.LittleEndian;			// in case of sending LSB first
	/**
	 * Phase step per sample, 2π × 300 / 44100.
	 */
	private final double RAD_POWER_TONE = 2 * Math.PI * POWER_FREQUENCY / SAMPLE_FREQUENCY;
	
	// Transmit wave symbol table
	private short []Tone_0 = null;
	private short []Tone_1 = null;
	private short []Tone_Non = null;

	private int Tone_0_length;
	private int Tone_1_length;
	private int Tone_Non_length;
	private int Tone_length;														// symbol length																	
	/*****************************************************************************/	
	
	private AudioTrack mAudioTrack;
	private short[] AudioOutBuffer;
	private Thread outputThread;
	
	private boolean m_bStart;
	private volatile boolean m_bStop;
	private int PowerFrequencyPos;
	/**
	 * Symbol arrays, one per byte, added by modulator's caller and removed by the output thread;
	 * the copy-on-write list lets the two threads use it concurrently.
	 */
	private CopyOnWriteArrayList<byte []> m_bitArray;
	
	public audioTransmitter() {
		m_bitArray = new CopyOnWriteArrayList<>();
		m_bStart = false;
		m_bStop = true;
		PowerFrequencyPos = 0;

		GenerateSineTable();
		GenerateTone();		
	}
	
	private void GenerateSineTable() {									// generate sin wave table
		// 44100 / 300 = 147 entries, exactly one period, so wrapping PowerFrequencyPos keeps the
		// tone continuous across buffers.
		SIN_TABLE = new short[SAMPLE_FREQUENCY / POWER_FREQUENCY];
		for (int i = 0; i < SIN_TABLE.length; i++) {
			SIN_TABLE[i] = (short) (Math.sin(RAD_POWER_TONE*i) * 32767);
		}
	}
		
	/**
	 * Each data tone is a 5-sample edge (zero, three full negative samples, zero) then a positive
	 * plateau: 31 samples for Tone_0 (36 total) and 13 for Tone_1 (18 total). Tone_length takes
	 * the longer, 36, and Tone_Non is 36 zeros.
	 */
	private void GenerateTone() {										// generate symbol
		int edge_Len = 5;		// 120 us -> symbol 입력 time
		int sym_0_Len = 36-edge_Len;
		int sym_1_Len = 18-edge_Len;
		
		Tone_0_length = sym_0_Len + edge_Len;							// 전송 Tone_length 결정
		Tone_1_length = sym_1_Len + edge_Len;
		if (Tone_0_length > Tone_1_length) {
			Tone_length = sym_0_Len + edge_Len;
		} else {
			Tone_length = sym_1_Len + edge_Len;
		}

		Tone_Non_length = Tone_length;

		Tone_0 = new short[Tone_0_length];
		Tone_1 = new short[Tone_1_length];
		Tone_Non = new short[Tone_Non_length];

		// Tone zero data
		short amp = Short.MAX_VALUE;

		Tone_0[0] = 0;
		Tone_0[1] = (short) -amp;
		Tone_0[2] = (short) -amp;
		Tone_0[3] = (short) -amp;
		Tone_0[4] = 0;

		for(int i = 0; i < sym_0_Len; i++) {
			Tone_0[i + edge_Len] = amp;
		}

		// Tone one data
		Tone_1[0] = 0;
		Tone_1[1] = (short) -amp;
		Tone_1[2] = (short) -amp;
		Tone_1[3] = (short) -amp;
		Tone_1[4] = 0;

		for(int i = 0; i < sym_1_Len; i++) {
			Tone_1[i + edge_Len] = amp;
		}

		for (int i = 0; i < Tone_Non_length; i++) {
			Tone_Non[i] = 0;
		}		
	}

	// call this function to transmit
	public void modulator(byte[] txdata) {
		System.out.print("TX>");
		for (int i = 0; i < txdata.length; i++) {
			// Each byte becomes one 20-symbol array for the output thread.
			byte [] bits = byteToBitArray(txdata[i]);
			m_bitArray.add(bits);

			System.out.printf("%02X ", txdata[i]&0xFF);
		}
		System.out.println(" ");
		
		// wait for transmission end
		while(m_bitArray.size() > 0) {
			// Entries leave the list only when the output thread takes them or
			// releaseAudioResources clears it; an interrupt is ignored and the wait goes on.
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) { }
		}
	}

		
	/**
	 * Example, little-endian 0x05: four high pilots, start bit, data high, low, high, then five
	 * lows, end bit, six none symbols.
	 */
	private byte[] byteToBitArray(int number){
		int i, value, bit_pos, idx = 0;
		byte [] bits = new byte[BYTE_BIT_LEN];

		for (i = 0; i < PILOT_TONE_BIT_LEN; i++) {
			bits[idx++] = audioConst.BIT_HIGH_SYMBOL;
		}

		// STARTFRAME_BIT and ENDFRAME_BIT are stored as raw values; their tone depends on how
		// getToneLength and Data2Waveform match them.
		bits[idx++] = STARTFRAME_BIT;

		for (i = 0; i < DATA_BIT_LEN; i++) {
			if (DATA_ENDIAN == audioConst.LittleEndian) {
				bit_pos = i;
			} else {
				bit_pos = DATA_BIT_LEN-1-i;
			}

			value = ((number >> bit_pos) & 0x01);
			if (value == 1) {
				bits[idx++] = audioConst.BIT_HIGH_SYMBOL;
			} else {
				bits[idx++] = audioConst.BIT_LOW_SYMBOL;
			}
		}

		bits[idx++] = ENDFRAME_BIT;

		for (i = 0; i < DUMMY_BIT_LEN; i++) {
			bits[idx++] = audioConst.BIT_NONE_SYMBOL;
		}

		return bits;
	}

	public void start() {
		if(m_bStart)
			return;
		
		m_bStop = false;
		AudioResources();
		
		// start AudioTrack and Thread
		mAudioTrack.play();
		outputThread = new Thread(outputGenerator);
		outputThread.start();
				
		m_bStart = true;
		System.out.println("audioTransmitter:start");
	}
	
	public void stop() {
		if(m_bStop)
			return;
		
		m_bStop = true;
		
		// End Thread
		try {
			outputThread.join();
		} catch(InterruptedException e) {
			e.printStackTrace();
		}

		releaseAudioResources();
		
		m_bStart = false;
		System.out.println("audioTransmitter:stop");
	}
		
	private void AudioResources(){
		// set Audio Buffer size
		int bufferSize = Tone_length * BYTE_BIT_LEN * 2;
		int minbufsize = AudioTrack.getMinBufferSize(
				SAMPLE_FREQUENCY, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
		// The platform minimum is used unless eight times it is still below 1440, e.g. a minimum
		// of 150 gives 1200 and so 1440.
		int AudioOutBufferSize = (minbufsize*8 < bufferSize) ? bufferSize : minbufsize;
		
		AudioOutBuffer = new short[AudioOutBufferSize];
				
		mAudioTrack = new AudioTrack(
				AudioManager.STREAM_MUSIC, SAMPLE_FREQUENCY, AudioFormat.CHANNEL_OUT_STEREO,
				AudioFormat.ENCODING_PCM_16BIT, AudioOutBufferSize, AudioTrack.MODE_STREAM);

		System.out.println("AudioOutBufferSize:"+AudioOutBuffer.length);
	}
    
    private void releaseAudioResources(){
    	// Clearing the queue lets a waiting modulator call return.
    	m_bitArray.clear();
    	mAudioTrack.stop();
    	mAudioTrack.release();
    	
    	mAudioTrack = null;
    	AudioOutBuffer = null;
    }
    
	private Runnable outputGenerator = new Runnable() {
		public void run() {
			// Each pass fills and writes the whole buffer; in streaming mode the blocking write
			// paces the loop to playback.
			while(m_bStop != true) {
				updateOutputBuffer();
				mAudioTrack.write(AudioOutBuffer, 0, AudioOutBuffer.length);
			}
		}
	};
	
	// update output buffer
	byte [] symbol = null;
	boolean symbolStart = false;

	/**
	 * bit_count and phase are locals that restart at zero on every call. A queued array is
	 * therefore taken only when its bound, symbols × Tone_length, is below the frames still left.
	 */
	private void updateOutputBuffer() {
		int idx, bit_count = 0, phase = 0;
		int  num_symbol = m_bitArray.size();

		// Loops over stereo frames; even indices are the left data channel, odd ones the right
		// power tone.
		for( idx = 0; idx < AudioOutBuffer.length >> 1; idx++) {
			if(PowerFrequencyPos == SIN_TABLE.length) {
				PowerFrequencyPos = 0;
			}

			AudioOutBuffer[(idx << 1) + 1] = SIN_TABLE[PowerFrequencyPos++];
			
			if(num_symbol > 0 && symbol == null) {
				if(m_bitArray.get(0).length * Tone_length < AudioOutBuffer.length/2 - idx - 1) {
					symbol = m_bitArray.remove(0);
					num_symbol--;
				}
			}
			
			if(symbol != null) {
				AudioOutBuffer[(idx << 1)] = Data2Waveform(symbol[bit_count], phase++);

				// After a symbol's full tone length, the next symbol of the array begins.
				if(phase == getToneLength(symbol[bit_count])) {
					bit_count++;
					phase = 0;
				}

				if(bit_count == symbol.length) {
					bit_count = 0;
					symbol = null;
				}
			} else {
				// With no symbol in progress the data channel is silent.
				AudioOutBuffer[(idx << 1)] = 0;
			}
		}
	}
        
    // symbol length (in unit of index)	    
	private int getToneLength(byte symbol) {	  
	    // Low symbols last 36 samples, high ones 18, and any other value 36 samples of silence.
	    switch(symbol) {
	    case audioConst.BIT_LOW_SYMBOL:
	        return Tone_0_length;
	    case audioConst.BIT_HIGH_SYMBOL:
	        return Tone_1_length;
	    default:
	        return Tone_Non_length;
	    }
	}
	
	// translation
	private short Data2Waveform(byte symbol, int index) {
	    // index must stay below the length getToneLength gives for the same symbol.
	    switch(symbol) {
	    case audioConst.BIT_LOW_SYMBOL:
	        return Tone_0[index];
	    case audioConst.BIT_HIGH_SYMBOL:
	 		return Tone_1[index];
	    default:
	        return Tone_Non[index];
	    }
	}

}
