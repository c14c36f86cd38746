/*
 * Gson model that bundles one ShareBooks record with lists of its members, its UserCharge entries
 * and its friend marks. It reuses the db entity classes directly, so parsed objects can go to
 * storage without conversion. Field names in snake case are the JSON keys, and the accessors use
 * camel case. Any absent key leaves its field null.
 */
package com.lormevio.accounting.net.data;

import com.lormevio.accounting.data.JsonObject;
import com.lormevio.accounting.db.ShareBooks;
import com.lormevio.accounting.db.ShareBooksFriendsMark;
import com.lormevio.accounting.db.ShareBooksMember;
import com.lormevio.accounting.db.UserCharge;

import java.util.List;

/**
 * Description : 共享账本详情
 */
@JsonObject
public class ShareBooksDetail {

    private ShareBooks share_book;

    private List<ShareBooksMember> share_member;

    private List<UserCharge> share_charge;

    private List<ShareBooksFriendsMark> share_friends_mark;

    public ShareBooks getShareBook() {
        return share_book;
    }

    public void setShareBook(ShareBooks share_book) {
        this.share_book = share_book;
    }

    public List<ShareBooksMember> getShareMember() {
        return share_member;
    }

    public void setShareMember(List<ShareBooksMember> share_member) {
        this.share_member = share_member;
    }

    public List<UserCharge> getShareCharge() {
        return share_charge;
    }

    public void setShareCharge(List<UserCharge> share_charge) {
        this.share_charge = share_charge;
    }

    public List<ShareBooksFriendsMark> getShareFriendsMark() {
        return share_friends_mark;
    }

    public void setShareFriendsMark(List<ShareBooksFriendsMark> share_friends_mark) {
        this.share_friends_mark = share_friends_mark;
    }
}
