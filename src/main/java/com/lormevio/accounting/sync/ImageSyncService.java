/*
 * An IntentService that uploads the queued ChargeImage rows once per start. onHandleIntent loads
 * the queue through ChargeImageDao and hands each row to upload, which finds the image and
 * thumbnail files in the image directory and posts both as multipart parts with the image's MD5.
 * Only a success answer deletes the queue row; anything else leaves it for a later run.
 */
package com.lormevio.accounting.sync;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.lormevio.accounting.db.ChargeImage;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.net.ApiResponse;
import com.lormevio.accounting.repo.ChargeImageDao;
import com.lormevio.accounting.repo.RepositoryProvider;
import com.lormevio.accounting.util.FileUtils;
import com.lormevio.accounting.util.ImageNames;
import com.lormevio.accounting.util.Logger;

import java.io.File;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * Uploads the queued charge images (bk_charge_image) through /sync/syncimg.go, each with its
 * thumbnail, under the names the charges carry. A row is removed once its upload succeeded and it
 * was not saved again meanwhile.
 */
public class ImageSyncService extends IntentService {

    private Logger logger = new Logger();

    public ImageSyncService() {
        super("ImageSyncService");
    }

    public static void startSync(Context context) {
        context.startService(new Intent(context, ImageSyncService.class));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final ChargeImageDao dao = RepositoryProvider.getInstance().getChargeImageDao();
        List<ChargeImage> images = dao.loadChargeImages(this).toBlocking().first();
        // Exceptions are caught per image, so one failed upload doesn't stop the rest.
        for (ChargeImage image : images) {
            try {
                upload(dao, image);
            } catch (Exception e) {
                logger.error("upload image failed " + image.getImageName(), e);
            }
        }
    }

    private void upload(ChargeImageDao dao, ChargeImage image) {
        File file = new File(ImageNames.getImageDir(this), image.getImageName());
        // A missing image file leaves the row queued.
        if (!file.isFile()) {
            logger.error("image file missing " + file);
            return;
        }
        // Without a stored thumbnail name, one is derived from the image name.
        String thumbName = TextUtils.isEmpty(image.getThumbImageName()) ? ImageNames.getThumbName(image.getImageName()) : image.getThumbImageName();
        File thumb = new File(ImageNames.getImageDir(this), thumbName);
        // With no thumbnail file, the full image is sent as the thumbnail, still under thumbName.
        if (!thumb.isFile()) {
            thumb = file;
        }
        MediaType type = MediaType.parse("image/jpeg");
        MultipartBody.Part imagePart = MultipartBody.Part.createFormData("image", file.getName(), RequestBody.create(type, file));
        MultipartBody.Part thumbPart = MultipartBody.Part.createFormData("thumbImage", thumbName, RequestBody.create(type, thumb));
        // Blocks this worker thread until the server answers.
        ApiResponse response = JZApp.getJzNetApi()
                .syncImage(file.getName(), thumbName, "0", FileUtils.getFileMd5(file), imagePart, thumbPart)
                .toBlocking().first();
        // A refused upload keeps the row queued.
        if (response.isSuccess()) {
            dao.deleteUploadedChargeImage(this, image.getImageId()).toBlocking().first();
        } else {
            logger.error("upload image refused: " + response.getDesc());
        }
    }
}
