/*
 * Declares the queries the reports draw on. They cover charges, bills, fund and credit accounts,
 * members and calendar periods. Each takes an Android Context first and hands back an RxJava 1
 * Observable rather than a direct value. Results are lists of ChargeQueryItem, ChargeListItem,
 * ChargeGroupItem, ChargeItemData, PeriodEntry or PeriodItem, single Double totals, or double[]
 * arrays whose slots the implementation sets. Many queries come in families that share a leading
 * parameter list. A Paged form appends an int limit, and a list… form returns flat ChargeItemData
 * where its sibling returns grouped items. @Nullable marks the filters that may be omitted;
 * unannotated parameters carry no such promise.
 */
package com.lormevio.accounting.repo;

import android.content.Context;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lormevio.accounting.data.ChargeGroupItem;
import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.data.ChargeListItem;
import com.lormevio.accounting.data.ChargeQueryItem;
import com.lormevio.accounting.data.FundAccountMoney;
import com.lormevio.accounting.data.PeriodEntry;
import com.lormevio.accounting.data.PeriodItem;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.CreditExtra;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.User;

import rx.Observable;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Every method here returns an Observable and none declares a checked exception, so failures can
 * only reach a caller through the Observable the implementation returns.
 */
public interface ReportService {
    /**
     * Takes only the Context, with no User, books or member filter, unlike the queries below.
     */
    Observable<List<String>> getAccountNames(Context context);

    /**
     * booksId, the two date bounds and key may be null, but cuser is not annotated, so callers
     * must supply it.
     */
    Observable<List<ChargeQueryItem>> getUserBillsFiltered(Context context,
                                                 int chargeType,
                                                 User cuser,
                                                 @Nullable String booksId,
                                                 @Nullable Date startDate,
                                                 @Nullable Date endDate,
                                                 @Nullable String key);

    Observable<List<ChargeQueryItem>> getBillsByKey(Context context,
                                         int chargeType,
                                         String key,
                                         @Nullable Date startDate,
                                         @Nullable Date endDate,
                                         @Nullable String excludedTypeId);

    /**
     * Pairs with getCreditExtraCharges. Both take the CreditExtra and a nullable excludeId, but
     * this one has no order argument and returns flat ChargeListItem rows rather than
     * ChargeGroupItem groups.
     */
    Observable<List<ChargeListItem>> getCreditExtraItems(Context context,
                                                   CreditExtra acc,
                                                   @Nullable String excludeId);

    /**
     * order is unannotated, unlike excludeId. listCreditExtraChargeItems takes these same four
     * arguments in the same order and returns ChargeItemData instead.
     */
    Observable<List<ChargeGroupItem>> getCreditExtraCharges(Context context,
                                                    CreditExtra acc,
                                                    String order,
                                                    @Nullable String excludeId);

    /**
     * Mirror of getCreditExtraItems for a FundAccount: the argument lists match position for
     * position, with the account type swapped.
     */
    Observable<List<ChargeListItem>> getFundAccountItems(Context context,
                                                  FundAccount fundAccount,
                                                  @Nullable String excludeId);

    /**
     * Mirror of getCreditExtraCharges for a FundAccount. listFundAccountChargeItems is its
     * ChargeItemData counterpart with identical arguments.
     */
    Observable<List<ChargeGroupItem>> getFundAccountCharges(Context context,
                                                      FundAccount fundAccount,
                                                      String order,
                                                      @Nullable String excludeId);

    /**
     * Same name and signature as UserChargeService.getUserFundAccountMoneys. A class implementing
     * both interfaces fulfils both with a single method.
     */
    Observable<List<FundAccountMoney>> getUserFundAccountMoneys(Context context, User user);

    /**
     * type and endState are plain ints with no range annotation; only excludeId is marked
     * nullable.
     */
    Observable<List<String>> getLenderNames(Context context,
                                                User cuser,
                                                int type,
                                                int endState,
                                                @Nullable String excludeId);

    /**
     * None of the six parameters is annotated, so neither date nor billType is promised to accept
     * null. The result is one Double, not a list.
     */
    Observable<Double> getBooksTypeTotal(Context context,
                                                 User cuser,
                                                 BooksType booksType,
                                                 Date startDate,
                                                 Date endDate,
                                                 String billType);


    /**
     * Returns a double[] whose length and slot meanings come only from the implementation. month
     * may be null; today is unannotated.
     */
    Observable<double[]> getDailyTotals(Context context,
                                                              User user,
                                                              @Nullable String month,
                                                              Date today);

    Observable<List<ChargeItemData>> getChargeItemsByDay(Context context,
                                                       @Nullable User user,
                                                       @Nullable Date dateBegin,
                                                       int chargeType,
                                                       @Nullable String month);

    Observable<double[]> getDailyAmounts(Context context, @NonNull User cuser, Date dateBegin, @Nullable String month);

    Observable<double[]> getAmountsByPeriod(Context context, User cuser, Date dateBegin, String month, int dataType);

    /**
     * Takes both a begin and an end date plus month, and folds the result to a single Double
     * rather than an array.
     */
    Observable<Double> getTotalAmount(Context context, User cuser, Date dateBegin, Date dateEnd, String month);

    /**
     * final on interface parameters binds nothing; an implementation may declare them either way.
     * type is a String, while getBookItems and getCalendarEntries take their charge type as an
     * int.
     */
    Observable<List<PeriodEntry>> getRangeEntries(
            Context context,
            final User cuser,
            final Date dateBegin,
            final Date dateEnd,
            final String month,
            final String type);

    /**
     * chargeType and userFlag are plain ints with no range annotation. order and both dates may be
     * null.
     */
    Observable<List<ChargeListItem>> getBookItems(Context context,
                                              String booksId,
                                              int chargeType,
                                              @Nullable String order,
                                              @Nullable Date dateBegin,
                                              @Nullable Date dateEnd,
                                              int userFlag
                                              );

    /**
     * userFlag sits between user and order here, whereas getBookItems puts it last, so the two
     * cannot share a call pattern.
     */
    Observable<List<ChargeListItem>> getMemberItems(Context context,
                                                   String memberId,
                                                   User user,
                                                   int userFlag,
                                                   @Nullable String order,
                                                   @Nullable Date dateBegin,
                                                   @Nullable Date dateEnd
                                                   );

    /**
     * Same parameters, in the same order, as getMemberItems plus a trailing limit. Keep the
     * two lists aligned so callers can switch between them.
     */
    Observable<List<ChargeListItem>> getMemberItemsPaged(Context context,
                                                               String memberId,
                                                               User user,
                                                               int userFlag,
                                                               @Nullable String order,
                                                               @Nullable Date dateBegin,
                                                               @Nullable Date dateEnd,
                                                               int limit
                                                               );

    /**
     * billId takes the slot that userFlag holds in getMemberItems, and the result is grouped.
     * listMemberBillChargeItems takes the same seven arguments and returns ChargeItemData.
     */
    Observable<List<ChargeGroupItem>> getMemberBillCharges(Context context,
                                                      String memberId,
                                                      User user,
                                                      String billId,
                                                      @Nullable String order,
                                                      @Nullable Date dateBegin,
                                                      @Nullable Date dateEnd
                                                      );

    /**
     * Paged form of getMemberBillCharges, with limit appended last.
     */
    Observable<List<ChargeGroupItem>> getMemberBillChargesPaged(Context context,
                                                         String memberId,
                                                         User user,
                                                         String billId,
                                                         @Nullable String order,
                                                         @Nullable Date dateBegin,
                                                         @Nullable Date dateEnd,
                                                         int limit
                                                         );

    /**
     * booksId may be null; the returned array layout is fixed by the implementation.
     */
    Observable<double[]> getMemberAmounts(Context context, String memberId, @Nullable String booksId);

    /**
     * userId is a String here, not a User entity as in getMemberItems. Both dates may be null.
     */
    Observable<List<ChargeListItem>> getMemberBillItems(Context context,
                                                  String memberId,
                                                  String billId,
                                                  int chargeType,
                                                  String userId,
                                                  @Nullable Date dateBegin,
                                                  @Nullable Date dateEnd
                                                  );

    /**
     * Takes no chargeType, order or dates, unlike getMemberBillItems, and none of its four
     * arguments is annotated.
     */
    Observable<List<ChargeListItem>> getAllMemberBillItems(Context context,
                                                  String memberId,
                                                  String billId,
                                                  String userId);

    /**
     * Every argument here is unannotated, including month, so none is promised to accept null.
     */
    Observable<List<ChargeGroupItem>> getMonthBillCharges(Context context,
                                                  String userId,
                                                  String billId,
                                                  String booksId,
                                                  String month);

    /**
     * chargeType is a String here, not an int as in getBookItems. userId, billId and booksId keep
     * the order used by getCharges and getChargeItemsPaged.
     */
    Observable<List<ChargeItemData>> getChargeItemsFiltered(Context context,
                                                          String userId,
                                                          String billId,
                                                          String booksId,
                                                          String chargeType,
                                                          @Nullable String order,
                                                          @Nullable Date dateBegin,
                                                          @Nullable Date dateEnd);

    /**
     * Shares its first six arguments with getChargeItemsPaged, which adds a limit and returns flat
     * ChargeItemData instead of ChargeGroupItem groups.
     */
    Observable<List<ChargeGroupItem>> getCharges(Context context,
                                            String userId,
                                            String billId,
                                            String booksId,
                                            @Nullable String order,
                                            @Nullable Date dateBegin,
                                            @Nullable Date dateEnd
                                            );

    /**
     * limit is a plain int with no declared range; order and both dates may be null.
     */
    Observable<List<ChargeItemData>> getChargeItemsPaged(Context context,
                                                       String userId,
                                                       String billId,
                                                       String booksId,
                                                       @Nullable String order,
                                                       @Nullable Date dateBegin,
                                                       @Nullable Date dateEnd,
                                                       int limit);

    /**
     * Drops the order argument that getCharges and getChargeItemsPaged take, going straight from
     * booksId to the dates.
     */
    Observable<List<ChargeGroupItem>> getChargesPagedByDate(Context context,
                                                     String userId,
                                                     String billId,
                                                     String booksId,
                                                     @Nullable Date dateBegin,
                                                     @Nullable Date dateEnd,
                                                     int limit);

    /**
     * Each filter entry carries a String and a Boolean. booksId may be null; chargeType may not.
     */
    Observable<List<ChargeItemData>> getChargeItemsByPairs(Context context,
                                                         String userId,
                                                         @Nullable String booksId,
                                                         String chargeType,
                                                         List<android.support.v4.util.Pair<String, Boolean>> filters
                                                         );

    /**
     * Keyed by fundId as a String, not a FundAccount entity. Neither date is annotated.
     */
    Observable<double[]> getPeriodAmounts(Context context, String fundId, Date dateBegin, Date dateEnd);

    Observable<List<PeriodEntry>> getCalendarEntries(Context context, Calendar keyDate,
                                              @IntRange(from = 0L, to = 4L) int periodType,
                                              int chargeType, @NonNull String booksId,
                                              @Nullable Calendar dateParam);

    /**
     * Same periodType range of 0 to 4. booksId and dateParam may be null.
     */
    Observable<List<PeriodItem>> getCalendarUserItems(Context context, Calendar keyDate,
                                              @IntRange(from = 0L, to = 4L) int periodType,
                                              User user, int chargeType,
                                              @Nullable String booksId,
                                              @Nullable Calendar dateParam);

    /**
     * periodType again ranges 0 to 4. This variant takes no chargeType.
     */
    Observable<double[]> getCalendarUserAmounts(Context context, Calendar keyDate,
                                                 @IntRange(from = 0L, to = 4L) int periodType,
                                                 User user,
                                                 @Nullable String booksId,
                                                 @Nullable Calendar dateParam);

    /**
     * Same shape as getCalendarUserItems with a String memberId in place of the User, returning
     * PeriodEntry rows like getCalendarEntries.
     */
    Observable<List<PeriodEntry>> getCalendarMemberEntries(Context context, Calendar keyDate,
                                                    @IntRange(from = 0L, to = 4L) int periodType,
                                                    String memberId, int chargeType,
                                                    @Nullable String booksId,
                                                    @Nullable Calendar dateParam);

    Observable<double[]> getCalendarMemberAmounts(Context context, Calendar keyDate,
                                                   @IntRange(from = 0L, to = 4L) int periodType,
                                                   @NonNull String memberId,
                                                   @Nullable Calendar dateParam);

    /**
     * Parameter order differs from the other calendar queries. memberId comes before periodType
     * here, while the others place periodType directly after keyDate.
     */
    Observable<List<PeriodItem>> getCalendarMemberItems(Context context, Calendar keyDate, String memberId,
                                                @IntRange(from = 0L, to = 4L) int periodType, int chargeType,
                                                @NonNull String booksId,
                                                @Nullable Calendar dateParam);

    /**
     * The fully qualified ChargeItemData names the same imported class; both spellings are
     * interchangeable.
     */
    Observable<List<com.lormevio.accounting.data.ChargeItemData>> listCreditExtraChargeItems(
            Context context,
            CreditExtra acc,
            String order,
            @Nullable String excludeId);

    /**
     * Same arguments as getFundAccountCharges, but the result is a flat list of ChargeItemData
     * rows.
     */
    Observable<List<com.lormevio.accounting.data.ChargeItemData>> listFundAccountChargeItems(
            Context context,
            FundAccount fundAccount,
            String order,
            @Nullable String excludeId);

    Observable<List<com.lormevio.accounting.data.ChargeItemData>> listChargeItemsOnDate(
        Context context,
        @NonNull User user,
        Date date,
        @Nullable String excludeId);

    /**
     * The argument list matches getMemberBillCharges exactly; only the element type of the result
     * differs.
     */
    Observable<List<com.lormevio.accounting.data.ChargeItemData>> listMemberBillChargeItems(
        Context context,
        String memberId,
        User user,
        String billId,
        @Nullable String order,
        @Nullable Date dateBegin,
        @Nullable Date dateEnd
    );

    /**
     * Paged form of listMemberBillChargeItems, with limit appended as the last argument.
     */
    Observable<List<com.lormevio.accounting.data.ChargeItemData>> listMemberBillChargeItemsPaged(
        Context context,
        String memberId,
        User user,
        String billId,
        @Nullable String order,
        @Nullable Date dateBegin,
        @Nullable Date dateEnd,
        int limit
    );

    /**
     * All four identifiers are unannotated Strings, so swapping two still compiles. Keep the
     * userId, billId, booksId, chargeType order.
     */
    Observable<List<com.lormevio.accounting.data.ChargeItemData>> listChargeItemsByKeys(
        Context context,
        String userId,
        String billId,
        String booksId,
        String chargeType);
}
