/*
 * Keeps each user's past search strings, one row per user and string, together with the time of
 * the last search. Saving a string that already exists only moves its date. Loading returns the
 * newest entries first, up to a limit. Rows can be deleted one string at a time or all at once for
 * a user, and each operation runs when subscribed, emits one value and completes, or passes any
 * exception to onError.
 */
package com.lormevio.accounting.credit;

import android.content.Context;

import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.SearchHistory;
import com.lormevio.accounting.repo.SearchHistoryDao;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;

import rx.Observable;
import rx.Subscriber;

import java.util.List;

public class SearchHistoryRepositoryImpl implements SearchHistoryDao {
    /**
     * Results are sorted by ctime descending and capped at limit. With limit 5 and 8 stored
     * strings, the 5 most recent come back. An empty list is emitted when the user has none.
     */
    @Override
    public Observable<List<SearchHistory>> loadSearchHistories(final Context context, final String userId, final int limit) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<List<SearchHistory>>() {
            @Override
            public void call(Subscriber<? super List<SearchHistory>> subscriber) {
                try {
                    QueryBuilder<SearchHistory, Long> queryBuilder = DBHelper.getInstance(appContext)
                            .getSearchHistoryDao()
                            .queryBuilder();
                    queryBuilder.where()
                            .eq("cuserid", userId);
                    queryBuilder.orderBy("ctime", false);
                    // limit is widened to long because the query builder's limit takes a long.
                    queryBuilder.limit(((long) limit));
                    List<SearchHistory> records = queryBuilder.query();
                    subscriber.onNext(records);
                    subscriber.onCompleted();
                } catch (Exception e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Upserts by user id and search string rather than by primary key. When a row exists, only its
     * date is replaced with the incoming one, and the passed object is not stored. Otherwise the
     * passed object is inserted.
     */
    @Override
    public Observable<Integer> saveSearchHistory(final Context context, final SearchHistory searchHistory) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<Integer>() {
            @Override
            public void call(Subscriber<? super Integer> subscriber) {
                try {
                    DBHelper dbHelper = DBHelper.getInstance(appContext);
                    Dao<SearchHistory, Long> dao = dbHelper.getSearchHistoryDao();
                    QueryBuilder<SearchHistory, Long> queryBuilder = dao.queryBuilder();
                    queryBuilder.where()
                            .eq("cuserid", searchHistory.getUser().getUserId())
                            .eq("csearchstr", searchHistory.getSearchStr())
                            .and(2);
                    SearchHistory dbHistory = queryBuilder.queryForFirst();
                    if (dbHistory != null) {
                        dbHistory.setDate(searchHistory.getDate());
                        dao.update(dbHistory);
                    } else {
                        dao.create(searchHistory);
                    }
                    // Emits 1 for both the update and the insert path, not a row count.
                    subscriber.onNext(1);
                    subscriber.onCompleted();
                } catch (Exception e) {
                    subscriber.onError(e);
                }
            }
        });

    }

    /**
     * Deletes the user's entry for this search string. Emits the number of rows
     * removed, which is 0 if there was none.
     */
    @Override
    public Observable<Integer> deleteSearchHistory(final Context context, final SearchHistory searchHistory) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<Integer>() {
            @Override
            public void call(Subscriber<? super Integer> subscriber) {
                try {
                    DBHelper dbHelper = DBHelper.getInstance(appContext);
                    Dao<SearchHistory, Long> dao = dbHelper.getSearchHistoryDao();
                    DeleteBuilder<SearchHistory, Long> deleteBuilder = dao.deleteBuilder();
                    // and(2) requires both the user id and the exact search string to match.
                    deleteBuilder.where()
                            .eq("cuserid", searchHistory.getUser().getUserId())
                            .eq("csearchstr", searchHistory.getSearchStr())
                            .and(2);
                    int count = deleteBuilder.delete();
                    subscriber.onNext(count);
                    subscriber.onCompleted();
                } catch (Exception e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Removes all of the user's entries and emits how many rows were deleted, 0 if there were
     * none.
     */
    @Override
    public Observable<Integer> deleteSearchHistories(final Context context, final String userId) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<Integer>() {
            @Override
            public void call(Subscriber<? super Integer> subscriber) {
                try {
                    DBHelper dbHelper = DBHelper.getInstance(appContext);
                    Dao<SearchHistory, Long> dao = dbHelper.getSearchHistoryDao();
                    DeleteBuilder<SearchHistory, Long> deleteBuilder = dao.deleteBuilder();
                    deleteBuilder.where()
                            .eq("cuserid", userId);
                    int count = deleteBuilder.delete();
                    subscriber.onNext(count);
                    subscriber.onCompleted();
                } catch (Exception e) {
                    subscriber.onError(e);
                }
            }
        });
    }

}
