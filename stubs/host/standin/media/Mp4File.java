// Part of the stand-in for the phone's media framework under Robolectric: see README.
package standin.media;

import org.jcodec.common.DemuxerTrackMeta;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.Size;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;

import java.io.File;
import java.io.IOException;

/**
 * Duration and frame size of the video track of an MP4 file, read from the file with the served
 * JCodec demuxer.
 */
final class Mp4File {
    final int durationMillis;
    final int width;
    final int height;

    Mp4File(String path) throws IOException {
        try (SeekableByteChannel channel = NIOUtils.readableChannel(new File(path))) {
            DemuxerTrackMeta meta = MP4Demuxer.createMP4Demuxer(channel).getVideoTrack().getMeta();
            Size size = meta.getVideoCodecMeta().getSize();
            durationMillis = (int) Math.round(meta.getTotalDuration() * 1000);
            width = size.getWidth();
            height = size.getHeight();
        } catch (RuntimeException e) {
            throw new IOException("not a readable MP4 video: " + path, e);
        }
    }
}
