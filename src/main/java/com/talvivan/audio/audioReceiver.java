/*
 * Receives bytes sent as audio through the microphone. A low-priority input thread reads 16-bit
 * mono PCM at 44100 Hz, smooths it and slices it into two levels against adaptive thresholds. It
 * queues the sample count between level changes in diffBuffer. A decode thread drains those
 * intervals, finds a preamble of short intervals, decodes bits from short and long intervals, and
 * gathers bytes into a frame that opens with 0xBB and carries a length field. Each frame with a
 * 0x7E end marker goes to the listener. start clears state before either thread runs, and stop
 * joins both threads before releasing the recorder.
 */
package com.talvivan.audio;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AudioEffect;

import com.talvivan.common.OnBytesAvailableListener;
import com.talvivan.utility.CircularByteBuffer;
import com.talvivan.utility.Logger;

import java.io.EOFException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

@SuppressLint("DefaultLocale")
public class audioReceiver {
	private final boolean __DEBUG__=true;
	private final byte RCP_PKT_PRAMBL = (byte) 0xBB;
	private final byte RCP_PKT_ENDMRK = (byte) 0x7E;
	private final byte RCP_PRAMBL_LEN = 1;
	private final byte RCP_HEADER_LEN = 4;
	private final byte RCP_ENDMRK_LEN	= 1;
	/**
	 * Preamble, header and end marker make 1 + 4 + 1 = 6 bytes; adding the 2 CRC bytes gives the 8
	 * framing bytes around the payload.
	 */
	private final byte RCP_HEADEND_LEN = (byte) (RCP_PRAMBL_LEN+RCP_HEADER_LEN+RCP_ENDMRK_LEN);
	private final byte RCP_CRC_LEN = 2;
	private final byte RCP_HEADEND_CRC_LEN = (byte) (RCP_HEADEND_LEN + RCP_CRC_LEN);

	private final int SAMPLE_FREQUENCY = 44100;

	private final int THRESHOLD_PREAMBLE_H_F0 = 500;	// Preamble signal detect
	private final int THRESHOLD_PREAMBLE_L_F0 = -500;	// Preamble signal detect
	private final int SYMBOL_LENGTH = 20;	// number of sample per symbol.
	private final int RX_LONG = 20;			// SYMBOL_LENGTH === RX_LONG;
	private final int RX_SHORT = 10;
	/**
	 * Intervals below 16 samples count as short (a preamble pulse or half of a one bit); intervals
	 * above 16 count as long.
	 */
	private final int DIFF_THRESHOLD = 16;
	/**
	 * 20 + 10 = 30 samples; any longer gap between level changes sends decoding back to preamble
	 * search and drops the partial frame.
	 */
	private final int LONG_USL = RX_LONG + RX_LONG/2;
	
	private boolean bStart = false;
	/**
	 * volatile because both worker loops poll it while start and stop change it from the caller's
	 * thread.
	 */
	private volatile boolean bStop = true;
	/**
	 * True slices the 5-sample average, false slices the raw sample; changed through
	 * setDoFirFiltering.
	 */
	private boolean integrator = true;

	private AudioRecord mAudioRecord;
	private short[] AudioInBuffer;
	private Thread inputThread, diffThread;
	
	private byte preamble_count = 0;
	private byte lastSample = 0;
	/**
	 * Current sliced level, 1 or 0; lastSample holds the level of the previous sample, and a
	 * difference between them marks a level change.
	 */
	private byte sample = 0;
	
	// Integrator signal
	private int phaseRx = 0;
	private int diff = 0;
	private int diff_prev = 0;
	/**
	 * Set to 1 after the first short interval of a one bit, cleared when the bit completes or a
	 * long interval arrives.
	 */
	private int half_symbol_count = 0;
	/**
	 * symbol_min and symbol_max are slowly moving envelopes of the filtered signal; the slicing
	 * thresholds are a fifth of each.
	 */
	private int symbol_min = 0;
	private int symbol_max = 0;
	private byte uartByteRx, bitNum;
	private int recBufferSize;
	
	
	/**
	 * Interval lengths in samples, written by the input thread and read by the decode thread;
	 * capacity 3000.
	 */
	CircularByteBuffer diffBuffer = new CircularByteBuffer(3000);
	private inputState state = inputState.AIO_BIT_PREAMBLE;
	/**
	 * Bytes of the frame being assembled. Its first entry is 0xBB, because other bytes are dropped
	 * while it is empty.
	 */
	private List<Byte> m_incoming = new ArrayList<Byte>();	

	/*****************************************************************************/
    // Audio log capture
	/*****************************************************************************/
    private boolean capture_enable = false;
	private boolean capture_start = false;
	private int capture_count = 0;
	
	// Audio Sync
	private int [] valPrev = new int[5];
	/**
	 * Run of consecutive short intervals seen while capture is enabled; once it passes 20, sample
	 * logging starts.
	 */
	private int capture_preamble_count = 0;
	private int athreshold_h = 0;
	private int athreshold_l = 0;
	/**
	 * Next slot of valPrev to overwrite, cycling 0 to 4.
	 */
	private int val_pointer = 0;
		
	
	private OnBytesAvailableListener bytesAvailableListener = null;

	@Override
	public void finalize() {
		stop();
	}
	
	/**
	 * Frees any earlier recorder, sizes the sample array at four times the platform minimum, and
	 * opens the microphone mono at 44100 Hz. On failed initialisation it returns with mAudioRecord
	 * still set. It also prints the device's audio effects.
	 */
	private void AudioResources() {
		releaseAudioResources();
		
		recBufferSize = AudioRecord.getMinBufferSize(
				SAMPLE_FREQUENCY, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		
        AudioInBuffer = new short[recBufferSize * 4];
        mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_FREQUENCY, 
        		AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, AudioInBuffer.length);

        if(mAudioRecord.getState() == AudioRecord.STATE_UNINITIALIZED) {
            System.out.println("Failure to initialize AudioRecord");
            return;
        }

        AudioEffect.Descriptor[] desc = AudioEffect.queryEffects();
        for (int i=0; i<desc.length; i++) {
        	System.out.println("["+i+"]"+desc[i].name+"("+desc[i].implementor+")");
        }
        System.out.println("AudioInBufferSize:"+AudioInBuffer.length);
	}    
    
    private void releaseAudioResources() {
        if(mAudioRecord != null) {
        	// a recorder that failed to initialize cannot be stopped, only released
        	if(mAudioRecord.getState() == AudioRecord.STATE_INITIALIZED)
        		mAudioRecord.stop();
        	mAudioRecord.release();
        }

        mAudioRecord = null;
        AudioInBuffer = null;
    }

    /**
     * Does nothing while already running. Leftover frame bytes and intervals are cleared before
     * the new recorder starts, so decoding begins from empty queues.
     */
    public void start() {
    	if (bStart)
    		return;
    	
        m_incoming.clear();
        diffBuffer.clear();
        AudioResources();
    	
    	mAudioRecord.startRecording();
    	// bStop must be false before the threads start, because both worker loops exit as soon as
    	// they see it true. A recorder that fails to start throws above and leaves it true.
    	bStop = false;
    	thresholdCal();
    	inputThread = new Thread(inputProcessor);
    	inputThread.start();
    	diffThread = new Thread(diffProcessor);
    	diffThread.start();
    	
    	bStart = true;
        System.out.println("audioReceiver::start");
    }
    
    public void stop() {
    	if (bStop)
    		return;
    	
    	// Both worker loops exit on seeing this flag; joining them before releasing the recorder
    	// keeps the input thread from reading a released recorder.
    	bStop = true;
    	try {
    		inputThread.join();
    	} catch(InterruptedException e) {
    		e.printStackTrace();
    	}
    	try {
    		diffThread.join();
    	} catch(InterruptedException e) {
    		e.printStackTrace();
    	}
    	    	
    	stopCapture();
    	releaseAudioResources();
    	
    	bStart = false;
        System.out.println("audioReceiver::stop");
    }
    
    private void thresholdCal() {
    	String model = android.os.Build.MODEL;
    	System.out.println("model: "+model);    	
    }
	    
	private Runnable inputProcessor = new Runnable() {
		public void run() {
			Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
			// The first interval is counted from the start of this thread.
			phaseRx = 0;
			while(bStop != true) {
				int shortsRead = mAudioRecord.read(AudioInBuffer, 0, AudioInBuffer.length);				
				// Only the count returned by read is processed; a negative error code makes
				// processInputBuffer loop zero times.
				processInputBuffer(shortsRead);
			}
		}
	};

	
	private Runnable diffProcessor = new Runnable() {
		public void run() {
			while(bStop != true) {
				// When no interval is queued, it sleeps 10 ms instead of spinning.
				if (diffBuffer.length() != 0) {
					processDiffBuffer();
				} else {					
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
	};
	
	// moving average over the last 5 samples
	private int processFilter(int val) {		
		// Slots not yet written since construction hold zero, which pulls the first averages
		// toward zero.
		valPrev[val_pointer++] = val;
		if (val_pointer == 5) {
			val_pointer = 0;
		}
		
		val = valPrev[0] + valPrev[1] + valPrev[2] + valPrev[3] + valPrev[4];
		// Integer division truncates toward zero, e.g. 45 gives 9 and -46 gives -9.
		val /= 5;
		return val;
	}
	
	/**
	 * Runs on the input thread for each sample read. It filters the sample, adjusts the envelopes
	 * and thresholds, slices it to a level, optionally logs it, and queues the run length whenever
	 * the level flips.
	 */
	private void processInputBuffer(int shortsRead) {
		for(int i = 0; i < shortsRead; i++) {
			lastSample = sample;
			int val = AudioInBuffer[i];
			int sum = processFilter(val);
			
			// Threshold Calculation
			if (sum > symbol_max) {
				// The envelope grows by a thirtieth of each sample above it, so it follows peaks
				// slowly, e.g. symbol_max 0 and sum 3000 give symbol_max 100 and athreshold_h 20.
				symbol_max += (sum/30);
				athreshold_h = symbol_max/5;
			} else if (sum < symbol_min) {
				symbol_min += (sum/30);
				athreshold_l = symbol_min/5;
			} else if (sum < THRESHOLD_PREAMBLE_H_F0 && symbol_max >= THRESHOLD_PREAMBLE_H_F0) {
				// When the signal is below 500 and the envelope is at least 500, the envelope
				// decays by 1% per sample, e.g. 1000 becomes 990 and the threshold moves from 200
				// to 198.
				symbol_max -= (symbol_max/100);
				athreshold_h = symbol_max/5;
			} else if (sum > THRESHOLD_PREAMBLE_L_F0 && symbol_min <= THRESHOLD_PREAMBLE_L_F0) {
				// symbol_min is normally negative, so subtracting its hundredth moves it 1% toward
				// zero while it is at most -500.
				symbol_min -= (symbol_min/100);
				athreshold_l = symbol_min/5;
			}
			
			
			// A value between the two thresholds leaves sample unchanged. This hysteresis keeps
			// noise near zero from adding level changes.
			if(integrator == false) {
				if(val > athreshold_h) {
					sample = 1;
				} else if(val < athreshold_l) {
					sample = 0;
				}
			} else {
				if(sum > athreshold_h) {
					sample = 1;
				} else if(sum < athreshold_l) {
					sample = 0;
				}
			}
			phaseRx++;
			if(capture_enable==true 
					&& capture_preamble_count > 20) {
				capture_start = true;
			}
			// Each captured sample writes one CSV line of interval counter and raw value; after
			// 10001 lines the log is closed and the capture counters reset.
			if(capture_start == true) {
				// raw pcm wave data of recorded sound
				String log = "\r" + "\n" + phaseRx + "," + val;
				// stopCapture may clear m_log from another thread at any time
				Logger capture = m_log;
				if (capture != null) {
					capture.write(log);
				}
				capture_count++;

				if(capture_count > 10000) {
					stopCapture();
					capture_start = false;
					capture_count = 0;
					capture_preamble_count = 0;
				}
			}
			
			// On each level change the run length is queued and restarted; the cast keeps only its
			// low 8 bits.
			if (sample != lastSample) {
				if (capture_enable) {
					if (phaseRx < DIFF_THRESHOLD) {
						capture_preamble_count++;
					} else {
						capture_preamble_count = 0;
					}
				}
					
				diffBuffer.put((byte)phaseRx);					
				phaseRx = 0;
			}
		}
	}	
	/**
	 * Decoder states for processDiffBuffer; the current one is kept in state across calls.
	 */
	private enum inputState {
		AIO_BIT_START,
		AIO_BIT_NEXT,
		AIO_BIT_STOP,
		AIO_BIT_START_FALL,
		AIO_BIT_DECODE,
		AIO_BIT_SILENCE,
		AIO_BIT_PREAMBLE,
	};
			
	/**
	 * Runs on the decode thread and takes queued intervals one at a time, re-checking the buffer
	 * length on each pass. Frame bytes, decoder state and partial bits persist in fields between
	 * calls, so a frame may span many calls.
	 */
	private void processDiffBuffer() {
		for(int i=0; i < diffBuffer.length(); i++) {
			diff_prev = diff;
			try {
				diff = diffBuffer.get();	// diff time
			} catch (EOFException e) {
				e.printStackTrace();
				return;
			}
			if (diff > LONG_USL) {	// check signal fluctuation
				state = inputState.AIO_BIT_PREAMBLE;
				preamble_count = 0;
				synchronized (this) {
					m_incoming.clear();
				}					
				continue;
			} else {
				// A preamble is a run of more than 8 intervals that each follow a short one, ended
				// by the first interval longer than 16, e.g. nine shorts then a 20-sample interval
				// move to AIO_BIT_START.
				if(state == inputState.AIO_BIT_PREAMBLE	//find preamble 
						&& diff > DIFF_THRESHOLD 
						&& diff_prev < DIFF_THRESHOLD
						&& preamble_count > 8) {
					
					if (capture_start) {
						System.out.print("P:" + diff + " preamble_count:" + preamble_count);	
					} else {
						System.out.print("_");
					}
					state = inputState.AIO_BIT_START;							
					preamble_count = 0;
				}
				else if(state == inputState.AIO_BIT_PREAMBLE) {
					if (diff_prev < DIFF_THRESHOLD) {
						preamble_count++;
					} else {
						preamble_count = 0;
					}
				}
			    // Intervals spent searching for the preamble produce no bits.
			    if (state == inputState.AIO_BIT_PREAMBLE) {
					continue;
				}
				
				switch (state) {
					case AIO_BIT_START:
						// The interval right after the preamble is consumed here without producing
						// a bit, and the byte accumulator restarts.
						uartByteRx = 0;
						bitNum = 0;
						state = inputState.AIO_BIT_DECODE;
						break;

						
					case AIO_BIT_DECODE:
					    // A one bit is two short intervals: the first only sets half_symbol_count
					    // and the second completes the bit. A long interval is a zero bit.
					    if (diff < DIFF_THRESHOLD) {
					       if (half_symbol_count == 0) {
					           half_symbol_count = 1;
					           break;
					       }
					    }
					    half_symbol_count = 0;

					    if (diff < DIFF_THRESHOLD) {
					    	// Bits fill from the least significant end, so the first decoded bit
					    	// is bit 0.
					    	uartByteRx |= 1 << bitNum;
					    	if (diff_prev >= DIFF_THRESHOLD) {
					    		System.out.print("?");
					    	}
					    }
					    
					    bitNum++;
					    
					    if (bitNum == 8) {
							// Adding 256 forces three hex digits so substring(1) keeps a leading
							// zero, e.g. 0x0A gives "10a", then "0A".
							System.out.print(( Integer.toHexString(256 + (uartByteRx & 0xFF)).substring(1)).toUpperCase(Locale.US));

							// Bytes are dropped until 0xBB arrives, which aligns a frame on its
							// first byte.
							if (uartByteRx != RCP_PKT_PRAMBL && m_incoming.size() == 0) {
								uartByteRx = 0;
								bitNum = 0;
								break;
							}
							
							m_incoming.add((uartByteRx));
							uartByteRx = 0;
							bitNum = 0;

							
							// With the 8 framing bytes present, bytes 3 and 4 give the payload
							// length high byte first, e.g. 0x01 and 0x20 give 288, the largest
							// accepted.
							if (m_incoming.size() >= (RCP_HEADEND_LEN + RCP_CRC_LEN)) {
								int length =	0;

								length = m_incoming.get(3)&0xFF;
								length = length << 8;
								length = length | m_incoming.get(4)&0xFF;
								
								if (length > (255+32+1)) {
									System.out.println(" 2. processInputBuffer: clear" );
									m_incoming.clear();
									state = inputState.AIO_BIT_PREAMBLE;
									// continue moves on to the next interval from inside the
									// switch.
									continue;
								}
								
								// A frame is complete at length + 8 bytes, with the end marker
								// after preamble, header and payload at index length + 5, e.g.
								// length 5 gives 13 bytes with 0x7E at index 10.
								if (m_incoming.size() == length + RCP_HEADEND_CRC_LEN) {
									if (m_incoming.get(length+RCP_ENDMRK_LEN+RCP_HEADER_LEN) == RCP_PKT_ENDMRK) {
										System.out.println( " ");
										
										byte[] ba = new byte[m_incoming.size()];
										int baIndex = 0;
										for(Byte b : m_incoming.toArray(new Byte[] {})) {
											ba[baIndex++] = b;
										}

										// The listener is called on the decode thread, so decoding
										// waits until it returns.
										notifyBytesAvailable(ba);
										m_incoming.clear();
										state = inputState.AIO_BIT_PREAMBLE;
									} else {
										System.out.println(" 3. processInputBuffer: clear" );
										System.out.print(" ");
										m_incoming.clear();
										state = inputState.AIO_BIT_PREAMBLE;
									}
								} 
							}
					    }
					    
					    break;
					default:
						break;
				}
			}
		}
	}	

	private void notifyBytesAvailable(byte[] rxData) {
		if (bytesAvailableListener != null) {
			bytesAvailableListener.onBytesAvailable(rxData);
		}
	}
	
	/**
	 * Replaces any earlier listener; with null, frames are decoded but not delivered.
	 */
	public void registerBytesAvailableListener(OnBytesAvailableListener listener) {
		bytesAvailableListener = listener;
	}
	
    public boolean isDoFirFiltering() {
		return integrator;
	}
	public void setDoFirFiltering(boolean doFirFiltering) {
		this.integrator = doFirFiltering;
	}
	
	public void setThresholdPreamble(int value) {
		
	}
	
	public boolean isCaptureEnable() {
		return capture_enable;
	}
	
	Logger m_log = null;
	/**
	 * Closes any open log and opens a CSV log named from the prefix, device model and local time
	 * as yyyyMMddHHmmss. Samples are written only after the input thread sees more than 20 short
	 * intervals.
	 */
	public void startCapture(String filename) {
		long time = System.currentTimeMillis();
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		
		String fileName = filename;
		fileName += "_" + android.os.Build.MODEL;		
    	fileName += "_" + Integer.toString(c.get(Calendar.YEAR)); 
    	// Adding 101 maps the zero-based month to 101..112, so substring(1) gives a two-digit
    	// month from 01, e.g. March (2) gives "103", then "03".
    	fileName += Integer.toString(101+c.get(Calendar.MONTH)).substring(1);
    	fileName += Integer.toString(100+c.get(Calendar.DAY_OF_MONTH)).substring(1);
    	fileName += Integer.toString(100+c.get(Calendar.HOUR_OF_DAY)).substring(1);
    	fileName += Integer.toString(100+c.get(Calendar.MINUTE)).substring(1);
    	fileName += Integer.toString(100+c.get(Calendar.SECOND)).substring(1);
    	fileName += ".csv";
    	
    	stopCapture();
    	m_log = new Logger();
    	m_log.initFile("AudioTest", fileName);
		
		capture_enable = true;
	}
	
	/**
	 * Closes and drops the log; capture_enable keeps its value.
	 */
	public void stopCapture(){
		if (m_log != null) {
			m_log.releaseFile();
			m_log = null;
		}
	}
}
