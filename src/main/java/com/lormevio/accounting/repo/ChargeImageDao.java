package com.lormevio.accounting.repo;

import android.content.Context;

import com.lormevio.accounting.db.ChargeImage;

import rx.Observable;

import java.util.List;

/**
 * Implemented by ChargeImageRepositoryImpl, built with no arguments. Delete and has look images up
 * by id; load looks them up by path.
 */
public interface ChargeImageDao {

    Observable<List<ChargeImage>> loadChargeImages(Context context);

    Observable<Integer> saveChargeImage(Context context, ChargeImage chargeImage);

    Observable<Integer> deleteChargeImage(Context context, String chargeImageId);

    Observable<ChargeImage> loadChargeImageByPath(Context context, String path);

    Observable<Boolean> hasChargeImage(Context context, String imageId);
}
