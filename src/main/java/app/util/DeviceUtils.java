/*
 * Microphone check for phones below Android 6, where the permission cannot be asked at run time:
 * opens the mic, records a moment and reports 1 when samples came in, -1 when recording could not
 * start, -2 when nothing was read.
 */
package app.util;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

public class DeviceUtils {
    private static final int STATE_SUCCESS = 1;
    private static final int STATE_RECORDING = -1;
    private static final int STATE_NO_PERMISSION = -2;

    public static int getAudioPermissionState() {
        int bufferSize = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        try {
            record.startRecording();
        } catch (IllegalStateException e) {
            record.release();
            return STATE_RECORDING;
        }
        if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            record.stop();
            record.release();
            return STATE_RECORDING;
        }
        short[] buffer = new short[bufferSize];
        int read = record.read(buffer, 0, bufferSize);
        record.stop();
        record.release();
        return read > 0 ? STATE_SUCCESS : STATE_NO_PERMISSION;
    }

    /** Same check (BicycleForLineActivity asks it under this name). */
    public static int getNetworkType() {
        return getAudioPermissionState();
    }
}
