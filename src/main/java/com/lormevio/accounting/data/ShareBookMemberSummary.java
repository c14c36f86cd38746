package com.lormevio.accounting.data;

/**
 * One member of a shared book with its icon and the friend mark (nickname) the user gave it.
 */
public class ShareBookMemberSummary {
    public String memberId;
    public String icon;
    public String mark;

    public ShareBookMemberSummary(String memberId, String icon, String mark) {
        this.memberId = memberId;
        this.icon = icon;
        this.mark = mark;
    }
}
