package com.lormevio.accounting.repo;

import android.content.Context;
import android.support.annotation.NonNull;

import com.lormevio.accounting.db.User;

import e.g_2;

import java.util.Iterator;
import java.util.List;

public interface UserService {
    g_2<User> getCurrentUser(Context context);

    g_2<Void> saveUser(Context context, @NonNull User user);

    g_2<List<User>> getUsersSince(Context context, User user, long epochTime);

    g_2<User> getUserByAccount(Context context, User user, String userName);

    g_2<User> getUserByName(Context context, String userName);

    /**
     * users is a single-pass Iterator, and the check returns its boolean directly.
     */
    boolean checkUsers(Context context, Iterator<User> users);


    /**
     * Interface methods are implicitly public, and the final on context does not bind
     * implementations.
     */
    public g_2<User> getDefaultUser(final Context context);

    g_2<Boolean> hasUsers(Context context);

    g_2<List<User>> getAllUsers(Context context);
}
