/*
 * Lets the user pick one of five account-book scene categories from a list and returns that
 * category's type code to the caller. Callers build the launch intent with createIntent, and
 * onCreate reads the preselected type from it and hands it to ParentAdapter, which maps it to a
 * row index. Tapping a row moves the single selection and logs an analytics event. The complete
 * button converts the selected row back to a type code and finishes with RESULT_OK, carrying the
 * code under RESULT_PARENT_TYPE_KEY.
 */
package com.lormevio.accounting.jz;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.ui.JZImageView;

import java.util.ArrayList;
import java.util.List;

public class BooksParentListActivity extends BaseActivity {
    /**
     * Kept private because only createIntent writes this extra, so callers should launch through
     * createIntent rather than filling the intent themselves.
     */
    private static final String PARAM_PARENT_TYPE_KEY = "PARAM_PARENT_TYPE";
    /**
     * Key under which the finishing intent carries the chosen type code; the caller reads it from
     * the result intent.
     */
    public static final String RESULT_PARENT_TYPE_KEY = "RESULT_PARENT_TYPE";

    private int parentType;

    public static Intent createIntent(Context context, int parentType) {
        Intent intent = new Intent(context, BooksParentListActivity.class);
        intent.putExtra(PARAM_PARENT_TYPE_KEY, parentType);
        return intent;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_books_parent_list);

        // A missing extra yields 0, which the adapter treats as no preselection, so the first row
        // stays checked.
        parentType = getIntent().getIntExtra(PARAM_PARENT_TYPE_KEY, 0);

        initViews();
    }

    private void initViews() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        RecyclerView rvParent = (RecyclerView) findViewById(R.id.rv_book_parent);
        rvParent.setLayoutManager(new LinearLayoutManager(this));
        // Final so that the click listener below can ask the adapter for the current selection at
        // the moment the button is pressed.
        final ParentAdapter adapter = new ParentAdapter(this, parentType);
        rvParent.setAdapter(adapter);

        findViewById(R.id.complete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read at click time, so it reflects the last tapped row, or the preselected row
                // if none was tapped.
                int selectedType = adapter.getSelectedType();
                Intent intent = new Intent();
                intent.putExtra(RESULT_PARENT_TYPE_KEY, selectedType);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
    }

    /**
     * Holds the fixed category rows and one selected index. Row order differs from type-code
     * order, so typeCodes translates between the two.
     */
    static class ParentAdapter extends RecyclerView.Adapter{
        /**
         * Each pair holds a display label at index 0 and an image resource name at index 1;
         * bindItemViewHolder reads both.
         */
        private String[][] categories = {{"日常", "bk_moren"}, {"生意", "bk_shengyi"}, {"旅行", "bk_lvxing"},
                {"装修", "bk_zhuangxiu"}, {"结婚", "bk_jiehun"}};

        private List<String[]> items = new ArrayList<>();
        private int selectedIndex = 0;
        private Context context;
        /**
         * Type code for each row by position: row 2 has code 4 and row 4 has code 2. The
         * constructor and getSelectedType both rely on this array matching categories in length
         * and order.
         */
        private int typeCodes[] = {0, 1, 4, 3, 2};

        public ParentAdapter(Context context, int parentType) {
            this.context = context;
            ArrayList<String[]> datas = new ArrayList<>(categories.length);

            for (String[] category : categories) {
                datas.add(category);
            }

            // Only codes 1 through 4 are looked up; 0, negative values and 5 or more keep row 0
            // selected. For example, parentType 2 is found at typeCodes index 4, so the last row
            // starts checked.
            if (parentType > 0 && parentType < datas.size()) {
                int index = 0;
                for (int type : typeCodes) {
                    if(type == parentType){
                        selectedIndex = index;
                        break;
                    }
                    index++;
                }
            }
            // Runs inside the constructor, before the adapter is attached to the RecyclerView, so
            // the notify inside setItems has no observers yet.
            setItems(datas);
        }

        /**
         * Copies the entries into its own list rather than keeping the caller's list, then rebinds
         * every row.
         */
        private void setItems(List<String[]> datas) {
            items.clear();
            items.addAll(datas);
            notifyDataSetChanged();
        }

        /**
         * Translates the row index back to a type code: selectedIndex 3 returns 3, and
         * selectedIndex 2 returns 4.
         */
        private int getSelectedType(){
            return typeCodes[selectedIndex];
        }

        @Override
        public ParentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_book_parent_list, parent, false);
            final ParentViewHolder holder = new ParentViewHolder(view);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read when the row is tapped, not captured when the holder is
                    // created, because recycled holders change position. A full notify also clears
                    // the check mark from the previously selected row.
                    selectedIndex = holder.getAdapterPosition();
                    notifyDataSetChanged();
                    // Event ids follow the row position, not the type code.
                    switch (selectedIndex) {
                        case 0:// "日常"
                            EventTracker.onEvent(JZApp.getAppContext(), "sb_book_category_richang", "共享记账-场景-日常");
                            break;
                        case 1:// "生意"
                            EventTracker.onEvent(JZApp.getAppContext(), "sb_book_category_shengyi", "共共享记账-场景-生意");
                            break;
                        case 2:// "旅行"
                            EventTracker.onEvent(JZApp.getAppContext(), "sb_book_category_lvxing", "共享记账-场景-旅行");
                            break;
                        case 3:// "装修"
                            EventTracker.onEvent(JZApp.getAppContext(), "sb_book_category_zhuangxiu", "共享记账-场景-装修");
                            break;
                        case 4:// "结婚"
                            EventTracker.onEvent(JZApp.getAppContext(), "sb_book_category_jiehun", "共享记账-场景-结婚");
                            break;
                    }
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder,int position) {
            bindItemViewHolder((ParentViewHolder) holder, position);
        }

        public void bindItemViewHolder(ParentViewHolder holder, int position) {
            String[] pair = items.get(position);
            holder.icon.setImageState(new JZImageView.ImageStateBuilder().imageName(pair[1]));
            holder.nameView.setText(pair[0]);
            // Only the row whose position equals selectedIndex shows the check mark.
            holder.checkedMark.setVisibility(selectedIndex == position ? View.VISIBLE : View.GONE);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Looks up the three child views once per inflated row, so binding does not repeat the
         * lookups.
         */
        static class ParentViewHolder extends RecyclerView.ViewHolder {
            private JZImageView icon;
            private ImageView checkedMark;
            private TextView nameView;

            public ParentViewHolder(View itemView) {
                super(itemView);
                icon = (JZImageView) itemView.findViewById(R.id.iv_parent_icon);
                checkedMark = (ImageView) itemView.findViewById(R.id.parent_checked);
                nameView = (TextView) itemView.findViewById(R.id.tv_parent_name);
            }
        }
    }
}
