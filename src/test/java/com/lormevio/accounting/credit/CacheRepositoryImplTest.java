/*
 * Runs the report service's queries against a fixed ledger on a Robolectric application context.
 * setUp writes every row through the charge service and blocks on each result. A raw update then
 * puts all charge rows into book u1, so queries scoped to a book see them. Each test reads the
 * same two accounts and member u1-0, and every expected sum can be traced back to the charges in
 * setUp. The deleted row and the row dated a day ahead stay in the table, but every assertion
 * expects them to be left out.
 */
package com.lormevio.accounting.credit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.google.gson.Gson;
import com.lormevio.accounting.data.ChargeGroupItem;
import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.data.ChargeListItem;
import com.lormevio.accounting.data.ChargeQueryItem;
import com.lormevio.accounting.data.FundAccountMoney;
import com.lormevio.accounting.data.PeriodEntry;
import com.lormevio.accounting.data.PeriodItem;
import com.lormevio.accounting.db.BillType;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.CreditExtra;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.Member;
import com.lormevio.accounting.db.MemberCharge;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.repo.ReportService;
import com.lormevio.accounting.repo.RepositoryProvider;
import com.lormevio.accounting.repo.UserChargeService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Report queries on charges written through the charge repository: cash account A (opened with 100) holds
 * 餐饮 30 on 2025-03-05, 工资 500 on 03-15 and 交通 20 on 04-02; credit card C (bill day 10) 购物 50 on
 * 03-05 and 80 on 03-15; today a transfer of 40 goes from A to C. A deleted 餐饮 1000 and a 餐饮 700 dated
 * tomorrow must count nowhere. Every charge is member u1-0's in full, in book u1.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheRepositoryImplTest {

    /**
     * The Robolectric application context, passed to every service and DAO call.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The report service under test and the charge service that fills the table both come from the
     * provider's shared instance.
     */
    private final ReportService reports = RepositoryProvider.getInstance().getReportService();
    private final UserChargeService charges = RepositoryProvider.getInstance().getUserChargeService();
    private final User user = new User("u1");
    /**
     * Cash and card accounts of user u1; each parent is a bare account that carries only an id,
     * built by parent().
     */
    private final FundAccount cash = new FundAccount("u1-1", "钱包", null, "ft_cash", parent("1"), user, "#fc7a60");
    private final FundAccount card = new FundAccount("u1-2", "信用卡", null, "ft_creditcard", parent("3"), user, "#5a98de");

    /**
     * Returns an account with nothing set but its fund id, which is enough to serve as a parent
     * reference.
     */
    private static FundAccount parent(String id) {
        FundAccount parent = new FundAccount();
        parent.setFundId(id);
        return parent;
    }

    /**
     * Parses a day at local midnight, so every setup charge sits at the start of its day; a
     * malformed day throws ParseException.
     */
    private static Date date(String day) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).parse(day);
    }

    /**
     * Wraps date() in a Calendar for the calendar-based report calls, which take the day a period
     * is built around.
     */
    private static Calendar calendar(String day) throws Exception {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date(day));
        return calendar;
    }

    /**
     * Builds, saves and returns one charge whose single split gives u1-0 the full money, so member
     * totals match account totals. The returned object lets setUp delete a charge it has just
     * saved.
     */
    private UserCharge charge(String id, String bill, FundAccount account, double money, Date day, String memo) {
        UserCharge charge = new UserCharge(id);
        charge.setUser(user);
        charge.setBillType(new BillType(bill));
        charge.setFundAccount(account);
        charge.setMoney(money);
        charge.setDate(day);
        charge.setMemo(memo);
        charge.setMemberCharges(Collections.singletonList(
                new MemberCharge(charge, new Member("u1-0"), money, new Date(), 0, 0)));
        // toBlocking().single() waits for the save to finish so the next step sees the row, and it
        // throws if the stream emits nothing or more than one item.
        charges.addOrModifyChargeRecord(context, charge, false).toBlocking().single();
        return charge;
    }

    @Before
    public void setUp() throws Exception {
        // Creates the user row before any account or charge refers to it.
        DBHelper.getInstance(context).getUserDao().create(user);
        JZApp.setCurrentUser(user);
        // Opening amounts are 100 in cash and 0 on the card; the all-time period totals below
        // count the 100 as cash income.
        charges.saveFundAccountMoney(context, cash, 100, false).toBlocking().single();
        charges.saveFundAccountMoney(context, card, 0, false).toBlocking().single();
        charge("c1", "1001", cash, 30, date("2025-03-05"), "lunch");
        charge("c2", "2001", cash, 500, date("2025-03-15"), "salary");
        charge("c3", "1002", cash, 20, date("2025-04-02"), "bus");
        charge("c4", "1003", card, 50, date("2025-03-05"), "shoes");
        charge("c5", "1003", card, 80, date("2025-03-15"), "coat");
        // The charge is saved and then deleted, so its row exists but is marked deleted; 1000
        // appears in no expected total.
        charges.deleteChargeRecord(context, charge("deleted", "1001", cash, 1000, date("2025-03-05"), "lunch"))
                .toBlocking().single();
        // 86400000 ms is one day, so this charge is dated after the run and falls outside every
        // range that ends now.
        charge("future", "1001", cash, 700, new Date(System.currentTimeMillis() + 86400000L), "lunch");
        // The transfer is dated at run time, so it lands in the current month rather than in the
        // early months the tests query.
        charges.addTransferCharges(context, user, cash, card, "repay", 40).toBlocking().single();
        // Every charge row, including the deleted, future and transfer rows, gets book u1, so a
        // book filter alone hides none of them.
        DBHelper.getInstance(context).getUserChargeDao().executeRaw("update bk_user_charge set cbooksid = ?", "u1");
    }

    @Test
    public void balancesLeaveOutDeletedAndFutureCharges() throws Exception {
        List<FundAccountMoney> balances = reports.getUserFundAccountMoneys(context, user).toBlocking().single();
        // Only the two accounts opened in setUp have balances.
        assertEquals(2, balances.size());
        for (FundAccountMoney balance : balances) {
            // Cash is 100 + 500 - 30 - 20 - 40 = 510. The card is -50 - 80 + 40 = -90.
            assertEquals(balance.getFundId().equals("u1-1") ? 510 : -90, balance.getMoney(), 0.001);
        }
        // March for cash gives {income, expense}: the 500 salary and the 30 lunch.
        assertArrayEquals(new double[]{500, 30}, reports.getPeriodAmounts(context, "u1-1",
                date("2025-03-01"), date("2025-03-31")).toBlocking().single(), 0.001);
        // The correction and the transfer are the account's income and expense too.
        assertArrayEquals(new double[]{600, 90}, reports.getPeriodAmounts(context, "u1-1",
                date("2025-01-01"), date("2099-01-01")).toBlocking().single(), 0.001);
    }

    @Test
    public void listsGroupByMonthCardStatementAndDayPages() throws Exception {
        // Cash charges fall into three months: March, April and the current month, which holds the
        // transfer.
        List<ChargeListItem> months = reports.getFundAccountItems(context, cash, null).toBlocking().single();
        assertEquals(3, months.size());
        // March is the last entry, so months come newest first.
        assertEquals("2025-03", months.get(2).getKey());
        assertEquals(500, months.get(2).getIncome(), 0.001);
        assertEquals(30, months.get(2).getExpense(), 0.001);

        // With "asc", the March group lists the lunch before the salary.
        List<ChargeGroupItem> groups = reports.getFundAccountCharges(context, cash, "asc", null).toBlocking().single();
        assertEquals("c1", groups.get(0).getCharges().get(0).getChargeId());
        assertEquals("c2", groups.get(0).getCharges().get(1).getChargeId());

        List<ChargeItemData> items = reports.listFundAccountChargeItems(context, cash, "desc", "1").toBlocking().single();
        assertEquals(4, items.size());
        assertEquals("4", items.get(0).getBillId());
        // The card's earliest charge is the 50 shoes charge of bill type 1003, whose name is 购物.
        assertEquals("购物", reports.listFundAccountChargeItems(context, card, "asc", null).toBlocking().single()
                .get(0).getBillName());

        // The card is built from JSON with only its card id and a bill day of 10.
        CreditExtra extra = new Gson().fromJson("{\"ccardid\":\"u1-2\",\"ibilldate\":10}", CreditExtra.class);
        // A charge dated after the bill day counts in the next month's statement. The 80 on the
        // 15th is keyed to April and the 50 on the 5th to March, newest first.
        List<ChargeListItem> statements = reports.getCreditExtraItems(context, extra, "3").toBlocking().single();
        assertEquals(2, statements.size());
        assertEquals("2025-04", statements.get(0).getKey());
        assertEquals(80, statements.get(0).getExpense(), 0.001);
        assertEquals(50, statements.get(1).getExpense(), 0.001);
        // Both card charges are listed for the same statement filter.
        assertEquals(2, reports.getCreditExtraCharges(context, extra, null, "3").toBlocking().single().size());

        // Pages: the newest two days of the user's charges, the newest charge of the member.
        List<ChargeGroupItem> days = reports.getChargesPagedByDate(context, "u1", "", "", null, null, 2)
                .toBlocking().single();
        // The last argument limits the page to two day groups.
        assertEquals(2, days.size());
        assertEquals("2025-03-15", days.get(1).getKey());
        // A day group merges both accounts' charges for that day: the 500 salary on cash and the
        // 80 coat on the card.
        assertEquals(500, days.get(1).getIncome(), 0.001);
        assertEquals(80, days.get(1).getExpense(), 0.001);
        // With one item per page, the member's newest charge is the bus fare c3, because the later
        // 700 charge is dated ahead.
        assertEquals("c3", reports.listMemberBillChargeItemsPaged(context, "u1-0", user, "", null, null, null, 1)
                .toBlocking().single().get(0).getChargeId());
    }

    @Test
    public void totalsByDayMonthAndPeriod() throws Exception {
        // For March with the 5th chosen: that day's income 0 and expense 30 + 50 = 80, then the
        // month's income 500 and expense 30 + 50 + 80 = 160.
        assertArrayEquals(new double[]{0, 80, 500, 160}, reports.getDailyTotals(context, user, "2025-03",
                date("2025-03-05")).toBlocking().single(), 0.001);
        double[] days = reports.getDailyAmounts(context, user, date("2025-03-01"), null).toBlocking().single();
        // 62 values: an income and an expense for each of March's 31 days.
        assertEquals(62, days.length);
        // Index 9 is the 5th's expense (2 × 4 + 1), which is 30 + 50.
        assertEquals(80, days[9], 0.001);
        // Indexes 28 and 29 are the 15th's income and expense: 500 + 80.
        assertEquals(580, days[28] + days[29], 0.001);
        double[] months = reports.getAmountsByPeriod(context, user, date("2025-01-01"), null, 1).toBlocking().single();
        // Twelve monthly expenses starting in January: March is 30 + 50 + 80 = 160 and April is
        // 20.
        assertArrayEquals(new double[]{0, 0, 160, 20, 0, 0, 0, 0, 0, 0, 0, 0}, months, 0.001);
        // Only expenses count over the whole span: 160 + 20.
        assertEquals(180, reports.getTotalAmount(context, user, date("2025-01-01"), date("2099-01-01"), null)
                .toBlocking().single(), 0.001);
        List<PeriodEntry> entries = reports.getRangeEntries(context, user, null, null, "2025-03", "1")
                .toBlocking().single();
        // One entry per day of March; entry 4 is the 5th, with 80.
        assertEquals(31, entries.size());
        assertEquals(80, entries.get(4).getMoney(), 0.001);
        // The week of Monday 2025-03-10 to Sunday 03-16.
        assertArrayEquals(new double[]{500, 80}, reports.getCalendarUserAmounts(context, calendar("2025-03-12"), 1,
                user, null, null).toBlocking().single(), 0.001);
        // Twelve entries, one per month of the year that holds the given day; index 3 is April,
        // with the 20 bus fare.
        List<PeriodEntry> year = reports.getCalendarEntries(context, calendar("2025-06-01"), 3, 1, "u1", null)
                .toBlocking().single();
        assertEquals(12, year.size());
        assertEquals(20, year.get(3).getMoney(), 0.001);
    }

    @Test
    public void breakdownsByCategoryAndMember() throws Exception {
        List<ChargeQueryItem> bills = reports.getUserBillsFiltered(context, 1, user, null, null, null, null)
                .toBlocking().single();
        // Three expense categories, largest first: 1003 with 50 + 80 = 130 over two charges, then
        // 1001 with 30, then 1002 with 20.
        assertEquals(3, bills.size());
        assertEquals("1003", bills.get(0).getBillId());
        assertEquals(2, bills.get(0).getCount());
        assertEquals(30, bills.get(1).getMoney(), 0.001);
        List<PeriodItem> shares = reports.getCalendarUserItems(context, calendar("2025-03-20"), 2, user, 1, null, null)
                .toBlocking().single();
        // In March the card's 130 is the largest share of the 160 total expense.
        assertEquals(130d / 160, shares.get(0).getRatio(), 0.001);
        // Member u1-0 over all time has income 500 and expense 30 + 20 + 50 + 80 = 180.
        assertArrayEquals(new double[]{500, 180}, reports.getMemberAmounts(context, "u1-0", null).toBlocking().single(),
                0.001);
        // From the 1st to the 10th of March only 1003 with 50 and 1001 with 30 fall in range, so
        // 1001 comes second.
        assertEquals("1001", reports.getCalendarMemberItems(context, calendar("2025-03-01"), "u1-0", 4, 1, "u1",
                calendar("2025-03-10")).toBlocking().single().get(1).getBillId());
    }

    @Test
    public void searchFindsMemoAndCategoryName() throws Exception {
        // "lunch" is also the memo of the deleted and the future rows, yet only the 30 charge is
        // found.
        List<ChargeQueryItem> found = reports.getBillsByKey(context, 1, "lunch", null, null, null).toBlocking().single();
        assertEquals(1, found.size());
        assertEquals(30, found.get(0).getMoney(), 0.001);
        // The search text also matches category names: 工资 finds the salary charge.
        assertEquals(1, reports.getUserBillsFiltered(context, -1, user, "u1", null, null, "工资").toBlocking().single()
                .size());
        assertEquals(0, reports.getBillsByKey(context, 1, "lunch", null, null, "1001").toBlocking().single().size());
        // One name for each account opened in setUp.
        assertEquals(2, reports.getAccountNames(context).toBlocking().single().size());
    }

    @Test
    public void budgetProgressCountsExpenseOfTheBook() throws Exception {
        BooksType book = new BooksType("u1");
        // All-time expense in book u1 is 30 + 20 + 50 + 80 = 180.
        assertEquals(180, reports.getBooksTypeTotal(context, user, book, date("2025-01-01"), date("2099-01-01"), "all")
                .toBlocking().single(), 0.001);
        // Restricted to bill 1001 in March, only the 30 lunch counts.
        assertEquals(30, reports.getBooksTypeTotal(context, user, book, date("2025-03-01"), date("2025-03-31"), "1001")
                .toBlocking().single(), 0.001);
    }
}
