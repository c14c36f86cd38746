/*
 * Keeps the images attached to charges in the image table and mirrors each save or deletion onto
 * the bk_user_charge row whose charge id equals the image id. A status column carries the upload
 * hand-off. Saving sets it to 0, loadChargeImageForUpload and loadChargeImages set it to 1, and
 * deleteUploadedChargeImage removes a row only while it is still 1, so an image saved again during
 * its upload survives. Every method returns a deferred Observable that does its database work on
 * each subscription and reports SQLException through onError.
 */
package com.lormevio.accounting.credit;

import android.content.Context;

import com.lormevio.accounting.db.ChargeImage;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.repo.ChargeImageDao;
import com.lormevio.accounting.util.Logger;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.Dao.CreateOrUpdateStatus;
import com.j256.ormlite.stmt.UpdateBuilder;

import rx.Observable;
import rx.Subscriber;

import java.io.File;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

public class ChargeImageRepositoryImpl implements ChargeImageDao {


    /**
     * Used only on failure paths, where the exception itself goes to onError and only a short
     * message is logged.
     */
    Logger logger = new Logger();

    @Override
    public Observable<Integer> saveChargeImage(Context context, final ChargeImage image) {

        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe() {
            @Override
            public void call(Object o) {
                subscribe((Subscriber) o);
            }

            public void subscribe(Subscriber<? super Integer> subscriber) {

                // The image object is changed in place before the write, so the caller sees the
                // new time and status too.
                image.setUpdateTime(new Date());
                // Saving resets status to 0. An image picked for upload and then saved again is
                // therefore not deleted by deleteUploadedChargeImage.
                image.setStatus(0);

                final DBHelper helper = DBHelper.getInstance(appContext);
                try {

                    final CreateOrUpdateStatus status =
                            helper.getChargeImageDao().createOrUpdate(image);
                    final int result = status.getNumLinesChanged();
                    final String uri = image.getImageName();
                    final String thumbUri = image.getThumbImageName();
                    // Keeps the file name of each path: "a/b/c.jpg" becomes "c.jpg".
                    final String imageFileName = uri.substring(uri.lastIndexOf(File.separator) + 1);
                    final String thumbFileName = thumbUri.substring(thumbUri.lastIndexOf(File.separator) + 1);

                    // Only the bare file names are written to the charge row. With no charge of
                    // that id, the update changes nothing and the save still completes.
                    int update = helper.getUserChargeDao().updateRaw(
                            "update bk_user_charge set cimgurl = ?, thumburl = ? where ichargeid = ? ",
                            imageFileName, thumbFileName, image.getImageId());

                    subscriber.onNext(update + result);

                    subscriber.onCompleted();
                } catch (SQLException e) {

                    logger.debug("insertOrUpdateChargeImage failed");
                    subscriber.onError(e);
                }

            }
        });
    }

    @Override
    public Observable<Integer> deleteChargeImage(Context context, final String imageId) {

        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe() {
            @Override
            public void call(Object o) {
                subscribe((Subscriber) o);
            }

            public void subscribe(Subscriber<? super Integer> subscriber) {
                final DBHelper helper = DBHelper.getInstance(appContext);
                try {
                    // The image id is also used as the charge id in the update below.
                    // Emits the sum of both counts.
                    int delete = helper.getChargeImageDao().deleteById(imageId);

                    final int update = helper.getUserChargeDao().updateRaw("update bk_user_charge set cimgurl = null, thumburl = null where ichargeid = ? ",
                            imageId);

                    subscriber.onNext(update + delete);
                    subscriber.onCompleted();
                } catch (SQLException e) {

                    logger.debug("deleteChargeImage failed");
                    subscriber.onError(e);
                }

            }
        });
    }

    @Override
    public Observable<ChargeImage> loadChargeImageForUpload(Context context, final String imageId) {

        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe() {
            @Override
            public void call(Object o) {
                subscribe((Subscriber) o);
            }

            public void subscribe(Subscriber<? super ChargeImage> subscriber) {


                final DBHelper helper = DBHelper.getInstance(appContext);

                try {

                    final Dao<ChargeImage, String> dao = helper.getChargeImageDao();

                    // An unknown id emits null.
                    final ChargeImage chargeImage = dao.queryForId(imageId);

                    if (chargeImage != null && chargeImage.getStatus() != 1) {

                        chargeImage.setStatus(1);
                        dao.update(chargeImage);
                    }

                    // Reading again emits the stored state after the update. A missing id gives
                    // null on this lookup as well.
                    subscriber.onNext(helper.getChargeImageDao().queryForId(imageId));

                    subscriber.onCompleted();

                } catch (SQLException e) {

                    logger.debug("getChargeImageToUpload failed");
                    subscriber.onError(e);
                }
            }
        });
    }

    @Override
    public Observable<Boolean> deleteUploadedChargeImage(Context context, final String imageId) {


        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe() {
            @Override
            public void call(Object o) {
                subscribe((Subscriber) o);
            }

            public void subscribe(Subscriber<? super Boolean> subscriber) {


                final DBHelper helper = DBHelper.getInstance(appContext);

                try {

                    final Dao<ChargeImage, String> dao = helper.getChargeImageDao();

                    final ChargeImage chargeImage = dao.queryForId(imageId);

                    // The row is deleted only if it is still in status 1. A save since it was
                    // picked reset it to 0 and keeps it; a row already gone emits false.
                    if (chargeImage != null && chargeImage.getStatus() == 1) {

                        dao.deleteById(imageId);
                        subscriber.onNext(true);
                    } else {
                        subscriber.onNext(false);
                    }
                    subscriber.onCompleted();

                } catch (SQLException e) {

                    logger.debug("onChargeImageUploadOk failed");
                    subscriber.onError(e);
                }
            }
        });

    }

    @Override
    public Observable<List<ChargeImage>> loadChargeImages(Context context) {

        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe() {
            @Override
            public void call(Object o) {
                subscribe((Subscriber) o);
            }

            public void subscribe(Subscriber<? super List<ChargeImage>> subscriber) {


                final DBHelper helper = DBHelper.getInstance(appContext);
                try {
                    final Dao<ChargeImage, String> dao = helper.getChargeImageDao();
                    final UpdateBuilder<ChargeImage, String> update = dao.updateBuilder();
                    // The update has no where clause, so it touches every row of the table.
                    update.updateColumnValue("istatus", 1);
                    update.update();

                    subscriber.onNext(dao.queryForAll());
                    subscriber.onCompleted();
                } catch (SQLException e) {

                    logger.debug("getAllImageNamesToUpload failed");
                    subscriber.onError(e);
                }

            }
        });
    }
}
