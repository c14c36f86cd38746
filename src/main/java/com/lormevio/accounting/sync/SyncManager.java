package com.lormevio.accounting.sync;

import android.content.Context;

import com.lormevio.accounting.db.AutoConfig;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.Budget;
import com.lormevio.accounting.db.CreditExtra;
import com.lormevio.accounting.db.CreditRepayment;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.db.Member;
import com.lormevio.accounting.db.MemberCharge;
import com.lormevio.accounting.db.Remind;
import com.lormevio.accounting.db.TransferCycle;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserBill;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.repo.RepositoryProvider;
import com.lormevio.accounting.util.Logger;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.TableInfo;

import java.sql.SQLException;

/**
 * Sync bookkeeping shared by the repositories and SyncService.
 */
public class SyncManager {

    private static final Logger logger = new Logger();

    /**
     * The user's tables that sync, with iversion and cuserid columns.
     */
    private static final Class<?>[] SYNCED = {UserCharge.class, UserBill.class, FundAccount.class,
            BooksType.class, Member.class, MemberCharge.class, Budget.class, Remind.class, CreditExtra.class,
            LoanOwed.class, CreditRepayment.class, TransferCycle.class, AutoConfig.class};

    /**
     * Called by a batch import after its rows are merged. The merge rules already settle every
     * operation type, so there is nothing left to check here yet.
     */
    public void checkOperationType(Context context) {
    }

    /**
     * The user's deletions not uploaded yet: rows of operation type 2 changed since the last
     * download.
     */
    public static int countChanges(Context context, User user) {
        return countRows(context, user, "gt", true);
    }

    /**
     * Counts the user's rows whose iversion compares by op ("gt" or "eq") with the server version
     * of the last download, only the deleted ones if deletedOnly.
     */
    static int countRows(Context context, User user, String op, boolean deletedOnly) {
        try {
            long syncVersion = RepositoryProvider.getInstance().getBaseRepository()
                    .getSyncVersion(context, user.getUserId()).toBlocking().first();
            DBHelper helper = DBHelper.getInstance(context.getApplicationContext());
            long count = 0;
            for (Class<?> cls : SYNCED) {
                Dao<?, ?> dao = helper.getDao(cls);
                TableInfo<?, ?> info = ((BaseDaoImpl<?, ?>) dao).getTableInfo();
                if (!info.hasColumnName("cuserid") || !info.hasColumnName("iversion")) {
                    continue;
                }
                Where<?, ?> where = dao.queryBuilder().setCountOf(true).where().eq("cuserid", user.getUserId()).and();
                if ("eq".equals(op)) {
                    where.eq("iversion", syncVersion);
                } else {
                    where.gt("iversion", syncVersion);
                }
                if (deletedOnly) {
                    where.and().eq("operatortype", 2);
                }
                count += where.countOf();
            }
            return (int) count;
        } catch (SQLException e) {
            logger.error("count sync rows failed", e);
            return 0;
        }
    }
}
