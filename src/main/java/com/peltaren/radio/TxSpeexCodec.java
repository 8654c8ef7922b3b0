/*
 * Captures 16-bit mono signed PCM audio from a microphone at 8000 Hz through Java Sound, scales it
 * and runs a per-sample automatic gain control and VU-meter smoother. It then sends the audio to a
 * remote radio server over the handler's TCP connection, either Speex-encoded or as raw PCM. A
 * capture line must first be opened by captureLineInit or setLine. start then launches run on a
 * new thread, and stop clears the volatile loop flag and closes the line. Samples pass through the
 * handler's shared txReadBuffer, which HMBTxAction processes between scaling and gain. Radio
 * control commands built by the setter methods go into a fixed ring of packets, and run drains
 * that ring one packet per audio block while connected.
 */
package com.peltaren.radio;

import com.peltaren.core.HSConstant;
import com.peltaren.core.HSPacket;
import com.peltaren.core.InputHandler;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;

import org.xiph.speex.SpeexEncoder;

/**
 * Runs as the capture thread through run. Callers on other threads read and write gain, vu, oldVu
 * and the ring pointers that the same loop uses.
 */
public class TxSpeexCodec implements Runnable
{
    int bufferLengthInBytes = 1600;
    InputHandler handler;

    
    /**
     * Byte count passed to each read. 320 bytes hold 160 16-bit samples, which is 20 ms of audio
     * at 8000 Hz.
     */
    final static int BUFFER_LENGTH = 320;
    final static int ENCODED_PACKET_SIZE = 28;
    final static int CONTROL_BUFFER_SIZE = 40;
    final static int SAMPLING_RATE = 8000;
    /**
     * Mode values for SpeexEncoder.init. CODEC_MODE picks the narrowband value 0.
     */
    final static int SPEEX_UWB_MODE = 2;
    final static int SPEEX_WB_MODE = 1;
    final static int SPEEX_NB_MODE = 0;
    /**
     * Passed to SpeexEncoder.init in the channel-count position, which matches the single-channel
     * capture format.
     */
    final static int CW = 1;
    final static int SPEEX_QUALITY = 5;
    final static int CODEC_MODE = SPEEX_NB_MODE;
    /**
     * Capacity of the command ring. Both pointers wrap to 0 here, so equal pointers mean there is
     * nothing left to send.
     */
    final static int MAX_MESSAGES = 20;

    byte readBuffer[] = new byte[1600];
    boolean peak = false;
    boolean powerAmp = false;
    /**
     * Scales the meter steps in run. With 5.0, the smoothed level rises 0.75 and falls 0.5 per
     * block.
     */
    double agc = 5.0;
    /**
     * attack and release hold the setter value divided by 1000, and their getters multiply it
     * back.
     */
    double attack = 0.001, release = 0.001, thresh = 2000;
    double vu;                              // Speech Signal Amplitude
    /**
     * Smoothed meter level that run keeps between 0 and 99. getVu returns it and it is pushed to
     * setTxVU.
     */
    double oldVu;
    /**
     * Samples are multiplied by micLevel / 40. The default of 1 gives a factor of 0.025, and a
     * level of 40 passes samples through unchanged.
     */
    double micLevel = 1;
    boolean runThread = false;

    AudioFormat format;
    Thread myThread;
    int comp = 0;
    /**
     * false decodes the low byte first, which matches the little-endian capture format built in
     * captureLineInit and setLine.
     */
    boolean myEndian = false;
    /**
     * Counts captured blocks. It is held at 1 while disconnected, and getTicker exposes only its
     * low 8 bits.
     */
    int audioTicker;
    byte output[] = new byte[BUFFER_LENGTH + 1];
    int numSamplesRead;
    int numSamples;
    char[] nullBuffer = new char[1601];
    short packet;
    /**
     * Volatile so that stop, called on another thread, is seen by the running capture loop.
     */
    volatile boolean majorloop = true;
    DataLine.Info info;
    /**
     * Slots are filled once in the constructor and then overwritten in place by sendMessage, so
     * run never reads a null slot.
     */
    HSPacket messageQueue[] = new HSPacket[MAX_MESSAGES];
    volatile int messagePtrIn = 0;
    volatile int messagePtrOut = 0;
    TargetDataLine captureLine = null;
    SpeexEncoder encoder;
    int audioBytesRead;
    int rotate;
    /**
     * Current AGC gain. run keeps it within 0.1 to 1.0, but setAGCGain can store any value until
     * run adjusts it.
     */
    float gain = 1;

    /**
     * Transmitter Codec
     *
     * @param handler Input Handler
     */
    public TxSpeexCodec(InputHandler handler)
    {
        this.handler = handler;
        // Preallocates every ring slot so that sendMessage only sets fields and never allocates.
        for (int i = 0; i < MAX_MESSAGES; i++)
        {
            messageQueue[i] = new HSPacket();
        }
    }

    
    /**
     * Does nothing. The capture line is opened by driverInit or setLine.
     */
    public void init()
    {
    }

    /**
     * Transmitter Driver Initialisation
     */
    public void driverInit()
    {
        // Resets decoding to little-endian before reopening the default capture line.
        myEndian = false;
        captureLineInit();
    }

    /**
     * Gets Microphone VU Meter level
     *
     * @return VU level
     */
    public double getVu()
    {
        return oldVu;
    }
    /**
     * Returns the unsmoothed level of the last block, while getVu returns the smoothed one.
     */
    public double getRealVu()
    {
        return vu;
    }

    /**
     * Starts Audio Terminal and Transmitter Codec thread
     *
     * @return true if succeed
     */
    public boolean start()
    {
        // Set before the thread starts so that a flag cleared by an earlier stop does not end the
        // new run loop at once.
        majorloop = true;
        if (captureLine == null)
        {
            handler.setLastError("No audio recording device found");
            return false;
        }
        captureLine.start();
        // The post-decrement test breaks only when timer was already -1. That allows up to 12
        // sleeps of 100 ms, about 1.2 s, before giving up.
        int timer = 10;
        // Wait for audio line open
        while (captureLine.isOpen() == false)
        {
            try
            {
                Thread.sleep(100);
            }
            catch (Exception e)
            {
                System.out.println(e.getLocalizedMessage());
                e.printStackTrace();
            }
            if (timer-- < 0)
            {
                break;
            }
        }
        // Start thread
        if (captureLine.isOpen())
        {
            // A new thread is made on each start, and run creates its own encoder.
            myThread = new Thread(this);
            myThread.setPriority(Thread.NORM_PRIORITY);
            myThread.start();
            return true;
        }
        else
        {
            handler.setLastError("Can not open selected audio input device");
            return false;
        }
    }

    /**
     * Stops Audio Terminal and Transmitter Codec thread
     *
     */
    public void stop()
    {
        // Closing the line makes isOpen false, which ends run's inner read loop. The outer loop
        // then sees the flag after its one-second sleep.
        majorloop = false;
        myThread = null;
        if (captureLine != null)
        {
            captureLine.stop();
            captureLine.close();
        }        
    }

    /**
     * Destroys Audio Terminal and Transmitter Codec thread
     *
     */
    public void destroy()
    {
        myThread = null;
    }

    /**
     * Returns the low byte of the audio block counter
     *
     * @return Audio block counter (0-255)
     */
    public int getTicker()
    {
        // Masks to 0–255, so a count of 257 reads as 1.
        return audioTicker & 0xff;
    }

    /**
     * Sets the audio block counter
     *
     * @param tick Audio block counter
     */
    public void setTicker(int tick)
    {
        audioTicker = tick;
    }

    /**
     * Main Transmitter Codec Handler method
     * Executes whole audio process from audio procedures to codecs
     */
    public void run()
    {

        int i;
        int bufferLowIndex;
        rotate = 0;
        packet = 0;
        audioTicker = 0;
        double peak = 0;
        int rotator = 0;
        HSPacket hsPacket = new HSPacket();
        // A zero-filled 1600-byte array that gathers raw PCM until a full packet is ready.
        byte[] sendBuffer = ByteBuffer.allocate(1600).array();
        int sendBufferPtr = 0;
        int rawAudioWord;
        runThread = true;
        encoder = new SpeexEncoder();
        // Narrowband mode, quality 5, 8000 Hz, one channel, matching the capture format.
        encoder.init(CODEC_MODE, SPEEX_QUALITY, SAMPLING_RATE, CW);
        while (majorloop == true)
        {
            // Reads 320-byte blocks for as long as the line stays open. captureLine is re-read on
            // each pass, so a line replaced by setLine is picked up here.
            while (captureLine.isOpen() && (audioBytesRead = captureLine.read(readBuffer, 0, BUFFER_LENGTH)) != -1)
            {

                // Reset the ticker while not connected
                if (handler.getTCPConnection().isConnected() == false)
                {
                    // Reset and then incremented, so the ticker stays at 1 while disconnected and
                    // counts up from there once connected.
                    audioTicker = 0;
                }
                audioTicker++;

                bufferLowIndex = 0;
                numSamples = 0;
                double pkr = 0, pkrReal = 0;
                double pk;
                int rms = 0;
                short x;

                // Convert captured bytes to scaled samples
                for (i = 0; i < audioBytesRead; i += 2)
                {

                    // Set audio word endian
                    if (myEndian == true)
                    {
                        // In big-endian order, the second byte of each pair is the low byte and
                        // the first is the high byte.
                        x = (short) ((readBuffer[bufferLowIndex + 1] & 0xFF));
                        if (bufferLowIndex + 1 < audioBytesRead)
                        {
                            x += ((readBuffer[bufferLowIndex] & 0xFF) << 8);
                        }
                    }
                    else
                    {
                        x = (short) ((readBuffer[bufferLowIndex] & 0xFF));
                        // Guards against an odd byte count, where the last sample keeps only its
                        // low byte.
                        if (bufferLowIndex + 1 < audioBytesRead)
                        {
                            // The compound assignment narrows to short, so the sum wraps to a
                            // signed value. For example, bytes 0xFF 0xFF give 255 + 65280 = 65535,
                            // stored as -1.
                            x += ((readBuffer[bufferLowIndex + 1] & 0xFF) << 8);
                        }

                    }
                    // With micLevel 80, a sample of 20000 becomes 40000, which is out of 16-bit
                    // range.
                    pk = x * (micLevel / 40);
                    // Clip samples to the 16-bit range for codec 0x23
                    if (handler.getCodec() == 0x23)
                    {
                        if (pk > Short.MAX_VALUE)
                        {
                            pk = Short.MAX_VALUE;
                        }
                        // Clips symmetrically to ±32767, so -32768 is never produced here.
                        if (pk < -Short.MAX_VALUE)
                        {
                            pk = -Short.MAX_VALUE;
                        }
                    }
                    // Writes into the handler's shared buffer. numSamples ends at half the bytes
                    // read, rounded up.
                    handler.txReadBuffer[numSamples] = (float) pk;
                    numSamples++;
                    bufferLowIndex = i + 2;
                }
                try
                {
                    // Run the handler's transmit-side processing
                    handler.HMBTxAction();
                }
                catch (Exception e)
                {
                    System.out.println(e.getLocalizedMessage());
                    e.printStackTrace();
                }
                // The threshold is read once per block. Gain is applied only when it is positive,
                // but the AGC update below runs on every sample either way.
                int th = handler.getTxAGCThreshold();

                // Runs over the handler's fixed buffer size, not over numSamples.
                for (i = 0; i < HSConstant.TX_AUDIO_BUFFER_SIZE; i++)
                {
                    // Taken before gain is applied, so pkrReal and rms measure the input level and
                    // not the controlled one.
                    rawAudioWord = (int) handler.txReadBuffer[i];

                    pkrReal += Math.abs(rawAudioWord);

                    // Apply linear gain
                    if (th > 0)
                    {
                        handler.txReadBuffer[i] = handler.txReadBuffer[i] * gain;
                    }
                    else
                    {
                        handler.txReadBuffer[i] = (float) (handler.txReadBuffer[i]);
                    }

                    // Apply AGC
                    int b = (int) handler.txReadBuffer[i];
                    peak = Math.abs(b);
                    pkr += peak;
                    // Calculate automatic gain control
                    if (peak < handler.getTxAGCThreshold() * 100)
                    {
                        gain = (float) (gain + (handler.getTxAGCRelease()) / 1000000.0);
                        if (gain > 1.0)
                        {
                            gain = 1;
                        }
                    }
                    else
                    {
                        gain = (float) (gain - (handler.getTxAGCAttack()) / 100000.0);
                        if (gain < 0.1)
                        {
                            gain = 0.1f;
                        }
                    }
                    rms += Math.abs((float) rawAudioWord);
                }
                // Mean absolute pre-gain level divided by 90, reported before the numSamples check
                // below.
                handler.setRealTxVU((pkrReal / numSamples) / 90);
                if (numSamples > 0)
                {
                    // rms and numSamples are ints, so both divisions truncate. An average of 1000
                    // gives 1000 / 90 = 11.
                    vu = (rms / numSamples) / 90;
                    // oldVu moves by a fixed step per block toward the direction of vu, not to vu
                    // itself. It rises even when vu equals oldVu.
                    if (vu >= oldVu)
                    {
                        // attack   
                        oldVu = oldVu + 0.15 * agc;
                        if (oldVu > 99)
                        {
                            oldVu = 99;
                        }
                    }
                    else
                    {
                        // release
                        oldVu = oldVu - 0.1 * agc;
                        if (oldVu < 0)
                        {
                            oldVu = 0;
                        }
                    }
                }
                else
                {
                    vu = 0;
                    oldVu = 0;
                }
                handler.setTxVU(oldVu);
                // Send audio buffer through network
                if (handler.getTCPConnection() != null && handler.getTCPConnection().isConnected())
                {
                    // Each outgoing packet is stamped with the connection's current sequence.
                    hsPacket.setSequence(handler.getTCPConnection().getSequence());
                    // Send Speex stream
                    if (handler.getCodec() == HSConstant.COMMAND_SPEEX_CODEC)
                    {
                        encoder.processData(handler.txReadBuffer, HSConstant.TX_AUDIO_BUFFER_SIZE);
                        // The encoded bytes are copied into a new array sized exactly to the
                        // encoder's output for this block.
                        byte[] tmp = new byte[encoder.getProcessedDataByteSize()];
                        encoder.getProcessedData(tmp, 0);
                        hsPacket.setLen((short) tmp.length);
                        hsPacket.setData(tmp);
                        hsPacket.setCommand(HSConstant.COMMAND_SPEEX_CODEC);
                        handler.getTCPConnection().sendPacket(hsPacket);
                    }

                    // Send raw 16-bit PCM stream in blocks of 1600 bytes
                    if (handler.getCodec() == HSConstant.COMMAND_NO_CODEC)
                    {
                        for (i = 0; i < HSConstant.TX_AUDIO_BUFFER_SIZE; i++)
                        {
                            rawAudioWord = (int) handler.txReadBuffer[i];
                            // Each sample is stored as two bytes, low byte first, at the current
                            // offset within sendBuffer.
                            sendBuffer[((i * 2) + sendBufferPtr)] = (byte) (rawAudioWord & 0xFF);
                            sendBuffer[((i * 2) + sendBufferPtr + 1)] = (byte) (rawAudioWord >> 8 & 0xFF);
                        }

                        sendBufferPtr += HSConstant.TX_AUDIO_FRAME_SIZE;
                        // A packet is sent only when the offset lands exactly on 1600, so
                        // TX_AUDIO_FRAME_SIZE must divide 1600. For example, a frame size of 320
                        // sends one packet every five blocks.
                        if (sendBufferPtr == 1600)
                        {
                            hsPacket.setLen((short) sendBuffer.length);
                            hsPacket.setData(sendBuffer);
                            hsPacket.setCommand(HSConstant.COMMAND_NO_CODEC);
                            handler.getTCPConnection().sendPacket(hsPacket);
                            sendBufferPtr = 0;
                        }
                    }

                    // Send command from command stream buffer
                    if (this.messagePtrIn != this.messagePtrOut)
                    {
                        // At most one queued command goes out per audio block, and only while
                        // connected, so commands wait while the link is down.
                        this.messageQueue[this.messagePtrOut].setSequence(handler.getTCPConnection().getSequence());
                        handler.getTCPConnection().sendPacket(this.messageQueue[this.messagePtrOut]);
                        this.messagePtrOut++;
                        // Wraps the read pointer together with the write pointer in sendMessage.
                        if (this.messagePtrOut >= MAX_MESSAGES)
                        {
                            this.messagePtrOut = 0;
                        }
                    }
                }
            }
            try
            {
                // Reached once the line is closed. The loop waits a second, then resumes reading
                // if the line has been reopened or exits if stop cleared majorloop.
                Thread.sleep(1000);
            }
            catch (Exception e)
            {
                System.out.println(e.getLocalizedMessage());
                e.printStackTrace();
            }
        }
        // Marks the thread as finished and drops the encoder. The next start builds a new one.
        runThread = false;
        encoder = null;
    }
    

    /**
     * Sends command to remote SDR
     *
     * @param msg Command string
     */
    public synchronized void sendMessage(String msg)
    {
        // Put message to output queue
        byte[] data = msg.substring(1).getBytes();
        // The first character's byte is the command and the rest is the payload. For example, "B3"
        // gives command 'B' with data "3". msg must be non-empty or substring and the index throw.
        messageQueue[this.messagePtrIn].setCommand(msg.getBytes()[0]);
        messageQueue[this.messagePtrIn].setLen((short) data.length);
        messageQueue[this.messagePtrIn].setData(data);
        // Advances the write pointer and wraps it at MAX_MESSAGES. The run thread picks the entry
        // up when the pointers differ.
        this.messagePtrIn++;
        if (this.messagePtrIn >= MAX_MESSAGES)
        {
            this.messagePtrIn = 0;
        }
        // Every queued command also resets the handler's radio timer.
        handler.resetRadioTimer();
    }

    /**
     * Transmitter codec line audio interface
     * Initializes and opens transmitter audio line
     *
     */
    public void captureLineInit()
    {
        AudioFormat.Encoding encoding = AudioFormat.Encoding.PCM_SIGNED;
        float rate = SAMPLING_RATE;
        int sampleSizeInBits = 16;
        boolean bigEndian = false;
        int channels = 1;
        // Releases any previously opened line before building a new one from the default device.
        if (captureLine != null)
        {
            captureLine.flush();
            captureLine.stop();
            captureLine.close();
        }
        // Frame size is 2 bytes (16 bits × 1 channel) and the frame rate equals the sample rate.
        format = new AudioFormat(encoding, rate, sampleSizeInBits, channels, (sampleSizeInBits / 8) * channels, rate, bigEndian);
        info = new DataLine.Info(TargetDataLine.class, format);

        // An unsupported format is reported but not returned on. getLine is still tried, and its
        // failure is caught below.
        if (!AudioSystem.isLineSupported(info))
        {
            this.handler.addCommand(22, 14, 3204, "");
        }
        // Obtain and open the line.
        try
        {
            captureLine = (TargetDataLine) AudioSystem.getLine(info);
            // The internal buffer is 640 bytes, which holds 320 samples, or 40 ms.
            captureLine.open(format, BUFFER_LENGTH * 2);
        }
        catch (LineUnavailableException ex)
        {
            System.out.println(ex.getLocalizedMessage());
            ex.printStackTrace();
            this.handler.addCommand(22, 14, 3205, ex.getMessage());
        }
        catch (SecurityException ex)
        {
            System.out.println(ex.getLocalizedMessage());
            ex.printStackTrace();
            this.handler.addCommand(22, 14, 3206, ex.getMessage());
        }
        catch (Exception ex)
        {
            System.out.println(ex.getLocalizedMessage());
            ex.printStackTrace();
            this.handler.addCommand(22, 14, 3207, ex.getMessage());
        }
        if (captureLine != null)
        {
            // The line is started here as well as in start, so it may already be running when
            // start is called.
            captureLine.start();
        }
    }

    public void setPeak(boolean what)
    {
        peak = what;
    }

    public double getThresh()
    {
        return thresh;
    }

    /**
     * For example, setAttack(5) stores 0.005 and getAttack returns 5 again.
     */
    public double getAttack()
    {
        return attack * 1000;
    }

    public double getRelease()
    {
        return release * 1000;
    }

    public void setThresh(double value)
    {
        thresh = value;
    }

    public void setAttack(double value)
    {
        attack = value / 1000;
    }

    public void setRelease(double value)
    {
        release = value / 1000;
    }

    public int getComp()
    {
        return comp;
    }

    public void setComp(int value)
    {
        comp = value;
    }

    /**
     * Sets up input handler
     *
     * @param handler Input handler
     */
    public void setInputHandler(InputHandler handler)
    {
        this.handler = handler;
    }

    /**
     * Sends the login packet to the remote SDR PeltaRen server
     *
     */
    public void login()
    {
        // Colon-separated fields: "L", the callsign, the MD5 hash of the password, and the old
        // version, with a trailing colon.
        String loginString = "L:" + handler.getCallsign() + ":" + handler.getMD5Hash(handler.getPassword()) + ":" + handler.getOldVersion() + ":";
        HSPacket hsPacket = new HSPacket();
        hsPacket.setCommand(HSConstant.COMMAND_LOGIN);
        hsPacket.setSequence((short) 0x0000);
        // Both the packet and the connection sequence restart at 0, so audio and commands sent
        // after login continue from there.
        handler.getTCPConnection().setSequence((short) 0x0000);
        hsPacket.setData(loginString.getBytes());
        hsPacket.setLen((short) (loginString.getBytes().length));
        handler.getTCPConnection().sendPacket(hsPacket);
    }

    /**
     * Sets transmitter audio line based on device selected by user.
     * Called when user selects new audio device
     *
     * @param driverIndex Audio device Index
     * @param bufSize Requested buffer size
     * @return false when no mixer is available
     */
    public boolean setLine(int driverIndex, int bufSize)
    {
        // Clamp requested buffer size
        if (bufSize < 2 || bufSize > 32)
        {
            bufSize = 8;
        }
        // Set audio format
        AudioFormat.Encoding encoding = AudioFormat.Encoding.PCM_SIGNED;
        float rate = SAMPLING_RATE;
        int sampleSizeInBits = 16;
        boolean bigEndian = false;
        int channels = 1;
        Mixer m;
        // Reuses the format and line info from captureLineInit when present. Otherwise it builds
        // the same 16-bit little-endian mono format.
        if (format == null)
        {
            format = new AudioFormat(encoding, rate, sampleSizeInBits, channels, (sampleSizeInBits / 8) * channels, rate, bigEndian);
        }
        if (info == null)
        {
            info = new DataLine.Info(TargetDataLine.class, format);
        }
        // Set audio line
        try
        {
            if (captureLine != null)
            {
                captureLine.stop();
                captureLine.close();
            }
            // driverIndex counts only capture-capable mixers, the same numbering listMixers shows.
            m = getMixer(driverIndex);
            if (m == null)
            {
                this.handler.addCommand(22, 14, 3208, "Mixer is null");
                return false;
            }
            captureLine = (TargetDataLine) m.getLine(info);
            // The internal buffer is 1280 bytes, which holds 640 samples, or 80 ms.
            captureLine.open(format, 1280);
        }
        catch (Exception e)
        {
            System.out.println(e.getLocalizedMessage());
            e.printStackTrace();
            this.handler.addCommand(22, 14, 3210, e.getMessage());
        }

        if (captureLine != null)
        {
            captureLine.start();
        }
        // Returns false only when no mixer exists. Failures to open the line are reported through
        // addCommand and still return true.
        return true;
    }

    /**
     * Returns the List of Available Input Audio Devices/Mixers that can be used
     * by Transmitter Codec
     *
     * @return Input Audio Devices Array
     */
    public ArrayList<String> listMixers()
    {
        int index;
        ArrayList<String> retArray = new ArrayList<String>();
        Mixer mixer;
        Line.Info lineInfo;
        // Each entry reads "index:name". Because index counts only mixers that support
        // TargetDataLine, the number matches the id getMixer takes.
        Mixer.Info[] aInfos = AudioSystem.getMixerInfo();
        int len = aInfos.length;
        String mixerText = "";
        boolean nonAscii = false;
        if (len > 0)
        {
            index = 0;
            for (int i = 0; i < aInfos.length; i++)
            {
                mixer = AudioSystem.getMixer(aInfos[i]);
                lineInfo = new Line.Info(TargetDataLine.class);
                nonAscii = false;
                try
                {
                    // Round-trips the name through UTF-8 and flags any byte of 0x80 or above,
                    // which marks any non-ASCII character.
                    mixerText = new String(aInfos[i].getName().getBytes("UTF-8"), "UTF-8");
                    byte[] x = mixerText.getBytes("UTF-8");
                    for (int j = 0; j < x.length; j++)
                    {
                        if ((x[j] & 0xFF) >= 0x80)
                            nonAscii = true;
                    }
                }
                catch (Exception e)
                {
                    System.out.println(e.getLocalizedMessage());
                    e.printStackTrace();
                    nonAscii = true;
                }
                if (nonAscii)
                {
                    // The placeholder uses the index this entry will get if the mixer supports
                    // capture.
                    mixerText = "Input device #" + index;
                }
                if (mixer.isLineSupported(lineInfo))
                {
                    retArray.add(index + ":" + mixerText);
                    index++;
                }
            }
            return retArray;
        }
        else
        {
            // Added only when no mixers exist at all. If mixers exist but none can capture, the
            // returned list is empty.
            retArray.add("No devices available");
        }
        return retArray;
    }

    public void setMicLevel(int mod)
    {
        micLevel = mod;
    }

    /**
     * Reterives selected mixer
     *
     * @param id Mixer ID
     * @return Mixer
     */
    public Mixer getMixer(int id)
    {
        // Returns the id-th capture-capable mixer. If id is past the end, it falls back to the
        // first capture-capable mixer, and returns null only when none exists.
        Mixer mixer;
        Line.Info lineInfo;
        int index = 0;
        Mixer supported = null;

        Mixer.Info[] aInfos = AudioSystem.getMixerInfo();
        for (int i = 0; i < aInfos.length; i++)
        {
            mixer = AudioSystem.getMixer(aInfos[i]);
            lineInfo = new Line.Info(TargetDataLine.class);
            if (mixer.isLineSupported(lineInfo))
            {
                if (supported == null)
                {
                    supported = mixer;
                }
                if (index == id)
                {
                    return mixer;
                }
                index++;
            }
        }
        if (supported != null)
        {
            return supported;
        }
        return null;
    }

      /**
         * Sets up radio antenna, azimuth
         *
         * @param ant Antenna to set
         * @param azi Azimuth to set
         */
        public void setAntenna(int ant, int azi)
        {
            // Antenna and azimuth are separated by a space. For example, (2, 180) sends "A2 180".
            this.sendMessage("A" + ant + " " + azi);
        }

        /**
         * Sets up radio band
         *
         * @param band Band to set
         */
        public void setBand(int band)
        {
            this.sendMessage("B" + band);
        }

        /**
         * Sets up chat message
         *
         * @param msg Chat Message (Var Len)
         */
        public void sendChatMessage(String msg)
        {
            // Truncating to 200 characters keeps the chat payload after the command letter at most
            // 200 bytes for ASCII text.
            if(msg.length() > 200) 
            {
                msg = msg.substring(0, 200);
            }
            this.sendMessage("C" + msg);
        }

        /**
         * Sets up antenna azimuth
         *
         * @param azi Azimuth to set
         */
        public void setAzimuth(int azi)
        {
            this.sendMessage("D" + azi);
        }

        /**
         * Sets up transmitter filter
         *
         * @param filter Filter to set
         */
        public void setFilter(int filter)
        {
            this.sendMessage("F" + filter);
        }

        /**
         * Sets up automatic gain control
         *
         * @param agc AGC to set
         */
        public void setAGC(int agc)
        {
            this.sendMessage("G" + agc);
        }

        /**
         * Sets up transmitter operational mode
         *
         * @param value Mode to set
         */
        public void setMode(int value)
        {
            this.sendMessage("M" + value);
        }

        /**
         * Sends the receiver bytes-in-buffer value
         *
         * @param value Input buffer level
         */
        public void setRxBytesInBuffer(int value)
        {
            this.sendMessage("K" + value);
        }

        /**
         * Sets up transmitter power
         *
         * @param pwr Power to set
         */
        public void setPower(int pwr)
        {
            // Sends the scaled power, not the 0–255 input.
            int pw = getRealTransmitterPower(pwr);
            this.sendMessage("P" + pw);
        }


        /**
         * Sets up transmitter frequency
         *
         * @param qrg frequency to set
         */
        public void setTxQrg(int qrg)
        {
            String rq = "" + qrg;
            // Pads a four-digit value to five digits, so 7050 becomes "07050". Other lengths are
            // sent unchanged.
            if(rq.length() == 4) 
            {
                rq = "0" + rq;
            }
            this.sendMessage("X" + rq);
        }
        /**
         * Sets up receiver frequency
         *
         * @param qrg frequency to set
         */
        public void setRxQrg(int qrg)
        {
            String rq = "" + qrg;
            if(rq.length() == 4)   
            {
                rq = "0" + rq;
            }
            this.sendMessage("Q" + rq);
        }
        /**
         * Sets up transmitter audio input AGC gain
         *
         * @param gain Gain to set
         */
        public void setAGCGain(double gain)
        {
            // Overrides the running AGC gain. run moves it back toward the 0.1–1.0 range on the
            // next samples.
            this.gain = (float) gain;
        }

        /**
         * Gets transmitter input AGC gain
         *
         * @return gain Current AGC gain
         */
        public double getAGCGain()
        {
            return this.gain;
        }

        /**
         * Sets up receiver AGC rf gain
         *
         * @param gain RF level
         */
        public void setRfGain(int gain)
        {
            this.sendMessage("R" + gain);
        }

        /**
         * Turns on/off Simulation Mode
         *
         * @param value Simulation mode to set
         */
        public void setSimOff(int value)
        {
            this.sendMessage("S" + value);
        }

        /**
         * Turns on PTT
         *
         */
        public void setPttOn()
        {
            // "T1" and "T0" carry command 'T' with payload "1" or "0".
            this.sendMessage("T1");
        }

        /**
         * Turns off PTT
         *
         */
        public void setPttOff()
        {
            this.sendMessage("T0");
        }

        /**
         * Sets up Power Amplifier mode
         *
         */
        public void setPowerAmp(boolean on)
        {
            // Chooses which full-scale constant getRealTransmitterPower uses.
            powerAmp = on;
        }
       
    /**
     * Returns Real Power value based on power amplifier
     *
     * @param pwr valaue (0-255)
     * @return Real transmitter power
     */
    protected int getRealTransmitterPower(int pwr)
    {
        // Maps 0–255 linearly onto the full-scale power and truncates to int. For example, pwr 255
        // gives the full constant, and 128 gives about 0.502 of it.
        if (this.powerAmp == false)
        {
            return (int) (HSConstant.POWER_100W * (pwr / 255.0));                                         // Real power, No Power Amp
        }
        else
        {
            return (int) (HSConstant.POWER_1KW * (pwr / 255.0));                                         // Real power,  Power Amp
        }
    }
}
