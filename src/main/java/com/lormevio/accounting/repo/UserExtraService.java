package com.lormevio.accounting.repo;

import android.content.Context;

import com.lormevio.accounting.db.UserExtra;
import com.lormevio.accounting.net.data.UserExtraResponse;

import rx.Observable;

public interface UserExtraService {
    Observable<Integer> saveUserExtra(Context context, UserExtra extra);

    /**
     * Takes the nested UserExtraResponse.UserTree, not a UserExtra entity as saveUserExtra does.
     */
    Observable<Integer> syncUserExtra(Context context, UserExtraResponse.UserTree data);
}
