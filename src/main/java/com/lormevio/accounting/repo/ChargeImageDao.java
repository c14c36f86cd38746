package com.lormevio.accounting.repo;

import android.content.Context;

import com.lormevio.accounting.db.ChargeImage;

import rx.Observable;

import java.util.List;

/**
 * Implemented by ChargeImageRepositoryImpl, built with no arguments. Images are looked up by id,
 * which is also the id of their charge.
 */
public interface ChargeImageDao {

    Observable<List<ChargeImage>> loadChargeImages(Context context);

    Observable<Integer> saveChargeImage(Context context, ChargeImage chargeImage);

    Observable<Integer> deleteChargeImage(Context context, String chargeImageId);

    Observable<ChargeImage> loadChargeImageForUpload(Context context, String imageId);

    Observable<Boolean> deleteUploadedChargeImage(Context context, String imageId);
}
