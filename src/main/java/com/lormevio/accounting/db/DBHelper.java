/*
 * Opens the SQLite database through ORMLite as one shared helper per application context and hands
 * out a DAO for each entity class. On first creation it builds every table in TABLES and then
 * seeds default bill types and fund accounts. On a version change it first adds any absent table,
 * then runs, in ascending order, each data upgrade step whose threshold the old version does not
 * pass. Any SQLException on either path is logged and rethrown unchecked, so opening the database
 * fails rather than going on with a half-built schema.
 */
package com.lormevio.accounting.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.lormevio.accounting.util.Logger;

import java.sql.SQLException;

/**
 * The app's database: one table per entity. A new database gets the built-in categories and the parent fund
 * accounts; an older one is brought up to date by the upgrade steps of {@link GenerateDefaultUserData}.
 */
public class DBHelper extends OrmLiteSqliteOpenHelper {

    private static final String DATABASE_NAME = "accounting.db";
    /**
     * Raising this number makes SQLite call onUpgrade with the stored version as oldVersion.
     */
    private static final int DATABASE_VERSION = 15;

    /**
     * Both onCreate and onUpgrade walk this list, so a new entity class gets a table only if it is
     * added here.
     */
    private static final Class<?>[] TABLES = {User.class, UserExtra.class, BooksType.class, ShareBooks.class,
            BillType.class, UserBill.class, UserCharge.class, MemberCharge.class, Member.class, FundAccount.class,
            CreditExtra.class, CreditRepayment.class, LoanOwed.class, Remind.class, Budget.class, TransferCycle.class,
            AutoConfig.class, ChargeImage.class, SearchHistory.class, ShareBooksMember.class,
            ShareBooksFriendsMark.class, SyncRecord.class};

    private static DBHelper instance;

    private final Context context;

    private DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    /**
     * Synchronized so concurrent callers share one instance. Comparing application contexts means
     * that a call made with an Activity reuses the existing helper; a new helper is built only
     * when the application context itself differs.
     */
    public static synchronized DBHelper getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.context != appContext) {
            instance = new DBHelper(appContext);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            for (Class<?> table : TABLES) {
                TableUtils.createTable(connectionSource, table);
            }
            // Seeding comes after the loop because the default rows go into tables that must
            // already exist.
            GenerateDefaultData.addBillTypeData(getBillTypeDao());
            GenerateDefaultData.addFundAccountData(getFundAccountDao());
        } catch (SQLException e) {
            new Logger().error("create database failed!", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            // createTableIfNotExists leaves existing tables and their rows alone while adding
            // tables for entities introduced after the old version.
            for (Class<?> table : TABLES) {
                TableUtils.createTableIfNotExists(connectionSource, table);
            }
            // These checks are not else-if, so the steps cascade: with oldVersion 5, upgradeV5,
            // V6, V7, V8, V9, V10 and the version-13 fund account step all run in that order,
            // while oldVersion 14 runs only the table creation above.
            if (oldVersion <= 3) {
                GenerateDefaultUserData.upgradeV3(getUserBillDao());
            }
            if (oldVersion <= 4) {
                GenerateDefaultUserData.upgradeV4(this);
            }
            if (oldVersion <= 5) {
                GenerateDefaultUserData.upgradeV5(this);
            }
            if (oldVersion <= 6) {
                // upgradeV6, upgradeV9 and upgradeV10 also receive oldVersion, so each can act
                // differently depending on how far back the database started.
                GenerateDefaultUserData.upgradeV6(this, oldVersion);
            }
            if (oldVersion <= 7) {
                GenerateDefaultUserData.upgradeV7(this);
            }
            if (oldVersion <= 8) {
                GenerateDefaultUserData.upgradeV8(this);
            }
            if (oldVersion <= 9) {
                GenerateDefaultUserData.upgradeV9(this, oldVersion);
            }
            if (oldVersion <= 10) {
                GenerateDefaultUserData.upgradeV10(this, oldVersion);
            }
            if (oldVersion <= 13) {
                // This step takes the Context rather than this helper.
                GenerateDefaultUserData.upgradeV13FundAccountData(context);
            }
        } catch (SQLException e) {
            new Logger().error("upgrade database failed!", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Each getter returns the ORMLite DAO for one entity, typed by that entity's id; SearchHistory
     * and SyncRecord use Long keys and all the others use String keys.
     */
    public Dao<User, String> getUserDao() throws SQLException {
        return getDao(User.class);
    }

    public Dao<UserExtra, String> getUserExtraDao() throws SQLException {
        return getDao(UserExtra.class);
    }

    public Dao<BooksType, String> getBooksTypeDao() throws SQLException {
        return getDao(BooksType.class);
    }

    public Dao<ShareBooks, String> getShareBooksDao() throws SQLException {
        return getDao(ShareBooks.class);
    }

    public Dao<BillType, String> getBillTypeDao() throws SQLException {
        return getDao(BillType.class);
    }

    public Dao<UserBill, String> getUserBillDao() throws SQLException {
        return getDao(UserBill.class);
    }

    public Dao<UserCharge, String> getUserChargeDao() throws SQLException {
        return getDao(UserCharge.class);
    }

    public Dao<MemberCharge, String> getMemberChargeDao() throws SQLException {
        return getDao(MemberCharge.class);
    }

    public Dao<Member, String> getMemberDao() throws SQLException {
        return getDao(Member.class);
    }

    public Dao<FundAccount, String> getFundAccountDao() throws SQLException {
        return getDao(FundAccount.class);
    }

    public Dao<CreditExtra, String> getCreditDao() throws SQLException {
        return getDao(CreditExtra.class);
    }

    public Dao<CreditRepayment, String> getCreditRepaymentDao() throws SQLException {
        return getDao(CreditRepayment.class);
    }

    public Dao<LoanOwed, String> getLoanOwedDao() throws SQLException {
        return getDao(LoanOwed.class);
    }

    public Dao<Remind, String> getRemindDao() throws SQLException {
        return getDao(Remind.class);
    }

    public Dao<Budget, String> getBudgetDao() throws SQLException {
        return getDao(Budget.class);
    }

    public Dao<TransferCycle, String> getTransferCycleDao() throws SQLException {
        return getDao(TransferCycle.class);
    }

    public Dao<AutoConfig, String> getAutoConfigDao() throws SQLException {
        return getDao(AutoConfig.class);
    }

    public Dao<ChargeImage, String> getChargeImageDao() throws SQLException {
        return getDao(ChargeImage.class);
    }

    public Dao<SearchHistory, Long> getSearchHistoryDao() throws SQLException {
        return getDao(SearchHistory.class);
    }

    public Dao<ShareBooksMember, String> getShareBooksMemberDao() throws SQLException {
        return getDao(ShareBooksMember.class);
    }

    public Dao<ShareBooksFriendsMark, String> getShareBooksFriendsMarksDao() throws SQLException {
        return getDao(ShareBooksFriendsMark.class);
    }

    public Dao<SyncRecord, Long> getSyncDao() throws SQLException {
        return getDao(SyncRecord.class);
    }
}
