/*
 * Covers credit card accounts with instalment plans and repayments, loans with partial collection
 * and settlement, and reminders, on the shared test base. Cards and plans are first imported as
 * sync batches and then read back, so each one carries its linked account. The plan helper gives
 * each id its own write date, so the order of two plans is known. Each step checks the default
 * accounts' balances against sums that can be traced by hand.
 */
package com.lormevio.accounting.credit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.lormevio.accounting.db.CreditExtra;
import com.lormevio.accounting.db.CreditRepayment;
import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.db.Remind;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.repo.CreditRepaymentDao;
import com.lormevio.accounting.repo.LoanOwedDao;
import com.lormevio.accounting.repo.RemindDao;

import org.junit.Test;

import java.util.Date;
import java.util.Locale;

/** Credit cards with repayments and instalment plans, loans, and reminders. */
public class CreditLoanRemindTest extends RepoTestBase {

    /**
     * Midnight on the first of January, in the text timestamp form the JSON rows use.
     */
    private static final String JAN = "2025-01-01 00:00:00.000";

    /** A card on the default account -3 (or -2), as sync brings it in, read back with its account. */
    private CreditExtra card(String suffix) {
        // The card and its account share the id uid plus suffix, with bill day 5 and repayment day
        // 20.
        assertTrue(rp.getCreditExtraDao().importCreditExtraBatch(ctx, it(json(CreditExtra.class, "{'ccardid':'{u}"
                + suffix + "','cfundid':'{u}" + suffix + "','cuserid':'{u}','ibilldate':5,'irepaymentdate':20,"
                + "'cwritedate':'" + JAN + "','iversion':1}")), Long.MAX_VALUE - 1, Long.MAX_VALUE - 1));
        // Read back by fund id, so the account is loaded with the card.
        return get(rp.getCreditExtraDao().loadCreditExtraByFundId(ctx, uid + suffix));
    }

    /**
     * Imports a plan of three instalments on 300 at rate 0.01 for the given month, then returns it
     * as loaded for its card.
     */
    private CreditRepayment plan(String id, String suffix, String month) {
        CreditRepaymentDao repayments = rp.getCreditRepaymentDao();
        // The write date's day is the id's second character, so r2 is written after r1.
        assertTrue(repayments.importCreditRepaymentBatch(ctx, it(json(CreditRepayment.class, "{'crepaymentid':'" + id
                + "','ccardid':'{u}" + suffix + "','cuserid':'{u}','iinstalmentcount':3,'repaymentmoney':300,"
                + "'capplydate':'" + JAN + "','crepaymentmonth':'" + month + "','ipoundagerate':0.01,"
                + "'cwritedate':'2025-01-0" + id.charAt(1) + " 00:00:00.000','iversion':1}")), Long.MAX_VALUE - 1, Long.MAX_VALUE - 1));
        for (CreditRepayment r : get(repayments.loadCreditRepaymentsByFundId(ctx, user, uid + suffix))) {
            if (r.getRepaymentId().equals(id)) {
                return r;
            }
        }
        // Fails with the id when the load does not return the plan.
        throw new AssertionError(id);
    }

    @Test
    public void creditCardWithInstalmentsAndRepayment() throws Exception {
        CreditExtra card = card("-3");
        assertEquals(uid + "-3", card.getFundAccount().getFundId());
        // Lowering the amount by 300 puts the card at -300.
        assertTrue(get(rp.getCreditExtraDao().updateCreditExtraAmount(ctx, card, -300)) > 0);
        assertEquals(-300, balance("-3"), 0.001);

        CreditRepaymentDao repayments = rp.getCreditRepaymentDao();
        // The plan as sync brings it: the card by its id alone, whose account is the card's own.
        CreditRepayment plan = json(CreditRepayment.class, "{'crepaymentid':'r1','ccardid':'{u}-3','cuserid':'{u}',"
                + "'iinstalmentcount':3,'repaymentmoney':300,'capplydate':'" + JAN + "','crepaymentmonth':'" + JAN + "','ipoundagerate':0.01}");
        plan.restoreForeignId();
        // Three monthly instalments of 100 and a fee of 3 each.
        assertEquals(7, (int) get(repayments.saveCreditRepayment(ctx, plan)));
        // -300 - 3 × (100 + 3) = -609.
        assertEquals(-609, balance("-3"), 0.001);
        assertEquals("6", col(UserCharge.class, "count(*)", "cid", "r1"));

        CreditRepayment pay = json(CreditRepayment.class, "{'crepaymentid':'r2','ccardid':'{u}-3','cuserid':'{u}',"
                + "'repaymentmoney':200,'crepaymentmonth':'2025-02-01 00:00:00.000'}");
        pay.restoreForeignId();
        // A 200 repayment moves money from cash to the card.
        assertEquals(3, (int) get(repayments.saveCreditRepaymentTransfer(ctx, pay, fund("-1"), fund("-3"), 200, "还款",
                new Date())));
        // The card goes to -609 + 200 = -409 and cash to -200.
        assertEquals(-409, balance("-3"), 0.001);
        assertEquals(-200, balance("-1"), 0.001);
        // The instalments' principal, which the card's list adds back to its balance.
        assertEquals(300, get(repayments.sumCreditRepaymentAmount(ctx, user, uid + "-3")), 0.001);
    }

    /** r2, written later on another card for the same month, leaves r1 alone (it deleted r1 as a duplicate). */
    @Test
    public void plansOfTwoCardsInOneMonthBothStay() throws Exception {
        card("-3");
        card("-2");
        plan("r1", "-3", JAN);
        plan("r2", "-2", JAN);
        // Both plans stay live with operation type 0.
        assertEquals("0", col(CreditRepayment.class, "operatortype", "crepaymentid", "r1"));
        assertEquals("0", col(CreditRepayment.class, "operatortype", "crepaymentid", "r2"));
    }

    /** Under a comma-decimal locale an instalment plan saves and turns on again (the rounded amounts failed to parse). */
    @Test
    public void instalmentsUnderACommaDecimalLocale() throws Exception {
        card("-3");
        CreditRepayment plan = json(CreditRepayment.class, "{'crepaymentid':'r1','ccardid':'{u}-3','cuserid':'{u}',"
                + "'iinstalmentcount':3,'repaymentmoney':300,'capplydate':'" + JAN + "','crepaymentmonth':'" + JAN + "','ipoundagerate':0.01}");
        plan.restoreForeignId();
        Locale old = Locale.getDefault();
        // This locale writes decimals with a comma; finally restores the default so other tests
        // keep their own locale.
        Locale.setDefault(Locale.GERMANY);
        try {
            assertEquals(7, (int) get(rp.getCreditRepaymentDao().saveCreditRepayment(ctx, plan)));
            // Switching the plan on again is expected to touch 6 + 6 + 1 rows.
            assertEquals(6 + 6 + 1, (int) get(rp.getCreditRepaymentDao().updateCreditRepaymentFlag(ctx, plan, true)));
        } finally {
            Locale.setDefault(old);
        }
        // With no -300 adjustment here, the card holds only the plan: -300 - 9 = -309.
        assertEquals(-309, balance("-3"), 0.001);
    }

    @Test
    public void loanWithPartialCollectionInterestAndSettlement() throws Exception {
        LoanOwedDao loans = rp.getLoanOwedDao();
        // The money and the end flag are filled in by String.format; account -5 is the loan's own
        // and -1 is the cash it comes from.
        String loan = "{'loanid':'L1','cuserid':'{u}','itype':0,'lender':'张三','jmoney':%d,'cborrowdate':'" + JAN
                + "','cthefundid':'{u}-5','ctargetfundid':'{u}-1','cetarget':'{u}-1','iend':%d,'cenddate':'" + JAN + "'}";
        LoanOwed lent = json(LoanOwed.class, String.format(loan, 1000, 0));
        lent.restoreForeignId();
        // Lending 1000 moves it out of -1 and into -5.
        assertEquals(3, (int) get(loans.saveLoanOwed(ctx, lent)));
        assertEquals(-1000, balance("-1"), 0.001);
        assertEquals(1000, balance("-5"), 0.001);

        // 400 comes back with 20 interest.
        assertEquals(4, (int) get(loans.saveLoanOwedWithRates(ctx, lent, fund("-1"), new Date(), 400, 20, "part")));
        // 1000 - 400 = 600 is still owed; the interest does not reduce it.
        assertEquals(600, get(loans.loadLoanOwedByKey(ctx, "L1")).getLoanOwedMoney(), 0.001);
        // The loan's own account sees its legs and the interest.
        assertEquals(3, get(loans.loadUserChargesByLoanOwed(ctx, user, lent)).size());

        // An edit stamps the loan with the version of its charges.
        get(loans.updateLoanOwedWithRemind(ctx, user, lent, 0, null, 0));
        // After the edit, the loan's version equals the highest version among charges with cid L1.
        String version = col(LoanOwed.class, "iversion", "loanid", "L1");
        assertEquals(version, col(UserCharge.class, "max(iversion)", "cid", "L1"));

        LoanOwed settled = json(LoanOwed.class, String.format(loan, 600, 1));
        settled.restoreForeignId();
        // Settling the remaining 600 with 10 interest writes four rows and marks the loan ended.
        assertEquals(4, (int) get(loans.updateLoanOwedAmounts(ctx, user, settled, 600, 10)));
        assertEquals(1, get(loans.loadLoanOwedByKey(ctx, "L1")).getIsEnd());
        // The ended loan is listed under state 1 for account -5 and no longer under state 0.
        assertEquals(1, get(loans.loadLoanOwedsByFundIdState(ctx, user, uid + "-5", 1)).size());
        assertTrue(get(loans.loadLoanOwedsByFundIdState(ctx, user, uid + "-5", 0)).isEmpty());
    }

    @Test
    public void remindersSaveCloseFireAndDelete() throws Exception {
        RemindDao reminds = rp.getRemindDao();
        // A reminder of type 1 that starts now, switched on.
        Remind remind = new Remind("rm1");
        remind.setUser(user);
        remind.setName("还信用卡");
        remind.setType(1);
        remind.setState(1);
        remind.setStartDate(new Date());
        assertEquals(1, (int) get(reminds.saveRemind(ctx, remind)));
        // Closing sets istate to 0.
        assertEquals(1, (int) get(reminds.updateRemindById(ctx, user, "rm1", false)));
        assertEquals("0", col(Remind.class, "istate", "cremindid", "rm1"));
        Date fired = new Date(0);
        // Records the epoch as the last fire time, which reads back unchanged.
        assertEquals(1, (int) get(reminds.saveRemindForDate(ctx, "rm1", fired)));
        assertEquals(fired, get(reminds.loadRemindById(ctx, "rm1")).getLastRemindDate());

        // Counts the user's reminders before the delete.
        int all = get(reminds.loadReminds(ctx, user)).size();
        assertEquals(1, (int) get(reminds.deleteRemind(ctx, user, get(reminds.loadRemindById(ctx, "rm1")))));
        // The deleted reminder keeps its row with operation type 2.
        assertEquals(2, get(reminds.loadRemindById(ctx, "rm1")).getOperationType());
        assertNotEquals(0, all);
    }
}
