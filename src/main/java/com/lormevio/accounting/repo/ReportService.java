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

import e.g_2;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public interface ReportService {
    g_2<List<String>> getAccountNames(Context context);

    /**
     * recordType, the two date bounds and key may be null, but cuser is not annotated, so callers
     * must supply it.
     */
    g_2<List<ChargeQueryItem>> getUserBillsFiltered(Context context,
                                                 int chargeType,
                                                 User cuser,
                                                 @Nullable String recordType,
                                                 @Nullable Date startDate,
                                                 @Nullable Date endDate,
                                                 @Nullable String key);

    g_2<List<ChargeQueryItem>> getBillsByKey(Context context,
                                         int chargeType,
                                         String key,
                                         @Nullable Date startDate,
                                         @Nullable Date endDate,
                                         @Nullable String excludedTypeId);

    /**
     * Pairs with getCreditExtraCharges. That method adds an order string and returns
     * ChargeGroupItem rather than ChargeListItem, so keep the two signatures in step.
     */
    g_2<List<ChargeListItem>> getCreditExtraItems(Context context,
                                                   CreditExtra acc,
                                                   @Nullable String excludeId);

    g_2<List<ChargeGroupItem>> getCreditExtraCharges(Context context,
                                                    CreditExtra acc,
                                                    String order,
                                                    @Nullable String excludeId);

    /**
     * Mirrors getCreditExtraItems for a FundAccount. Keep the pair, and getFundAccountCharges,
     * parallel when one changes.
     */
    g_2<List<ChargeListItem>> getFundAccountItems(Context context,
                                                  FundAccount fundAccount,
                                                  @Nullable String excludeId);

    g_2<List<ChargeGroupItem>> getFundAccountCharges(Context context,
                                                      FundAccount fundAccount,
                                                      String order,
                                                      @Nullable String excludeId);

    g_2<List<FundAccountMoney>> getUserItems(Context context, User user);

    g_2<List<String>> getUserNames(Context context,
                                                User cuser,
                                                int type,
                                                int direction,
                                                @Nullable String excludeId);

    g_2<Double> getBooksTypeTotal(Context context,
                                                 User cuser,
                                                 BooksType booksType,
                                                 Date startDate,
                                                 Date endDate,
                                                 String udName);


    /**
     * Returns a primitive double array whose length and slot meanings are set by the
     * implementation, so callers index it on that shared understanding. month may be null.
     */
    g_2<double[]> getDailyTotals(Context context,
                                                              User user,
                                                              @Nullable String month,
                                                              Date today);

    g_2<List<ChargeItemData>> getChargeItemsByDay(Context context,
                                                       @Nullable User user,
                                                       @Nullable Date dateBegin,
                                                       int chargeType,
                                                       @Nullable String month);

    g_2<double[]> getDailyAmounts(Context context, @NonNull User cuser, Date dateBegin, @Nullable String month);

    g_2<double[]> getAmountsByPeriod(Context context, User cuser, Date dateBegin, String month, int dataType);

    g_2<Double> getTotalAmount(Context context, User cuser, Date dateBegin, Date dateEnd, String month);

    /**
     * The final modifiers on an interface method's parameters bind nothing; implementations may
     * declare them final or not.
     */
    g_2<List<PeriodEntry>> getRangeEntries(
            Context context,
            final User cuser,
            final Date dateBegin,
            final Date dateEnd,
            final String month,
            final String type);

    /**
     * bookType and userFlag are plain ints with no range annotation. order and both dates may be
     * null.
     */
    g_2<List<ChargeListItem>> getStringRangeItems(Context context,
                                              String type,
                                              int bookType,
                                              @Nullable String order,
                                              @Nullable Date dateBegin,
                                              @Nullable Date dateEnd,
                                              int userFlag
                                              );

    g_2<List<ChargeListItem>> getUserStringItems(Context context,
                                                   String userName,
                                                   User user,
                                                   int userFlag,
                                                   @Nullable String order,
                                                   @Nullable Date dateBegin,
                                                   @Nullable Date dateEnd
                                                   );

    /**
     * Same parameters, in the same order, as getUserStringItems plus a trailing limit. Keep the
     * two lists aligned so callers can switch between them.
     */
    g_2<List<ChargeListItem>> getUserStringItemsPaged(Context context,
                                                               String userName,
                                                               User user,
                                                               int userFlag,
                                                               @Nullable String order,
                                                               @Nullable Date dateBegin,
                                                               @Nullable Date dateEnd,
                                                               int limit
                                                               );

    g_2<List<ChargeGroupItem>> getUserStringCharges(Context context,
                                                      String userName,
                                                      User user,
                                                      String highFunds,
                                                      @Nullable String order,
                                                      @Nullable Date dateBegin,
                                                      @Nullable Date dateEnd
                                                      );

    /**
     * Paged form of getUserStringCharges, with limit appended last.
     */
    g_2<List<ChargeGroupItem>> getUserStringChargesPaged(Context context,
                                                         String userName,
                                                         User user,
                                                         String highFunds,
                                                         @Nullable String order,
                                                         @Nullable Date dateBegin,
                                                         @Nullable Date dateEnd,
                                                         int limit
                                                         );

    /**
     * fields may be null; the returned array layout is fixed by the implementation.
     */
    g_2<double[]> getStringAmounts(Context context, String userName, @Nullable String fields);

    /**
     * user is a String here, not a User entity as in getUserStringItems. Both dates may be null.
     */
    g_2<List<ChargeListItem>> getStringIntItems(Context context,
                                                  String userName,
                                                  String line,
                                                  int bookType,
                                                  String user,
                                                  @Nullable Date dateBegin,
                                                  @Nullable Date dateEnd
                                                  );

    g_2<List<ChargeListItem>> getStringItems(Context context,
                                                  String userName,
                                                  String line,
                                                  String user);

    /**
     * None of the five strings is annotated nullable, so all must be supplied.
     */
    g_2<List<ChargeGroupItem>> getStringPairItems(Context context,
                                                  String user,
                                                  String line,
                                                  String bookTypes,
                                                  String where);

    /**
     * chargeType is a String here but an int in getUserBillsFiltered and getChargeItemsByDay.
     */
    g_2<List<ChargeItemData>> getChargeItemsFiltered(Context context,
                                                          String user,
                                                          String line,
                                                          String bookType,
                                                          String chargeType,
                                                          @Nullable String order,
                                                          @Nullable Date dateBegin,
                                                          @Nullable Date dateEnd);

    g_2<List<ChargeGroupItem>> getCharges(Context context,
                                            String user,
                                            String line,
                                            String bookType,
                                            @Nullable String order,
                                            @Nullable Date dateBegin,
                                            @Nullable Date dateEnd
                                            );

    g_2<List<ChargeItemData>> getChargeItemsPaged(Context context,
                                                       String user,
                                                       String line,
                                                       String bookType,
                                                       @Nullable String order,
                                                       @Nullable Date dateBegin,
                                                       @Nullable Date dateEnd,
                                                       int limit);

    /**
     * Unlike getChargeItemsPaged and getCharges, this takes no order argument.
     */
    g_2<List<ChargeGroupItem>> getChargesPagedByDate(Context context,
                                                     String user,
                                                     String line,
                                                     String bookType,
                                                     @Nullable Date dateBegin,
                                                     @Nullable Date dateEnd,
                                                     int limit);

    /**
     * Each filter entry carries a String and a Boolean. fields may be null; bookType may not.
     */
    g_2<List<ChargeItemData>> getChargeItemsByPairs(Context context,
                                                         String user,
                                                         @Nullable String fields,
                                                         String bookType,
                                                         List<android.support.v4.k.l<String, Boolean>> filters
                                                         );

    g_2<double[]> getPeriodAmounts(Context context, String user, Date dateBegin, Date dateEnd);

    g_2<List<PeriodEntry>> getCalendarEntries(Context context, Calendar keyDate,
                                              @IntRange(from = 0L, to = 4L) int periodType,
                                              int bookType, @NonNull String wtype,
                                              @Nullable Calendar dateParam);

    /**
     * Same periodType range of 0 to 4. fields and dateParam may be null.
     */
    g_2<List<PeriodItem>> getCalendarUserItems(Context context, Calendar keyDate,
                                              @IntRange(from = 0L, to = 4L) int periodType,
                                              User user, int bookType,
                                              @Nullable String fields,
                                              @Nullable Calendar dateParam);

    /**
     * periodType again ranges 0 to 4. This variant takes no bookType.
     */
    g_2<double[]> getCalendarUserAmounts(Context context, Calendar keyDate,
                                                 @IntRange(from = 0L, to = 4L) int periodType,
                                                 User user,
                                                 @Nullable String fields,
                                                 @Nullable Calendar dateParam);

    g_2<List<PeriodEntry>> getCalendarStringEntries(Context context, Calendar keyDate,
                                                    @IntRange(from = 0L, to = 4L) int periodType,
                                                    String userName, int bookType,
                                                    @Nullable String fields,
                                                    @Nullable Calendar dateParam);

    g_2<double[]> getCalendarStringAmounts(Context context, Calendar keyDate,
                                                   @IntRange(from = 0L, to = 4L) int periodType,
                                                   @NonNull String userName,
                                                   @Nullable Calendar dateParam);

    /**
     * Parameter order differs from the other calendar queries. userName comes before periodType
     * here, while the others place periodType directly after keyDate.
     */
    g_2<List<PeriodItem>> getCalendarNamedItems(Context context, Calendar keyDate, String userName,
                                                @IntRange(from = 0L, to = 4L) int periodType, int bookType,
                                                @NonNull String xType,
                                                @Nullable Calendar dateParam);

    g_2<List<com.lormevio.accounting.data.ChargeItemData>> listCreditExtraChargeItems(
            Context context,
            CreditExtra acc,
            String order,
            @Nullable String hfTypeid);

    g_2<List<com.lormevio.accounting.data.ChargeItemData>> listFundAccountChargeItems(
            Context context,
            FundAccount fa,
            String order,
            @Nullable String hfTypeid);

    g_2<List<com.lormevio.accounting.data.ChargeItemData>> listChargeItemsOnDate(
        Context context,
        @NonNull User user,
        Date date,
        @Nullable String hfTypeid);

    g_2<List<com.lormevio.accounting.data.ChargeItemData>> listUserChargeItems(
        Context context,
        String userName,
        User user,
        String highFunds,
        @Nullable String order,
        @Nullable Date dateBegin,
        @Nullable Date dateEnd
    );

    /**
     * Paged form of listUserChargeItems, with limit appended as the last argument.
     */
    g_2<List<com.lormevio.accounting.data.ChargeItemData>> listUserChargeItemsPaged(
        Context context,
        String userName,
        User user,
        String highFunds,
        @Nullable String order,
        @Nullable Date dateBegin,
        @Nullable Date dateEnd,
        int limit
    );

    /**
     * No order or date bounds here, and every String argument is required.
     */
    g_2<List<com.lormevio.accounting.data.ChargeItemData>> listChargeItemsByKeys(
        Context context,
        String user,
        String line,
        String bookType,
        String chargeType);
}
