/*
 * Runs voice calls between Activity_MakeCall and ReceiverCallActivity over UDP on this machine.
 * The chat's call button starts the caller screen, and an incoming CAL: message on port 1800 makes
 * the chat start the callee screen. Control words such as ACC: and END: travel to port 1500. setUp
 * replaces the microphone with a constant source so that audio played through AudioTrack can be
 * recognised, and the tests follow accept, reject, hang-up and timeout.
 */
package com.renbetor.wifichatnew.Wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.renbetor.wifichatnew.Device;
import com.renbetor.wifichatnew.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

/** Calls in the chat with Bob, whose address is this device's own: this device is caller and callee at once. */
@RunWith(RobolectricTestRunner.class)
public class CallTest {
    private Activity_Chat chat;

    @Before
    public void setUp() throws Exception {
        Device.start();
        Device.register();
        Device.friend("BOB1", "Bob Stone");
        // the microphone hears samples of 7, 20 ms at a time
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    // An interrupt returns zero bytes at once, so a recording thread that is being
                    // stopped is not held up by the sleep.
                    return 0;
                }
                Arrays.fill(buffer, offset, offset + size, (byte) 7);
                return size;
            }
        });
        chat = Device.openChat("BOB1");
    }

    @After
    public void tearDown() throws Exception {
        Device.stop();
    }

    /**
     * The intent must name the callee as Bob Stone; the caller screen is built from it as the
     * system would.
     */
    private Activity_MakeCall call() {
        chat.findViewById(R.id.activity_chat_voice_call).performClick();
        Intent intent = shadowOf(chat).getNextStartedActivity();
        assertEquals("Bob Stone", intent.getStringExtra("receivername"));
        return Robolectric.buildActivity(Activity_MakeCall.class, intent).setup().get();
    }

    /** The screen that the chat's call listener opened for an incoming "CAL:", once the caller or it listens on UDP 1500. */
    private ReceiverCallActivity incoming(String caller) throws Exception {
        // The chat starts the callee screen from a background listener, so the test polls for the
        // intent.
        Device.until(() -> shadowOf(chat).peekNextStartedActivity() != null);
        Intent intent = shadowOf(chat).getNextStartedActivity();
        assertEquals(ReceiverCallActivity.class.getName(), intent.getComponent().getClassName());
        ReceiverCallActivity callee = Robolectric.buildActivity(ReceiverCallActivity.class, intent).setup().get();
        assertEquals(caller, ((TextView) callee.findViewById(R.id.activity_receiver_call_name)).getText().toString());
        Device.until(() -> Device.taken(1500));
        return callee;
    }

    @Test
    public void acceptedCallCarriesTheMicrophoneAndEnds() throws Exception {
        AtomicBoolean played = new AtomicBoolean();
        // played turns true on the first buffer whose first byte is 7, meaning microphone audio
        // crossed the call, and compareAndSet keeps it true afterwards.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.compareAndSet(false, data.length > 0 && data[0] == 7));
        Activity_MakeCall caller = call();
        ReceiverCallActivity callee = incoming("Ada Lovelace");
        callee.findViewById(R.id.activity_receiver_call_accept).performClick();
        // Accepting swaps the accept button for the end button.
        assertEquals(View.GONE, callee.findViewById(R.id.activity_receiver_call_accept).getVisibility());
        assertEquals(View.VISIBLE, callee.findViewById(R.id.activity_receiver_call_end).getVisibility());

        TextView time = caller.findViewById(R.id.activity_make_call_time);
        // 00 : 00 : 02 means the caller's timer is visible and has counted two seconds of
        // connected time.
        Device.until(() -> time.getVisibility() == View.VISIBLE && time.getText().toString().equals("00 : 00 : 02"));
        Device.until(played::get);
        caller.findViewById(R.id.buttonEndCall).performClick();
        assertTrue(caller.isFinishing());
        String ended = time.getText().toString();
        // Two more seconds of main looper time must not move the timer after hang-up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("the timer stops with the call", ended, time.getText().toString());
        callee.findViewById(R.id.activity_receiver_call_end).performClick();
        assertTrue(callee.isFinishing());
    }

    @Test
    public void rejectedCallClosesBothScreens() throws Exception {
        Activity_MakeCall caller = call();
        ReceiverCallActivity callee = incoming("Ada Lovelace");
        // an accept from a host that is not Bob is no answer
        try (DatagramSocket other = new DatagramSocket(0, InetAddress.getByName("127.0.0.2"))) {
            other.send(new DatagramPacket("ACC:".getBytes(), 4, InetAddress.getByName("127.0.0.1"), 1500));
        }
        // Rejecting closes the callee at once, and the caller only after the reply reaches it over
        // UDP.
        callee.findViewById(R.id.activity_receiver_call_reject).performClick();
        assertTrue(callee.isFinishing());
        Device.until(caller::isFinishing);
        // The timer never became visible, so the stray ACC: did not count as an answer.
        assertEquals(View.INVISIBLE, caller.findViewById(R.id.activity_make_call_time).getVisibility());
    }

    @Test
    public void callerEndingClosesTheAnsweredCall() throws Exception {
        // Sends the call request straight to port 1800, as a remote caller named Bob Stone would,
        // with no caller screen involved.
        Device.udp("127.0.0.1", 1800, "CAL:Bob Stone");
        ReceiverCallActivity callee = incoming("Bob Stone");
        callee.findViewById(R.id.activity_receiver_call_accept).performClick();
        // An END: on port 1500 hangs up from the caller's side.
        Device.udp("127.0.0.1", 1500, "END:");
        Device.until(callee::isFinishing);
    }

    @Test
    public void unansweredCallEndsAfterFifteenSeconds() throws Exception {
        Activity_MakeCall caller = call();
        // Nobody answers; after fifteen real seconds the caller screen must close by itself.
        Thread.sleep(15000);
        Device.until(caller::isFinishing);
    }
}
