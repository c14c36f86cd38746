/*
 * Drives the repository DAOs and services through add, edit, hide, reorder and delete cycles on
 * the default user's data, checking each returned count and the state read back afterwards. The
 * tests work from the inherited rp, ctx, user and uid together with the base class helpers.
 * expense records a 10-unit charge so that fund balances and charge rows can be checked after
 * deletes. Within each test, later assertions rely on rows written by the earlier steps.
 */
package com.lormevio.accounting.credit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lormevio.accounting.db.BillType;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.Budget;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.Member;
import com.lormevio.accounting.db.UserBill;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.exception.DuplicateBillNameException;
import com.lormevio.accounting.repo.BooksTypeDao;
import com.lormevio.accounting.repo.BudgetDao;
import com.lormevio.accounting.repo.FundAccountDao;
import com.lormevio.accounting.repo.MemberDao;
import com.lormevio.accounting.repo.UserBillService;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** Fund accounts, books, categories, members and budgets of the default user. */
public class AccountsRepositoryTest extends RepoTestBase {

    /**
     * Builds a charge from JSON with bill 1001, amount 10, the fund named by the suffix and the
     * given book, fills in its foreign ids, today's date and an empty member list, and saves it.
     */
    private UserCharge expense(String id, String fundSuffix, String booksId) {
        UserCharge c = json(UserCharge.class, "{'ichargeid':'" + id + "','cuserid':'{u}','ibillid':'1001','ifunsid':'{u}"
                + fundSuffix + "','cbooksid':'" + booksId + "','imoney':10}");
        c.restoreForeignId();
        c.setDate(new Date());
        c.setMemberCharges(new ArrayList<>());
        get(rp.getUserChargeService().addOrModifyChargeRecord(ctx, c, false));
        return c;
    }

    private List<String> names(List<FundAccount> accounts) {
        List<String> names = new ArrayList<>();
        for (FundAccount a : accounts) {
            names.add(a.getAccountName());
        }
        return names;
    }

    @Test
    public void fundAccountsAddHideAndReorder() throws Exception {
        FundAccountDao funds = rp.getFundAccountDao();
        FundAccount card = new FundAccount(uid + "-9", "工资卡", null, "ft_chuxuka", fund("-2").getParent(), user, "#fff");
        // Saving a new account with 200 of opening money is expected to return 2, and the
        // account's balance then reads 200.
        assertEquals(2, (int) get(rp.getUserChargeService().saveFundAccountMoney(ctx, card, 200, false)));
        assertEquals(200, balance("-9"), 0.001);
        // Another id with the same name still counts as taken, so the check goes by name.
        FundAccount sameName = new FundAccount("x", "工资卡", null, "ft_cash", card.getParent(), user, "#fff");
        assertTrue(get(funds.isFundAccountNameTaken(ctx, sameName)));

        // Hiding removes the account only from the active list; loadFundAccounts still returns it.
        assertEquals(1, (int) get(funds.hideFundAccount(ctx, user, fund("-9"), false)));
        assertFalse(names(get(funds.loadActiveFundAccounts(ctx, user))).contains("工资卡"));
        assertTrue(names(get(funds.loadFundAccounts(ctx, user))).contains("工资卡"));

        List<FundAccount> list = get(funds.loadFundAccounts(ctx, user));
        FundAccount last = list.get(list.size() - 1);
        // An order of -1 sorts ahead of the others, so after saving just this account it comes
        // first.
        last.setOrder(-1);
        get(funds.saveFundAccounts(ctx, Arrays.asList(last)));
        assertEquals(last.getAccountName(), get(funds.loadFundAccounts(ctx, user)).get(0).getAccountName());

        // An account whose charges are all deleted has none left.
        UserCharge c = expense("c1", "-4", uid);
        assertTrue(get(funds.hasFundAccountCharges(ctx, user, uid + "-4")));
        get(rp.getUserChargeService().deleteChargeRecord(ctx, c));
        // A deleted charge stays as a row marked operatortype "2" (see the books test) but no
        // longer counts for the account.
        assertFalse(get(funds.hasFundAccountCharges(ctx, user, uid + "-4")));
    }

    @Test
    public void booksAddRenameAndDeleteWithTheirCharges() throws Exception {
        BooksTypeDao books = rp.getBooksTypeDao();
        // Counts are taken relative to before, because the user already has books.
        int before = get(books.loadBooksTypesByUser(ctx, user)).size();
        BooksType trip = new BooksType("trip", "旅行", "#fff", 0, user, new Date(), 0, 0, "bk_lvxing", 4);
        assertEquals(1, (int) get(books.saveBooksType(ctx, trip)));
        BooksType same = new BooksType("trip2", "旅行", "#fff", 0, user, new Date(), 0, 0, "bk_lvxing", 4);
        // A second book with another id but the same name is refused with 0; the count of before +
        // 1 below shows that nothing was added.
        assertEquals(0, (int) get(books.saveBooksType(ctx, same)));
        trip.setName("出差");
        // Saving the same id again renames the book in place and returns 1.
        assertEquals(1, (int) get(books.saveBooksType(ctx, trip)));
        assertEquals("出差", get(books.loadBooksTypeById(ctx, "trip")).getName());
        assertEquals(before + 1, get(books.loadBooksTypesByUser(ctx, user)).size());

        expense("c1", "-1", "trip");
        // The 10 expense takes fund -1 from 0 to -10.
        assertEquals(-10, balance("-1"), 0.001);
        // Deleting the book, which holds one charge here, is expected to return 2.
        assertEquals(2, (int) get(books.deleteBooksTypeWithCharges(ctx, user, trip)));
        assertEquals(before, get(books.loadBooksTypesByUser(ctx, user)).size());
        // The charge row remains, marked with operatortype "2", and its amount goes back to the
        // fund, so the balance returns to 0.
        assertEquals("2", col(UserCharge.class, "operatortype", "ichargeid", "c1"));
        assertEquals(0, balance("-1"), 0.001);
    }

    @Test
    public void categoriesAddHideAndReorderPerBook() throws Exception {
        UserBillService bills = rp.getUserBillService();
        // Lists the type 1 categories with uid passed as the book id.
        List<UserBill> shown = get(bills.getUserBillsByType(ctx, user, 1, uid));
        UserBill first = shown.get(0);
        get(bills.removeUserBill(ctx, first));
        // Removing shortens the list by one; re-adding puts the category back at the end, hence
        // the check on the last entry.
        assertEquals(shown.size() - 1, get(bills.getUserBillsByType(ctx, user, 1, uid)).size());
        get(bills.addUserBill(ctx, first));
        List<UserBill> again = get(bills.getUserBillsByType(ctx, user, 1, uid));
        assertEquals(first.getId(), again.get(again.size() - 1).getId());

        String dup = first.getBillType().getName();
        try {
            get(bills.addCustomUserBill(ctx, new UserBill(new BillType("c-1", dup, 1, "0", "bt_x", 1, 1, 0, null, "#fff"),
                    user, uid, 1, new Date(), 0, 0), false));
            fail();
        } catch (DuplicateBillNameException expected) {
        }
        UserBill own = new UserBill(new BillType("c-2", "宵夜", 1, "0", "bt_x", 1, 1, 0, null, "#fff"), user, uid, 1,
                new Date(), 0, 0);
        // A new name is accepted, with 2 as the expected result.
        assertEquals(2, (int) get(bills.addCustomUserBill(ctx, own, false)));
        // Order -1 moves the category to the top of the type 1 list.
        own.setOrder(-1);
        get(bills.saveUserBillList(ctx, Arrays.asList(own)));
        assertEquals("宵夜", get(bills.getUserBillsByType(ctx, user, 1, uid)).get(0).getBillType().getName());

        // The summaries are two lists, of ids and of names (they held each array once per category).
        List<String[]> summaries = get(bills.getUserBillSummaries(ctx, user));
        assertEquals(2, summaries.size());
        assertTrue(Arrays.asList(summaries.get(0)).contains("c-2"));
        assertTrue(Arrays.asList(summaries.get(1)).contains("宵夜"));
        // The id array and the name array must have the same length.
        assertArrayEquals(new int[]{summaries.get(0).length}, new int[]{summaries.get(1).length});
    }

    @Test
    public void membersAddRenameWithDuplicateCheckAndRemove() throws Exception {
        MemberDao members = rp.getMemberDao();
        Member friend = new Member(uid + "-9", "朋友", user, "#fff", new Date(), 0, 0);
        friend.setState(1);
        assertEquals(1, (int) get(members.addMember(ctx, friend)));
        // Adding another id with an existing name makes get throw a RuntimeException.
        try {
            get(members.addMember(ctx, new Member("x", "朋友", user, "#fff", new Date(), 0, 0)));
            fail();
        } catch (RuntimeException expected) {
        }
        friend.setName("爱人");
        // Renaming to "爱人" is refused too, so that name is already in use, while "同事" below is
        // accepted.
        try {
            get(members.updateMember(ctx, friend));
            fail();
        } catch (RuntimeException expected) {
        }
        friend.setName("同事");
        assertEquals(1, (int) get(members.updateMember(ctx, friend)));
        assertEquals("同事", get(members.loadMemberById(ctx, uid + "-9")).getName());

        int active = get(members.loadActiveMembers(ctx, user)).size();
        assertEquals(1, (int) get(members.removeMember(ctx, friend)));
        assertEquals(active - 1, get(members.loadActiveMembers(ctx, user)).size());
        // Removing member uid-0 ("我") is expected to return 0.
        assertEquals(0, (int) get(members.removeMember(ctx, new Member(uid + "-0", "我", user, "#fff", new Date(), 0, 0))));
    }

    @Test
    public void budgetsPerBookAndPeriod() throws Exception {
        BudgetDao budgets = rp.getBudgetDao();
        // Today's date makes the budget end today, the case checked just below.
        String today = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new Date());
        Budget month = json(Budget.class, "{'ibid':'b1','cuserid':'{u}','cbooksid':'{u}','itype':1,'cbilltype':'all',"
                + "'csdate':'2020-01-01 00:00:00.000','cedate':'" + today + " 00:00:00.000','imoney':1000,'istate':1}");
        month.restoreForeignId();
        assertEquals(1, (int) get(budgets.saveBudget(ctx, month)));
        BooksType book = new BooksType(uid);
        // A budget ending today still counts later in the day.
        assertEquals(1, get(budgets.loadBudgetsByBooksTypeDate(ctx, user, book, new Date())).size());
        assertEquals(1, get(budgets.loadBudgetsByDate(ctx, user, new Date())).size());
        assertEquals(1, get(budgets.loadBudgetsByBooksType(ctx, user, book)).size());

        // The next period is rolled on from the end date: a day on, then one month back.
        assertEquals(1, (int) get(budgets.saveBudgetForDate(ctx, month, new java.text.SimpleDateFormat("yyyy-MM-dd")
                .parse("2030-11-30"), false)));
        // From 2030-11-30, a day on is 2030-12-01 and one month back is 2030-11-01, the expected
        // start.
        assertEquals("2030-11-01", col(Budget.class, "csdate", "ibid", "b1"));
        // An edit keeps the budget (type 1), a delete hides it (type 2); the two had each other's names.
        assertEquals(1, (int) get(budgets.updateBudget(ctx, month)));
        assertEquals("1", col(Budget.class, "operatortype", "ibid", "b1"));
        assertEquals(1, (int) get(budgets.deleteBudget(ctx, month)));
        assertEquals(null, get(budgets.loadBudgetById(ctx, user, "b1")));
    }
}
