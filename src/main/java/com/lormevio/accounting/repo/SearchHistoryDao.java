package com.lormevio.accounting.repo;

import android.content.Context;

import com.lormevio.accounting.db.SearchHistory;

import e.g_2;

import java.util.List;

/**
 * Implemented by SearchHistoryRepositoryImpl, built with no constructor arguments.
 */
public interface SearchHistoryDao {
    g_2<Integer> saveSearchHistory(Context context, SearchHistory searchHistory);

    g_2<Integer> deleteSearchHistory(Context context, String searchHistoryId);

    /**
     * Takes the user as an id string and an int type, not a User.
     */
    g_2<List<SearchHistory>> loadSearchHistories(Context context, String userId, int type);

    g_2<Integer> updateSearchHistory(Context context, SearchHistory searchHistory);
}
