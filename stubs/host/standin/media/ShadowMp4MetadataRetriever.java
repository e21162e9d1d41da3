// Stand-in for the phone's media framework under Robolectric: see README.
package standin.media;

import android.media.MediaMetadataRetriever;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.IOException;

/**
 * A retriever that answers duration, width and height from the MP4 file it is given, and fails
 * as Android's does on a file it cannot read. Listed in robolectric.properties.
 */
@Implements(MediaMetadataRetriever.class)
public class ShadowMp4MetadataRetriever extends ShadowMediaMetadataRetriever {

    @Implementation
    @Override
    protected void setDataSource(String path) {
        try {
            Mp4File mp4 = new Mp4File(path);
            addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(mp4.durationMillis));
            addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, String.valueOf(mp4.width));
            addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, String.valueOf(mp4.height));
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
        super.setDataSource(path);
    }
}
