/*
 * Saves per-user extra data (UserExtra rows) through Observables that work only when subscribed,
 * emitting one row count and completing, or emitting the SQLException through onError. One path
 * saves a caller-built row whole; the other copies four fields from the server's user tree
 * response onto the stored row.
 */
package com.lormevio.accounting.credit;

import android.content.Context;

import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserExtra;
import com.lormevio.accounting.net.data.UserTreeResponse;
import com.lormevio.accounting.repo.UserExtraService;
import com.j256.ormlite.dao.Dao;

import rx.Observable;
import rx.Subscriber;

import java.sql.SQLException;

public class UserExtraRepository implements UserExtraService {

    @Override
    public Observable<Integer> updateUserExtra(Context context, final UserExtra userExtra) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<Integer>() {
            @Override
            public void call(Subscriber<? super Integer> subscriber) {
                DBHelper helper = DBHelper.getInstance(appContext);
                try {
                    // createOrUpdate inserts when the id is new and otherwise overwrites all
                    // columns with the given object's values; the emitted count is the rows
                    // changed.
                    Dao.CreateOrUpdateStatus status = helper.getUserExtraDao().createOrUpdate(userExtra);
                    subscriber.onNext(status.getNumLinesChanged());
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    @Override
    public Observable<Integer> syncUserExtra(Context context, final UserTreeResponse.UserTree userTree) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<Integer>() {
            @Override
            public void call(Subscriber<? super Integer> subscriber) {
                try {

                    // The row is looked up by cuserid, and created when not stored yet. Only the four
                    // tree fields are overwritten; the other columns keep their stored values.
                    String userId = userTree.getCuserid();

                    DBHelper helper = DBHelper.getInstance(appContext);
                    Dao<UserExtra, String> userExtraDao = helper.getUserExtraDao();
                    UserExtra extra = userExtraDao.queryForId(userId);
                    if (extra == null) {
                        extra = new UserExtra(new User(userId));
                        // The new row is inserted before the fields are set, so the update below
                        // always finds a row to write; the emitted count comes only from that
                        // update.
                        userExtraDao.create(extra);
                    }
                    extra.setTreeDays(userTree.getIsignin());
                    extra.setTreeTime(userTree.getIsignindate());
                    extra.setTreeUrl(userTree.getUserTreeImg());
                    extra.setTreeGifUrl(userTree.getWateringImg());

                    // The update writes the whole object, so the non-tree columns are written back
                    // with the values just read or, for a new row, with the defaults from
                    // creation.
                    int rawCount = userExtraDao.update(extra);
                    subscriber.onNext(rawCount);
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    subscriber.onError(e);
                }

            }
        });
    }
}
