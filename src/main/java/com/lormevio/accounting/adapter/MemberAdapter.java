/*
 * Lists members in a RecyclerView, plus one trailing row that opens AddMemberActivity with no
 * member. The mode field switches between viewing (0) and editing (1). A long press in mode 0
 * switches to mode 1, scrolls to the pressed row and posts MemberEditEvent(3). In mode 1 each row
 * shows a delete button, and a tap opens AddMemberActivity for that member. Deleting goes through
 * the member DAO and, on completion, posts MemberEditEvent(2) carrying the member; the adapter
 * itself does not remove the row from its list.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.Member;
import com.lormevio.accounting.event.MemberEditEvent;
import com.lormevio.accounting.jz.AddMemberActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.repo.RepositoryProvider;
import com.lormevio.accounting.ui.TextAvatarDrawable;
import com.lormevio.accounting.util.Logger;

import rx.Subscriber;

import java.util.ArrayList;
import java.util.List;

/**
 * Member rows with a text avatar, then a row that adds a member. Mode 0 shows the list; a long
 * press enters mode 1 (posts MemberEditEvent(3)), where each row has a delete button and tapping a
 * row opens it for renaming. A removal posts a MemberEditEvent (action 2) carrying the member, so
 * that the list reloads.
 */
public class MemberAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Member rows come first, and TYPE_ADD is the single last row, at index members.size().
     */
    private static final int TYPE_MEMBER = 0;
    private static final int TYPE_ADD = 1;

    private Logger logger = new Logger();
    private RecyclerView recyclerView;
    private Context context;
    private List<Member> members = new ArrayList<>();
    /**
     * Starts at 0 until a long press or setMode changes it. In mode 1 delete buttons are shown and
     * taps open the member.
     */
    private int mode;

    public MemberAdapter(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        this.context = recyclerView.getContext();
    }

    public int getMode() {
        return mode;
    }

    /**
     * pos, when not -1, is the row to keep in view.
     */
    public void setMode(int mode, int pos) {
        this.mode = mode;
        // Every row is rebound because each row's delete-button visibility depends on the mode.
        notifyDataSetChanged();
        if (pos >= 0) {
            recyclerView.scrollToPosition(pos);
        }
    }

    /**
     * append adds the members after the present ones; otherwise they replace them.
     */
    public void setData(List<Member> members, boolean append) {
        if (!append) {
            this.members.clear();
        }
        this.members.addAll(members);
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // Example: with 3 members, positions 0–2 are members and position 3 is the add row. With
        // no members, position 0 is the add row.
        return position < members.size() ? TYPE_MEMBER : TYPE_ADD;
    }

    @Override
    public int getItemCount() {
        // Plus one for the add row, so the count is never below 1.
        return members.size() + 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_ADD) {
            TextView add = new TextView(context);
            add.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    Math.round(56 * context.getResources().getDisplayMetrics().density)));
            add.setGravity(Gravity.CENTER);
            add.setText("添加成员");
            add.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    context.startActivity(AddMemberActivity.newIntent(context, null));
                }
            });
            // An anonymous subclass, because RecyclerView.ViewHolder is abstract. The add row has
            // no fields, and onBindViewHolder skips it.
            return new RecyclerView.ViewHolder(add) {
            };
        }
        View view = LayoutInflater.from(context).inflate(R.layout.item_member, parent, false);
        final MemberHolder holder = new MemberHolder(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps in mode 0 do nothing. The member is read from the holder's position at tap
                // time.
                if (mode == 1) {
                    context.startActivity(AddMemberActivity.newIntent(context, members.get(holder.getAdapterPosition())));
                }
            }
        });
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (mode == 1) {
                    // In mode 1 the long press is left unconsumed. In mode 0, returning true
                    // consumes it so it is not also handled as a click.
                    return false;
                }
                setMode(1, holder.getAdapterPosition());
                JZApp.getEBus().post(new MemberEditEvent(3));
                return true;
            }
        });
        holder.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The member is looked up at tap time through getAdapterPosition, so the lookup
                // follows the list rather than the position at creation.
                removeMember(members.get(holder.getAdapterPosition()));
            }
        });
        return holder;
    }

    private void removeMember(final Member member) {
        // JZApp.workerThreadChange decides the threads on which the DAO call runs and reports.
        RepositoryProvider.getInstance().getMemberDao().removeMember(context, member)
                .compose(JZApp.<Integer>workerThreadChange())
                .subscribe(new Subscriber<Integer>() {
                    @Override
                    public void onCompleted() {
                        // The event is posted only on completion, not from onNext. On error only a
                        // log line is written and the list is left as it was.
                        MemberEditEvent event = new MemberEditEvent(2);
                        event.member = member;
                        JZApp.getEBus().post(event);
                    }

                    @Override
                    public void onError(Throwable e) {
                        logger.d("removeMember failed!", e);
                    }

                    @Override
                    public void onNext(Integer integer) {

                    }
                });
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        if (!(viewHolder instanceof MemberHolder)) {
            return;
        }
        MemberHolder holder = (MemberHolder) viewHolder;
        Member member = members.get(position);
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.OVAL);
        String color = member.getColor();
        // Stored colours may lack the '#': "3FA9F5" becomes "#3FA9F5" before parsing. A null or
        // empty colour gives a grey circle, and an unparsable one makes Color.parseColor throw.
        background.setColor(TextUtils.isEmpty(color) ? Color.GRAY : Color.parseColor(color.startsWith("#") ? color : "#" + color));
        holder.avatar.setBackgroundDrawable(background);
        TextAvatarDrawable avatar = new TextAvatarDrawable(member.getName(), Color.WHITE);
        // 16dp in pixels, for example 32 px at density 2.0.
        avatar.setTextSize(Math.round(16 * context.getResources().getDisplayMetrics().density));
        holder.avatar.setImageDrawable(avatar);
        holder.name.setText(member.getName());
        // Set on every bind, so the full refresh in setMode shows or hides the button on all rows.
        holder.delete.setVisibility(mode == 1 ? View.VISIBLE : View.GONE);
    }

    static class MemberHolder extends RecyclerView.ViewHolder {
        ImageView avatar;
        TextView name;
        View delete;

        MemberHolder(View itemView) {
            super(itemView);
            avatar = (ImageView) itemView.findViewById(R.id.item_member_avatar);
            name = (TextView) itemView.findViewById(R.id.item_member_name);
            delete = itemView.findViewById(R.id.item_member_delete);
        }
    }
}
