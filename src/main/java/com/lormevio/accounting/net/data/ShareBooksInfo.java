/*
 * Gson model holding a ShareBooks record with its member and friend-mark lists, but no charges.
 * Unlike ShareBooksDetail, its JSON keys are camel case and named explicitly through
 * @SerializedName, so renaming a field does not change the keys. A missing key leaves the field
 * null.
 */
package com.lormevio.accounting.net.data;

import com.lormevio.accounting.db.ShareBooks;
import com.lormevio.accounting.db.ShareBooksFriendsMark;
import com.lormevio.accounting.db.ShareBooksMember;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ShareBooksInfo {

    @SerializedName("shareBook")
    private ShareBooks shareBook;

    @SerializedName("shareMembers")
    private List<ShareBooksMember> shareMembers;

    @SerializedName("shareFriendsMarks")
    private List<ShareBooksFriendsMark> shareFriendsMarks;

    public ShareBooks getShareBook() {
        return shareBook;
    }

    public void setShareBook(ShareBooks shareBook) {
        this.shareBook = shareBook;
    }

    public List<ShareBooksMember> getShareMembers() {
        return shareMembers;
    }

    public void setShareMembers(List<ShareBooksMember> shareMembers) {
        this.shareMembers = shareMembers;
    }

    public List<ShareBooksFriendsMark> getShareFriendsMarks() {
        return shareFriendsMarks;
    }

    public void setShareFriendsMarks(List<ShareBooksFriendsMark> shareFriendsMarks) {
        this.shareFriendsMarks = shareFriendsMarks;
    }
}
