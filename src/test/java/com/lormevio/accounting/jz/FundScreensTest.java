/*
 * Exercises MainActivity's Fund tab and the screens it opens under Robolectric: accounts,
 * transfers, charge lists and details, photos and loans. Records are first written straight
 * through the repository services and DAOs: charges, a loan and a credit extra. Then the tab's
 * rows, buttons, spinners and popups are used as a user would, and the outcome is read from
 * balance texts, toasts and stored records. Each screen a tap opens is built from the intent its
 * parent recorded, through next, chargeList or runChild. Loading and saving finish after the
 * click, so checks go through await with conditions from shows, text and listed.
 */
package com.lormevio.accounting.jz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.BillType;
import com.lormevio.accounting.db.ChargeImage;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.db.Member;
import com.lormevio.accounting.db.MemberCharge;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.repo.RepositoryProvider;
import com.lormevio.accounting.util.ImageNames;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

/** The Fund tab and the fund, transfer, charge and loan screens, driven as a user would. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h1600dp")
public class FundScreensTest {

    /**
     * The current user, read afresh for each test in setUp.
     */
    private User user;
    /**
     * The accounts whose ids are the user id plus -1 and -2, which the tests read on the tab as 现金
     * and 储蓄卡. Each stays null if no such account is loaded.
     */
    private FundAccount cash;
    private FundAccount card;

    @Before
    public void setUp() {
        // Clears the cached user before the next line reads the user for this test's database.
        JZApp.setCurrentUser(null);
        user = JZApp.getCurrentUser();
        for (FundAccount account : RepositoryProvider.getInstance().getFundAccountDao()
                .loadFundAccounts(RuntimeEnvironment.getApplication(), user).toBlocking().first()) {
            // Matched by id rather than by name.
            if (account.getFundId().equals(user.getUserId() + "-1")) cash = account;
            if (account.getFundId().equals(user.getUserId() + "-2")) card = account;
        }
    }

    public static void await(Callable<Boolean> condition) throws Exception {
        // A wall-clock deadline of 20 seconds. Each round idles the main looper before checking,
        // so callbacks posted by finished work run first, then sleeps 10 ms.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            Thread.sleep(10);
        }
        // Reached only when the deadline passes with the condition still false.
        fail("condition not met");
    }

    /** The balance text of the Fund tab's row for that account name, or null. */
    static String balance(Activity main, String name) {
        // Looks only at the RecyclerView's current child views, the rows laid out on screen. The
        // tall w480dp-h1600dp configuration gives room for the account rows.
        RecyclerView list = main.findViewById(R.id.account_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.fund_name)).getText().toString())) {
                // Returns the row's money text exactly as shown, such as "-12.50".
                return ((TextView) row.findViewById(R.id.fund_money)).getText().toString();
            }
        }
        // Null when no such account exists and also when its row is not laid out yet; mainTab uses
        // this to wait for the first load.
        return null;
    }

    /**
     * Exact text match, so money must be written as the tab formats it, with sign and two
     * decimals: a 7 charge is "-7.00". A missing row gives null and never matches.
     */
    public static Callable<Boolean> shows(final Activity main, final String name, final String money) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return money.equals(balance(main, name));
            }
        };
    }

    /**
     * Condition for await: the TextView with that id shows exactly that value.
     */
    static Callable<Boolean> text(final Activity activity, final int id, final String value) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return value.equals(((TextView) activity.findViewById(id)).getText().toString());
            }
        };
    }

    /**
     * Builds a charge with a random id, the current date and no member shares. Its category is the
     * first bill type of kind 1 in the current book. The tests expect it to lower the account
     * balance by money, so 12.5 shows as -12.50.
     */
    private UserCharge charge(FundAccount account, String billId, double money) {
        UserCharge charge = new UserCharge(UUID.randomUUID().toString());
        charge.setUser(user);
        charge.setFundAccount(account);
        charge.setBillType(RepositoryProvider.getInstance().getUserBillService()
                .getUserBillsByType(RuntimeEnvironment.getApplication(), user, 1,
                        user.getUserExtra().getAccountBook().getBooksId()).toBlocking().first().get(0).getBillType());
        charge.setMoney(money);
        charge.setDate(new Date());
        charge.setBooksId(user.getUserExtra().getAccountBook().getBooksId());
        charge.setMemberCharges(new ArrayList<MemberCharge>());
        // Saved with addOrModifyChargeRecord, blocking on its first value, so the charge is stored
        // before the tab opens. The returned object can be changed and saved again with the same
        // call, as the memo and photo tests do.
        RepositoryProvider.getInstance().getUserChargeService()
                .addOrModifyChargeRecord(RuntimeEnvironment.getApplication(), charge, false).toBlocking().first();
        return charge;
    }

    private Activity mainTab() throws Exception {
        // The wait needs the account list to show a 现金 row, so this returns only once the Fund tab
        // has loaded and laid out its rows.
        final Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return balance(main, "现金") != null;
            }
        });
        return main;
    }

    private static <T extends Activity> T next(Activity from, Class<T> type) {
        // Consumes the newest plainly started intent of from and checks that it targets the
        // expected class before building and setting up that screen.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void tabShowsEachBalanceAfterCharges() throws Exception {
        // Charges are saved before the tab opens, so its first load already includes them.
        charge(cash, null, 12.5);
        charge(card, null, 100);
        Activity main = mainTab();
        // the first visit shows the guide once; a tap closes it
        android.app.Dialog guide = ShadowDialog.getLatestDialog();
        assertTrue(guide.isShowing());
        guide.findViewById(R.id.fund_guide).performClick();
        assertTrue(!guide.isShowing());
        // A 12.5 charge on 现金 and a 100 charge on 储蓄卡 show as -12.50 and -100.00.
        await(shows(main, "现金", "-12.50"));
        await(shows(main, "储蓄卡", "-100.00"));
    }

    @Test
    public void tabLoadsAgainWhenItsViewComesBack() throws Exception {
        charge(cash, null, 7);
        Activity main = mainTab();
        android.support.v4.app.FragmentManager fm = ((android.support.v4.app.FragmentActivity) main).getSupportFragmentManager();
        android.support.v4.app.Fragment fund = fm.findFragmentByTag(FundFragment.class.getName());
        // Detaching and attaching the fragment destroys and recreates its view. The balance must
        // appear again on the new view, so the fragment has to load anew.
        fm.beginTransaction().detach(fund).commitNow();
        fm.beginTransaction().attach(fund).commitNow();
        await(shows(main, "现金", "-7.00"));
    }

    @Test
    public void creditCardRowShowsItsBill() throws Exception {
        String uid = user.getUserId();
        // Builds a CreditExtra from JSON that names the user's account ending in -3 as both card
        // and fund ids, with 5 and 20 for ibilldate and irepaymentdate.
        com.lormevio.accounting.db.CreditExtra card = new com.google.gson.Gson().fromJson("{'ccardid':'" + uid + "-3','cfundid':'"
                + uid + "-3','cuserid':'" + uid + "','ibilldate':5,'irepaymentdate':20}", com.lormevio.accounting.db.CreditExtra.class);
        card.restoreForeignId();
        // Written through DBHelper's credit DAO directly, before the tab loads.
        com.lormevio.accounting.db.DBHelper.getInstance(RuntimeEnvironment.getApplication()).getCreditDao().create(card);
        final Activity main = mainTab();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                RecyclerView list = main.findViewById(R.id.account_list);
                for (int i = 0; i < list.getChildCount(); i++) {
                    TextView credit = list.getChildAt(i).findViewById(R.id.credit_info);
                    // The first row whose credit_info is visible and mentions 月账单 decides. The
                    // condition holds only if that row is 信用卡's; otherwise this round is false and
                    // await polls again.
                    if (credit.getVisibility() == View.VISIBLE && credit.getText().toString().contains("月账单")) {
                        return "信用卡".equals(((TextView) list.getChildAt(i).findViewById(R.id.fund_name)).getText().toString());
                    }
                }
                return false;
            }
        });
    }

    @Test
    public void eyeShowsAndHidesTheTotal() throws Exception {
        charge(cash, null, 20);
        // an earlier choice of every account for the total
        user.getUserExtra().setFundIds("all");
        // The choice is stored before MainActivity starts, so the tab reads it on its first load.
        RepositoryProvider.getInstance().getUserExtraService()
                .updateUserExtra(RuntimeEnvironment.getApplication(), user.getUserExtra()).toBlocking().first();
        Activity main = mainTab();
        // The total starts masked as ******.
        assertEquals("******", ((TextView) main.findViewById(R.id.left_money)).getText().toString());
        main.findViewById(R.id.money_on_off).performClick();
        // Turning the eye on shows the chosen total, here the single 20 charge as -20.00. Turning
        // it off masks the total again at once, with no wait.
        await(text(main, R.id.left_money, "-20.00"));
        main.findViewById(R.id.money_on_off).performClick();
        assertEquals("******", ((TextView) main.findViewById(R.id.left_money)).getText().toString());
    }

    @Test
    public void choosingTwoAccountsChangesTheTotal() throws Exception {
        charge(cash, null, 20);
        charge(card, null, 5);
        Activity main = mainTab();
        main.findViewById(R.id.money_on_off).performClick();
        main.findViewById(R.id.text_left).performClick();
        // The fund choice opens as a PopupWindow. populateItems makes its ListView create row
        // views so they can be clicked.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View content = popup.getContentView();
        ListView funds = content.findViewById(R.id.fund_list);
        shadowOf(funds).populateItems();
        for (int i = 0; i < funds.getCount(); i++) {
            String name = ((FundAccount) funds.getAdapter().getItem(i)).getAccountName();
            boolean wanted = name.equals("现金") || name.equals("储蓄卡");
            View row = funds.getChildAt(i);
            // A click toggles a row, so only rows whose selection differs from the wanted one are
            // clicked. That leaves just 现金 and 储蓄卡 selected.
            if (wanted != ((com.lormevio.accounting.adapter.FundSelectAdapter) funds.getAdapter()).isSelected(i)) {
                funds.performItemClick(row, i, i);
            }
        }
        // Dismissing the popup applies the choice: -20 on 现金 plus -5 on 储蓄卡 gives -25.00. The user
        // extra's fundIds then holds two comma-separated ids.
        popup.dismiss();
        await(text(main, R.id.left_money, "-25.00"));
        assertEquals(2, user.getUserExtra().getFundIds().split(",").length);
    }

    @Test
    public void accountsWithoutALoadedBalanceLeaveTheTotalWorking() throws Exception {
        charge(cash, null, 20);
        // the saved choice still names an account deleted since
        user.getUserExtra().setFundIds(cash.getFundId() + "," + UUID.randomUUID());
        RepositoryProvider.getInstance().getUserExtraService()
                .updateUserExtra(RuntimeEnvironment.getApplication(), user.getUserExtra()).toBlocking().first();
        final Activity main = mainTab();
        main.findViewById(R.id.money_on_off).performClick();
        // The id with no account behind it is passed over, so the total is -20.00 from 现金 alone.
        await(text(main, R.id.left_money, "-20.00"));
        // an account that only the list refresh brings in is chosen before its balance loads
        FundAccount jar = new FundAccount(UUID.randomUUID().toString(), "零钱罐", null, null, cash.getParent(), user, null);
        // The new account gets 5 saved for it and is announced with a FundListRefreshEvent, so the
        // tab learns of it only through that refresh.
        RepositoryProvider.getInstance().getUserChargeService()
                .saveFundAccountMoney(RuntimeEnvironment.getApplication(), jar, 5, false).toBlocking().first();
        JZApp.getEBus().post(new com.lormevio.accounting.event.FundListRefreshEvent());
        final PopupWindow[] popup = new PopupWindow[1];
        // Each round dismisses the previous popup and opens a new one, since the list inside may
        // have been built before the refresh. The condition holds once 零钱罐 is listed and the click
        // on it is handled.
        await(() -> {
            if (popup[0] != null) popup[0].dismiss();
            main.findViewById(R.id.text_left).performClick();
            popup[0] = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            ListView funds = popup[0].getContentView().findViewById(R.id.fund_list);
            shadowOf(funds).populateItems();
            for (int i = 0; i < funds.getCount(); i++) {
                if (((FundAccount) funds.getAdapter().getItem(i)).getAccountName().equals("零钱罐")) {
                    return funds.performItemClick(funds.getChildAt(i), i, i);
                }
            }
            return false;
        });
        popup[0].dismiss();
        // After the eye is turned off and on again, the total must read -20.00 straight away, with
        // no wait.
        main.findViewById(R.id.money_on_off).performClick();
        main.findViewById(R.id.money_on_off).performClick();
        assertEquals("-20.00", ((TextView) main.findViewById(R.id.left_money)).getText().toString());
    }

    @Test
    public void addedAccountAppearsOnTheTab() throws Exception {
        Activity main = mainTab();
        main.findViewById(R.id.add_account).performClick();
        // The screen opened by add_account fills its type spinner after a load, so the form is
        // used only once it has entries.
        final FundAccountTypeActivity add = next(main, FundAccountTypeActivity.class);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((Spinner) add.findViewById(R.id.sp_type)).getCount() > 0;
            }
        });
        ((EditText) add.findViewById(R.id.et_name)).setText("零钱罐");
        ((EditText) add.findViewById(R.id.et_money)).setText("88");
        add.findViewById(R.id.btn_save).performClick();
        // The initial money becomes the new row's balance: 88 shows as 88.00, and the add screen
        // has finished.
        await(shows(main, "零钱罐", "88.00"));
        assertTrue(add.isFinishing());
    }

    @Test
    public void transferMovesMoneyBetweenTwoBalances() throws Exception {
        Activity main = mainTab();
        main.findViewById(R.id.btn_transform).performClick();
        final FundTransferActivity transfer = next(main, FundTransferActivity.class);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A transfer needs two accounts, so the wait is for more than one entry in the
                // source spinner.
                return ((Spinner) transfer.findViewById(R.id.sp_from)).getCount() > 1;
            }
        });
        ((Spinner) transfer.findViewById(R.id.sp_from)).setSelection(transfer.indexOf(cash));
        ((Spinner) transfer.findViewById(R.id.sp_to)).setSelection(transfer.indexOf(card));
        ((EditText) transfer.findViewById(R.id.et_money)).setText("50");
        // Moving 50 from 现金 to 储蓄卡 shows as -50.00 and 50.00.
        transfer.findViewById(R.id.btn_save).performClick();
        await(shows(main, "现金", "-50.00"));
        await(shows(main, "储蓄卡", "50.00"));
        // the out half, from the account's charges: its detail names both accounts, and modify
        // opens the pair, which is deleted: both balances go back
        tapRow(main, "现金");
        // 现金 now has one charge, the out half of the transfer.
        ActivityController<FundChargeListActivity> list = chargeList(main, 1);
        charges(list.get()).performItemClick(null, 0, 0);
        ChargeDetailActivity charge = next(list.get(), ChargeDetailActivity.class);
        await(text(charge, R.id.type_name, "现金转至储蓄卡"));
        assertFalse(charge.isFinishing());
        // The detail shows the time as two digits, a colon and two digits.
        assertTrue(((TextView) charge.findViewById(R.id.detail_time)).getText().toString().matches("\\d\\d:\\d\\d"));
        charge.findViewById(R.id.modify).performClick();
        final FundTransferDetailActivity detail = next(charge, FundTransferDetailActivity.class);
        await(text(detail, R.id.et_money, "50.00"));
        // Deleting is confirmed through the dialog's positive button, and both balances go back to
        // 0.00.
        detail.findViewById(R.id.btn_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(shows(main, "现金", "0.00"));
        await(shows(main, "储蓄卡", "0.00"));
    }

    /** From main's 记一笔: the record screen with the amount, and the category of that row chosen on ChargeCategoryActivity. */
    public static AddRecordActivity record(Activity main, String money, final int row) throws Exception {
        // Leaves the record screen open and unsaved. runChild hands the chooser's result back to
        // it, so tv_category already names the chosen type.
        main.findViewById(R.id.tab_record).performClick();
        final AddRecordActivity add = next(main, AddRecordActivity.class);
        // The account spinner fills after a load, so the amount is entered only once accounts are
        // listed.
        await(() -> ((Spinner) add.findViewById(R.id.sp_account)).getCount() > 0);
        ((EditText) add.findViewById(R.id.et_money)).setText(money);
        add.findViewById(R.id.tv_category).performClick();
        final ChargeCategoryActivity[] chooser = new ChargeCategoryActivity[1];
        BooksScreensTest.runChild(add, ChargeCategoryActivity.class, () -> {
            final RecyclerView types = chooser[0].findViewById(R.id.charge_type);
            // The category rows load after the chooser opens, so the wait is for more than row
            // items before that row is clicked.
            await(() -> types.getAdapter().getItemCount() > row);
            BooksScreensTest.clickRow(types, row);
            chooser[0].findViewById(R.id.complete_select).performClick();
            return null;
        }, chooser);
        return add;
    }

    @Test
    public void recordButtonOnTheMainScreenSavesAChargeInTheChosenCategory() throws Exception {
        Activity main = mainTab();
        final AddRecordActivity add = record(main, "30", 2);
        // A 40 by 30 PNG in the cache dir is the photo the picker returns.
        File png = new File(add.getCacheDir(), "receipt.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        add.findViewById(R.id.iv_photo).performClick();
        // The photo button starts ACTION_GET_CONTENT for a result, which the test answers with the
        // PNG's file Uri.
        Intent pick = shadowOf(add).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(add).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        // The category name is read from the same bill list (kind 1 of the current book) at index
        // 2, matching chooser row 2.
        String category = RepositoryProvider.getInstance().getUserBillService().getUserBillsByType(add, user, 1,
                user.getUserExtra().getAccountBook().getBooksId()).toBlocking().first().get(2).getBillType().getName();
        assertEquals(category, ((TextView) add.findViewById(R.id.tv_category)).getText().toString());
        add.findViewById(R.id.btn_save).performClick();
        // The account is whichever one the spinner selected by default, and its row must show
        // -30.00.
        String account = ((Spinner) add.findViewById(R.id.sp_account)).getSelectedItem().toString();
        await(shows(main, account, "-30.00"));
        assertTrue(add.isFinishing());

        tapRow(main, account);
        ActivityController<FundChargeListActivity> list = chargeList(main, 1);
        charges(list.get()).performItemClick(null, 0, 0);
        ChargeDetailActivity detail = next(list.get(), ChargeDetailActivity.class);
        await(text(detail, R.id.type_name, category));
        assertTrue(((TextView) detail.findViewById(R.id.detail_time)).getText().toString().matches("\\d\\d:\\d\\d"));
        final ImageView photo = detail.findViewById(R.id.charge_image);
        // The detail loads the photo after it opens; a width of 40 shows it is the picked PNG.
        await(() -> photo.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth() == 40);
        // The save leaves one queued ChargeImage, and both its image name and its thumbnail name
        // are files in the image dir.
        List<ChargeImage> queued = RepositoryProvider.getInstance().getChargeImageDao().loadChargeImages(detail).toBlocking().first();
        assertEquals(1, queued.size());
        assertTrue(new File(ImageNames.getImageDir(detail), queued.get(0).getImageName()).isFile());
        assertTrue(new File(ImageNames.getImageDir(detail), queued.get(0).getThumbImageName()).isFile());
    }

    @Test
    public void removedMemberIsNotOfferedAndALoneDotIsRefused() throws Exception {
        for (Member member : RepositoryProvider.getInstance().getMemberDao()
                .loadActiveMembers(RuntimeEnvironment.getApplication(), user).toBlocking().first()) {
            if (member.getName().equals("爱人")) { // removed as the member screen removes it
                // Removed before MainActivity starts, so the record screen reads the member list
                // without it.
                RepositoryProvider.getInstance().getMemberDao().removeMember(RuntimeEnvironment.getApplication(), member).toBlocking().first();
            }
        }
        Activity main = mainTab();
        main.findViewById(R.id.tab_record).performClick();
        AddRecordActivity add = next(main, AddRecordActivity.class);
        final ViewGroup members = add.findViewById(R.id.member_container);
        await(() -> members.getChildCount() > 0);
        List<String> offered = new ArrayList<>();
        for (int i = 0; i < members.getChildCount(); i++) {
            offered.add(((TextView) members.getChildAt(i)).getText().toString());
        }
        // With 爱人 removed, the record screen offers only 我 and 小宝宝, in that order.
        assertEquals("[我, 小宝宝]", offered.toString());
        ((EditText) add.findViewById(R.id.et_money)).setText(".");
        // A lone "." counts as no amount: the toast is 请输入金额 and the screen stays open.
        add.findViewById(R.id.btn_save).performClick();
        assertEquals("请输入金额", ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());
    }

    /** Taps the Fund tab's row of that account name. */
    private static void tapRow(Activity main, String name) {
        // Clicks every laid-out row with that name and does nothing if none is laid out. The
        // screen it opens is picked up afterwards from the recorded intent.
        RecyclerView accounts = main.findViewById(R.id.account_list);
        for (int i = 0; i < accounts.getChildCount(); i++) {
            if (name.equals(((TextView) accounts.getChildAt(i).findViewById(R.id.fund_name)).getText().toString())) {
                accounts.getChildAt(i).performClick();
            }
        }
    }

    /** The charge list the tapped row opened, once it shows that many rows. */
    private ActivityController<FundChargeListActivity> chargeList(Activity main, final int rows) throws Exception {
        // Consumes the intent the tapped row started and checks that it opens
        // FundChargeListActivity. The controller is returned so the caller can pause and resume
        // the list.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(FundChargeListActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<FundChargeListActivity> list = Robolectric.buildActivity(FundChargeListActivity.class, intent).setup();
        // Waits for exactly rows entries, not at least that many.
        await(listed(list.get(), rows));
        return list;
    }

    private static ListView charges(Activity list) {
        // The charge list has no id here, so it is taken as the first child of the content view.
        return (ListView) ((ViewGroup) list.findViewById(android.R.id.content)).getChildAt(0);
    }

    static Callable<Boolean> listed(final Activity list, final int rows) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return charges(list).getCount() == rows;
            }
        };
    }

    @Test
    public void accountRowListsItsChargesAndOneIsModifiedAndDeletedFromItsDetail() throws Exception {
        charge(cash, null, 12);
        UserCharge lunch = charge(cash, null, 30);
        // The memo is added by saving the same charge again, which modifies the stored record.
        lunch.setMemo("午饭");
        RepositoryProvider.getInstance().getUserChargeService()
                .addOrModifyChargeRecord(RuntimeEnvironment.getApplication(), lunch, false).toBlocking().first();
        Activity main = mainTab();
        // Charges of 12 and 30 give -42.00.
        await(shows(main, "现金", "-42.00"));
        tapRow(main, "现金");
        ActivityController<FundChargeListActivity> list = chargeList(main, 2);
        ListView rows = charges(list.get());
        // Row 0 is the 30 charge; its text ends with two spaces and the amount.
        assertTrue(rows.getItemAtPosition(0).toString().endsWith("  30.00"));
        rows.performItemClick(null, 0, 0);
        // The list is paused while the detail is open and resumed afterwards, as when the user
        // comes back to it. The test expects the resumed list to show one row.
        list.pause();
        final ChargeDetailActivity detail = next(list.get(), ChargeDetailActivity.class);
        await(text(detail, R.id.money, "30.00"));
        assertEquals("午饭", ((TextView) detail.findViewById(R.id.memo)).getText().toString());

        detail.findViewById(R.id.modify).performClick();
        // Modify opens AddRecordActivity filled with the charge. Saving 45 there updates the
        // detail, still open, to 45.00.
        final AddRecordActivity modify = next(detail, AddRecordActivity.class);
        await(text(modify, R.id.et_money, "30.00"));
        ((EditText) modify.findViewById(R.id.et_money)).setText("45");
        modify.findViewById(R.id.btn_save).performClick();
        await(text(detail, R.id.money, "45.00"));

        detail.findViewById(R.id.delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A confirmed delete finishes the detail.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return detail.isFinishing();
            }
        });
        list.resume();
        await(listed(list.get(), 1));
        // The same ListView object now shows only the 12 charge.
        assertTrue(rows.getItemAtPosition(0).toString().endsWith("  12.00"));
        await(shows(main, "现金", "-12.00"));
        // The deleted charge stays in storage with operation type 2.
        assertEquals(2, RepositoryProvider.getInstance().getUserChargeService()
                .getChargeRecord(detail, lunch.getChargeId()).toBlocking().first().getOperationType());
    }

    @Test
    public void chargeEventReachingADetailWithoutItsChargeIsIgnored() throws Exception {
        List<Throwable> crashes = new ArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.currentThread().getUncaughtExceptionHandler();
        // Exceptions thrown on this thread, where the main looper runs, are collected instead of
        // reaching the runner. The old handler is put back in finally.
        Thread.currentThread().setUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        // a detail whose charge was deleted meanwhile keeps a null charge until it is gone
        ActivityController<ChargeDetailActivity> detail = Robolectric.buildActivity(ChargeDetailActivity.class,
                ChargeDetailActivity.createIntent(RuntimeEnvironment.getApplication(), UUID.randomUUID().toString())).setup();
        try {
            // With no charge stored under a random id, the detail finishes itself.
            await(detail.get()::isFinishing);
            // A change event with a new charge and type 1 reaches the detail while it still
            // exists. The test passes when idling the looper adds nothing to crashes.
            JZApp.getEBus().post(new com.lormevio.accounting.event.ChargeChangeEvent(charge(cash, null, 5), 1));
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            Thread.currentThread().setUncaughtExceptionHandler(handler);
            // Destroyed so it stops answering the event bus in later tests.
            detail.destroy();
        }
        assertEquals("[]", crashes.toString());
    }

    @Test
    public void chargePhotoShownFullScreen() throws Exception {
        File dir = ImageNames.getImageDir(RuntimeEnvironment.getApplication());
        // mkdirs makes sure the image dir exists before the file is written into it.
        dir.mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(new File(dir, "receipt.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        UserCharge charge = charge(cash, null, 9);
        // The charge names the file by its bare name inside the image dir and is saved with a
        // second addOrModifyChargeRecord.
        charge.setImgUrl("receipt.png");
        RepositoryProvider.getInstance().getUserChargeService()
                .addOrModifyChargeRecord(RuntimeEnvironment.getApplication(), charge, false).toBlocking().first();
        ActivityController<ChargeImageActivity> screen = Robolectric.buildActivity(ChargeImageActivity.class,
                ChargeImageActivity.createIntent(RuntimeEnvironment.getApplication(), charge.getChargeId())).setup();
        final ChargeImageActivity image = screen.get();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                android.graphics.drawable.Drawable d = ((ImageView) image.findViewById(R.id.charge_image)).getDrawable();
                return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null;
            }
        });
        // A width of 40 shows the drawable is the PNG written above.
        assertEquals(40, ((BitmapDrawable) ((ImageView) image.findViewById(R.id.charge_image)).getDrawable()).getBitmap().getWidth());
        screen.destroy(); // else it keeps answering the event bus in later tests
    }

    @Test
    public void loanListedPartlyCollectedAndSettled() throws Exception {
        // The user's account ending in -5, shown on the tab as 借出款.
        FundAccount lent = RepositoryProvider.getInstance().getFundAccountDao()
                .loadFundAccountById(RuntimeEnvironment.getApplication(), user, user.getUserId() + "-5").toBlocking().first();
        LoanOwed loan = new LoanOwed();
        loan.setLoanId(UUID.randomUUID().toString());
        loan.setUser(user);
        loan.setType(0);
        loan.setLenderOrBorrower("小王");
        loan.setLoanOwedMoney(1000);
        loan.setLoanOwedDate(new Date());
        loan.setThisFund(lent);
        loan.setTargetFund(cash);
        RepositoryProvider.getInstance().getLoanOwedDao().saveLoanOwed(RuntimeEnvironment.getApplication(), loan).toBlocking().first();

        Activity main = mainTab();
        // The loan saved with 1000 shows on 借出款 as 1000.00.
        await(shows(main, "借出款", "1000.00"));
        tapRow(main, "借出款");
        final LoanOwedListActivity list = next(main, LoanOwedListActivity.class);
        final RecyclerView loans = list.findViewById(R.id.loan_list);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return loans.getChildCount() == 1;
            }
        });
        // The list row phrases this loan as 被小王借.
        assertEquals("被小王借", ((TextView) loans.getChildAt(0).findViewById(R.id.person)).getText().toString());
        loans.getChildAt(0).performClick();
        final LoanOwedDetailActivity detail = next(list, LoanOwedDetailActivity.class);
        await(text(detail, R.id.money, "1000.00"));

        ((EditText) detail.findViewById(R.id.et_money)).setText("300");
        // Collecting 300 of 1000 leaves 700.00, shown in the detail and on the tab.
        detail.findViewById(R.id.btn_collect).performClick();
        await(text(detail, R.id.money, "700.00"));
        await(shows(main, "借出款", "700.00"));

        // Ending is confirmed through the dialog. 借出款 and 现金 both read 0.00, and the stored loan
        // has isEnd 1.
        detail.findViewById(R.id.btn_end).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(shows(main, "借出款", "0.00"));
        await(shows(main, "现金", "0.00"));
        assertEquals(1, RepositoryProvider.getInstance().getLoanOwedDao()
                .loadLoanOwedByKey(list, loan.getLoanId()).toBlocking().first().getIsEnd());
    }

    @Test
    public void lendAndBorrowThroughNewFromTheLoanLists() throws Exception {
        Activity main = mainTab();
        // Lending 1000 from 现金 to 小王: the list row reads 被小王借 and the detail reads 借给小王.
        LoanOwedDetailActivity lent = newLoan(main, "借出款", "小王", "1000", "现金", "被小王借");
        await(text(lent, R.id.person, "借给小王"));
        await(text(lent, R.id.money, "1000.00"));
        // the loan's charge, from 现金's charges, closes its detail instead of offering the transfer screen
        tapRow(main, "现金");
        ActivityController<FundChargeListActivity> list = chargeList(main, 1);
        charges(list.get()).performItemClick(null, 0, 0);
        final ChargeDetailActivity charge = next(list.get(), ChargeDetailActivity.class);
        // The loan's charge on 现金 finishes its own detail instead of staying open.
        await(charge::isFinishing);
        // Owing 500 to 小李 into 储蓄卡: the list row reads 欠小李钱款 and the detail reads 欠小李.
        LoanOwedDetailActivity owed = newLoan(main, "欠款", "小李", "500", "储蓄卡", "欠小李钱款");
        await(text(owed, R.id.person, "欠小李"));
        await(text(owed, R.id.money, "500.00"));
        // Expected balances: 借出款 1000.00 and 现金 -1000.00 from the loan, and 欠款 -500.00 and 储蓄卡
        // 500.00 from the debt.
        await(shows(main, "借出款", "1000.00"));
        await(shows(main, "现金", "-1000.00"));
        await(shows(main, "欠款", "-500.00"));
        await(shows(main, "储蓄卡", "500.00"));
    }

    /**
     * From the Fund tab's loan row, 新建 refuses an empty amount, then saves the loan to or from
     * that account; the list, read again, shows it with its memo, and its row opens the detail.
     */
    private LoanOwedDetailActivity newLoan(Activity main, String row, String name, String money, String account,
                                           String person) throws Exception {
        tapRow(main, row);
        // The loan list is built by hand from the tapped row's intent, and its controller is kept
        // so the list can be paused and resumed later.
        ActivityController<LoanOwedListActivity> list = Robolectric.buildActivity(LoanOwedListActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        list.get().findViewById(R.id.btn_new).performClick();
        final AddLoanOwedActivity add = next(list.get(), AddLoanOwedActivity.class);
        final Spinner accounts = add.findViewById(R.id.sp_account);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The account spinner must hold more than one entry before one is chosen.
                return accounts.getCount() > 1;
            }
        });
        for (int i = 0; i < accounts.getCount(); i++) {
            // Selects the spinner item equal to the account name; with several equal items, the
            // last one wins.
            if (account.equals(accounts.getItemAtPosition(i))) accounts.setSelection(i);
        }
        ((EditText) add.findViewById(R.id.et_name)).setText(name);
        ((EditText) add.findViewById(R.id.et_memo)).setText("备注" + name);
        // The first save, with the amount still empty, must be refused by a toast without closing
        // the screen.
        add.findViewById(R.id.btn_save).performClick();
        assertEquals("请输入金额", ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());
        ((EditText) add.findViewById(R.id.et_money)).setText(money);
        add.findViewById(R.id.btn_save).performClick();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return add.isFinishing();
            }
        });
        // Pausing and resuming the list makes it read its loans again, after which exactly one row
        // is awaited.
        list.pause().resume();
        final RecyclerView loans = list.get().findViewById(R.id.loan_list);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return loans.getChildCount() == 1;
            }
        });
        assertEquals(person, ((TextView) loans.getChildAt(0).findViewById(R.id.person)).getText().toString());
        assertEquals("备注" + name, ((TextView) loans.getChildAt(0).findViewById(R.id.memo)).getText().toString());
        loans.getChildAt(0).performClick();
        // The row click's intent opens the detail that is returned to the caller.
        return next(list.get(), LoanOwedDetailActivity.class);
    }
}
