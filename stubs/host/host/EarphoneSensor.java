// Stand-in for the earphone-line speed sensor: the headset plug is the system's sticky
// ACTION_HEADSET_PLUG broadcast, and the sensor's pulses come through Robolectric's audio-record
// shadow as one loud sample (a peak) per pulse in otherwise silent microphone reads.
package host;

import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.Arrays;

public final class EarphoneSensor {
    private static final short PEAK = 20000;

    private EarphoneSensor() {
    }

    /** The headset plugged in or pulled out, as the system announces it. */
    public static void plug(boolean plugged) {
        Intent intent = new Intent(Intent.ACTION_HEADSET_PLUG)
                .putExtra("state", plugged ? 1 : 0).putExtra("name", "earphone").putExtra("microphone", 1);
        RuntimeEnvironment.getApplication().sendStickyBroadcast(intent);
    }

    /** From now on the microphone hears perSecond pulses a second (0: silence). */
    public static void pulses(final double perSecond) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private long next = System.currentTimeMillis();

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                Arrays.fill(data, offset, offset + size, (short) 0);
                try {
                    Thread.sleep(5);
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
        });
    }
}
