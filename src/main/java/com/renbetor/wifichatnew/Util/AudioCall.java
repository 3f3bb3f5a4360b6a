/*
 * Streams a two-way voice call as raw 16-bit mono PCM at 8000 Hz over UDP, to and from port 50005.
 * startCall starts a microphone thread that reads 20 ms chunks and sends each as one datagram, and
 * a speaker thread that plays each datagram as it arrives. Both threads loop on volatile flags.
 * endCall clears the flags and closes the receive socket so that a blocked receive ends. Both
 * sides use the same port, so each one sends to the port the other listens on.
 */
package com.renbetor.wifichatnew.Util;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * One side of a voice call: the microphone goes to the peer as UDP datagrams of raw PCM, and what
 * the peer sends is played.
 */
public class AudioCall {
    private static final String LOG_TAG = "AudioCall";
    private static final int AUDIO_PORT = 50005;
    private static final int SAMPLE_RATE = 8000; // Hz, mono, 16-bit PCM
    /**
     * 320 bytes is 160 two-byte samples, and 160 / 8000 Hz = 0.02 s.
     */
    private static final int BUF_SIZE = 320; // 20 ms of samples

    private final InetAddress address;
    /**
     * Volatile because endCall writes these on the caller's thread while the audio threads read
     * them on every loop.
     */
    private volatile boolean mic = false;
    private volatile boolean speakers = false;
    /**
     * Kept as a field so endCall can close it and wake the speaker thread from receive; the send
     * socket stays local to its thread.
     */
    private DatagramSocket receiveSocket;

    public AudioCall(InetAddress address, Context context) {
        this.address = address;
    }

    public void startCall() {
        startMic();
        startSpeakers();
    }

    /**
     * The mic thread stops after its current read returns, and closing the socket makes the
     * speaker thread's blocked receive throw.
     */
    public void endCall() {
        mic = false;
        speakers = false;
        if (receiveSocket != null) {
            receiveSocket.close();
        }
    }

    private void startMic() {
        mic = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                int minSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, BUF_SIZE * 10));
                byte[] buf = new byte[BUF_SIZE];
                try (DatagramSocket socket = new DatagramSocket()) {
                    recorder.startRecording();
                    while (mic) {
                        int read = recorder.read(buf, 0, BUF_SIZE);
                        // A read of zero or a negative error code sends nothing.
                        if (read > 0) {
                            socket.send(new DatagramPacket(buf, read, address, AUDIO_PORT));
                        }
                    }
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Microphone: " + e);
                } finally {
                    recorder.stop();
                    recorder.release();
                    // Cleared here as well, so the flag reads false after the thread ends on an
                    // error.
                    mic = false;
                }
            }
        }).start();
    }

    private void startSpeakers() {
        speakers = true;
        try {
            // Bound on the calling thread before the playback thread starts, so a bind failure
            // (for example a port already in use) is caught here and no playback thread runs.
            receiveSocket = new DatagramSocket(AUDIO_PORT);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Speakers: " + e);
            speakers = false;
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                int minSize = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
                AudioTrack track = new AudioTrack(AudioManager.STREAM_VOICE_CALL, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, BUF_SIZE), AudioTrack.MODE_STREAM);
                byte[] buf = new byte[BUF_SIZE];
                try {
                    track.play();
                    while (speakers) {
                        // A new packet is made each time, because receive cuts a packet's length
                        // to the datagram it got, and a reused packet would cap later datagrams at
                        // that size.
                        DatagramPacket packet = new DatagramPacket(buf, BUF_SIZE);
                        receiveSocket.receive(packet);
                        track.write(packet.getData(), 0, packet.getLength());
                    }
                } catch (Exception e) {
                    // endCall closed the socket
                } finally {
                    track.stop();
                    track.release();
                    receiveSocket.close();
                    speakers = false;
                }
            }
        }).start();
    }
}
