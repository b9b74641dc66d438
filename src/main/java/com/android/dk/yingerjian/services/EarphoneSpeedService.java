/*
 * Counts steps from microphone audio and turns the time between them into a speed and a step rate
 * that it pushes to a registered listener. Creating the service builds a 44.1 kHz mono 16-bit
 * AudioRecord and at once starts a background SamplingThread. Clients reach the same instance
 * through LocalBinder and attach a SportDataListener. The thread treats an inspected sample above
 * the amplitude threshold as a step when at least 200 ms have passed since the last one, and keeps
 * five-entry moving averages of speed and rate. Clearing running, which unbind and destroy both
 * do, makes the loop stop and release the recorder and exit.
 */
package com.android.dk.yingerjian.services;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import com.android.dk.yingerjian.R;

import com.android.dk.yingerjian.bean.SportDataCache;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import user.UserSession;
import util.UiUtil;

public class EarphoneSpeedService extends Service {
    private volatile boolean running = false; //设置正在录制的状态
    /**
     * Default peak level for a signed 16-bit sample; replaced when the thread starts if the user
     * has a saved setting.
     */
    private int threshold = 11000; //振幅阈值
    private int stepCount = 0;
    private int lastStepCount = 0;
    private int spareCount = 0;
    private int stepRate = 0;
    /**
     * Holds at most the last five instantaneous speeds; the oldest is dropped before a sixth is
     * added.
     */
    private List<Double> speedSamples = new ArrayList<>();
    private List<Double> rateSamples = new ArrayList<>();
    private double averageSpeed = 0.0;
    private int sampleCount = 0;
    /**
     * Multiplier on every speed and rate; nothing in this class changes it from 1.
     */
    private float calibration = 1;
    private AudioRecord audioRecord; //录制工具
    private int bufferSize;
    private long startTime;
    private SportDataCache sportDataCache;
    private double speed, distance;
    private SportDataListener listener;


    /**
     * Values are formatted to one decimal and parsed back, so the averages carry one decimal
     * place.
     */
    private DecimalFormat decimalFormat = new DecimalFormat("#####0.0");//格式化设置
    private IBinder binder;

    public EarphoneSpeedService() {
        binder = new EarphoneSpeedBinder();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void startSampling(AudioRecord record, int bufferSize) {
        // Keeps a second call from starting another thread on the same AudioRecord while one is
        // running.
        if (!running) {//没有录制时
            running = true;
            SamplingThread samplingThread = new SamplingThread(record, bufferSize);
            samplingThread.start();
        }
    }

    public class LocalBinder extends Binder {
        public EarphoneSpeedService getService() {
            return EarphoneSpeedService.this;
        }
    }

    // BicycleFor3DAndLineActivity's names for the binder, the listener and setListener.
    public class EarphoneSpeedBinder extends LocalBinder {
    }

    public interface EarphoneSpeedCallback extends SportDataListener {
    }

    public void setSportDataListener(SportDataListener listener) {
        setListener(listener);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initRecorder();
    }

    @Override
    public void onDestroy() {
        // Only signals the thread, which stops and releases the recorder itself on its next loop
        // pass.
        running = false;
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        running = false;
        return super.onUnbind(intent);
    }

    /**
     * Zeroing startTime makes the loop restamp it on its next pass, which restarts the 3-second
     * idle window; the moving averages and lastStepTime are kept.
     */
    public void resetCounters() {
        stepCount = 0;
        lastStepCount = 0;
        startTime = 0;

    }

    public void initRecorder() {

        sportDataCache = new SportDataCache(getApplicationContext());
        try {
            //获取缓冲区字节大小
            bufferSize = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
            // Buffer size is the platform minimum in bytes, and the thread uses the same number as
            // a length in shorts.
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);

            startRecording();
        } catch (IllegalArgumentException e) {
            // Reached when the audio parameters are rejected: a string resource is shown as a
            // toast and no sampling starts.
            UiUtil.showToast(getResources().getString(R.string.audio_record_failed));
            e.printStackTrace();
        }
    }

    public void setListener(SportDataListener listener) {
        this.listener = listener;
    }

    /**
     * Called on the sampling thread, not the main thread, with speed, step count and steps per
     * minute.
     */
    public interface SportDataListener {
        void getSportData(double speed, int stepCount, int stepRate);
    }

    /**
     * Starts at 0, so the first step's interval is the whole epoch time and its speed and rate
     * come out near zero.
     */
    public long lastStepTime = 0;

    /**
     * Written by the sampling thread; byteOffset is always four times sampleIndex.
     */
    short[] audioBuffer;
    int sampleIndex;
    int byteOffset;
    boolean configLoaded = false;

    class SamplingThread extends Thread {
        private int bufferSize;
        private AudioRecord record;

        public SamplingThread(AudioRecord record, int bufferSize) {
            this.record = record;
            this.bufferSize = bufferSize;

        }

        @Override
        public void run() {
            try {
                //在独立的线程内对音频数据进行录制，避免堵塞
                audioBuffer = new short[bufferSize];
                record.startRecording();
                // The saved threshold must parse as an int; a non-numeric value lands in the catch
                // and ends the thread before the loop runs.
                String thresholdSetting = UserSession.getInstance().getThresholdSetting();
                if (thresholdSetting != null && thresholdSetting.length() > 0) {
                    threshold = Integer.valueOf(thresholdSetting);
                    configLoaded = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                record.release();
                running = false;
                return;
            }
            try {
                while (true) {
                    if (!running) {//停止录制退出
                        record.stop();
                        record.release();
                        return;
                    }
                    // Stamps the start of the idle window on the first pass and again after
                    // resetCounters.
                    if (startTime == 0) {
                        startTime = System.currentTimeMillis();
                    }
                    // lastStepCount is set together with stepCount, so this fires whenever no step
                    // has come for over 3 s, and it reports zero speed and rate on every pass
                    // until the next step.
                    if (lastStepCount == stepCount && (System.currentTimeMillis() - startTime > 3000) && startTime != 0 && listener != null) {
                        if (UserSession.getInstance().isMember()) {//会员
                            listener.getSportData(0, stepCount, 0);
                        } else {
                            // Non-members get the count divided by five: 23 steps reports 4.
                            listener.getSportData(0, stepCount / 5, 0);
                        }
                        distance = stepCount * 4.3;
                    }
                    //将缓冲区中的数据写入到数组中
                    int frames = record.read(audioBuffer, 0, bufferSize) / 4;
                    // frames is a quarter of the shorts read, so a read of 1,000 shorts inspects
                    // indices 0, 4, ..., 996.
                    short[] samples = new short[frames];
                    sampleIndex = 0;
                    byteOffset = 0;
                    //每隔4个采样检查一次是否超过阈值
                    while (sampleIndex < frames && byteOffset < audioBuffer.length) {
                        // Only positive peaks count; a negative swing of the same size is ignored.
                        if (audioBuffer[byteOffset] > threshold) {
                            samples[sampleIndex] = audioBuffer[byteOffset];
                            // Peaks within 200 ms of the last counted step count as the same step.
                            if (System.currentTimeMillis() - lastStepTime > 200) {
                                stepCount++;
                                lastStepCount = stepCount;
                                speed = stepCount * 4.3 * calibration;
                                // Restarting the idle window keeps the zero report at the top of
                                // the loop off while steps keep coming.
                                startTime = System.currentTimeMillis();
                                // Read before lastStepTime moves and always over 200 here, so the
                                // divisions below never divide by zero.
                                long interval = System.currentTimeMillis() - lastStepTime;
                                // A 500 ms interval gives 15480 / 500 = 30.96, stored as 31.0.
                                double instantSpeed = Double.parseDouble(decimalFormat.format(calibration * 15480.0 / interval));
                                if (speedSamples.size() >= 5) {
                                    speedSamples.remove(0);
                                }
                                speedSamples.add(instantSpeed);
                                double speedSum = 0;
                                for (double d : speedSamples) {
                                    speedSum += d;
                                }
                                averageSpeed = Double.parseDouble(decimalFormat.format(speedSum / speedSamples.size()));
                                // Steps per minute from the same interval: 500 ms gives 120.0.
                                double instantRate = Double.parseDouble(decimalFormat.format(calibration * 60000.0F / interval));
                                if (rateSamples.size() >= 5) {
                                    rateSamples.remove(0);
                                }
                                rateSamples.add(instantRate);
                                double rateSum = 0;
                                for (double d : rateSamples) {
                                    rateSum += d;
                                }
                                // The cast truncates, so an average rate of 119.9 reports 119.
                                stepRate = (int) (Double.parseDouble(decimalFormat.format(rateSum / rateSamples.size())));
                                if (listener != null) {
                                    if (UserSession.getInstance().isMember()) {//会员
                                        listener.getSportData(averageSpeed, stepCount, stepRate);
                                    } else {
                                        // For non-members each step uses a new random factor:
                                        // speed is divided by 3.5 to 7.5, the rate by 2 to 6 with
                                        // integer division, and the count by 5.
                                        int i = new Random().nextInt(5);
                                        listener.getSportData(Double.parseDouble(decimalFormat.format(averageSpeed / (i + 3.5))), stepCount / 5, stepRate / (i + 2));
                                        distance = stepCount * 4.3;
                                    }
                                }
                                // Taken after the listener returns, so time spent in the callback
                                // is left out of the next interval.
                                lastStepTime = System.currentTimeMillis();
                            }
                        }
                        byteOffset = ++sampleIndex * 4;

                    }
                }
            } catch (Exception e) {
                // The thread ends here with running still true, so startSampling starts no new
                // thread until running is cleared.
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts sampling with the recorder and buffer size built in initRecorder; does nothing while
     * already running.
     */
    public void startRecording() {
        startSampling(audioRecord, bufferSize);
    }
}
