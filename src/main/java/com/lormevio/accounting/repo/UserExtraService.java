package com.lormevio.accounting.repo;

import android.content.Context;

import com.lormevio.accounting.db.UserExtra;
import com.lormevio.accounting.net.data.UserTreeResponse;

import rx.Observable;

public interface UserExtraService {
    Observable<Integer> updateUserExtra(Context context, UserExtra extra);

    /**
     * Takes the nested UserTreeResponse.UserTree, not a UserExtra entity as updateUserExtra does.
     */
    Observable<Integer> syncUserExtra(Context context, UserTreeResponse.UserTree data);
}
