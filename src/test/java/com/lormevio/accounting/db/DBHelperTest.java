/*
 * Checks the shared DBHelper schema: the built-in rows are there, and each DAO stores a row parsed
 * from sync-style JSON and returns a row that serializes the same way. roundTrip parses, calls
 * restoreForeignId, creates, queries by id, calls updateForeignId on both rows and compares their
 * JSON. Later rows refer to earlier ones (fund u1-1, bill 1001, remind u1-0, card u1-3), so the
 * order of the round trips matters. The second test runs two upgrade steps from
 * GenerateDefaultUserData on rows of the current user.
 */
package com.lormevio.accounting.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.j256.ormlite.dao.Dao;
import com.lormevio.accounting.jz.JZApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;

/** The schema opens with its built-in rows, and every DAO stores and reads back one row as sync writes it. */
@RunWith(RobolectricTestRunner.class)
public class DBHelperTest {

    /**
     * Same date pattern as the sync JSON, so written dates compare as equal text.
     */
    private static final Gson GSON = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss.SSS").create();
    /**
     * Write date, version and operation type shared by most rows.
     */
    private static final String W = "'cwritedate':'2024-05-02 10:11:12.345','iversion':7,'operatortype':1";
    /**
     * A quoted date literal, spliced straight into the JSON.
     */
    private static final String D = "'2024-05-01 00:00:00.000'";

    @Test
    public void everyDaoRoundTripsOneRow() throws Exception {
        DBHelper h = DBHelper.getInstance(RuntimeEnvironment.getApplication());
        // 15 fund account rows with no cparent are expected in the built-in data.
        assertEquals(15, h.getFundAccountDao().queryBuilder().where().isNull("cparent").countOf());
        assertEquals("餐饮", h.getBillTypeDao().queryForId("1001").getName());

        roundTrip(h.getUserDao(), "u1", "{'cuserid':'u1','booksType':'u1','cfpwd':'p','cmobileno':'138','iregister':1}");
        // The extra points at book b1 before b1 is stored; it is read back through the extra at
        // the end.
        roundTrip(h.getUserExtraDao(), "u1", "{'cuserid':'u1','cbooksid':'b1','cfundids':'all','ioffsyncver':5}");
        roundTrip(h.getBooksTypeDao(), "b1", "{'cbooksid':'b1','cbooksname':'旅行','cuserid':'u1','iparenttype':4,"
                + "'iorder':2,'cicon':'bk_lvxing'," + W + "}");
        roundTrip(h.getShareBooksDao(), "s1", "{'cbooksid':'s1','cbooksname':'家','ccreatorid':'u1'," + W + "}");
        roundTrip(h.getBillTypeDao(), "u1-x", "{'id':'u1-x','cname':'猫','itype':1,'icustom':1,'istate':1," + W + "}");
        // The user bill's id joins the bill id and the book id.
        roundTrip(h.getUserBillDao(), "1001/b1", "{'id':'1001/b1','cbillid':'1001','cuserid':'u1','cbooksid':'b1',"
                + "'istate':1," + W + "}");
        roundTrip(h.getFundAccountDao(), "u1-1", "{'cfundid':'u1-1','cacctname':'现金','cparent':'1','cuserid':'u1',"
                + "'cicoin':'ft_cash','iorder':3,'idisplay':1,'itype':'0'," + W + "}");
        // The charge refers to bill type 1001 and fund u1-1, so the row read back resolves both
        // names.
        UserCharge charge = roundTrip(h.getUserChargeDao(), "c1", "{'ichargeid':'c1','cuserid':'u1','ibillid':'1001',"
                + "'ifunsid':'u1-1','imoney':12.5,'cbilldate':" + D + ",'clientadddate':'2024-05-02 10:11:12.345',"
                + "'cdetaildate':'10:11','cbooksid':'b1','ichargetype':4,'cid':'t1'," + W + "}");
        assertEquals("餐饮", charge.getBillType().getName());
        assertEquals("现金", charge.getFundAccount().getAccountName());
        roundTrip(h.getMemberDao(), "u1-0", "{'cmemberid':'u1-0','cname':'我','cuserid':'u1','istate':1," + W + "}");
        // The member split's id joins the charge id and the member id.
        roundTrip(h.getMemberChargeDao(), "c1/u1-0", "{'id':'c1/u1-0','ichargeid':'c1','cmemberid':'u1-0',"
                + "'imoney':12.5," + W + "}");
        roundTrip(h.getRemindDao(), "u1-0", "{'cremindid':'u1-0','cremindname':'记账','cuserid':'u1','istate':1,"
                + "'cstartdate':'2024-05-01 20:00:00.000'," + W + "}");
        // The card u1-3 refers to fund u1-1 and remind u1-0, both stored above.
        roundTrip(h.getCreditDao(), "u1-3", "{'ccardid':'u1-3','cfundid':'u1-1','cremindid':'u1-0','cuserid':'u1',"
                + "'ibilldate':5,'irepaymentdate':20," + W + "}");
        CreditRepayment repayment = roundTrip(h.getCreditRepaymentDao(), "r1", "{'crepaymentid':'r1','ccardid':'u1-3',"
                + "'cuserid':'u1','iinstalmentcount':3,'repaymentmoney':300.0,'capplydate':" + D + ","
                + "'crepaymentmonth':" + D + "," + W + "}");
        // The repayment resolves through card u1-3 to fund u1-1's name.
        assertEquals("现金", repayment.getCreditExtra().getFundAccount().getAccountName());
        LoanOwed loan = roundTrip(h.getLoanOwedDao(), "l1", "{'loanid':'l1','cuserid':'u1','lender':'张三','jmoney':100.0,"
                + "'cborrowdate':" + D + ",'cthefundid':'u1-5','ctargetfundid':'u1-1','cremindid':'u1-0'," + W + "}");
        assertEquals("记账", loan.getRemind().getName());
        roundTrip(h.getBudgetDao(), "bd1", "{'ibid':'bd1','cuserid':'u1','cbooksid':'b1','itype':1,'cbilltype':'all',"
                + "'csdate':" + D + ",'cedate':" + D + ",'imoney':800.0,'islastday':0," + W + "}");
        roundTrip(h.getTransferCycleDao(), "t1", "{'icycleid':'t1','cuserid':'u1','icycletype':0,'ctransferoutid':'u1-1',"
                + "'ctransferinid':'u1-2','imoney':5.0,'cbegindate':" + D + "," + W + "}");
        roundTrip(h.getAutoConfigDao(), "a1", "{'iconfigid':'a1','cuserid':'u1','ibillid':'1001','ifunsid':'u1-1',"
                + "'cbooksid':'b1','imoney':9.0,'itype':2,'cmemberids':'u1-0','istate':1,'cbilldate':" + D + "," + W + "}");
        roundTrip(h.getChargeImageDao(), "c1", "{'cimageid':'c1','cimagename':'a/c1.jpg','istatus':0}");
        // The JSON has no id, yet the row is looked up as "s1/u1", so the key is expected to be
        // built from book and member; the mark below likewise from book, user and friend.
        roundTrip(h.getShareBooksMemberDao(), "s1/u1", "{'cbooksid':'s1','cmemberid':'u1','istate':0,"
                + "'cjoindate':'2024-05-02 10:11:12.345'}");
        roundTrip(h.getShareBooksFriendsMarksDao(), "s1/u1/u2", "{'cbooksid':'s1','cuserid':'u1','cfriendid':'u2',"
                + "'cmark':'老王'," + W + "}");
        // Search history and sync records are looked up with 1L as their id.
        roundTrip(h.getSearchHistoryDao(), 1L, "{'user':{'cuserid':'u1'},'csearchstr':'午饭',"
                + "'ctime':'2024-05-02 10:11:12.345'}");
        roundTrip(h.getSyncDao(), 1L, "{'user':{'cuserid':'u1'},'iversion':7,'itype':0,'time':'2024-05-02 10:11:12.345'}");

        UserExtra extra = h.getUserExtraDao().queryForId("u1");
        // The extra stored before b1 now resolves b1's name, 旅行.
        assertEquals("旅行", extra.getAccountBook().getName());
        // A charge's member splits are not written to its JSON.
        assertFalse(GSON.toJson(charge).contains("memberCharges"));
    }

    /** Upgrade steps each sync runs again: an old loan charge takes its loan's date, an Alipay account under 7 moves to 13. */
    @Test
    public void syncUpgradeStepsDateLoanChargeAndMoveAlipay() throws Exception {
        DBHelper h = DBHelper.getInstance(RuntimeEnvironment.getApplication());
        // Rows go to the current user, since the upgrade steps run on that user's data.
        String u = "'cuserid':'" + JZApp.getCurrentUser().getUserId() + "',";
        roundTrip(h.getLoanOwedDao(), "l2", "{'loanid':'l2'," + u + "'jmoney':50.0,'cborrowdate':" + D + "," + W + "}");
        // A charge of bill type 3 tied to loan l2, dated 2024-06-09, later than the loan's D.
        roundTrip(h.getUserChargeDao(), "c2", "{'ichargeid':'c2'," + u + "'ibillid':'3','imoney':50.0,"
                + "'cbilldate':'2024-06-09 00:00:00.000','loanid':'l2'," + W + "}");
        // Account a2 sits under parent 7.
        roundTrip(h.getFundAccountDao(), "a2", "{'cfundid':'a2','cacctname':'支付宝','cparent':'7'," + u + W + "}");
        GenerateDefaultUserData.updateV8LoanOwedCharge(h);
        GenerateDefaultUserData.upgradeV12FundAccountData(RuntimeEnvironment.getApplication());
        // After the loan step the charge takes the loan's date, 2024-05-01.
        assertEquals("2024-05-01", new SimpleDateFormat("yyyy-MM-dd").format(h.getUserChargeDao().queryForId("c2").getDate()));
        // After the account step a2 sits under parent 13.
        assertEquals("13", h.getFundAccountDao().queryForId("a2").getParent().getFundId());
    }

    /** Reads a row from sync JSON, stores it, reads it back: the JSON written from both must be the same. */
    private static <T, ID> T roundTrip(Dao<T, ID> dao, ID id, String json) throws Exception {
        // Single quotes in the test strings become double quotes before parsing.
        T row = GSON.fromJson(json.replace('\'', '"'), dao.getDataClass());
        // Runs before create so the parsed row's foreign fields are set from its id fields; call
        // does nothing when the class has no such method.
        call(row, "restoreForeignId");
        // Exactly one row must be inserted.
        assertEquals(1, dao.create(row));
        T read = dao.queryForId(id);
        // Both rows get the same call, so their JSON is compared in the same state.
        call(row, "updateForeignId");
        call(read, "updateForeignId");
        assertEquals(GSON.toJson(row), GSON.toJson(read));
        return read;
    }

    /**
     * Invokes every public method with that name, inherited ones included, with no arguments; a
     * method that needs arguments makes invoke throw.
     */
    private static void call(Object row, String name) throws Exception {
        for (Method m : row.getClass().getMethods()) {
            if (m.getName().equals(name)) {
                m.invoke(row);
            }
        }
    }
}
