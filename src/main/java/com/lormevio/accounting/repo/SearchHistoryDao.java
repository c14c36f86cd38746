package com.lormevio.accounting.repo;

import android.content.Context;

import com.lormevio.accounting.db.SearchHistory;

import rx.Observable;

import java.util.List;

/**
 * Implemented by SearchHistoryRepositoryImpl, built with no constructor arguments.
 */
public interface SearchHistoryDao {
    Observable<Integer> saveSearchHistory(Context context, SearchHistory searchHistory);

    Observable<Integer> deleteSearchHistories(Context context, String userId);

    /**
     * Takes the user as an id string and an int limit, not a User.
     */
    Observable<List<SearchHistory>> loadSearchHistories(Context context, String userId, int limit);

    Observable<Integer> deleteSearchHistory(Context context, SearchHistory searchHistory);
}
