/*
 * Serializes accounting tables into one JSON backup file and reads them back by table key. A
 * write-mode instance truncates the file and opens the top-level object in its constructor. Each
 * write method then appends one named array, and finishWriting ends the object and closes the
 * stream, so it must be called last. A read-mode instance holds no stream: every read method gives
 * the file, a key such as bk_user and the shared Gson to a new reader or iterator, and the
 * instance keeps no read position of its own. checkMode guards every read and write method against
 * use in the wrong mode.
 */
package com.lormevio.accounting.data;

import android.text.TextUtils;

import com.lormevio.accounting.db.AutoConfig;
import com.lormevio.accounting.db.BillType;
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
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserBill;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.tinker.app.AppConfig;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.JsonListIterator;
import com.lormevio.accounting.util.JsonPathReader;
import com.google.gson.Gson;
import com.google.gson.stream.JsonWriter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

/**
 * Reads or writes backup data as one JSON object whose keys are table names.
 * An instance works either in read mode or in write mode, never both.
 */
public class BackupJson {

    /**
     * In write mode this is the file being written, which finishWriting returns. In read mode
     * every reader and iterator is built from it.
     */
    private final File file;
    /**
     * Fixed at construction; checkMode compares it with the mode each method expects.
     */
    private final boolean readMode;
    /**
     * One instance serves all reads and writes, so both directions map each table class with the
     * same Gson configuration.
     */
    private final Gson gson;
    /**
     * Null in read mode. In write mode it stays open from the constructor until finishWriting or
     * closeQuietly closes it.
     */
    private final JsonWriter writer;

    public BackupJson(File file, Gson gson, boolean isRead) throws IOException {
        readMode = isRead;
        this.file = file;
        this.gson = gson;
        if (!isRead) {
            // FileWriter with append set to false truncates any existing file, so its old contents
            // are gone as soon as a write-mode instance is created.
            writer = new JsonWriter(new FileWriter(file, false));
            if (AppConfig.isDebug) {
                // Indentation is used only when AppConfig.isDebug is set; otherwise the output is
                // compact.
                writer.setIndent("    ");
            }
            // The top-level object is opened here, so each write method only adds a name and a
            // value inside it, and finishWriting must close it.
            writer.beginObject();
        } else {
            writer = null;
        }
    }

    /**
     * Throws when the instance's mode differs from expect. For example, writeCode on a read-mode
     * instance fails with the message Can't write data while in read mode!
     */
    private void checkMode(boolean expect) {
        if (readMode != expect) {
            throw new RuntimeException(String.format("Can't %s data while in %s mode!",
                    (expect ? "read" : "write"), (readMode ? "read" : "write")));
        }
    }

    /**
     * The mode check runs before any reader is built, so a write-mode instance fails here without
     * reading the file.
     */
    public int readCode() throws IOException {
        checkMode(true);
        String jCode = new JsonPathReader<>(file, "code", gson, String.class).readValue();
        // A missing or empty value gives -1. Otherwise the string is parsed, so the text 12
        // returns 12 and non-numeric text throws NumberFormatException.
        return TextUtils.isEmpty(jCode) ? -1 : Integer.valueOf(jCode);
    }

    public String readDesc() throws IOException {
        checkMode(true);
        // Unlike readCode and readSyncVersion, no -1 fallback applies; the reader's result for
        // desc is returned as is.
        return new JsonPathReader<>(file, "desc", gson, String.class).readValue();
    }

    public long readSyncVersion() throws IOException {
        checkMode(true);
        String jVersion = new JsonPathReader<>(file, "syncversion", gson, String.class).readValue();
        // Same rule as readCode, but the text is parsed as a long: an empty or missing value gives
        // -1, and a value beyond int range still fits.
        return TextUtils.isEmpty(jVersion) ? -1 : Long.valueOf(jVersion);
    }

    public Iterator<User> readUsers() throws IOException {
        checkMode(true);
        // Each call builds a new iterator for this key. The key string must stay equal to the one
        // writeUsers emits for a backup to round-trip.
        return new JsonListIterator<>(file, "bk_user", gson, User.class);
    }

    public Iterator<BillType> readBillTypes() throws IOException {
        checkMode(true);
        return new JsonListIterator<>(file, "bk_bill_type", gson, BillType.class);
    }

    public Iterator<UserBill> readUserBills() throws IOException {
        checkMode(true);
        return new JsonListIterator<>(file, "bk_user_bill", gson, UserBill.class);
    }

    public Iterator<UserCharge> readUserCharges() throws IOException {
        checkMode(true);
        return new JsonListIterator<>(file, "bk_user_charge", gson, UserCharge.class);
    }

    public Iterator<FundAccount> readFundAccounts() throws IOException {
        checkMode(true);
        return new JsonListIterator<>(file, "bk_fund_info", gson, FundAccount.class);
    }

    public Iterator<AutoConfig> readAutoConfigs() throws IOException {
        checkMode(true);
        return new JsonListIterator<>(file, "bk_charge_period_config", gson, AutoConfig.class);
    }

    public Iterator<Budget> readBudgets() throws IOException {
        checkMode(true);
        return new JsonListIterator<>(file, "bk_user_budget", gson, Budget.class);
    }

    public Iterator<BooksType> readBooksTypes() throws IOException {
        checkMode(true);
        return new JsonListIterator<>(file, "bk_books_type", gson, BooksType.class);
    }

    public Iterator<Member> readMembers() throws IOException {
        checkMode(true);
        return new JsonListIterator<>(file, "bk_member", gson, Member.class);
    }

    public Iterator<MemberCharge> readMemberCharges() throws IOException {
        checkMode(true);
        return new JsonListIterator<>(file, "bk_member_charge", gson, MemberCharge.class);
    }

    public Iterator<Remind> readReminds() throws IOException {
        checkMode(true);
        return new JsonListIterator<>(file, "bk_user_remind", gson, Remind.class);
    }

    public Iterator<CreditExtra> readCreditExtras() throws IOException {
        checkMode(true);
        return new JsonListIterator<>(file, "bk_user_credit", gson, CreditExtra.class);
    }

    public Iterator<LoanOwed> readLoans() throws IOException {
        checkMode(true);
        return new JsonListIterator<>(file, "bk_loan", gson, LoanOwed.class);
    }

    public Iterator<CreditRepayment> readCreditRepayments() throws IOException {
        checkMode(true);
        return new JsonListIterator<>(file, "bk_credit_repayment", gson, CreditRepayment.class);
    }

    public Iterator<TransferCycle> readTransferCycles() throws IOException {
        checkMode(true);
        return new JsonListIterator<>(file, "bk_transfer_cycle", gson, TransferCycle.class);
    }

    public Iterator<ShareBooks> readShareBooks() throws IOException {
        checkMode(true);
        return new JsonListIterator<>(file, "bk_share_books", gson, ShareBooks.class);
    }

    public Iterator<ShareBooksMember> readShareBooksMembers() throws IOException {
        checkMode(true);
        return new JsonListIterator<>(file, "bk_share_books_member", gson, ShareBooksMember.class);
    }

    public Iterator<ShareBooksFriendsMark> readShareBooksFriendsMarks() throws IOException {
        checkMode(true);
        // The read and write methods use the same keys pairwise, table by table; this one pairs
        // with writeShareBooksFriendsMarks.
        return new JsonListIterator<>(file, "bk_share_books_friends_mark",
                gson, ShareBooksFriendsMark.class);
    }

    public File finishWriting() throws IOException {
        checkMode(false);
        // JsonWriter.close rejects an unfinished document, so the top-level object opened in the
        // constructor is ended first. The same file passed in is returned.
        writer.endObject();
        writer.close();
        return file;
    }

    public void closeQuietly() {
        // Ends the writer without ending the top-level object, so unlike finishWriting it leaves
        // an incomplete JSON document behind.
        AppUtils.closeQuietly(writer);
    }

    public void writeCode(int code) throws IOException {
        checkMode(false);
        // Must be called before finishWriting. Calling it twice writes the code key twice, because
        // JsonWriter does not check for duplicate names.
        writer.name("code").value(code);
    }

    public void writeUsers(List<User> users) throws IOException {
        checkMode(false);
        // A null or empty list writes nothing, not even the key, so bk_user is absent from the
        // file rather than stored as an empty array.
        if (users == null || users.size() == 0) {
            return;
        }
        writer.name("bk_user");
        // Together with the name call this produces "bk_user": [ ... ] inside the top-level
        // object.
        writer.beginArray();
        for (User u : users) {
            // Each element is serialized straight into the open writer using the declared User
            // class, so no string holding the whole table is built.
            gson.toJson(u, User.class, writer);
        }
        writer.endArray();
    }

    public void writeBillTypes(List<BillType> list) throws IOException {
        checkMode(false);
        if (list == null || list.size() == 0) {
            return;
        }
        writer.name("bk_bill_type");
        writer.beginArray();
        for (BillType u : list) {
            gson.toJson(u, BillType.class, writer);
        }
        writer.endArray();
    }

    public void writeUserBills(List<UserBill> list) throws IOException {
        checkMode(false);
        if (list == null || list.size() == 0) {
            return;
        }
        writer.name("bk_user_bill");
        writer.beginArray();
        for (UserBill u : list) {
            // updateForeignId runs on each element before serialization, so its effect shows up in
            // the JSON and also applies to the caller's own objects. The user, bill type and share
            // book writers skip this step.
            u.updateForeignId();
            gson.toJson(u, UserBill.class, writer);
        }
        writer.endArray();
    }

    public void writeUserCharges(List<UserCharge> list) throws IOException {
        checkMode(false);
        if (list == null || list.size() == 0) {
            return;
        }
        writer.name("bk_user_charge");
        writer.beginArray();
        for (UserCharge u : list) {
            u.updateForeignId();
            gson.toJson(u, UserCharge.class, writer);
        }
        writer.endArray();
    }

    public void writeFundAccounts(List<FundAccount> list) throws IOException {
        checkMode(false);
        if (list == null || list.size() == 0) {
            return;
        }
        writer.name("bk_fund_info");
        writer.beginArray();
        for (FundAccount u : list) {
            u.updateForeignId();
            gson.toJson(u, FundAccount.class, writer);
        }
        writer.endArray();
    }

    public void writeAutoConfigs(List<AutoConfig> list) throws IOException {
        checkMode(false);
        if (list == null || list.size() == 0) {
            return;
        }
        writer.name("bk_charge_period_config");
        writer.beginArray();
        for (AutoConfig u : list) {
            u.updateForeignId();
            gson.toJson(u, AutoConfig.class, writer);
        }
        writer.endArray();
    }

    public void writeBudgets(List<Budget> list) throws IOException {
        checkMode(false);
        if (list == null || list.size() == 0) {
            return;
        }
        writer.name("bk_user_budget");
        writer.beginArray();
        for (Budget u : list) {
            u.updateForeignId();
            gson.toJson(u, Budget.class, writer);
        }
        writer.endArray();
    }

    public void writeBooksTypes(List<BooksType> list) throws IOException {
        checkMode(false);
        if (list == null || list.size() == 0) {
            return;
        }
        writer.name("bk_books_type");
        writer.beginArray();
        for (BooksType u : list) {
            u.updateForeignId();
            gson.toJson(u, BooksType.class, writer);
        }
        writer.endArray();
    }

    public void writeMembers(List<Member> list) throws IOException {
        checkMode(false);
        if (list == null || list.size() == 0) {
            return;
        }
        writer.name("bk_member");
        writer.beginArray();
        for (Member u : list) {
            u.updateForeignId();
            gson.toJson(u, Member.class, writer);
        }
        writer.endArray();
    }

    public void writeMemberCharges(List<MemberCharge> list) throws IOException {
        checkMode(false);
        if (list == null || list.size() == 0) {
            return;
        }
        writer.name("bk_member_charge");
        writer.beginArray();
        for (MemberCharge u : list) {
            u.updateForeignId();
            gson.toJson(u, MemberCharge.class, writer);
        }
        writer.endArray();
    }

    public void writeReminds(List<Remind> list) throws IOException {
        checkMode(false);
        if (list == null || list.size() == 0) {
            return;
        }
        writer.name("bk_user_remind");
        writer.beginArray();
        for (Remind u : list) {
            u.updateForeignId();
            gson.toJson(u, Remind.class, writer);
        }
        writer.endArray();
    }

    public void writeCreditExtras(List<CreditExtra> list) throws IOException {
        checkMode(false);
        if (list == null || list.size() == 0) {
            return;
        }
        writer.name("bk_user_credit");
        writer.beginArray();
        for (CreditExtra u : list) {
            u.updateForeignId();
            gson.toJson(u, CreditExtra.class, writer);
        }
        writer.endArray();
    }

    public void writeLoans(List<LoanOwed> list) throws IOException {
        checkMode(false);
        if (list == null || list.size() == 0) {
            return;
        }
        // This has the same shape as writeUserBills: an empty list is skipped, then the name is
        // written, then an array of elements, each passed through updateForeignId first.
        writer.name("bk_loan");
        writer.beginArray();
        for (LoanOwed u : list) {
            u.updateForeignId();
            gson.toJson(u, LoanOwed.class, writer);
        }
        writer.endArray();
    }

    public void writeCreditRepayments(List<CreditRepayment> list) throws IOException {
        checkMode(false);
        if (list == null || list.size() == 0) {
            return;
        }
        writer.name("bk_credit_repayment");
        writer.beginArray();
        for (CreditRepayment u : list) {
            u.updateForeignId();
            gson.toJson(u, CreditRepayment.class, writer);
        }
        writer.endArray();
    }

    public void writeTransferCycles(List<TransferCycle> list) throws IOException {
        checkMode(false);
        if (list == null || list.size() == 0) {
            return;
        }
        writer.name("bk_transfer_cycle");
        writer.beginArray();
        for (TransferCycle u : list) {
            u.updateForeignId();
            gson.toJson(u, TransferCycle.class, writer);
        }
        writer.endArray();
    }

    public void writeShareBooks(List<ShareBooks> list) throws IOException {
        checkMode(false);
        if (list == null || list.size() == 0) {
            return;
        }
        writer.name("bk_share_books");
        writer.beginArray();
        for (ShareBooks u : list) {
            // There is no updateForeignId call here, unlike in the share book member and friend
            // mark writers below.
            gson.toJson(u, ShareBooks.class, writer);
        }
        writer.endArray();
    }

    public void writeShareBooksMembers(List<ShareBooksMember> list) throws IOException {
        checkMode(false);
        if (list == null || list.size() == 0) {
            return;
        }
        writer.name("bk_share_books_member");
        writer.beginArray();
        for (ShareBooksMember u : list) {
            u.updateForeignId();
            gson.toJson(u, ShareBooksMember.class, writer);
        }
        writer.endArray();
    }

    public void writeShareBooksFriendsMarks(List<ShareBooksFriendsMark> list) throws IOException {
        checkMode(false);
        if (list == null || list.size() == 0) {
            return;
        }
        writer.name("bk_share_books_friends_mark");
        writer.beginArray();
        for (ShareBooksFriendsMark u : list) {
            // Tables appear in the file in the order the caller invokes the write methods, not in
            // the order they are declared in this class.
            u.updateForeignId();
            gson.toJson(u, ShareBooksFriendsMark.class, writer);
        }
        writer.endArray();
    }
}
