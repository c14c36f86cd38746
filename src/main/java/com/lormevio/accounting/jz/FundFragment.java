/*
 * Shows the user's fund accounts with their balances and a header total over a chosen subset of
 * them, and adds credit statement details to credit-type accounts. Two loads run side by side:
 * loadFundAccounts fills fundAccounts for the selection popup, while loadFundAccountLeftMoney
 * fetches balances into allFunds, rebuilds selectedFunds from the saved fund ids, fills the list
 * adapter and then starts loadCreditMessages. The saved selection lives in UserExtra.fundIds as
 * "all" or a comma-separated id list. It is read on every balance load and written when the popup
 * closes. Bus events trigger reloads, and buildCreditBill works out statement dates from an
 * account's bill day and due day.
 */
package com.lormevio.accounting.jz;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.FundListAdapter;
import com.lormevio.accounting.adapter.FundSelectAdapter;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.data.CreditBill;
import com.lormevio.accounting.data.FundAccountMoney;
import com.lormevio.accounting.db.CreditExtra;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserExtra;
import com.lormevio.accounting.event.AccountRefreshEvent;
import com.lormevio.accounting.event.ChargeChangeEvent;
import com.lormevio.accounting.event.ChargeRefreshEvent;
import com.lormevio.accounting.event.FundAccountChangeEvent;
import com.lormevio.accounting.event.FundListRefreshEvent;
import com.lormevio.accounting.event.FundRefreshEvent;
import com.lormevio.accounting.event.MoneyRefreshEvent;
import com.lormevio.accounting.repo.RepositoryProvider;
import com.lormevio.accounting.ui.DividerDecoration;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.ui.PopupBackgroundDrawable;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.util.Logger;

import rx.functions.Func2;
import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.exceptions.Exceptions;
import rx.functions.Action1;
import rx.functions.Func1;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * The fragment registers itself as click listener for the header views, so onClick dispatches on
 * the view id.
 */
public class FundFragment extends BaseStateFragment implements View.OnClickListener {

    private TextView leftMoneyView;

    /**
     * Whether the total is shown. It starts false, so the total is masked until the eye button is
     * pressed; refreshTotal reads it on every redraw.
     */
    private boolean amountVisible;

    /**
     * Plain accounts for the selection popup. loadFundAccounts refills this same list in place
     * instead of replacing it, so the field keeps pointing at one list instance.
     */
    private List<FundAccount> fundAccounts = new LinkedList<>();
    /**
     * Balances from the last load, with credit repayments added. It is null until the first
     * balance load finishes, which findFundById and the select-all handler check for.
     */
    private List<FundAccountMoney> allFunds;
    /**
     * Subset of balances that the header total sums. Every entry is taken from allFunds, so the
     * popup can remove a balance by the object findFundById returns.
     */
    private List<FundAccountMoney> selectedFunds = new LinkedList<>();

    private View rootView;

    private Logger logger = new Logger("FundFragment");


    private RecyclerView accountList;
    private DividerDecoration dividerDecoration;
    private FundListAdapter fundListAdapter;

    /**
     * Fund id to scroll to after the next balance load. It is set when a FundAccountChangeEvent of
     * type 0 arrives and cleared once the scroll is requested.
     */
    private String pendingFundId;


    @Override
    int getContentLayoutId() {
        return R.layout.fragment_fund;
    }

    /**
     * Wires the header views and the account list, then starts both loads and the event
     * subscription. The list and adapter are created first because the balance callback writes
     * into fundListAdapter and scrolls accountList.
     */
    @Override
    void onContentInflated(View content, @Nullable Bundle savedInstanceState) {
        rootView = content;
        leftMoneyView = (TextView) rootView.findViewById(R.id.left_money);
        rootView.findViewById(R.id.btn_transform).setOnClickListener(this);
        rootView.findViewById(R.id.money_on_off).setOnClickListener(this);
        rootView.findViewById(R.id.add_account).setOnClickListener(this);
        ViewFinder.find(rootView, R.id.text_left).setOnClickListener(this);
        ViewFinder.find(rootView, R.id.left_money).setOnClickListener(this);
        accountList = (RecyclerView) rootView.findViewById(R.id.account_list);
        // The divider comes from the active skin by name, and the bundled drawable is used when
        // the skin returns null.
        Drawable drawable = com.skin.core.SkinManager.getInstance().getResourceManager().getDrawableByName("skin_bg_item_divider");
        if (drawable == null) {
            drawable = ContextCompat.getDrawable(getContext(), R.drawable.skin_bg_item_divider);
        }
        dividerDecoration = new DividerDecoration(drawable);
        accountList.addItemDecoration(dividerDecoration);
        accountList.setLayoutManager(new LinearLayoutManager(getContext(), OrientationHelper.VERTICAL, false));
        fundListAdapter = new FundListAdapter(accountList);
        accountList.setAdapter(fundListAdapter);
        accountList.setHasFixedSize(true);
        updateTitlePadding();
        // Both loads start together and finish independently. The popup relies on fundAccounts,
        // while the list and the total rely on the balance load.
        loadFundAccounts();
        loadFundAccountLeftMoney();
        subscribeEvents();
    }

    private void loadFundAccounts() {

        // The emitted list replaces the contents of fundAccounts. Errors are only logged, and the
        // previously loaded accounts stay in place.
        addSubscription(
                RepositoryProvider.getInstance()
                        .getFundAccountDao()
                        .loadFundAccounts(getContext(), JZApp.getCurrentUser())
                        .compose(JZApp.workerThreadChange())
                        .subscribe(new Subscriber<List<FundAccount>>() {
                            @Override
                            public void onNext(List<FundAccount> fundAccounts) {
                                updateFundAccounts(fundAccounts);
                            }

                            @Override
                            public void onCompleted() {

                            }

                            @Override
                            public void onError(Throwable e) {
                                logger.error("getFundAccountService failed->", e);
                            }

                            public void updateFundAccounts(List<FundAccount> fundAccounts) {
                                // Clearing and then adding keeps the same list object. The size
                                // check only skips a clear that would do nothing on an empty list.
                                if (FundFragment.this.fundAccounts.size() > 0) {
                                    FundFragment.this.fundAccounts.clear();
                                }
                                FundFragment.this.fundAccounts.addAll(fundAccounts);
                            }
                        })
        );
    }

    /**
     * Rebuilds the summed accounts from the saved fund ids. "all" takes every loaded balance,
     * otherwise the ids are split on commas and an id with no loaded balance (a deleted account)
     * is skipped. A null or empty string leaves nothing selected, and the total becomes 0.00. This
     * is only called after allFunds is loaded.
     */
    private void refreshSelectedFunds() {
        if (selectedFunds.size() > 0) {
            selectedFunds.clear();
        }
        // Read on every balance load, so a selection saved from the popup also applies after later
        // reloads.
        String fundIds = JZApp.getCurrentUser().getUserExtra().getFundIds();
        if (!TextUtils.isEmpty(fundIds)) {
            if (TextUtils.equals(fundIds, "all")) {
                selectedFunds.addAll(allFunds);
            } else {
                // For "a,c" when only balances for a and b are loaded, only a is kept.
                for (String s : fundIds.split(",")) {
                    FundAccountMoney money = findFundById(s);
                    if (money != null) {
                        selectedFunds.add(money);
                    }
                }
            }
        }
        refreshTotal(selectedFunds);
    }

    /**
     * The title gets top padding equal to the status bar height only when the host activity
     * reports a translucent status bar, and zero otherwise. The host must be a BaseActivity or the
     * cast fails. Both paths post the change to the title's queue instead of setting it directly.
     */
    private void updateTitlePadding() {
        if (rootView != null) {
            final View title = ViewFinder.find(rootView, R.id.fund_title);
            if (((BaseActivity) getActivity()).isStatusBarTranslucent()) {
                title.post(new Runnable() {
                    @Override
                    public void run() {
                        title.setPadding(0, AppUtils.getStatusBarHeight(getContext()), 0, 0);
                    }
                });
            } else {
                title.post(new Runnable() {
                    @Override
                    public void run() {
                        title.setPadding(0, 0, 0, 0);
                    }
                });
            }
        }

    }

    private void subscribeEvents() {
        // One bus subscription handles every refresh event. It is registered through
        // addSubscription like the loads.
        Subscription subscription = JZApp.getEBus().observeOnMainThread().subscribe(new Action1<Object>() {
            @Override
            public void call(Object o) {
                // Each event that can change balances reloads both accounts and balances, guarded
                // by rootView so nothing runs before the content exists.
                if (o instanceof FundAccountChangeEvent) {
                    if (rootView != null) {
                        // Type 0 records the account's id so the balance callback scrolls to it.
                        // Other types only reload.
                        if (((FundAccountChangeEvent) o).type == 0) {
                            pendingFundId = ((FundAccountChangeEvent) o).fundAccount.getFundId();
                        }
                        loadFundAccounts();
                        loadFundAccountLeftMoney();
                    }
                } else if (o instanceof ChargeChangeEvent || o instanceof FundRefreshEvent) {
                    if (rootView != null) {
                        loadFundAccounts();
                        loadFundAccountLeftMoney();
                    }

                } else if (o instanceof ChargeRefreshEvent) {
                    // A ChargeRefreshEvent triggers a reload only when it is flagged needRefresh.
                    if (rootView != null && ((ChargeRefreshEvent) o).needRefresh) {
                        loadFundAccounts();
                        loadFundAccountLeftMoney();
                    }
                } else if (o instanceof MoneyRefreshEvent) {
                    if (rootView != null) {
                        loadFundAccounts();
                        loadFundAccountLeftMoney();
                    }
                } else if (o instanceof AccountRefreshEvent) {
                    if (rootView != null) {
                        loadFundAccounts();
                        loadFundAccountLeftMoney();
                    }
                } else if (o instanceof FundListRefreshEvent) {
                    // Reloads only the popup's account list, with no rootView check, and leaves
                    // balances and the total as they are.
                    loadFundAccounts();
                }
            }
        });
        addSubscription(subscription);
    }


    /**
     * Reapplies the skin-dependent parts after the base init. The divider is swapped only when the
     * skin supplies one: the decoration is removed, given the new drawable and re-added so the
     * list redraws with it. Otherwise the current divider stays.
     */
    @Override
    protected void onInitData() {
        super.onInitData();
        if (rootView != null) {
            Drawable drawable = com.skin.core.SkinManager.getInstance().getResourceManager().getDrawableByName("skin_bg_item_divider");
            if (drawable != null) {
                accountList.removeItemDecoration(dividerDecoration);
                dividerDecoration.setDivider(drawable);
                accountList.addItemDecoration(dividerDecoration);
                accountList.requestLayout();
            }
            updateTitlePadding();
        }
    }

    private void loadFundAccountLeftMoney() {

        // The user is read once, so every step of the chain, including the repayment sums, uses
        // the same user.
        final User user = JZApp.getCurrentUser();

        // The balance list is flattened to single items, each credit-type item gets its repayment
        // sum added, and toList gathers them back into one list for the UI callback.
        Subscription subscription = RepositoryProvider.getInstance()
                .getReportService()
                .getUserFundAccountMoneys(getContext().getApplicationContext(), user)
                .flatMap(new Func1<List<FundAccountMoney>, Observable<FundAccountMoney>>() {
                    @Override
                    public Observable<FundAccountMoney> call(List<FundAccountMoney> fundAccountMonies) {
                        return expandFunds(fundAccountMonies);
                    }

                    public Observable<FundAccountMoney> expandFunds(List<FundAccountMoney> funds) {
                        return Observable.from(funds);
                    }
                })
                .flatMap(new Func1<FundAccountMoney, Observable<FundAccountMoney>>() {
                    @Override
                    public Observable<FundAccountMoney> call(FundAccountMoney fundAccountMoney) {
                        return addCreditBalance(fundAccountMoney);
                    }

                    public Observable<FundAccountMoney> addCreditBalance(final FundAccountMoney fundAccountMoney) {
                        String fundTypeId = fundAccountMoney.getFundTypeId();
                        // Fund type ids "3" and "16" are the same ones loadCreditMessages treats
                        // as credit. getFundTypeId must be non-null here, because equals is called
                        // on it.
                        if (fundTypeId.equals("3") || fundTypeId.equals("16")) {

                            Observable<FundAccountMoney> observable = Observable.just(fundAccountMoney);
                            Observable<Double> creditBalanceObservable = RepositoryProvider.getInstance()
                                    .getCreditRepaymentDao()
                                    .sumCreditRepaymentAmount(getContext(), user, fundAccountMoney.getFundId());

                            // zipWith pairs the single balance with the repayment sum and adds the
                            // sum in place. For a balance of -500.00 and repayments of 200.00, the
                            // stored money becomes -300.00. The FundAccountMoney object itself is
                            // changed.
                            observable = observable.zipWith(creditBalanceObservable, new Func2<FundAccountMoney, Double, FundAccountMoney>() {
                                @Override
                                public FundAccountMoney call(FundAccountMoney money, Double balance) {
                                    money.setMoney(money.getMoney() + balance.doubleValue());
                                    return money;
                                }
                            });
                            return observable;
                        }
                        // Other account types pass through unchanged.
                        return Observable.just(fundAccountMoney);
                    }
                })
                .toList()
                .compose(JZApp.workerThreadChange())
                .subscribe(new Subscriber<List<FundAccountMoney>>() {
                    @Override
                    public void onNext(List<FundAccountMoney> fundAccountMonies) {
                        updateFundMoney(fundAccountMonies);
                    }

                    @Override
                    public void onCompleted() {
                        logger.debug("loadFundAccountLeftMoney complete");
                    }

                    @Override
                    public void onError(Throwable e) {
                        logger.error("loadFundAccountLeftMoney failed!", e);
                    }

                    public void updateFundMoney(List<FundAccountMoney> fundAccountMonies) {
                        // The order matters: allFunds must be set before refreshSelectedFunds,
                        // which resolves saved ids against it. The adapter gets the new list
                        // before loadCreditMessages starts sending it bills.
                        allFunds = fundAccountMonies;
                        refreshSelectedFunds();
                        fundListAdapter.setData(fundAccountMonies, false);
                        loadCreditMessages(fundAccountMonies);
                        // Finds the index of the first balance whose id matches pendingFundId and
                        // scrolls there. The id is cleared before the scroll, so later reloads do
                        // not scroll again.
                        if (!TextUtils.isEmpty(pendingFundId)) {
                            int position = 0;
                            int size = fundAccountMonies.size();
                            while (position < size) {
                                if (pendingFundId.equals(fundAccountMonies.get(position).getFundId())) {
                                    break;
                                }
                                position++;
                            }
                            pendingFundId = null;
                            accountList.getLayoutManager().scrollToPosition(position);
                        }
                    }
                });

        addSubscription(subscription);


    }

    /**
     * Builds a CreditBill for each credit-type balance and hands each one to the list adapter as
     * it arrives. A null list does nothing.
     */
    private void loadCreditMessages(List<FundAccountMoney> fundAccountMonies) {
        if (fundAccountMonies != null) {
            Subscription subscription = Observable.from(fundAccountMonies)
                    .filter(new Func1<FundAccountMoney, Boolean>() {
                        @Override
                        public Boolean call(FundAccountMoney fundAccountMoney) {
                            return isCreditFund(fundAccountMoney);
                        }

                        // "3".equals is used here, so a null type id simply counts as not credit.
                        public Boolean isCreditFund(FundAccountMoney fundAccountMoney) {
                            String fundTypeId = fundAccountMoney.getFundTypeId();
                            return "3".equals(fundTypeId) || "16".equals(fundTypeId);
                        }
                    }).flatMap(new Func1<FundAccountMoney, Observable<CreditExtra>>() {
                        @Override
                        public Observable<CreditExtra> call(FundAccountMoney fundAccountMoney) {
                            return loadCreditExtra(fundAccountMoney);
                        }

                        // The bill and due days come from the credit extra stored under the
                        // account's fund id. buildCreditBill emits nothing if that extra is null.
                        public Observable<CreditExtra> loadCreditExtra(FundAccountMoney fundAccountMoney) {
                            return RepositoryProvider.getInstance()
                                    .getCreditExtraDao()
                                    .loadCreditExtraByFundId(getContext(), fundAccountMoney.getFundId());
                        }
                    })
                    .flatMap(new Func1<CreditExtra, Observable<CreditBill>>() {
                        @Override
                        public Observable<CreditBill> call(CreditExtra creditExtra) {
                            return buildBill(creditExtra);
                        }

                        public Observable<CreditBill> buildBill(CreditExtra creditExtra) {
                            // Passing true makes bills that need repayment also query the
                            // statement period's income and expense.
                            return buildCreditBill(getContext(), creditExtra, true);
                        }
                    })
                    .compose(JZApp.workerThreadChange())
                    .subscribe(new Subscriber<CreditBill>() {
                        @Override
                        public void onNext(CreditBill creditBill) {
                            addCreditBill(creditBill);
                        }

                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            logger.error("loadCreditMsgFromAllFunds failed!", e);
                        }

                        public void addCreditBill(CreditBill creditBill) {
                            // Bills reach the adapter one at a time. A failure in any step ends
                            // the stream and is only logged.
                            fundListAdapter.updateCreditBill(creditBill);
                        }
                    });

            addSubscription(subscription);
        }
    }

    /**
     * Computes one CreditBill from the card's bill day and due day relative to the current date:
     * the statement month, days to the due date, days to the next bill date and whether a
     * repayment is currently due. All of this runs at subscribe time, using the date at that
     * moment. When getIncomeAndExpenditure is set and repayment is due, it also starts a query for
     * the income and expense of the statement period.
     */
    public static Observable<CreditBill> buildCreditBill(final Context context,
                                                        final CreditExtra creditExtra,
                                                        final boolean getIncomeAndExpenditure) {
        if (creditExtra == null) {
            return Observable.empty();
        }
        // The application context is kept for the period query, which runs at subscribe time.
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<CreditBill>() {
            @Override
            public void call(final Subscriber<? super CreditBill> subscriber) {
                final CreditBill bill = new CreditBill(creditExtra);
                Calendar calendar = Calendar.getInstance();
                Date now = calendar.getTime();
                int day = calendar.get(Calendar.DAY_OF_MONTH);

                int billDay = creditExtra.getBillDate();
                int payDay = creditExtra.getPaymentDueDate();
                int month;
                Date endDate;
                Date nextBillDate;
                boolean creditNeedRepay;
                // Two schedules are handled. When the due day comes before the bill day, the due
                // date falls in the month after the statement. Otherwise the bill date and the due
                // date fall in the same month.
                if (payDay < billDay) {
                    // Before the due day, last month's statement is still open. On the 3rd: the
                    // bill month is the previous month, endDate is the 5th of this month, and
                    // nextBillDate is the 20th of this month.
                    if (day < payDay) {
                        // Stepping back one month and then forward only reads the previous month's
                        // index. The day is set right afterwards, so any end-of-month clamping
                        // from the round trip has no effect on the dates.
                        calendar.add(Calendar.MONTH, -1);
                        month = calendar.get(Calendar.MONTH);
                        calendar.add(Calendar.MONTH, 1);
                        // Clamping to the month's last day keeps a due day of 31 on the 30th or
                        // the 28th instead of letting it spill into the next month.
                        calendar.set(Calendar.DAY_OF_MONTH,
                                Math.min(calendar.getActualMaximum(Calendar.DAY_OF_MONTH),
                                        payDay));
                        endDate = calendar.getTime();
                        calendar.set(Calendar.DAY_OF_MONTH,
                                Math.min(calendar.getActualMaximum(Calendar.DAY_OF_MONTH
                                ), billDay));
                        nextBillDate = calendar.getTime();
                        creditNeedRepay = true;
                    } else if (day < billDay) {
                        month = calendar.get(Calendar.MONTH);
                        calendar.set(Calendar.DAY_OF_MONTH, Math.min(calendar
                                .getActualMaximum(Calendar.DAY_OF_MONTH), billDay));
                        nextBillDate = calendar.getTime();
                        calendar.add(Calendar.MONTH, 1);
                        calendar.set(Calendar.DAY_OF_MONTH,
                                Math.min(calendar.getActualMaximum(Calendar.DAY_OF_MONTH),
                                        payDay));
                        endDate = calendar.getTime();
                        creditNeedRepay = false;
                    } else {
                        month = calendar.get(Calendar.MONTH);
                        calendar.add(Calendar.MONTH, 1);
                        calendar.set(Calendar.DAY_OF_MONTH,
                                Math.min(calendar.getActualMaximum(Calendar.DAY_OF_MONTH),
                                        payDay));
                        endDate = calendar.getTime();
                        calendar.set(Calendar.DAY_OF_MONTH,
                                Math.min(calendar.getActualMaximum(Calendar.DAY_OF_MONTH),
                                        billDay));
                        nextBillDate = calendar.getTime();
                        creditNeedRepay = true;
                    }
                } else {
                    // Inside the billing window, for example bill day 5, due day 20, today the
                    // 10th: endDate is the 20th and nextBillDate is the 5th of next month.
                    if (day >= billDay && day <= payDay) {
                        int maxDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
                        month = calendar.get(Calendar.MONTH);
                        calendar.set(Calendar.DAY_OF_MONTH, Math.min(maxDay, payDay));
                        endDate = calendar.getTime();
                        calendar.set(Calendar.DAY_OF_MONTH, Math.min(maxDay, billDay));
                        calendar.add(Calendar.MONTH, 1);
                        nextBillDate = calendar.getTime();
                        creditNeedRepay = true;
                    } else if (day < billDay) {
                        month = calendar.get(Calendar.MONTH);
                        int maxDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
                        calendar.set(Calendar.DAY_OF_MONTH, Math.min(maxDay, payDay));
                        endDate = calendar.getTime();
                        calendar.set(Calendar.DAY_OF_MONTH, Math.min(maxDay, billDay));
                        nextBillDate = calendar.getTime();
                        creditNeedRepay = false;
                    } else {
                        // After the due day everything moves to next month, including the
                        // statement month. With bill day 5 and due day 20, on the 25th endDate is
                        // the 20th and nextBillDate is the 5th of next month.
                        calendar.add(Calendar.MONTH, 1);
                        int maxDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
                        calendar.set(Calendar.DAY_OF_MONTH, Math.min(maxDay, payDay));
                        month = calendar.get(Calendar.MONTH);
                        endDate = calendar.getTime();
                        calendar.set(Calendar.DAY_OF_MONTH, Math.min(maxDay, billDay));
                        nextBillDate = calendar.getTime();
                        creditNeedRepay = false;
                    }
                }
                // Calendar.MONTH is zero-based, so adding one gives a month from 1 to 12.
                bill.setBillMonth(month + 1);
                // endDate is the payment due date.
                bill.setDaysToPaymentDue(AppUtils.daysBetween(endDate, now));
                // Both counts come from AppUtils.daysBetween measured against the same moment,
                // now.
                bill.setDaysToBill(AppUtils.daysBetween(nextBillDate, now));
                bill.setNeedRepay(creditNeedRepay);

                if (getIncomeAndExpenditure && creditNeedRepay) {
                    Calendar monthCalendar = Calendar.getInstance();
                    // start from the 1st so a shorter month does not roll over; the bill month may lie in the previous year
                    monthCalendar.set(Calendar.DAY_OF_MONTH, 1);
                    // On 3 January, a statement month of December (11) is greater than January
                    // (0), so the year steps back before the month is set.
                    if (month > monthCalendar.get(Calendar.MONTH)) {
                        monthCalendar.add(Calendar.YEAR, -1);
                    }
                    monthCalendar.set(Calendar.MONTH, month);
                    int maxDayOfMonth = monthCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
                    // The period runs from the bill day of the statement month to its due day,
                    // which lies one month later when the due day precedes the bill day. With bill
                    // day 20, due day 5 and a December statement, it spans 20 December to 5
                    // January.
                    monthCalendar.set(Calendar.DAY_OF_MONTH, Math.min(maxDayOfMonth, creditExtra.getBillDate()));
                    Date startTime = monthCalendar.getTime();
                    monthCalendar.set(Calendar.DAY_OF_MONTH, Math.min(maxDayOfMonth, payDay));
                    if (payDay < billDay) {
                        monthCalendar.add(Calendar.MONTH, 1);
                    }
                    Date endTime = monthCalendar.getTime();

                    // The period query is added to the subscriber, so unsubscribing from the bill
                    // also unsubscribes it. Its amounts are written into the bill when they
                    // arrive, with index 0 as income and index 1 as expense.
                    subscriber.add(RepositoryProvider.getInstance()
                            .getReportService()
                            .getPeriodAmounts(appContext,
                                    creditExtra.getFundAccount().getFundId(),
                                    startTime, endTime)
                            .subscribe(new Action1<double[]>() {
                                   @Override
                                   public void call(double[] doubles) {
                                       applyAmounts(doubles);
                                   }

                                   public void applyAmounts(double[] amounts) {
                                       bill.setIncome(amounts[0]);
                                       bill.setExpense(amounts[1]);
                                   }
                               },
                                    new Action1<Throwable>() {
                                        @Override
                                        public void call(Throwable throwable) {
                                            reportError(throwable);
                                        }

                                        public void reportError(Throwable throwable) {
                                            // throwOrReport rethrows fatal errors and passes all
                                            // others to the bill's subscriber as onError.
                                            Exceptions.throwOrReport(throwable, subscriber);
                                        }
                                    })
                    );

                }
                // Exactly one bill is emitted for each non-null extra, and then the stream
                // completes.
                subscriber.onNext(bill);
                subscriber.onCompleted();
            }
        });
    }

    /**
     * The total label and its caption open the selection popup. The eye button toggles masking and
     * redraws with the current selection. The other two buttons open activities, each with a
     * tracking event.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.text_left:
            case R.id.left_money:
                showFundSelectWindow();
                break;
            case R.id.add_account:
                startActivity(new Intent(getContext(), FundAccountTypeActivity.class));
                EventTracker.onEvent(JZApp.getAppContext(), "add_fund_account", "添加资金账户");
                break;
            case R.id.money_on_off:
                amountVisible = !amountVisible;
                refreshTotal(selectedFunds);
                break;
            case R.id.btn_transform:
                EventTracker.onEvent(getContext(), "fund_transform", "资金-转账");
                startActivity(new Intent(getContext(), FundTransferActivity.class));
                break;
            default:
                break;

        }
    }

    /**
     * Dims the whole activity window by setting its alpha and adding the dim-behind flag. The
     * popup uses 0.4 while it is open and 1.0 when it is dismissed.
     */
    public void setWindowAlpha(float value) {
        Window window = getActivity().getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.alpha = value;
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setAttributes(layoutParams);
    }

    /**
     * Returns null for an empty id, before allFunds is loaded, or when no loaded balance has that
     * id.
     */
    private FundAccountMoney findFundById(String id) {
        if (!TextUtils.isEmpty(id) && allFunds != null) {
            for (FundAccountMoney fundAccountMoney : allFunds) {
                if (id.equals(fundAccountMoney.getFundId())) {
                    return fundAccountMoney;
                }
            }
        }
        return null;
    }

    /**
     * Opens the fund selection popup below the caption and marks the saved selection. As the user
     * taps, it updates the adapter's selection and selectedFunds together. The choice is saved,
     * and the total redrawn, only when the popup closes.
     */
    private void showFundSelectWindow() {
        EventTracker.onEvent(getContext(), "fund_statistics", "资金-统计资金");
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context
                .LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.view_fund_sel_window, null);
        final ListView fundList = (ListView) popupView.findViewById(R.id.fund_list);
        LinearLayout selAll = (LinearLayout) popupView.findViewById(R.id.sel_all);
        final ImageView selAllIcon = (ImageView) popupView.findViewById(R.id.ic_sel_all);
        // Radius, padding and popup size are given in dp and converted to pixels. The popup takes
        // focus and closes on outside touches.
        int radius = AppUtils.dip2px(getContext(), 37f);
        int padding = AppUtils.dip2px(getContext(), 10f);
        popupView.setBackgroundDrawable(new PopupBackgroundDrawable(getContext(),
                radius, padding));
        final PopupWindow popupWindow = new PopupWindow(popupView);
        popupWindow.setWidth(AppUtils.dip2px(getContext(), 260f));
        popupWindow.setHeight(AppUtils.dip2px(getContext(), 295f));
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.showAsDropDown(ViewFinder.find(rootView, R.id.text_left));
        setWindowAlpha(0.4f);
        final JZImageView arrowView = (JZImageView) ViewFinder.find(rootView, R.id.ic_arrow);
        // The arrow turns to 180 degrees while the popup is open and turns back to 0 after it is
        // dismissed.
        arrowView.animate().rotation(180).setDuration(50).start();
        final FundSelectAdapter adapter = new FundSelectAdapter(getContext());

        fundList.setAdapter(adapter);
        final UserExtra userExtra = JZApp.getCurrentUser().getUserExtra();
        String fundIds = userExtra.getFundIds();

        // Initial checks follow the order of fundAccounts, not of the saved string. For "b,a" with
        // accounts a, b and c, selFunds is a then b. A null or empty string marks nothing.
        List<FundAccount> selFunds = new ArrayList<>();
        if (!TextUtils.isEmpty(fundIds)) {
            if (TextUtils.equals(fundIds, "all")) {
                for (FundAccount account : fundAccounts) {
                    selFunds.add(account);
                }
            } else {
                String[] ids = fundIds.split(",");
                for (FundAccount account : fundAccounts) {
                    for (String id : ids) {
                        if (account.getFundId().equals(id)) {
                            selFunds.add(account);
                        }
                    }
                }
            }
        }
        adapter.setData(fundAccounts, false);
        adapter.setSelected(selFunds);
        if (adapter.isAllSelected()) {
            selAllIcon.setImageResource(R.drawable.ic_book_edit_sel);
        } else {
            selAllIcon.setImageResource(R.drawable.ic_book_edit_nol);
        }

        // Select-all toggles both the adapter and selectedFunds. The header total is not redrawn
        // here; that happens after the popup closes and the selection is saved.
        selAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adapter.isAllSelected()) {
                    adapter.clearSelected();
                    selectedFunds.clear();
                    selAllIcon.setImageResource(R.drawable.ic_book_edit_nol);
                } else {
                    adapter.setSelected(fundAccounts);
                    selectedFunds.clear();
                    if (allFunds != null) {
                        selectedFunds.addAll(allFunds);
                    }
                    selAllIcon.setImageResource(R.drawable.ic_book_edit_sel);
                }
            }
        });

        // Each tap flips one row and updates adapter.selectedAccounts and selectedFunds in step.
        // The matching balance is null when balances are not loaded or have no such id, and then
        // only the account is added.
        fundList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ImageView selIcon = (ImageView) view.findViewById(R.id.ic_sel_fund);
                FundAccount fundAccount = adapter.getAllData().get(position);
                FundAccountMoney money = findFundById(fundAccount.getFundId());
                if (adapter.isSelected(position)) {     //取消选中
                    selIcon.setImageResource(R.drawable.ic_book_edit_nol);
                    adapter.selectedAccounts.remove(fundAccount);
                    selectedFunds.remove(money);    //取消
                } else {      //选中
                    selIcon.setImageResource(R.drawable.ic_book_edit_sel);
                    adapter.selectedAccounts.add(fundAccount);
                    if (money != null) {
                        selectedFunds.add(money);       //选中
                    }
                }

                // The select-all icon follows the adapter's state after each tap.
                if (adapter.isAllSelected()) {
                    selAllIcon.setImageResource(R.drawable.ic_book_edit_sel);
                } else {
                    selAllIcon.setImageResource(R.drawable.ic_book_edit_nol);
                }
            }
        });

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                setWindowAlpha(1.0f);
                JZApp.getDefaultUIHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        arrowView.animate().rotation(0).setDuration(50).start();
                    }
                }, 50);
                // Saving "all" instead of an id list means accounts created later are counted too,
                // because refreshSelectedFunds takes every loaded balance for "all". Otherwise ids
                // are joined in selectedAccounts order, so accounts a and c give "a,c", and an
                // empty selection gives an empty string.
                if (adapter.isAllSelected()) {
                    userExtra.setFundIds("all");
                } else {
                    StringBuilder builder = new StringBuilder();
                    for (int i = 0; i < adapter.selectedAccounts.size(); i++) {
                        builder.append(adapter.selectedAccounts.get(i).getFundId());
                        if (i != adapter.selectedAccounts.size() - 1) {
                            builder.append(",");
                        }
                    }
                    userExtra.setFundIds(builder.toString());
                }
                // The total is redrawn only when the update reports more than zero rows. On
                // failure the error is logged, and the in-memory UserExtra still holds the new
                // ids.
                RepositoryProvider.getInstance()
                        .getUserExtraService()
                        .updateUserExtra(getContext(), userExtra)
                        .compose(JZApp.workerThreadChange())
                        .subscribe(new Action1<Integer>() {
                            @Override
                            public void call(Integer integer) {
                                onUpdated(integer);
                            }

                            public void onUpdated(Integer result) {
                                if (result.intValue() > 0) {
                                    refreshTotal(selectedFunds);
                                }
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                logUpdateError(throwable);
                            }

                            public void logUpdateError(Throwable throwable) {
                                logger.error("updateUserExtra failed->", throwable);
                            }
                        });
            }
        });
    }

    /**
     * Sums the balances and formats them with two decimals, so 12.5 and 3.25 show as 15.75 and an
     * empty list shows 0.00. When hidden, the text is a fixed mask and the eye icon shows closed.
     */
    private void refreshTotal(List<FundAccountMoney> fundAccountMonies) {
        ImageView eyeIcon = (ImageView) ViewFinder.find(rootView, R.id.money_on_off);
        if (amountVisible) {
            double total = 0;
            for (FundAccountMoney accountMoney : fundAccountMonies) {
                total += accountMoney.getMoney();
            }
            leftMoneyView.setText(new DecimalFormat("0.00").format(total));
            eyeIcon.setImageResource(R.drawable.ic_eye_open);
        } else {
            eyeIcon.setImageResource(R.drawable.ic_eye_close);
            leftMoneyView.setText("******");
        }

    }

    /**
     * Result of the last check in showGuideIfFirstIn; null until that check runs.
     */
    Boolean showGuide;

    /**
     * Shows the full-screen fund guide for an unregistered user while the first-in setting is
     * true. It clears that setting right after showing the guide, so later checks read false.
     * Tapping the guide view dismisses it.
     */
    public void showGuideIfFirstIn() {
        showGuide = !JZApp.getCurrentUser().isUserRegistered() && AppUtils.getBooleanSetting(getActivity(), "mIsFirstIn_1.3");
        if (showGuide.booleanValue()) {
            final Dialog dialog = new Dialog(getActivity(), R.style.dialog_fullscreen);
            dialog.setContentView(R.layout.guide_fund);
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
            AppUtils.saveSetting(getActivity(), "mIsFirstIn_1.3", Boolean.valueOf(false));
            dialog.findViewById(R.id.fund_guide).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }
    }

    /**
     * Gaining focus is what triggers the one-time guide check.
     */
    @Override
    public void setNowHasFocus(boolean nowHasFocus) {
        super.setNowHasFocus(nowHasFocus);
        if (nowHasFocus) {
            showGuideIfFirstIn();
        }
    }
}
