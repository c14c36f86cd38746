/*
 * Gson model carrying only the member list and the UserCharge list of a shared book. Its
 * snake-case keys are the same ones ShareBooksDetail uses, so the two types share that part of the
 * JSON format. Absent lists stay null.
 */
package com.lormevio.accounting.net.data;

import com.lormevio.accounting.data.JsonObject;
import com.lormevio.accounting.db.ShareBooksMember;
import com.lormevio.accounting.db.UserCharge;

import java.util.List;

/**
 * Description : 共享账本成员 & 交易
 */
@JsonObject
public class ShareChargeMembers {

    private List<ShareBooksMember> share_member;

    private List<UserCharge> share_charge;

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
}
