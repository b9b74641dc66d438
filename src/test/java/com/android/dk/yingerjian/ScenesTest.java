package com.android.dk.yingerjian;

import android.app.Activity;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

import dialog.MusicDialog;
import host.PhoneMusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScenesTest {

    /** As a scene's showMusic does it: the phone's songs listed, then play, pause, next, close. */
    @Test
    public void musicDialogPlaysThePhonesSongs() throws Exception {
        PhoneMusic.add("a晨跑.mp3", 120);
        PhoneMusic.add("b夜骑.mp3", 60);
        Activity scene = Robolectric.buildActivity(Activity.class).setup().get();
        final boolean[] closed = {false};
        MusicDialog dialog = new MusicDialog(scene, R.style.audioDialog);
        dialog.setOnCloseListener(new MusicDialog.MusicDialogCloseListener() {
            @Override
            public void onClose() {
                closed[0] = true;
            }
        });
        dialog.show();
        dialog.loadMusicList();
        dialog.initView();

        ListView list = dialog.findViewById(R.id.music_list);
        TextView title = dialog.findViewById(R.id.music_title);
        TextView play = dialog.findViewById(R.id.music_play);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("b夜骑", list.getAdapter().getItem(1));
        assertEquals("播放", play.getText().toString());

        play.performClick();
        assertEquals("a晨跑", title.getText().toString());
        assertEquals("暂停", play.getText().toString());
        play.performClick();
        assertEquals("播放", play.getText().toString());
        idle(200);
        assertEquals("a晨跑", title.getText().toString());

        play.performClick();
        idle(121);
        assertEquals("b夜骑", title.getText().toString());
        assertEquals("暂停", play.getText().toString());
        dialog.findViewById(R.id.music_next).performClick();
        assertEquals("a晨跑", title.getText().toString());

        dialog.findViewById(R.id.music_close).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(closed[0]);
        assertEquals("暂停", play.getText().toString());
    }

    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(seconds, TimeUnit.SECONDS);
    }
}
