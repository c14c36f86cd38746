package com.lormevio.accounting.repo;

import android.content.Context;

import com.lormevio.accounting.db.ChargeImage;

import e.g_2;

import java.util.List;

/**
 * Implemented by ChargeImageRepositoryImpl, built with no arguments. Delete and has look images up
 * by id; load looks them up by path.
 */
public interface ChargeImageDao {

    g_2<List<ChargeImage>> loadChargeImages(Context context);

    g_2<Integer> saveChargeImage(Context context, ChargeImage chargeImage);

    g_2<Integer> deleteChargeImage(Context context, String chargeImageId);

    g_2<ChargeImage> loadChargeImageByPath(Context context, String path);

    g_2<Boolean> hasChargeImage(Context context, String imageId);
}
