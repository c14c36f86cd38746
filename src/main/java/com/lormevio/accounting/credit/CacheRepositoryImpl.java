package com.lormevio.accounting.credit;

import android.content.Context;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.Pair;
import android.text.TextUtils;

import com.lormevio.accounting.data.ChargeGroupItem;
import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.data.ChargeListItem;
import com.lormevio.accounting.data.ChargeQueryItem;
import com.lormevio.accounting.data.FundAccountMoney;
import com.lormevio.accounting.data.PeriodEntry;
import com.lormevio.accounting.data.PeriodItem;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.CreditExtra;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.repo.ReportService;
import com.lormevio.accounting.repo.RepositoryProvider;
import com.lormevio.accounting.util.Logger;

import rx.Observable;
import rx.Subscriber;

import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Report and statistics queries over the charge table.
 * <ul>
 * <li>Deleted charges (operatortype 2) never count, and neither do charges dated after today (as
 * in the balance query of repo/impl/UserChargeService).</li>
 * <li>The reports of a user or a member leave out the system bill types (istate 2: balance
 * corrections, transfers, loans, repayments); the queries of one account keep them, because they
 * move the account's money. A member's amount is its share of the charge (bk_member_charge).</li>
 * <li>A bill type with itype 0 is income, any other itype expense. An income/expense filter of 0
 * (or "0") keeps income, 1 (or "1") expense, any other value both.</li>
 * <li>Dates are compared by day, both bounds inclusive; a null bound is open. A null or empty
 * books id, bill id or excluded bill id is no filter.</li>
 * <li>order "asc" lists oldest first, any other value (or null) newest first.</li>
 * <li>Result double[] {income, expense} unless a method says otherwise.</li>
 * </ul>
 */
public class CacheRepositoryImpl implements ReportService {

    private static final String CHARGE_FROM = " from bk_user_charge uc join bk_bill_type bt on bt.id = uc.ibillid"
            + " left join bk_fund_info fi on fi.cfundid = uc.ifunsid";
    private static final String MEMBER_FROM = " from bk_member_charge mc join bk_user_charge uc on uc.ichargeid = mc.ichargeid"
            + " join bk_bill_type bt on bt.id = uc.ibillid left join bk_fund_info fi on fi.cfundid = uc.ifunsid";
    private static final String DAY = "date(uc.cbilldate)";
    private static final String MONTH = "strftime('%Y-%m', uc.cbilldate)";
    /** The statement month of a credit card charge: the month after, when the day is past the card's bill day. */
    private static final String STATEMENT = "strftime('%Y-%m', uc.cbilldate, 'start of month', case when "
            + "cast(strftime('%d', uc.cbilldate) as integer) > ? then '+1 month' else '+0 month' end)";

    private Logger logger = new Logger();

    /**
     * The from and where part of one query with its parameters in order.
     */
    private static final class Query {
        final String money;
        final StringBuilder sql = new StringBuilder();
        final List<String> args = new ArrayList<>();

        Query(boolean member) {
            money = member ? "mc.imoney" : "uc.imoney";
            sql.append(member ? MEMBER_FROM : CHARGE_FROM)
                    .append(" where uc.operatortype != 2 and date(uc.cbilldate) <= date('now', 'localtime')");
            and(member, "mc.operatortype != 2");
        }

        Query and(boolean condition, String clause, Object... values) {
            if (condition) {
                sql.append(" and ").append(clause);
                for (Object value : values) {
                    args.add(value instanceof Date ? day((Date) value) : String.valueOf(value));
                }
            }
            return this;
        }

        Query and(String clause, Object... values) {
            return and(true, clause, values);
        }

        Query range(Date begin, Date end) {
            return and(begin != null, DAY + " >= ?", begin).and(end != null, DAY + " <= ?", end);
        }

        Query type(Object type) {
            return and("0".equals(String.valueOf(type)), "bt.itype = 0").and("1".equals(String.valueOf(type)), "bt.itype != 0");
        }

        Query books(String booksId) {
            return and(!TextUtils.isEmpty(booksId), "uc.cbooksid = ?", booksId);
        }

        Query bill(String billId) {
            return and(!TextUtils.isEmpty(billId), "bt.id = ?", billId);
        }

        Query without(String billId) {
            return and(!TextUtils.isEmpty(billId), "bt.id != ?", billId);
        }

        Query month(String month) {
            return and(!TextUtils.isEmpty(month), MONTH + " = ?", month);
        }
    }

    /** Charges of a user, system bill types left out. */
    private static Query user(String userId) {
        return new Query(false).and("uc.cuserid = ?", userId).and("bt.istate != 2");
    }

    /** A member's shares of charges, system bill types left out. */
    private static Query member(String memberId) {
        return new Query(true).and("mc.cmemberid = ?", memberId).and("bt.istate != 2");
    }

    /** Every charge of one fund account. */
    private static Query account(String fundId) {
        return new Query(false).and("uc.ifunsid = ?", fundId);
    }

    private static String day(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(date);
    }

    private static String direction(String order) {
        return "asc".equalsIgnoreCase(order) ? " asc" : " desc";
    }

    private static double number(String value) {
        return TextUtils.isEmpty(value) ? 0d : Double.parseDouble(value);
    }

    private <T> Observable<T> query(final String name, final Callable<T> query) {
        return Observable.create(new Observable.OnSubscribe<T>() {
            @Override
            public void call(Subscriber<? super T> subscriber) {
                try {
                    subscriber.onNext(query.call());
                    subscriber.onCompleted();
                } catch (Exception e) {
                    logger.error(name + " failed", e);
                    subscriber.onError(e);
                }
            }
        });
    }

    private static List<String[]> raw(Context context, String sql, List<String> args) throws SQLException {
        return DBHelper.getInstance(context).getUserChargeDao()
                .queryRaw(sql, args.toArray(new String[args.size()])).getResults();
    }

    /**
     * The charges of q in order, at most limit of them (0: all). Column 13 is the group key.
     */
    private static List<String[]> chargeRows(Context context, Query q, String key, List<String> keyArgs,
                                             String order, int limit) throws SQLException {
        String direction = direction(order);
        List<String> args = new ArrayList<>(keyArgs);
        args.addAll(q.args);
        String sql = "select uc.ichargeid, " + q.money + ", date(uc.cbilldate), uc.cmemo, bt.id, bt.cname, bt.cicon, bt.ccolor,"
                + " bt.itype, fi.cfundid, fi.cacctname, uc.cbooksid, uc.thumburl, " + key + " gkey" + q.sql
                + " order by gkey" + direction + ", date(uc.cbilldate)" + direction + ", uc.cwritedate" + direction;
        if (limit > 0) {
            sql += " limit ?";
            args.add(String.valueOf(limit));
        }
        return raw(context, sql, args);
    }

    private static List<String[]> chargeRows(Context context, Query q, String order, int limit) throws SQLException {
        return chargeRows(context, q, DAY, Collections.<String>emptyList(), order, limit);
    }

    private static ChargeItemData item(String[] row) {
        return new ChargeItemData(row[0], number(row[1]), row[2], row[3], row[4], row[5], row[6], row[7],
                (int) number(row[8]), row[9], row[10], row[11], row[12]);
    }

    private static List<ChargeItemData> items(List<String[]> rows) {
        List<ChargeItemData> items = new ArrayList<>(rows.size());
        for (String[] row : rows) {
            items.add(item(row));
        }
        return items;
    }

    /**
     * Rows of chargeRows gathered by their group key, at most limit groups (0: all).
     */
    private static List<ChargeGroupItem> groups(List<String[]> rows, int limit) {
        List<ChargeGroupItem> groups = new ArrayList<>();
        List<ChargeItemData> charges = null;
        String key = null;
        double[] sums = new double[2];
        for (String[] row : rows) {
            if (charges == null || !TextUtils.equals(key, row[13])) {
                if (charges != null) {
                    groups.add(new ChargeGroupItem(key, sums[0], sums[1], charges));
                }
                if (limit > 0 && groups.size() == limit) {
                    return groups;
                }
                charges = new ArrayList<>();
                key = row[13];
                sums = new double[2];
            }
            ChargeItemData item = item(row);
            charges.add(item);
            sums[item.getBillType() == 0 ? 0 : 1] += item.getMoney();
        }
        if (charges != null) {
            groups.add(new ChargeGroupItem(key, sums[0], sums[1], charges));
        }
        return groups;
    }

    /**
     * {income, expense} of q per group key, in key order, at most limit groups (0: all).
     */
    private static Map<String, double[]> sums(Context context, Query q, String key, List<String> keyArgs,
                                              String order, int limit) throws SQLException {
        List<String> args = new ArrayList<>(keyArgs);
        args.addAll(q.args);
        String sql = "select " + key + " gkey, sum(case bt.itype when 0 then " + q.money + " else 0 end),"
                + " sum(case bt.itype when 0 then 0 else " + q.money + " end)" + q.sql
                + " group by gkey order by gkey" + direction(order);
        if (limit > 0) {
            sql += " limit ?";
            args.add(String.valueOf(limit));
        }
        Map<String, double[]> sums = new LinkedHashMap<>();
        for (String[] row : raw(context, sql, args)) {
            sums.put(row[0], new double[]{number(row[1]), number(row[2])});
        }
        return sums;
    }

    private static Map<String, double[]> sums(Context context, Query q, String key) throws SQLException {
        return sums(context, q, key, Collections.<String>emptyList(), null, 0);
    }

    private static List<ChargeListItem> listItems(Map<String, double[]> sums) {
        List<ChargeListItem> items = new ArrayList<>(sums.size());
        for (Map.Entry<String, double[]> entry : sums.entrySet()) {
            items.add(new ChargeListItem(entry.getKey(), entry.getValue()[0], entry.getValue()[1]));
        }
        return items;
    }

    /** {income, expense} of all of q. */
    private static double[] total(Context context, Query q) throws SQLException {
        double[] total = sums(context, q, "'all'").get("all");
        return total == null ? new double[2] : total;
    }

    /** Per bill type: id, name, icon, color, itype, sum, count; largest sum first. */
    private static List<String[]> categoryRows(Context context, Query q) throws SQLException {
        return raw(context, "select bt.id, bt.cname, bt.cicon, bt.ccolor, bt.itype, sum(" + q.money + "), count(1)"
                + q.sql + " group by bt.id order by sum(" + q.money + ") desc", q.args);
    }

    private static List<PeriodItem> periodItems(List<String[]> rows) {
        double total = 0;
        for (String[] row : rows) {
            total += number(row[5]);
        }
        List<PeriodItem> items = new ArrayList<>(rows.size());
        for (String[] row : rows) {
            double money = number(row[5]);
            items.add(new PeriodItem(row[0], row[1], row[2], row[3], money, total == 0 ? 0 : money / total));
        }
        return items;
    }

    /**
     * The days (or months) from begin to end: {first day, last day} each.
     */
    private static List<Date[]> slots(Date begin, Date end, boolean months) {
        List<Date[]> slots = new ArrayList<>();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(begin);
        if (months) {
            calendar.set(Calendar.DAY_OF_MONTH, 1);
        }
        String last = day(end);
        while (day(calendar.getTime()).compareTo(last) <= 0) {
            Date from = calendar.getTime();
            calendar.add(months ? Calendar.MONTH : Calendar.DAY_OF_MONTH, 1);
            Calendar to = (Calendar) calendar.clone();
            to.add(Calendar.DAY_OF_MONTH, -1);
            slots.add(new Date[]{from, to.getTime()});
        }
        return slots;
    }

    private static String key(Date date, boolean months) {
        return months ? day(date).substring(0, 7) : day(date);
    }

    /** One entry per slot; money = income + expense of the slot (the queries filter one of them). */
    private static List<PeriodEntry> entries(Map<String, double[]> sums, Date[] period, boolean months) {
        List<PeriodEntry> entries = new ArrayList<>();
        for (Date[] slot : slots(period[0], period[1], months)) {
            double[] value = sums.get(key(slot[0], months));
            entries.add(new PeriodEntry(slot[0], slot[1], value == null ? 0 : value[0] + value[1]));
        }
        return entries;
    }

    /** First and last day of a month "yyyy-MM". */
    private static Date[] monthPeriod(String month) throws ParseException {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new SimpleDateFormat("yyyy-MM", Locale.CHINA).parse(month));
        Date begin = calendar.getTime();
        calendar.add(Calendar.MONTH, 1);
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        return new Date[]{begin, calendar.getTime()};
    }

    /**
     * First and last day of the period of keyDate. periodType: 0 the day, 1 its week (Monday to
     * Sunday), 2 its month, 3 its year, 4 keyDate to dateParam (keyDate alone when null).
     */
    private static Date[] period(Calendar keyDate, int periodType, @Nullable Calendar dateParam) {
        Calendar begin = (Calendar) keyDate.clone();
        Calendar end;
        switch (periodType) {
            case 1:
                begin.add(Calendar.DAY_OF_MONTH, -((begin.get(Calendar.DAY_OF_WEEK) + 5) % 7));
                end = (Calendar) begin.clone();
                end.add(Calendar.DAY_OF_MONTH, 6);
                break;
            case 2:
                begin.set(Calendar.DAY_OF_MONTH, 1);
                end = (Calendar) begin.clone();
                end.add(Calendar.MONTH, 1);
                end.add(Calendar.DAY_OF_MONTH, -1);
                break;
            case 3:
                begin.set(Calendar.DAY_OF_YEAR, 1);
                end = (Calendar) begin.clone();
                end.add(Calendar.YEAR, 1);
                end.add(Calendar.DAY_OF_MONTH, -1);
                break;
            case 4:
                end = dateParam == null ? begin : dateParam;
                break;
            default:
                end = begin;
        }
        return new Date[]{begin.getTime(), end.getTime()};
    }

    /**
     * Names of the current user's fund accounts, in their order.
     */
    @Override
    public Observable<List<String>> getAccountNames(Context context) {
        final Context appContext = context.getApplicationContext();
        return query("getAccountNames", new Callable<List<String>>() {
            @Override
            public List<String> call() throws Exception {
                List<String> names = new ArrayList<>();
                for (String[] row : raw(appContext, "select fi.cacctname from bk_fund_info fi where fi.cuserid = ?"
                                + " and fi.operatortype != 2 and fi.cparent is not null order by fi.iorder + 0 asc",
                        Collections.singletonList(JZApp.getCurrentUser().getUserId()))) {
                    names.add(row[0]);
                }
                return names;
            }
        });
    }

    /**
     * The user's categories of income (chargeType 0) or expense (1) with their sums, in the book
     * booksId; key is a part of the category name.
     */
    @Override
    public Observable<List<ChargeQueryItem>> getUserBillsFiltered(Context context, final int chargeType, final User cuser,
                                                                  @Nullable final String booksId,
                                                                  @Nullable final Date startDate,
                                                                  @Nullable final Date endDate,
                                                                  @Nullable final String key) {
        final Context appContext = context.getApplicationContext();
        return query("getUserBillsFiltered", new Callable<List<ChargeQueryItem>>() {
            @Override
            public List<ChargeQueryItem> call() throws Exception {
                return queryItems(categoryRows(appContext, user(cuser.getUserId()).type(chargeType).books(booksId)
                        .range(startDate, endDate).and(!TextUtils.isEmpty(key), "bt.cname like ?", "%" + key + "%")));
            }
        });
    }

    private static List<ChargeQueryItem> queryItems(List<String[]> rows) {
        List<ChargeQueryItem> items = new ArrayList<>(rows.size());
        for (String[] row : rows) {
            items.add(new ChargeQueryItem(row[0], row[1], row[2], row[3], (int) number(row[4]), number(row[5]),
                    (int) number(row[6])));
        }
        return items;
    }

    /**
     * Search of the current user's charges: key is found in the category name or the memo. The
     * hits come per category with their sums; excludedTypeId is a bill type left out.
     */
    @Override
    public Observable<List<ChargeQueryItem>> getBillsByKey(Context context, final int chargeType, final String key,
                                                           @Nullable final Date startDate, @Nullable final Date endDate,
                                                           @Nullable final String excludedTypeId) {
        final Context appContext = context.getApplicationContext();
        return query("getBillsByKey", new Callable<List<ChargeQueryItem>>() {
            @Override
            public List<ChargeQueryItem> call() throws Exception {
                return queryItems(categoryRows(appContext, user(JZApp.getCurrentUser().getUserId()).type(chargeType)
                        .range(startDate, endDate).without(excludedTypeId)
                        .and(!TextUtils.isEmpty(key), "(bt.cname like ? or uc.cmemo like ?)", "%" + key + "%", "%" + key + "%")));
            }
        });
    }

    /**
     * The credit card's statements, newest first: key = statement month "yyyy-MM" (a charge after
     * the bill day belongs to the next month's statement); excludeId is a bill type left out.
     */
    @Override
    public Observable<List<ChargeListItem>> getCreditExtraItems(Context context, final CreditExtra acc,
                                                                @Nullable final String excludeId) {
        final Context appContext = context.getApplicationContext();
        return query("getCreditExtraItems", new Callable<List<ChargeListItem>>() {
            @Override
            public List<ChargeListItem> call() throws Exception {
                return listItems(sums(appContext, account(acc.getCreditId()).without(excludeId), STATEMENT,
                        Collections.singletonList(String.valueOf(acc.getBillDate())), null, 0));
            }
        });
    }

    /**
     * The statements of getCreditExtraItems with their charges, in the given order.
     */
    @Override
    public Observable<List<ChargeGroupItem>> getCreditExtraCharges(Context context, final CreditExtra acc,
                                                                   final String order, @Nullable final String excludeId) {
        final Context appContext = context.getApplicationContext();
        return query("getCreditExtraCharges", new Callable<List<ChargeGroupItem>>() {
            @Override
            public List<ChargeGroupItem> call() throws Exception {
                return groups(chargeRows(appContext, account(acc.getCreditId()).without(excludeId), STATEMENT,
                        Collections.singletonList(String.valueOf(acc.getBillDate())), order, 0), 0);
            }
        });
    }

    /**
     * The account's months, newest first: key = "yyyy-MM"; excludeId is a bill type left out.
     */
    @Override
    public Observable<List<ChargeListItem>> getFundAccountItems(Context context, final FundAccount fundAccount,
                                                                @Nullable final String excludeId) {
        final Context appContext = context.getApplicationContext();
        return query("getFundAccountItems", new Callable<List<ChargeListItem>>() {
            @Override
            public List<ChargeListItem> call() throws Exception {
                return listItems(sums(appContext, account(fundAccount.getFundId()).without(excludeId), MONTH,
                        Collections.<String>emptyList(), null, 0));
            }
        });
    }

    /**
     * The months of getFundAccountItems with their charges, in the given order.
     */
    @Override
    public Observable<List<ChargeGroupItem>> getFundAccountCharges(Context context, final FundAccount fundAccount,
                                                                   final String order, @Nullable final String excludeId) {
        final Context appContext = context.getApplicationContext();
        return query("getFundAccountCharges", new Callable<List<ChargeGroupItem>>() {
            @Override
            public List<ChargeGroupItem> call() throws Exception {
                return groups(chargeRows(appContext, account(fundAccount.getFundId()).without(excludeId), MONTH,
                        Collections.<String>emptyList(), order, 0), 0);
            }
        });
    }

    /**
     * The balance of every account of the user: the same query as UserChargeService's.
     */
    @Override
    public Observable<List<FundAccountMoney>> getUserFundAccountMoneys(Context context, User user) {
        return RepositoryProvider.getInstance().getUserChargeService().getUserFundAccountMoneys(context, user);
    }

    /**
     * Distinct names of the other party of the user's loans: type is the loan's itype (0 lent, 1
     * borrowed), endState its iend (0 open, 1 settled, other both); excludeId a loan left out.
     * Most recently written first.
     */
    @Override
    public Observable<List<String>> getLenderNames(Context context, final User cuser, final int type, final int endState,
                                                 @Nullable final String excludeId) {
        final Context appContext = context.getApplicationContext();
        return query("getLenderNames", new Callable<List<String>>() {
            @Override
            public List<String> call() throws Exception {
                List<String> args = new ArrayList<>(Arrays.asList(cuser.getUserId(), String.valueOf(type)));
                String sql = "select lo.lender from bk_loan lo where lo.cuserid = ? and lo.operatortype != 2 and lo.itype = ?";
                if (endState == 0 || endState == 1) {
                    sql += " and lo.iend = ?";
                    args.add(String.valueOf(endState));
                }
                if (!TextUtils.isEmpty(excludeId)) {
                    sql += " and lo.loanid != ?";
                    args.add(excludeId);
                }
                List<String> names = new ArrayList<>();
                for (String[] row : raw(appContext, sql + " group by lo.lender order by max(lo.cwritedate) desc", args)) {
                    names.add(row[0]);
                }
                return names;
            }
        });
    }

    /**
     * Budget progress: the user's expense in the book between the dates, of one bill type or of
     * all when billType is "all" (a budget's cbilltype).
     */
    @Override
    public Observable<Double> getBooksTypeTotal(Context context, final User cuser, final BooksType booksType,
                                                final Date startDate, final Date endDate, final String billType) {
        final Context appContext = context.getApplicationContext();
        return query("getBooksTypeTotal", new Callable<Double>() {
            @Override
            public Double call() throws Exception {
                return total(appContext, user(cuser.getUserId()).books(booksType.getBooksId()).type(1)
                        .range(startDate, endDate).bill("all".equals(billType) ? null : billType))[1];
            }
        });
    }

    /**
     * Result: {income of today, expense of today, income of the month, expense of the month}; the
     * month "yyyy-MM" is today's when null.
     */
    @Override
    public Observable<double[]> getDailyTotals(Context context, final User user, @Nullable final String month,
                                               final Date today) {
        final Context appContext = context.getApplicationContext();
        return query("getDailyTotals", new Callable<double[]>() {
            @Override
            public double[] call() throws Exception {
                double[] day = total(appContext, user(user.getUserId()).range(today, today));
                double[] all = total(appContext, user(user.getUserId()).month(month == null ? key(today, true) : month));
                return new double[]{day[0], day[1], all[0], all[1]};
            }
        });
    }

    /**
     * The charges of the month "yyyy-MM", or when month is null of the day dateBegin (today when
     * null), newest first; the current user's when user is null. chargeType: income/expense.
     */
    @Override
    public Observable<List<ChargeItemData>> getChargeItemsByDay(Context context, @Nullable final User user,
                                                               @Nullable final Date dateBegin, final int chargeType,
                                                               @Nullable final String month) {
        final Context appContext = context.getApplicationContext();
        return query("getChargeItemsByDay", new Callable<List<ChargeItemData>>() {
            @Override
            public List<ChargeItemData> call() throws Exception {
                Query q = user((user == null ? JZApp.getCurrentUser() : user).getUserId()).type(chargeType);
                Date day = dateBegin == null ? new Date() : dateBegin;
                return items(chargeRows(appContext, month == null ? q.range(day, day) : q.month(month), null, 0));
            }
        });
    }

    /**
     * Result: two slots per day of the month "yyyy-MM" (dateBegin's month when null): [2i] income
     * and [2i+1] expense of day i+1, counting charges from dateBegin on.
     */
    @Override
    public Observable<double[]> getDailyAmounts(Context context, @NonNull final User cuser, final Date dateBegin,
                                                @Nullable final String month) {
        final Context appContext = context.getApplicationContext();
        return query("getDailyAmounts", new Callable<double[]>() {
            @Override
            public double[] call() throws Exception {
                String m = month == null ? key(dateBegin, true) : month;
                Map<String, double[]> sums = sums(appContext, user(cuser.getUserId()).month(m).range(dateBegin, null), DAY);
                List<Date[]> days = slots(monthPeriod(m)[0], monthPeriod(m)[1], false);
                double[] amounts = new double[days.size() * 2];
                for (int i = 0; i < days.size(); i++) {
                    double[] value = sums.get(key(days.get(i)[0], false));
                    if (value != null) {
                        amounts[2 * i] = value[0];
                        amounts[2 * i + 1] = value[1];
                    }
                }
                return amounts;
            }
        });
    }

    /**
     * Result: one slot per day of the month "yyyy-MM" ([i] = day i+1), or when month is null one
     * per month of dateBegin's year ([i] = month i+1), holding the income (dataType 0) or expense
     * (dataType 1) counted from dateBegin on.
     */
    @Override
    public Observable<double[]> getAmountsByPeriod(Context context, final User cuser, final Date dateBegin,
                                                   final String month, final int dataType) {
        final Context appContext = context.getApplicationContext();
        return query("getAmountsByPeriod", new Callable<double[]>() {
            @Override
            public double[] call() throws Exception {
                boolean months = month == null;
                Calendar year = Calendar.getInstance();
                year.setTime(dateBegin);
                Date[] period = months ? period(year, 3, null) : monthPeriod(month);
                Query q = user(cuser.getUserId()).type(dataType).range(period[0], period[1]).range(dateBegin, null);
                List<PeriodEntry> entries = entries(sums(appContext, q, months ? MONTH : DAY), period, months);
                double[] amounts = new double[entries.size()];
                for (int i = 0; i < amounts.length; i++) {
                    amounts[i] = entries.get(i).getMoney();
                }
                return amounts;
            }
        });
    }

    /**
     * The user's expense of the month "yyyy-MM", or when month is null between the dates.
     */
    @Override
    public Observable<Double> getTotalAmount(Context context, final User cuser, final Date dateBegin, final Date dateEnd,
                                             final String month) {
        final Context appContext = context.getApplicationContext();
        return query("getTotalAmount", new Callable<Double>() {
            @Override
            public Double call() throws Exception {
                Query q = user(cuser.getUserId()).type(1);
                return total(appContext, month == null ? q.range(dateBegin, dateEnd) : q.month(month))[1];
            }
        });
    }

    /**
     * One entry per day of the month "yyyy-MM", or when month is null of dateBegin to dateEnd,
     * with the income (type "0") or expense (type "1") of the day.
     */
    @Override
    public Observable<List<PeriodEntry>> getRangeEntries(Context context, final User cuser, final Date dateBegin,
                                                         final Date dateEnd, final String month, final String type) {
        final Context appContext = context.getApplicationContext();
        return query("getRangeEntries", new Callable<List<PeriodEntry>>() {
            @Override
            public List<PeriodEntry> call() throws Exception {
                Date[] period = month == null ? new Date[]{dateBegin, dateEnd} : monthPeriod(month);
                return entries(sums(appContext, user(cuser.getUserId()).type(type).range(period[0], period[1]), DAY),
                        period, false);
            }
        });
    }

    /**
     * The current user's income (chargeType 0) or expense (1) in the book booksId per day
     * (userFlag 0, key "yyyy-MM-dd") or per month (other userFlag, key "yyyy-MM").
     */
    @Override
    public Observable<List<ChargeListItem>> getBookItems(Context context, final String booksId, final int chargeType,
                                                                @Nullable final String order,
                                                                @Nullable final Date dateBegin,
                                                                @Nullable final Date dateEnd, final int userFlag) {
        final Context appContext = context.getApplicationContext();
        return query("getBookItems", new Callable<List<ChargeListItem>>() {
            @Override
            public List<ChargeListItem> call() throws Exception {
                return listItems(sums(appContext, user(JZApp.getCurrentUser().getUserId()).books(booksId).type(chargeType)
                                .range(dateBegin, dateEnd), userFlag == 0 ? DAY : MONTH,
                        Collections.<String>emptyList(), order, 0));
            }
        });
    }

    /**
     * The shares of the member memberId in the user's charges per day (userFlag 0, key
     * "yyyy-MM-dd") or per month (other userFlag, key "yyyy-MM").
     */
    @Override
    public Observable<List<ChargeListItem>> getMemberItems(Context context, String memberId, User user, int userFlag,
                                                               @Nullable String order, @Nullable Date dateBegin,
                                                               @Nullable Date dateEnd) {
        return getMemberItemsPaged(context, memberId, user, userFlag, order, dateBegin, dateEnd, 0);
    }

    /**
     * getMemberItems, at most limit rows.
     */
    @Override
    public Observable<List<ChargeListItem>> getMemberItemsPaged(Context context, final String memberId,
                                                                    final User user, final int userFlag,
                                                                    @Nullable final String order,
                                                                    @Nullable final Date dateBegin,
                                                                    @Nullable final Date dateEnd, final int limit) {
        final Context appContext = context.getApplicationContext();
        return query("getMemberItemsPaged", new Callable<List<ChargeListItem>>() {
            @Override
            public List<ChargeListItem> call() throws Exception {
                return listItems(sums(appContext, member(memberId).and("uc.cuserid = ?", user.getUserId())
                                .range(dateBegin, dateEnd), userFlag == 0 ? DAY : MONTH,
                        Collections.<String>emptyList(), order, limit));
            }
        });
    }

    /**
     * The member's (memberId) shares of the user's charges of one bill type (billId) per day,
     * with the charges.
     */
    @Override
    public Observable<List<ChargeGroupItem>> getMemberBillCharges(Context context, String memberId, User user,
                                                                  String billId, @Nullable String order,
                                                                  @Nullable Date dateBegin, @Nullable Date dateEnd) {
        return getMemberBillChargesPaged(context, memberId, user, billId, order, dateBegin, dateEnd, 0);
    }

    /**
     * getMemberBillCharges, at most limit days.
     */
    @Override
    public Observable<List<ChargeGroupItem>> getMemberBillChargesPaged(Context context, final String memberId,
                                                                       final User user, final String billId,
                                                                       @Nullable final String order,
                                                                       @Nullable final Date dateBegin,
                                                                       @Nullable final Date dateEnd, final int limit) {
        final Context appContext = context.getApplicationContext();
        return query("getMemberBillChargesPaged", new Callable<List<ChargeGroupItem>>() {
            @Override
            public List<ChargeGroupItem> call() throws Exception {
                return groups(chargeRows(appContext, member(memberId).and("uc.cuserid = ?", user.getUserId())
                        .bill(billId).range(dateBegin, dateEnd), order, 0), limit);
            }
        });
    }

    /**
     * Result: {income, expense} of the member's (memberId) shares, in the book booksId (all books
     * when null).
     */
    @Override
    public Observable<double[]> getMemberAmounts(Context context, final String memberId, @Nullable final String booksId) {
        final Context appContext = context.getApplicationContext();
        return query("getMemberAmounts", new Callable<double[]>() {
            @Override
            public double[] call() throws Exception {
                return total(appContext, member(memberId).books(booksId));
            }
        });
    }

    /**
     * The member's (memberId) shares of the user's (userId) charges of bill type billId (all when
     * empty) and income (chargeType 0) or expense (1), per month ("yyyy-MM"), newest first.
     */
    @Override
    public Observable<List<ChargeListItem>> getMemberBillItems(Context context, final String memberId, final String billId,
                                                              final int chargeType, final String userId,
                                                              @Nullable final Date dateBegin,
                                                              @Nullable final Date dateEnd) {
        final Context appContext = context.getApplicationContext();
        return query("getMemberBillItems", new Callable<List<ChargeListItem>>() {
            @Override
            public List<ChargeListItem> call() throws Exception {
                return listItems(sums(appContext, member(memberId).and("uc.cuserid = ?", userId).bill(billId).type(chargeType)
                        .range(dateBegin, dateEnd), MONTH, Collections.<String>emptyList(), null, 0));
            }
        });
    }

    /**
     * getMemberBillItems for both income and expense, over all dates.
     */
    @Override
    public Observable<List<ChargeListItem>> getAllMemberBillItems(Context context, String memberId, String billId,
                                                                  String userId) {
        return getMemberBillItems(context, memberId, billId, -1, userId, null, null);
    }

    /**
     * The user's (userId) charges of bill type billId in book booksId (each: all when empty) in
     * the month ("yyyy-MM"), per day, newest first.
     */
    @Override
    public Observable<List<ChargeGroupItem>> getMonthBillCharges(Context context, final String userId, final String billId,
                                                                final String booksId, final String month) {
        final Context appContext = context.getApplicationContext();
        return query("getMonthBillCharges", new Callable<List<ChargeGroupItem>>() {
            @Override
            public List<ChargeGroupItem> call() throws Exception {
                return groups(chargeRows(appContext, user(userId).bill(billId).books(booksId).month(month), null, 0), 0);
            }
        });
    }

    /**
     * The user's (userId) charges of bill type billId, book booksId (each: all when empty) and
     * income/expense chargeType ("0"/"1").
     */
    @Override
    public Observable<List<ChargeItemData>> getChargeItemsFiltered(Context context, final String userId, final String billId,
                                                                  final String booksId, final String chargeType,
                                                                  @Nullable final String order,
                                                                  @Nullable final Date dateBegin,
                                                                  @Nullable final Date dateEnd) {
        final Context appContext = context.getApplicationContext();
        return query("getChargeItemsFiltered", new Callable<List<ChargeItemData>>() {
            @Override
            public List<ChargeItemData> call() throws Exception {
                return items(chargeRows(appContext, user(userId).bill(billId).books(booksId).type(chargeType)
                        .range(dateBegin, dateEnd), order, 0));
            }
        });
    }

    /**
     * The user's (userId) charges of bill type billId and book booksId (each: all when empty) per
     * day, with the charges.
     */
    @Override
    public Observable<List<ChargeGroupItem>> getCharges(Context context, final String userId, final String billId,
                                                       final String booksId, @Nullable final String order,
                                                       @Nullable final Date dateBegin, @Nullable final Date dateEnd) {
        final Context appContext = context.getApplicationContext();
        return query("getCharges", new Callable<List<ChargeGroupItem>>() {
            @Override
            public List<ChargeGroupItem> call() throws Exception {
                return groups(chargeRows(appContext, user(userId).bill(billId).books(booksId).range(dateBegin, dateEnd),
                        order, 0), 0);
            }
        });
    }

    /**
     * The charges of getCharges, at most limit of them.
     */
    @Override
    public Observable<List<ChargeItemData>> getChargeItemsPaged(Context context, final String userId, final String billId,
                                                               final String booksId, @Nullable final String order,
                                                               @Nullable final Date dateBegin,
                                                               @Nullable final Date dateEnd, final int limit) {
        final Context appContext = context.getApplicationContext();
        return query("getChargeItemsPaged", new Callable<List<ChargeItemData>>() {
            @Override
            public List<ChargeItemData> call() throws Exception {
                return items(chargeRows(appContext, user(userId).bill(billId).books(booksId).range(dateBegin, dateEnd),
                        order, limit));
            }
        });
    }

    /**
     * The days of getCharges, newest first, at most limit days.
     */
    @Override
    public Observable<List<ChargeGroupItem>> getChargesPagedByDate(Context context, final String userId, final String billId,
                                                                  final String booksId, @Nullable final Date dateBegin,
                                                                  @Nullable final Date dateEnd, final int limit) {
        final Context appContext = context.getApplicationContext();
        return query("getChargesPagedByDate", new Callable<List<ChargeGroupItem>>() {
            @Override
            public List<ChargeGroupItem> call() throws Exception {
                return groups(chargeRows(appContext, user(userId).bill(billId).books(booksId).range(dateBegin, dateEnd),
                        null, 0), limit);
            }
        });
    }

    /**
     * The user's (userId) charges in the book booksId (all when null) of income/expense chargeType
     * ("0"/"1"), newest first. Each filter is a bill id with true to keep only the bill types
     * marked true, or false to leave that bill type out.
     */
    @Override
    public Observable<List<ChargeItemData>> getChargeItemsByPairs(Context context, final String userId,
                                                                 @Nullable final String booksId, final String chargeType,
                                                                 final List<Pair<String, Boolean>> filters) {
        final Context appContext = context.getApplicationContext();
        return query("getChargeItemsByPairs", new Callable<List<ChargeItemData>>() {
            @Override
            public List<ChargeItemData> call() throws Exception {
                List<String> kept = new ArrayList<>();
                List<String> left = new ArrayList<>();
                for (Pair<String, Boolean> filter : filters) {
                    (Boolean.TRUE.equals(filter.second) ? kept : left).add(filter.first);
                }
                Query q = user(userId).books(booksId).type(chargeType)
                        .and(!kept.isEmpty(), "bt.id in (" + marks(kept.size()) + ")", kept.toArray())
                        .and(!left.isEmpty(), "bt.id not in (" + marks(left.size()) + ")", left.toArray());
                return items(chargeRows(appContext, q, null, 0));
            }
        });
    }

    private static String marks(int count) {
        StringBuilder marks = new StringBuilder("?");
        for (int i = 1; i < count; i++) {
            marks.append(", ?");
        }
        return marks.toString();
    }

    /**
     * Result: {income, expense} of one fund account (fundId) between the dates; every
     * charge of the account counts, transfers included.
     */
    @Override
    public Observable<double[]> getPeriodAmounts(Context context, final String fundId, final Date dateBegin,
                                                 final Date dateEnd) {
        final Context appContext = context.getApplicationContext();
        return query("getPeriodAmounts", new Callable<double[]>() {
            @Override
            public double[] call() throws Exception {
                return total(appContext, account(fundId).range(dateBegin, dateEnd));
            }
        });
    }

    /**
     * The current user's income (chargeType 0) or expense (1) in the book booksId over the period of
     * keyDate (see period), one entry per day, or per month for a year (periodType 3).
     */
    @Override
    public Observable<List<PeriodEntry>> getCalendarEntries(Context context, final Calendar keyDate,
                                                            @IntRange(from = 0L, to = 4L) final int periodType,
                                                            final int chargeType, @NonNull final String booksId,
                                                            @Nullable final Calendar dateParam) {
        final Context appContext = context.getApplicationContext();
        return query("getCalendarEntries", new Callable<List<PeriodEntry>>() {
            @Override
            public List<PeriodEntry> call() throws Exception {
                Date[] period = period(keyDate, periodType, dateParam);
                Query q = user(JZApp.getCurrentUser().getUserId()).books(booksId).type(chargeType).range(period[0], period[1]);
                return entries(sums(appContext, q, periodType == 3 ? MONTH : DAY), period, periodType == 3);
            }
        });
    }

    /**
     * The user's income (chargeType 0) or expense (1) per bill type over the period of keyDate, in
     * the book booksId (all when null), largest first.
     */
    @Override
    public Observable<List<PeriodItem>> getCalendarUserItems(Context context, final Calendar keyDate,
                                                             @IntRange(from = 0L, to = 4L) final int periodType,
                                                             final User user, final int chargeType,
                                                             @Nullable final String booksId,
                                                             @Nullable final Calendar dateParam) {
        final Context appContext = context.getApplicationContext();
        return query("getCalendarUserItems", new Callable<List<PeriodItem>>() {
            @Override
            public List<PeriodItem> call() throws Exception {
                Date[] period = period(keyDate, periodType, dateParam);
                return periodItems(categoryRows(appContext, user(user.getUserId()).books(booksId).type(chargeType)
                        .range(period[0], period[1])));
            }
        });
    }

    /**
     * Result: {income, expense} of the user over the period of keyDate, in the book booksId (all
     * when null).
     */
    @Override
    public Observable<double[]> getCalendarUserAmounts(Context context, final Calendar keyDate,
                                                       @IntRange(from = 0L, to = 4L) final int periodType,
                                                       final User user, @Nullable final String booksId,
                                                       @Nullable final Calendar dateParam) {
        final Context appContext = context.getApplicationContext();
        return query("getCalendarUserAmounts", new Callable<double[]>() {
            @Override
            public double[] call() throws Exception {
                Date[] period = period(keyDate, periodType, dateParam);
                return total(appContext, user(user.getUserId()).books(booksId).range(period[0], period[1]));
            }
        });
    }

    /**
     * getCalendarEntries for the shares of a member (memberId), in the book booksId (all when
     * null).
     */
    @Override
    public Observable<List<PeriodEntry>> getCalendarMemberEntries(Context context, final Calendar keyDate,
                                                                  @IntRange(from = 0L, to = 4L) final int periodType,
                                                                  final String memberId, final int chargeType,
                                                                  @Nullable final String booksId,
                                                                  @Nullable final Calendar dateParam) {
        final Context appContext = context.getApplicationContext();
        return query("getCalendarMemberEntries", new Callable<List<PeriodEntry>>() {
            @Override
            public List<PeriodEntry> call() throws Exception {
                Date[] period = period(keyDate, periodType, dateParam);
                Query q = member(memberId).books(booksId).type(chargeType).range(period[0], period[1]);
                return entries(sums(appContext, q, periodType == 3 ? MONTH : DAY), period, periodType == 3);
            }
        });
    }

    /**
     * Result: {income, expense} of the member's (memberId) shares over the period of
     * keyDate.
     */
    @Override
    public Observable<double[]> getCalendarMemberAmounts(Context context, final Calendar keyDate,
                                                         @IntRange(from = 0L, to = 4L) final int periodType,
                                                         @NonNull final String memberId,
                                                         @Nullable final Calendar dateParam) {
        final Context appContext = context.getApplicationContext();
        return query("getCalendarMemberAmounts", new Callable<double[]>() {
            @Override
            public double[] call() throws Exception {
                Date[] period = period(keyDate, periodType, dateParam);
                return total(appContext, member(memberId).range(period[0], period[1]));
            }
        });
    }

    /**
     * getCalendarUserItems for the shares of a member (memberId) in the book booksId.
     */
    @Override
    public Observable<List<PeriodItem>> getCalendarMemberItems(Context context, final Calendar keyDate,
                                                              final String memberId,
                                                              @IntRange(from = 0L, to = 4L) final int periodType,
                                                              final int chargeType, @NonNull final String booksId,
                                                              @Nullable final Calendar dateParam) {
        final Context appContext = context.getApplicationContext();
        return query("getCalendarMemberItems", new Callable<List<PeriodItem>>() {
            @Override
            public List<PeriodItem> call() throws Exception {
                Date[] period = period(keyDate, periodType, dateParam);
                return periodItems(categoryRows(appContext, member(memberId).books(booksId).type(chargeType)
                        .range(period[0], period[1])));
            }
        });
    }

    /**
     * The credit card's charges in the given order; excludeId is a bill type left out.
     */
    @Override
    public Observable<List<ChargeItemData>> listCreditExtraChargeItems(Context context, final CreditExtra acc,
                                                                      final String order,
                                                                      @Nullable final String excludeId) {
        final Context appContext = context.getApplicationContext();
        return query("listCreditExtraChargeItems", new Callable<List<ChargeItemData>>() {
            @Override
            public List<ChargeItemData> call() throws Exception {
                return items(chargeRows(appContext, account(acc.getCreditId()).without(excludeId), order, 0));
            }
        });
    }

    /**
     * The fund account's charges in the given order; excludeId is a bill type left out.
     */
    @Override
    public Observable<List<ChargeItemData>> listFundAccountChargeItems(Context context, final FundAccount fundAccount,
                                                                      final String order,
                                                                      @Nullable final String excludeId) {
        final Context appContext = context.getApplicationContext();
        return query("listFundAccountChargeItems", new Callable<List<ChargeItemData>>() {
            @Override
            public List<ChargeItemData> call() throws Exception {
                return items(chargeRows(appContext, account(fundAccount.getFundId()).without(excludeId), order, 0));
            }
        });
    }

    /**
     * The user's charges on the date, newest first; excludeId is a bill type left out.
     */
    @Override
    public Observable<List<ChargeItemData>> listChargeItemsOnDate(Context context, @NonNull final User user,
                                                                 final Date date, @Nullable final String excludeId) {
        final Context appContext = context.getApplicationContext();
        return query("listChargeItemsOnDate", new Callable<List<ChargeItemData>>() {
            @Override
            public List<ChargeItemData> call() throws Exception {
                return items(chargeRows(appContext, user(user.getUserId()).range(date, date).without(excludeId), null, 0));
            }
        });
    }

    /**
     * The charges of getMemberBillCharges, as a list.
     */
    @Override
    public Observable<List<ChargeItemData>> listMemberBillChargeItems(Context context, String memberId, User user,
                                                               String billId, @Nullable String order,
                                                               @Nullable Date dateBegin, @Nullable Date dateEnd) {
        return listMemberBillChargeItemsPaged(context, memberId, user, billId, order, dateBegin, dateEnd, 0);
    }

    /**
     * listMemberBillChargeItems, at most limit charges.
     */
    @Override
    public Observable<List<ChargeItemData>> listMemberBillChargeItemsPaged(Context context, final String memberId,
                                                                    final User user, final String billId,
                                                                    @Nullable final String order,
                                                                    @Nullable final Date dateBegin,
                                                                    @Nullable final Date dateEnd, final int limit) {
        final Context appContext = context.getApplicationContext();
        return query("listMemberBillChargeItemsPaged", new Callable<List<ChargeItemData>>() {
            @Override
            public List<ChargeItemData> call() throws Exception {
                return items(chargeRows(appContext, member(memberId).and("uc.cuserid = ?", user.getUserId())
                        .bill(billId).range(dateBegin, dateEnd), order, limit));
            }
        });
    }

    /**
     * getChargeItemsFiltered over all dates, newest first.
     */
    @Override
    public Observable<List<ChargeItemData>> listChargeItemsByKeys(Context context, String userId, String billId,
                                                                 String booksId, String chargeType) {
        return getChargeItemsFiltered(context, userId, billId, booksId, chargeType, null, null, null);
    }
}
