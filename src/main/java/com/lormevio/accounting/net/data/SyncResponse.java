/*
 * Read-only Gson model of a sync payload. It carries lists of bills, bill types, fund accounts,
 * book types and members, one User, and an accessToken and appId pair like AuthToken. Some keys
 * are renamed by @SerializedName, for example "bk_bill_type" to billType and "bk_member" to
 * members. The rest, userBill, fundInfo, user, accessToken and appId, match JSON keys of the same
 * name. Any missing part stays null.
 */
package com.lormevio.accounting.net.data;

import com.lormevio.accounting.data.JsonObject;
import com.lormevio.accounting.db.BillType;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.Member;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserBill;
import com.google.gson.annotations.SerializedName;

import java.util.List;

@JsonObject
public class SyncResponse {

    /**
     * Each entry links a bill id to a book id through the nested BookBillRef type.
     */
    @SerializedName("bookBillArray")
    private List<BookBillRef> bookBillArray;
    private List<UserBill> userBill;
    @SerializedName("bk_bill_type")
    private List<BillType> billType;
    private List<FundAccount> fundInfo;
    @SerializedName("bookType")
    private List<BooksType> booksType;
    @SerializedName("bk_member")
    private List<Member> members;
    private User user;
    private String accessToken;
    private String appId;

    public String getAppId() {
        return appId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public List<FundAccount> getFundInfo() {
        return fundInfo;
    }

    public List<UserBill> getUserBill() {
        return userBill;
    }

    public List<BooksType> getBooksType() {
        return booksType;
    }

    public List<Member> getMembers() {
        return members;
    }

    public User getUser() {
        return user;
    }

    public List<BillType> getBillType() {
        return billType;
    }

    public List<BookBillRef> getBookBillArray() {
        return bookBillArray;
    }

    /**
     * Reads the upper-case JSON keys "IBILLID" and "CBOOKSID" into package-private string fields.
     * It exposes them through getters only.
     */
    public static class BookBillRef {
        @SerializedName("IBILLID")
        String billId;
        @SerializedName("CBOOKSID")
        String bookId;

        public String getBookId() {
            return bookId;
        }

        public String getBillId() {
            return billId;
        }
    }
}
