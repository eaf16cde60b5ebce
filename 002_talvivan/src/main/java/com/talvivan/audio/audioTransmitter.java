/*
 * Turns bytes into a 44100 Hz stereo 16-bit PCM stream: the left channel carries each byte as a
 * run of step-shaped data pulses, and the right channel carries a continuous 300 Hz sine. The
 * constructor precomputes the sine table and the pulse waveforms. start() opens the AudioTrack and
 * launches a thread that keeps filling and writing the interleaved buffer. modulator() queues one
 * 20-symbol array per byte in m_bitArray, which the caller and the output thread share, and waits
 * for the thread to take them. stop() ends the thread and releases the track.
 */
package com.talvivan.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.util.concurrent.CopyOnWriteArrayList;

public class audioTransmitter
{
    ///////////////////////////////
    //  Tone definition
    ///////////////////////////////
    //               c1    c2    c3    c4    c5    c6    c7
    private final short wave[] = {0, -21797, -30720, -21797, 0, 21797, 30720};
    /**
     * Divides exactly by 300, 1225 and 2450, so the sine table (147 samples) and the pulses (36
     * and 18 samples) come out whole.
     */
    private final int SAMPLE_FREQUENCY = 44100;
    private final int POWER_FREQUENCY = 300;

    // Tone Init. by wave and length
    private short[] Tone_0;
    private short[] Tone_1;
    private short[] Tone_Non;
    private int Tone_0_length;
    private int Tone_1_length;
    private int Tone_Non_length;
    /**
     * The longest pulse, 36 samples. It is used as the worst-case length of every symbol when
     * sizing the buffer and deciding whether a byte fits.
     */
    private int Tone_length;    // symbol Length.

    // Transmit data
    private final int PILOT_TONE_BIT_LEN = 4;
    private final int DATA_BIT_LEN = 8;
    private final  int DUMMY_BIT_LEN = 6;
    /**
     * 4 + 1 + 8 + 1 + 6 = 20 symbols per byte. Each pilot and the stop bit is code 1, the start
     * bit is code 0, and each dummy is code 2, which is silence.
     */
    private final int BYTE_BIT_LEN = PILOT_TONE_BIT_LEN
            + 1 //START_BIT
            + DATA_BIT_LEN
            + 1 //STOP_BIT
            + DUMMY_BIT_LEN;
    private final byte STARTFRAME_BIT = (byte)0;
    private final byte ENDFRAME_BIT = (byte)1;

    // Endian definition
    private boolean DATA_ENDIAN = false;    //False:LitEndian

    // Sin Table to generate Power frequency
    private final double RAD_POWER_TONE = (2*Math.PI*POWER_FREQUENCY)/SAMPLE_FREQUENCY;
    private final short amplitude = 30720;
    private short[] SIN_TABLE;

    // voice out stuff
    private boolean m_bStart = false;
    /**
     * Volatile so the output thread's loop sees the write made by stop() on another thread.
     */
    private volatile boolean m_bStop = true;
    /**
     * Kept across buffers so the 300 Hz sine continues without a jump between writes.
     */
    private int PowerFrequencyPos = 0;
    private AudioTrack mAudioTrack;
    private short[] AudioOutBuffer;

    // Output Data Queue
    private CopyOnWriteArrayList<byte[]> m_bitArray = new CopyOnWriteArrayList<byte[]>();

    // Symbol currently being written to the output buffer
    byte[] symbol = null;
    boolean symbolStart = false;

    private Thread outputThread;
    /**
     * In stream mode write blocks until the buffer is handed to the track, which paces this loop
     * to playback.
     */
    private Runnable outputGenerator = new Runnable(){
        @Override
        public void run()
        {
            while (m_bStop == false)
            {
                updateOutputBuffer();
                mAudioTrack.write( AudioOutBuffer, 0, AudioOutBuffer.length );
            }
        }
    };

    public audioTransmitter()
    {
        GenerateSineTable( );
        GenerateTone();
    }

    private void GenerateSineTable( )
    {
        // one full period of the power tone
        SIN_TABLE = new short[SAMPLE_FREQUENCY/POWER_FREQUENCY];

        for( int i=0; i<SIN_TABLE.length; i++ )
        {
            // Scaled to full 16-bit range. 147 samples are exactly one 300 Hz period, so wrapping
            // the index back to 0 leaves no discontinuity.
            SIN_TABLE[i] = (short)(Math.sin(RAD_POWER_TONE * i) * 32767.0);
        }
    }

    private void GenerateTone( )
    {
        int edge_Len = wave.length-1;
        // edge_Len is 6, so a 0 pulse is 6 + (36 - 6) = 36 samples and a 1 pulse is 6 + (18 - 6) =
        // 18 samples.
        int sym_0_Len = SAMPLE_FREQUENCY/1225 - edge_Len;
        int sym_1_Len = SAMPLE_FREQUENCY/2450 - edge_Len;

        Tone_0_length = edge_Len + sym_0_Len;
        Tone_1_length = edge_Len + sym_1_Len;
        if( Tone_0_length > Tone_1_length )
            Tone_length = edge_Len + sym_0_Len;
        else
            Tone_length = edge_Len + sym_1_Len;

        Tone_Non_length = Tone_length;

        // Tone array init.
        Tone_0 = new short[Tone_0_length];
        Tone_1 = new short[Tone_1_length];
        Tone_Non = new short[Tone_Non_length];

        // Each pulse starts with wave[0..5] (0, -21797, -30720, -21797, 0, 21797) and then holds
        // wave[6] = 30720 until its end.
        for (int i=0; i<edge_Len; i++)
        {
            Tone_0[i] = wave[i];
        }

        for (int i=0; i<sym_0_Len; i++)
        {
            Tone_0[i+edge_Len] = wave[edge_Len];
        }

        for (int i=0; i<edge_Len; i++)
        {
            Tone_1[i] = wave[i];
        }

        for (int i=0; i<sym_1_Len; i++)
        {
            Tone_1[i+edge_Len] = wave[edge_Len];
        }

        // Code-2 symbols play 36 samples of zero.
        for (int i=0; i<Tone_Non_length; i++)
        {
            Tone_Non[i] = 0;
        }
    }

    public void modulator( byte[] txdata )
    {
        System.out.print("TX>");
        for(int i=0; i<txdata.length; i++)
        {
            byte[] bits = byteToBitArray( txdata[i] );
            m_bitArray.add( bits );
            System.out.printf("%02X ",(int)txdata[i]&0x000000FF);
        }
        System.out.println(" ");

        // Returns only once the output thread has removed every queued byte, which needs start()
        // to be running or stop() to clear the queue.
        while( m_bitArray.size() > 0 )
        {
            try { Thread.sleep(10); } catch (InterruptedException e) {}
        }
    }

    private byte[] byteToBitArray( int number )
    {
        int idx = 0;
        byte[] bits = new byte[BYTE_BIT_LEN];

        // pilot tone
        for (int i=0; i<PILOT_TONE_BIT_LEN; i++)
            bits[idx++] = 1;

        // start bit
        bits[idx++] = STARTFRAME_BIT;

        // data bit
        for (int i=0; i<DATA_BIT_LEN; i++){
            int bitvalue;
            // With DATA_ENDIAN false the least significant bit goes first, so 0x41 gives the data
            // bits 1,0,0,0,0,0,1,0.
            if( DATA_ENDIAN==false )
                bitvalue = ((number)>>i)&1;
            else
                bitvalue = ((number)>>(7-i))&1;

            if( bitvalue==1 )
                bits[idx++] = 1;
            else
                bits[idx++] = 0;
        }

        // stop bit
        bits[idx++] = ENDFRAME_BIT;

        // dummy bit
        for (int i=0; i<DUMMY_BIT_LEN; i++)
            bits[idx++] = 2;

        return bits;
    }

    public void start()
    {
        if ( m_bStart == true )
            return;

        m_bStop = false;

        // The track and buffer must exist before play() and before the thread first uses them.
        AudioResources();

        mAudioTrack.play();
        outputThread = new Thread( outputGenerator );
        outputThread.start();

        m_bStart = true;
        System.out.println("audioTransmitter:start");
    }

    public void stop()
    {
        if( m_bStop == true )
            return;

        m_bStop = true;
        try
        {
            // Joining first ensures the thread has finished its last write before the track is
            // released.
            outputThread.join();
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }

        releaseAudioResources();
        m_bStart = false;
        System.out.println("audioTransmitter:stop");
    }

    private void AudioResources()
    {
        // Room for one byte (BYTE_BIT_LEN symbols) in both stereo channels.
        int AudioOutBufferSize = Tone_length*BYTE_BIT_LEN*2*1;
        int minbufsize = AudioTrack.getMinBufferSize( SAMPLE_FREQUENCY,
                AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT );
        // The element count starts at 36 × 20 × 2 = 1440. It is replaced by the platform minimum
        // when minbufsize × 8 reaches 1440.
        if( (minbufsize*8) >= AudioOutBufferSize )
        {
            AudioOutBufferSize = minbufsize;
        }
        AudioOutBuffer = new short[AudioOutBufferSize];

        mAudioTrack = new AudioTrack( AudioManager.STREAM_MUSIC,
                SAMPLE_FREQUENCY,
                AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT,
                AudioOutBufferSize,
                AudioTrack.MODE_STREAM );

        System.out.println("AudioOutBufferSize:"+AudioOutBuffer.length );
    }

    private void releaseAudioResources()
    {
        // Dropping the queued bytes also lets a waiting modulator() call return.
        m_bitArray.clear();

        mAudioTrack.stop();
        mAudioTrack.release();
        mAudioTrack = null;
        AudioOutBuffer = null;
    }

    private void updateOutputBuffer( )
    {
        int AudioBufferDats = AudioOutBuffer.length/2; // samples per channel, stereo.

        // Resetting these each call works only because a byte is started when it can finish inside
        // this same buffer.
        int bit_count = 0, phase = 0;

        int bitArraySize = m_bitArray.size();

        for (int i=0; i<AudioBufferDats; i++)
        {
            if( PowerFrequencyPos == SIN_TABLE.length )
                PowerFrequencyPos = 0;
            // Interleaved stereo puts left at even indices and right at odd ones, so odd slots
            // carry the sine.
            AudioOutBuffer[i*2 + 1] = SIN_TABLE[PowerFrequencyPos ++];

            // data process
            // 1. Waveform in progress ?
            if( (bitArraySize > 0 ) && (symbol == null) )
            {
                // 2. is this symbol can be written into buffer ?
                if( (m_bitArray.get(0).length*Tone_length) < (AudioBufferDats-i-1) )
                {
                    // A byte is taken only if 20 × 36 = 720 frames are fewer than the frames left
                    // after this one. With 2000 frames that means i < 1279.
                    symbol = m_bitArray.remove(0);
                    bitArraySize --;
                }
            }
            if( symbol != null )
            {
                AudioOutBuffer[i*2] = Data2Waveform( symbol[bit_count], phase++ );

                // The end is checked against the current symbol's own pulse length, so a 1
                // advances after 18 samples and a 0 after 36.
                if( phase == getToneLength( symbol[bit_count]) )
                {
                    bit_count ++;
                    phase = 0;
                }
                // All 20 symbols have been written, so the next frame may take a new byte from the
                // queue.
                if(bit_count == symbol.length )
                {
                    symbol = null;
                    bit_count = 0;
                }
            }
            else
            {
                // With no byte in progress the data channel is silent while the sine keeps
                // playing.
                AudioOutBuffer[i*2] = 0;
            }
        }
    }

    /**
     * Any code other than 0 or 1, such as the dummy code 2, gets the 36-sample silent length,
     * matching Data2Waveform's default.
     */
    private int getToneLength( byte symbol )
    {
        switch( symbol )
        {
            case 0:
                return Tone_0_length;
            case 1:
                return Tone_1_length;
            default:
                return Tone_Non_length;
        }
    }
    private short Data2Waveform( byte symbol, int index )
    {
        switch( symbol )
        {
            case 0:
                return Tone_0[index];
            case 1:
                return Tone_1[index];
            default:
                return Tone_Non[index];
        }
    }
}
