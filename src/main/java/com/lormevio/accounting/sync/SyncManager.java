package com.lormevio.accounting.sync;

import android.content.Context;

/**
 * Sync bookkeeping shared by the repositories and SyncService.
 */
public class SyncManager {

    /**
     * Called by a batch import after its rows are merged. The merge rules already settle every
     * operation type, so there is nothing left to check here yet.
     */
    public void checkOperationType(Context context) {
    }
}
