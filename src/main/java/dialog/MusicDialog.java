/*
 * Background music for the 3-D scenes: lists the songs in the phone's Music folder and plays them
 * one after another (play/pause, next, a tap on a song plays it). "Close" hides the dialog and
 * tells the close listener, the music keeps playing; the scenes stop it when the dialog is
 * cancelled. The scenes call the same few steps under different names: loadMusicList, initView,
 * updateView, showMusicPlayer and load read the list again; startMusic and play play; stopMusic
 * and stop stop.
 */
package dialog;

import android.app.Dialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.android.dk.yingerjian.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MusicDialog extends Dialog {

    public interface MusicDialogCloseListener {
        void onClose();
    }

    /**
     * Kept parallel to the adapter's rows: row i shows songs.get(i), so a tapped position indexes
     * songs directly.
     */
    private final List<File> songs = new ArrayList<File>();
    private final ArrayAdapter<String> adapter;
    private final TextView titleView;
    private final Button playButton;
    /**
     * Made on first play and reused through reset; release sets it to null so the next play makes
     * a new one.
     */
    private MediaPlayer player;
    private int current;
    /**
     * True only after pause stopped a playing song; startMusic then resumes instead of restarting.
     */
    private boolean paused;
    private MusicDialogCloseListener closeListener;

    public MusicDialog(Context context, int themeResId) {
        super(context, themeResId);
        setContentView(R.layout.dialog_music);
        titleView = findViewById(R.id.music_title);
        playButton = findViewById(R.id.music_play);
        ListView listView = findViewById(R.id.music_list);
        adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                current = position;
                playCurrent();
            }
        });
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (player != null && player.isPlaying()) {
                    pause();
                } else {
                    startMusic();
                }
            }
        });
        findViewById(R.id.music_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next();
            }
        });
        findViewById(R.id.music_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // hide, not dismiss, keeps the dialog and its player alive, so the music goes on.
                hide();
                if (closeListener != null) {
                    closeListener.onClose();
                }
            }
        });
    }

    public void setCloseListener(MusicDialogCloseListener listener) {
        closeListener = listener;
    }

    public void setOnCloseListener(MusicDialogCloseListener listener) {
        setCloseListener(listener);
    }

    public void setMusicDialogCloseListener(MusicDialogCloseListener listener) {
        setCloseListener(listener);
    }

    /** Reads the songs of the Music folder, by name, into the list. */
    public void loadMusicList() {
        // Both lists are cleared first so a reload does not add each song twice.
        songs.clear();
        adapter.clear();
        // listFiles gives null when the folder is missing or unreadable; the list then stays
        // empty.
        File[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).listFiles();
        if (files != null) {
            // Files sort by path, which within one folder means by name.
            Arrays.sort(files);
            for (File file : files) {
                // Lower-cased so ".MP3" matches as well.
                String name = file.getName().toLowerCase();
                if (name.endsWith(".mp3") || name.endsWith(".m4a") || name.endsWith(".aac")
                        || name.endsWith(".wav") || name.endsWith(".ogg") || name.endsWith(".flac")) {
                    songs.add(file);
                    adapter.add(title(file));
                }
            }
        }
        // Keeps current in range after the list shrinks: with 5 songs and current 4, a reload down
        // to 3 songs sends current back to song 0.
        if (current >= songs.size()) {
            current = 0;
        }
        showState();
    }

    public void initView() {
        loadMusicList();
    }

    public void updateView() {
        loadMusicList();
    }

    public void showMusicPlayer() {
        loadMusicList();
    }

    public void load() {
        loadMusicList();
    }

    /** Plays the current song, or goes on where it was paused. */
    public void startMusic() {
        // Reads the folder on demand, so play works even before any load call.
        if (songs.isEmpty()) {
            loadMusicList();
        }
        if (player != null && paused) {
            player.start();
            paused = false;
            showState();
        } else if (player == null || !player.isPlaying()) {
            playCurrent();
        }
    }

    public void play() {
        startMusic();
    }

    public void pause() {
        if (player != null && player.isPlaying()) {
            player.pause();
            paused = true;
        }
        showState();
    }

    public void stopMusic() {
        if (player != null) {
            // stop then reset returns the player to its idle state, ready for a new data source,
            // and clearing paused makes the next start begin the song afresh.
            player.stop();
            player.reset();
        }
        paused = false;
        showState();
    }

    public void stop() {
        stopMusic();
    }

    public void next() {
        if (songs.isEmpty()) {
            return;
        }
        // Wraps round: with 3 songs, current 2 moves to 0.
        current = (current + 1) % songs.size();
        playCurrent();
    }

    public void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        paused = false;
    }

    private void playCurrent() {
        if (songs.isEmpty()) {
            return;
        }
        if (player == null) {
            player = new MediaPlayer();
            // Each finished song starts the next, so the folder plays in order and loops.
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    next();
                }
            });
        } else {
            // A used player must be reset to idle before setDataSource can be called again.
            player.reset();
        }
        paused = false;
        // Tries each song at most once: a file that fails to open is skipped, and if all fail,
        // nothing plays and current has come back to where it started.
        for (int tried = 0; tried < songs.size(); tried++) {
            try {
                player.setDataSource(songs.get(current).getPath());
                player.prepare();
                player.start();
                break;
            } catch (IOException e) {
                e.printStackTrace();
                player.reset();
                current = (current + 1) % songs.size();
            }
        }
        showState();
    }

    private void showState() {
        titleView.setText(songs.isEmpty() ? getContext().getString(R.string.music_empty) : title(songs.get(current)));
        // The label follows the player's real state, not the paused flag.
        playButton.setText(player != null && player.isPlaying() ? R.string.music_pause : R.string.music_play);
    }

    private static String title(File file) {
        String name = file.getName();
        // Drops the extension, "song.mp3" giving "song"; every listed file ends in one, so the dot
        // is always found.
        return name.substring(0, name.lastIndexOf('.'));
    }
}
