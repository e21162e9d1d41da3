package com.xiao.hardware.a30.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.xiao.hardware.a30.PhoneSupport;
import com.xiao.hardware.a30.bean.PictureDetails;
import com.xiao.hardware.a30.bean.PictureUri;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.List;

import standin.media.MediaStoreProvider;

public class PicturesHelperTest extends PhoneSupport {

    @Test
    public void picturesGoInListNewestFirstWithTheirDetailsAndGo() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        assertTrue(PicturesHelper.insert_bitmap_to_gallery(bitmap));
        idle(20);
        assertTrue(PicturesHelper.insert_bitmap_to_gallery(bitmap));
        // The caller's bitmap is not recycled by the save, and a null bitmap is reported as not
        // saved.
        assertFalse(bitmap.isRecycled() || PicturesHelper.insert_bitmap_to_gallery(null));
        List<PictureUri> pictures = PicturesHelper.getPictures();
        assertEquals(2, pictures.size());
        // The later insert has the larger id and is listed first.
        assertTrue(pictures.get(0).picture_id > pictures.get(1).picture_id);

        PictureDetails details = PicturesHelper.getPictureDetails(pictures.get(0));
        assertEquals("64x48", details.picture_resolution);
        assertTrue(details.picture_name.endsWith(RAConfig.PICTURES_SUFFIX));
        assertTrue(details.picture_filesize > 0);
        // The reported size is the on-disk length of the stored file.
        assertEquals(new File(details.picture_storage).length(), details.picture_filesize);
        long taken = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(details.picture_capturetime).getTime();
        // The capture time has only second precision, so it is compared with now within a minute.
        assertEquals(System.currentTimeMillis(), taken, 60000);

        assertTrue(PicturesHelper.deletePicture(pictures.get(0)));
        // The file is gone, and deleting the same entry again returns false.
        assertFalse(new File(details.picture_storage).exists() || PicturesHelper.deletePicture(pictures.get(0)));
        assertEquals(pictures.get(1).picture_id, PicturesHelper.getPictures().get(0).picture_id);
        assertEquals(1, PicturesHelper.getPictures().size());
        // Details of a deleted entry come back as an object with a null name, not as null.
        assertNull(PicturesHelper.getPictureDetails(pictures.get(0)).picture_name);
    }

    /** The phone's MediaStore when it creates no entry: insert gives no URI. */
    public static class RefusingMediaStore extends MediaStoreProvider {
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }
    }

    @Test
    public void aPictureMediaStoreDoesNotTakeIsNotReportedSaved() {
        // Replaces, for this test only, the provider that setUpPhone registered.
        Robolectric.setupContentProvider(RefusingMediaStore.class, MediaStore.AUTHORITY);
        assertFalse(PicturesHelper.insert_bitmap_to_gallery(Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)));
    }
}
