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
 * A player that knows the duration of the MP4 file at the path it is given and, as Android's does
 * for a video, tells MEDIA_INFO_VIDEO_RENDERING_START once playback begins; a file it cannot read
 * fails as on Android. Listed in robolectric.properties.
 */
@Implements(MediaPlayer.class)
public class ShadowMp4MediaPlayer extends ShadowMediaPlayer {

    @Implementation
    @Override
    protected void setDataSource(String path) throws IOException {
        MediaInfo info = new MediaInfo(new Mp4File(path).durationMillis, 0);
        // Events fire only after the position passes their offset, so the first frame comes at 1 ms.
        info.scheduleInfoAtOffset(1, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        addMediaInfo(DataSource.toDataSource(path), info);
        super.setDataSource(path);
    }

    @Implementation
    @Override
    protected void setDataSource(String path, Map<String, String> headers) throws IOException {
        setDataSource(path);
    }
}
