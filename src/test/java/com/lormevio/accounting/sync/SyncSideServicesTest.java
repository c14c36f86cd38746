package com.lormevio.accounting.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lormevio.accounting.db.ChargeImage;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.repo.RepositoryProvider;
import com.lormevio.accounting.util.ImageNames;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** A queued charge image is uploaded; the daily sign-in is saved. */
public class SyncSideServicesTest extends SyncTestBase {

    @Test
    public void queuedChargeImageIsUploaded() throws Exception {
        User user = JZApp.getCurrentUser();
        addCharge(user, "c5", 1);
        ImageNames.getImageDir(app).mkdirs();
        byte[] bytes = {1, 2, 3};
        for (String name : new String[]{"c5.jpg", "c5_thumb.jpg"}) {
            try (FileOutputStream out = new FileOutputStream(new File(ImageNames.getImageDir(app), name))) {
                out.write(bytes);
            }
        }
        ChargeImage image = new ChargeImage();
        image.setImageId("c5");
        image.setImageName("c5.jpg");
        image.setThumbImageName("c5_thumb.jpg");
        RepositoryProvider.getInstance().getChargeImageDao().saveChargeImage(app, image).toBlocking().first();
        ImageSyncService.startSync(app);
        runStarted(ImageSyncService.class);
        assertArrayEquals(bytes, server.image("c5.jpg"));
        assertArrayEquals(bytes, server.image("c5_thumb.jpg"));
        assertNull(db.getChargeImageDao().queryForId("c5"));
    }

    @Test
    public void signInIsSaved() throws Exception {
        User user = login("13800000006", null);
        SignatureService.start(app);
        runStarted(SignatureService.class);
        String[] row = db.getUserExtraDao().queryRaw("select itreedays, ctreetime from bk_user_extra where cuserid = ?",
                user.getUserId()).getFirstResult();
        assertEquals("1", row[0]);
        assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date()), row[1]);
    }
}
