/*
 * Runs each syncable table through the same two-round import scenario, then checks the stored
 * iversion, the delete flag and the export since version 100. check builds rows from short specs
 * through rows, passes them to the table's import lambda (Merge), reads columns back by raw SQL,
 * and collects the key of each row that the table's export lambda (Since) returns. The second test
 * covers user bills and member charges, which follow their own rules: bills keep the higher
 * version, and a charge's member split is replaced as a whole by a split with a newer write date.
 */
package com.lormevio.accounting.credit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lormevio.accounting.db.AutoConfig;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.Budget;
import com.lormevio.accounting.db.CreditExtra;
import com.lormevio.accounting.db.CreditRepayment;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.db.Member;
import com.lormevio.accounting.db.MemberCharge;
import com.lormevio.accounting.db.Remind;
import com.lormevio.accounting.db.ShareBooks;
import com.lormevio.accounting.db.ShareBooksFriendsMark;
import com.lormevio.accounting.db.ShareBooksMember;
import com.lormevio.accounting.db.TransferCycle;
import com.lormevio.accounting.db.UserBill;
import com.lormevio.accounting.db.UserCharge;

import org.junit.Test;

import rx.Observable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Sync export (…Since) and import (import…Batch) of each table, through RepositoryProvider. */
public class SyncMergeTest extends RepoTestBase {

    /**
     * Wraps a table's import call: the rows, the last sync's version (100 in check), and the
     * round's version (100, then 200).
     */
    interface Merge<T> {
        boolean run(Iterator<T> rows, long since, long ver) throws Exception;
    }

    /**
     * Wraps a table's export call; check expects only rows whose version is above the given one.
     */
    interface Since<T> {
        Observable<List<T>> run(long version);
    }

    /**
     * Write dates chosen by the second field of a spec; in the scenario a later date counts as the
     * newer write.
     */
    private static final String D0 = "2020-01-01 00:00:00.000", D1 = "2021-01-01 00:00:00.000",
            D2 = "2022-01-01 00:00:00.000";

    /**
     * Local rows a..f come in first (an unknown row is inserted); then the server sends n (unknown),
     * a newer a, a newer b (local delete kept), a delete of c (incoming delete wins) and an older e
     * (the newer local row stays). f, changed locally after the last sync, moves above the server's
     * version, and the export since the last sync holds every row written since, deletes included.
     */
    private <T> void check(Class<T> c, String idCols, String extra, Merge<T> merge, Since<T> since) throws Exception {
        // Key prefix such as "FundAccount-", so the rows are FundAccount-a, FundAccount-b and so
        // on.
        String p = c.getSimpleName() + "-";
        // "id/cfriendid" gives idCol "id" and keyCol "cfriendid"; for "cfundid", which has no
        // slash, indexOf returns -1 and substring(0) keeps the whole name, so both are "cfundid".
        String idCol = idCols.split("/")[0], keyCol = idCols.substring(idCols.indexOf('/') + 1);
        // Round one: b arrives deleted (operatortype 2), e is written at D2, and f has version
        // 150, above the since value of 100.
        assertTrue(merge.run(rows(c, idCol, extra, p, "a0 1 5", "b2 1 5", "c0 1 5", "e0 2 5", "f0 1 150"), 100, 100));
        // Round two, with round version 200: server rows at 300, b and a updated, c deleted, and e
        // older (D1) than the local copy.
        assertTrue(merge.run(rows(c, idCol, extra, p, "n0 1 300", "a0 2 300", "b0 2 300", "c2 0 300", "e0 1 300"), 100, 200));
        // Letter plus expected iversion: n, a and c take the server's 300; b keeps 5 because the
        // local delete stands; e keeps 5 because its D2 write beats D1; f is expected at 201, one
        // above the round's version.
        String[] expected = {"n300", "a300", "b5", "c300", "e5", "f201"};
        for (String e : expected) {
            assertEquals(c + e, e.substring(1), col(c, "iversion", keyCol, p + e.charAt(0)));
        }
        // c must also carry the incoming delete flag, operatortype 2.
        assertEquals(c.getName(), "2", col(c, "operatortype", keyCol, p + "c"));
        List<String> exported = new ArrayList<>();
        // The key is read through GSON's JSON tree, so keyCol must match the row's serialized
        // field name for every table class.
        for (T row : get(since.run(100))) {
            exported.add(GSON.toJsonTree(row).getAsJsonObject().get(keyCol).getAsString());
        }
        // A row should be exported exactly when its version is not 5: n, a and c at 300 and f at
        // 201 are exported, b and e are not.
        for (String e : expected) {
            assertEquals(c + e, !e.endsWith("5"), exported.contains(p + e.charAt(0)));
        }
    }

    /** Each spec is: id letter, operatortype, write date (D0..D2), iversion. */
    private <T> Iterator<T> rows(Class<T> c, String idCol, String extra, String prefix, String... specs) {
        List<T> rows = new ArrayList<>();
        String[] dates = {D0, D1, D2};
        for (String s : specs) {
            String[] f = s.split(" ");
            // The first character of a spec is the id letter, the second is operatortype.
            String id = prefix + f[0].charAt(0);
            // In extra, {id} becomes the row key and {d} the letter's position as two digits: a
            // gives 01, n gives 14. A repayment month then becomes 2001 for a and 2014 for n, so
            // each row gets its own month.
            rows.add(json(c, "{'" + idCol + "':'" + id + "','cuserid':'{u}','operatortype':" + f[0].charAt(1)
                    + ",'cwritedate':'" + dates[Integer.parseInt(f[1])] + "','iversion':" + f[2]
                    + extra.replace("{id}", id).replace("{d}", String.format("%02d", f[0].charAt(0) - 'a' + 1)) + "}"));
        }
        return rows.iterator();
    }

    @Test
    public void eachTableMergesByTheSyncRules() throws Exception {
        check(FundAccount.class, "cfundid", "",
                (r, s, v) -> rp.getFundAccountDao().importFundAccountBatch(ctx, r, s, v),
                v -> rp.getFundAccountDao().loadFundAccountsSince(ctx, user, v));
        check(AutoConfig.class, "iconfigid", "",
                (r, s, v) -> rp.getAutoConfigDao().importAutoConfigBatch(ctx, r, s, v),
                v -> rp.getAutoConfigDao().loadAutoConfigsByUserSince(ctx, user, v));
        check(Budget.class, "ibid", "",
                (r, s, v) -> rp.getBudgetDao().importBudgetBatch(ctx, r, s, v),
                v -> rp.getBudgetDao().loadBudgetsSince(ctx, user, v));
        check(Member.class, "cmemberid", "",
                (r, s, v) -> rp.getMemberDao().importMemberBatch(ctx, r, s, v),
                v -> rp.getMemberDao().loadMembersSince(ctx, user, v));
        check(Remind.class, "cremindid", "",
                (r, s, v) -> rp.getRemindDao().importRemindBatch(ctx, r, s, v),
                v -> rp.getRemindDao().loadRemindsSince(ctx, user, v));
        // A credit card row names a fund with the same key as the card.
        check(CreditExtra.class, "ccardid", ",'cfundid':'{id}'",
                (r, s, v) -> rp.getCreditExtraDao().importCreditExtraBatch(ctx, r, s, v),
                v -> rp.getCreditExtraDao().loadCreditExtrasSince(ctx, user, v));
        check(LoanOwed.class, "loanid", "",
                (r, s, v) -> rp.getLoanOwedDao().importLoanOwedBatch(ctx, r, s, v),
                v -> rp.getLoanOwedDao().loadLoanOwedsSince(ctx, user, v));
        check(CreditRepayment.class, "crepaymentid", ",'crepaymentmonth':'20{d}-01-01 00:00:00.000'",
                (r, s, v) -> rp.getCreditRepaymentDao().importCreditRepaymentBatch(ctx, r, s, v),
                v -> rp.getCreditRepaymentDao().loadCreditRepaymentsSince(ctx, user, v));
        check(TransferCycle.class, "icycleid", "",
                (r, s, v) -> rp.getTransferCycleService().mergeTransferCycles(ctx, r, s, v),
                v -> rp.getTransferCycleService().getTransferCyclesSince(ctx, user, v));
        // Friend marks are stored under the "id" column but checked by cfriendid; the fixed mark,
        // book and label fill the other fields.
        check(ShareBooksFriendsMark.class, "id/cfriendid", ",'cfriendid':'{id}','cmark':'m','cbooksid':'b'",
                (r, s, v) -> rp.getShareBooksFriendsMarkDao().importShareBooksFriendsMarkBatch(ctx, r, s, v),
                v -> rp.getShareBooksFriendsMarkDao().loadShareBooksFriendsMarksSince(ctx, user, v));
        // Importing book types takes the user as well.
        check(BooksType.class, "cbooksid", "",
                (r, s, v) -> rp.getBooksTypeDao().importBooksTypeBatch(ctx, user, r, s, v),
                v -> rp.getBooksTypeDao().loadBooksTypesSince(ctx, user, v));
        // Shared books are exported while the user is a member of them.
        List<ShareBooksMember> members = new ArrayList<>();
        // One membership with state 0 for each shared book that check writes: a, b, c, e, f and n.
        for (char b : "abcefn".toCharArray()) {
            members.add(json(ShareBooksMember.class, "{'id':'m" + b + "','cbooksid':'ShareBooks-" + b
                    + "','cmemberid':'{u}','istate':0}"));
        }
        // A new iterator is taken on every import, because the memberships are passed in both
        // rounds.
        check(ShareBooks.class, "cbooksid", "",
                (r, s, v) -> rp.getShareBooksDao().importShareBooksBatch(ctx, user, r, members.iterator(), s, v),
                v -> rp.getShareBooksDao().loadShareBooksSince(ctx, user, v));
        check(UserCharge.class, "ichargeid", "",
                (r, s, v) -> rp.getUserChargeService().mergeUserCharge(ctx, user, r, s, v),
                v -> rp.getUserChargeService().getSyncUserCharge(ctx, user, v));
    }

    /** Categories go by the higher version; a charge's member split is replaced as a whole by a newer one. */
    @Test
    public void categoriesAndMemberSplitsMergeByTheirOwnRules() throws Exception {
        // Bill row template: %d for istate and then for iversion; the id joins bill and book,
        // "1001/<uid>".
        String bill = "{'id':'1001/{u}','cuserid':'{u}','cbooksid':'{u}','cbillid':'1001','istate':%d,'iversion':%d,"
                + "'cwritedate':'" + D1 + "'}";
        // The first import at version 400 is expected to succeed and store istate 0.
        assertTrue(rp.getUserBillService().mergeUserBills(ctx, user,
                it(json(UserBill.class, String.format(bill, 0, 400))), 100, 200));
        assertEquals("0", col(UserBill.class, "istate", "cbillid", "1001"));
        // A later row at version 300 with istate 1 is lower than the stored 400, so istate must
        // stay 0 even with since and round versions of 1000.
        rp.getUserBillService().mergeUserBills(ctx, user, it(json(UserBill.class, String.format(bill, 1, 300))), 1000, 1000);
        assertEquals("0", col(UserBill.class, "istate", "cbillid", "1001"));
        // The bill at 400 must be exported since version 100.
        assertFalse(get(rp.getUserBillService().getUserBillsSince(ctx, user, 100)).isEmpty());

        // Member split template: row id, member suffix, money, write date; every row belongs to
        // charge ch1 at version 300.
        String mc = "{'id':'%s','ichargeid':'ch1','cmemberid':'{u}-%s','imoney':%d,'cwritedate':'%s','iversion':300}";
        // Two split rows of ch1, both written at D1.
        rp.getMemberChargeDao().importMemberChargeBatch(ctx, it(json(MemberCharge.class, String.format(mc, "m0", 0, 10, D1)),
                json(MemberCharge.class, String.format(mc, "m1", 1, 20, D1))), 100, 200);
        // One split row dated D2 replaces the whole split, so only one row should remain.
        rp.getMemberChargeDao().importMemberChargeBatch(ctx, it(json(MemberCharge.class, String.format(mc, "m2", 2, 30, D2))), 100, 200);
        assertEquals(1, dao(MemberCharge.class).countOf());
        // A split row dated D0 is older and must be ignored, so ch1 still holds 30.
        rp.getMemberChargeDao().importMemberChargeBatch(ctx, it(json(MemberCharge.class, String.format(mc, "m3", 1, 5, D0))), 100, 200);
        // cast makes the money come back as integer text, "30", whatever numeric type the column
        // stores.
        assertEquals("30", col(MemberCharge.class, "cast(imoney as int)", "ichargeid", "ch1"));
    }
}
