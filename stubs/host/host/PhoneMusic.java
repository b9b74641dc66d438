// Songs on the phone for the music dialog of the 3-D scenes: a file in the shared Music folder,
// and its length told to Robolectric's MediaPlayer shadow, which then "plays" it.
package host;

import android.os.Environment;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;

public final class PhoneMusic {
    private PhoneMusic() {
    }

    /** Puts the song NAME (e.g. "晨跑.mp3") of the given length into the Music folder. */
    public static File add(String name, int seconds) throws IOException {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        dir.mkdirs();
        File song = new File(dir, name);
        song.createNewFile();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getPath()), new ShadowMediaPlayer.MediaInfo(seconds * 1000, 0));
        return song;
    }
}
