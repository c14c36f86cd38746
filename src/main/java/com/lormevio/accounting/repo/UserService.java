/*
 * Declares the calls that load, save, list and merge User records, each taking an Android Context
 * first. mergeUsers returns its boolean directly, and every other method answers through an RxJava
 * Observable.
 */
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

    Observable<List<User>> getUsersSince(Context context, User user, long sinceVersion);

    Observable<User> moveUserToId(Context context, User user, String newUserId);

    Observable<User> getUserById(Context context, String userId);

    /**
     * users is a single-pass Iterator, and the merge returns its boolean directly.
     */
    boolean mergeUsers(Context context, Iterator<User> users);


    /**
     * public is already implicit for interface methods, and final on the parameter does not bind
     * implementations.
     */
    public Observable<User> getDefaultUser(final Context context);

    Observable<Boolean> hasUsers(Context context);

    Observable<List<User>> getAllUsers(Context context);
}
