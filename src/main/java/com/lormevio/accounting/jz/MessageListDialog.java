/*
 * Wires a TextView row to the announcement data held by the MessageCacheManager singleton. bind
 * subscribes to MessageUpdateEvent so the row's text is rewritten from the cached data, then asks
 * the manager to read its cache and load from the network. show builds the list dialog from the
 * same cached data plus the set of clicked announcement ids, which it reads asynchronously.
 * Clicking an announcement stores its id, so the next show drops its new mark.
 */
package com.lormevio.accounting.jz;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.lormevio.accounting.event.MessageUpdateEvent;
import com.lormevio.accounting.net.data.MessageResponse;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.MessageCacheManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import rx.Subscription;
import rx.functions.Action1;

/**
 * The announcements on the account page: the row counts the new ones and opens the list, where
 * those not opened yet are marked; opening one shows its text and remembers it as clicked.
 */
class MessageListDialog {
    private static final Logger logger = new Logger("MessageListDialog");

    /** Shows the cached announcements at once, fetches the latest, and keeps the row's count. */
    static Subscription bind(final TextView row) {
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row's context is cast to Activity, so the row must live inside an activity.
                show((Activity) v.getContext());
            }
        });
        // Subscribing before the cache read and network load below means any MessageUpdateEvent
        // they raise reaches the row. The caller owns the returned Subscription and is responsible
        // for unsubscribing it.
        Subscription subscription = JZApp.getEBus().ofTypeOnMainThread(MessageUpdateEvent.class)
                .subscribe(new Action1<MessageUpdateEvent>() {
                    @Override
                    public void call(MessageUpdateEvent event) {
                        MessageResponse data = MessageCacheManager.getInstance().getMessageData();
                        // Missing data or results count as zero new announcements. For example, a
                        // count of 3 puts 3 in the parentheses, while 0 leaves the bare title.
                        int count = data == null || data.getResults() == null ? 0 : data.getResults().getNewAnnouncement();
                        row.setText(count > 0 ? "公告（" + count + "条新）" : "公告");
                    }
                });
        MessageCacheManager.getInstance().readMessageDataFromCache(row.getContext());
        MessageCacheManager.getInstance().loadMessageDataFromNetwork(row.getContext());
        return subscription;
    }

    static void show(final Activity activity) {
        MessageResponse data = MessageCacheManager.getInstance().getMessageData();
        // With no data the list is empty, and the dialog shows a message instead of items.
        final List<MessageResponse.Announcement> list = data == null || data.getResults() == null
                || data.getResults().getAnnouncements() == null
                ? new ArrayList<MessageResponse.Announcement>() : data.getResults().getAnnouncements();
        MessageCacheManager.getInstance().readClickedPositions(activity)
                .compose(JZApp.<Set<String>>workerThreadChange())
                .subscribe(new Action1<Set<String>>() {
                    @Override
                    public void call(Set<String> clicked) {
                        // Items are built in list order, so the dialog's which index maps straight
                        // back to list.get(which).
                        String[] items = new String[list.size()];
                        for (int i = 0; i < items.length; i++) {
                            MessageResponse.Announcement a = list.get(i);
                            // Ids are compared as strings because the clicked set is filled with
                            // String.valueOf(aid).
                            items[i] = (clicked.contains(String.valueOf(a.getAid())) ? "" : "[新] ") + a.getAnnouncementTitle();
                        }
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle("公告");
                        if (items.length == 0) {
                            builder.setMessage("暂无公告");
                        }
                        builder.setItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                MessageResponse.Announcement a = list.get(which);
                                // The id is recorded before the detail opens; the list dialog
                                // already on screen keeps its old marks until it is reopened.
                                MessageCacheManager.getInstance().cacheClickedPosition(activity, String.valueOf(a.getAid()));
                                new AlertDialog.Builder(activity).setTitle(a.getAnnouncementTitle())
                                        .setMessage(a.getAnnouncementContent()).setPositiveButton("知道了", null).show();
                            }
                        }).show();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        logger.d("readClickedPositions failed!", throwable);
                    }
                });
    }
}
