package com.lormevio.accounting.repo;

import android.content.Context;
import android.support.annotation.NonNull;

import com.lormevio.accounting.db.User;

import rx.Observable;

import java.util.Iterator;
import java.util.List;

public interface UserService {
    Observable<User> getCurrentUser(Context context);

    Observable<User> getNoLoginUser(Context context);

    Observable<Void> saveUser(Context context, @NonNull User user);

    Observable<List<User>> getUsersSince(Context context, User user, long epochTime);

    Observable<User> getUserByAccount(Context context, User user, String userName);

    Observable<User> getUserByName(Context context, String userName);

    /**
     * users is a single-pass Iterator, and the check returns its boolean directly.
     */
    boolean checkUsers(Context context, Iterator<User> users);


    /**
     * Interface methods are implicitly public, and the final on context does not bind
     * implementations.
     */
    public Observable<User> getDefaultUser(final Context context);

    Observable<Boolean> hasUsers(Context context);

    Observable<List<User>> getAllUsers(Context context);
}
