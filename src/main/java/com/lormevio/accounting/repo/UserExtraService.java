package com.lormevio.accounting.repo;

import android.content.Context;

import com.lormevio.accounting.db.UserExtra;
import com.lormevio.accounting.net.data.UserExtraResponse;

import e.g_2;

public interface UserExtraService {
    g_2<Integer> saveUserExtra(Context context, UserExtra extra);

    /**
     * Takes the nested UserExtraResponse.UserTree, not a UserExtra entity as saveUserExtra does.
     */
    g_2<Integer> syncUserExtra(Context context, UserExtraResponse.UserTree data);
}
