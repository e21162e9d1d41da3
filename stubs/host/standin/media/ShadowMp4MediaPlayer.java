// Stand-in for the phone's media framework under Robolectric: see README.
package standin.media;

import android.media.MediaPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.Map;

/**
 * A player that knows the duration of the MP4 file at the path it is given; a file it cannot read
 * fails as on Android. Listed in robolectric.properties.
 */
@Implements(MediaPlayer.class)
public class ShadowMp4MediaPlayer extends ShadowMediaPlayer {

    @Implementation
    @Override
    protected void setDataSource(String path) throws IOException {
        addMediaInfo(DataSource.toDataSource(path), new MediaInfo(new Mp4File(path).durationMillis, 0));
        super.setDataSource(path);
    }

    @Implementation
    @Override
    protected void setDataSource(String path, Map<String, String> headers) throws IOException {
        setDataSource(path);
    }
}
