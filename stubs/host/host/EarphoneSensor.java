// Stand-in for the earphone-line speed sensor: the headset plug is the system's sticky
// ACTION_HEADSET_PLUG broadcast (kept here: a receiver registered later gets it from the main
// thread's queue, as on a phone, where the start command installs StickyAfterRegistering), and the
// sensor's pulses come through Robolectric's audio-record shadow as one loud sample (a peak) per
// pulse in otherwise silent microphone reads, each as long as on a phone and as slow as recording.
package host;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

public final class EarphoneSensor {
    private static final short PEAK = 20000;
    private static final int PHONE_READ_MS = 80;
    // the last plug broadcast, kept as the system keeps a sticky one
    private static Intent plugState;

    private EarphoneSensor() {
    }

    /** The headset plugged in or pulled out, as the system announces it. */
    public static void plug(boolean plugged) {
        Intent intent = new Intent(Intent.ACTION_HEADSET_PLUG)
                .putExtra("state", plugged ? 1 : 0).putExtra("name", "earphone").putExtra("microphone", 1);
        plugState = intent;
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }

    /**
     * The phone's ContextImpl as to the plug state: a receiver registered for it gets the last plug
     * broadcast posted to the main thread, after registerReceiver has returned (Robolectric hands
     * sticky broadcasts over inside registerReceiver, before the app has set its receiver up).
     */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class StickyAfterRegistering extends ShadowContextImpl {
        @Implementation
        @Override
        protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
            return sticky(receiver, filter, super.registerReceiver(receiver, filter));
        }

        @Implementation
        @Override
        protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter, int flags) {
            return sticky(receiver, filter, super.registerReceiver(receiver, filter, flags));
        }

        private static Intent sticky(final BroadcastReceiver receiver, IntentFilter filter, Intent registered) {
            final Intent state = plugState;
            if (state == null || !filter.matchAction(state.getAction())) {
                return registered;
            }
            if (receiver != null) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    // not if it was unregistered meanwhile
                    if (shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(state).contains(receiver)) {
                        receiver.onReceive(RuntimeEnvironment.getApplication(), state);
                    }
                });
            }
            return state;
        }
    }

    /** From now on the microphone hears perSecond pulses a second (0: silence), at its recording rate. */
    public static void pulses(final double perSecond) {
        final int[] rate = {44100};
        final ShadowAudioRecord.AudioRecordSource source = new ShadowAudioRecord.AudioRecordSource() {
            private long next = System.currentTimeMillis();

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // the app reads its minimum buffer: a phone's holds about 80 ms, Robolectric's 0.5 s
                size = Math.min(size, rate[0] * PHONE_READ_MS / 1000);
                Arrays.fill(data, offset, offset + size, (short) 0);
                try {
                    // size samples take size / rate seconds to record
                    Thread.sleep(size * 1000L / rate[0]);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                long now = System.currentTimeMillis();
                if (perSecond > 0 && now >= next) {
                    data[offset] = PEAK;
                    next += (long) (1000 / perSecond);
                    if (next <= now) {
                        next = now + (long) (1000 / perSecond);
                    }
                }
                return size;
            }
        };
        ShadowAudioRecord.setSourceProvider(record -> {
            rate[0] = record.getSampleRate();
            return source;
        });
    }
}
