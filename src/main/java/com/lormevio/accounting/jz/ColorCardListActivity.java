/*
 * Shows the book's name as the toolbar subtitle and builds the grid from the book_colors array,
 * with the book's current colour preselected. The screen closes with a result as soon as a card is
 * tapped. Each card string is split on commas into its first and last colour, so a one-colour card
 * gives a pair holding that colour twice.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ColorCardAdapter;

/**
 * Picks a book colour from the gradient cards of R.array.book_colors. Tapping a card returns its
 * {begin, end} pair under PARAM_BOOK_COLOR_ARRAY with RESULT_OK.
 */
public class ColorCardListActivity extends BaseActivity {
    private static final String PARAM_BOOK_NAME = "PARAM_BOOK_NAME";
    private static final String PARAM_BOOK_COLOR = "PARAM_BOOK_COLOR";
    /**
     * The value starts with PARAM_ even though it is the result key, so callers should read the
     * result through this constant.
     */
    public static final String RESULT_BOOK_COLOR_ARRAY = "PARAM_BOOK_COLOR_ARRAY";

    /**
     * colorStr is the book's colour, "begin,end" or a single colour; its first colour is
     * preselected.
     */
    public static Intent createIntent(Context context, String bookName, String colorStr) {
        Intent intent = new Intent(context, ColorCardListActivity.class);
        intent.putExtra(PARAM_BOOK_NAME, bookName);
        intent.putExtra(PARAM_BOOK_COLOR, colorStr);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_color_card_list);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle("账本颜色");
        // This has to follow setSupportActionBar above, which installs the toolbar that
        // getSupportActionBar returns.
        getSupportActionBar().setSubtitle(getIntent().getStringExtra(PARAM_BOOK_NAME));

        final String[] cards = getResources().getStringArray(R.array.book_colors);
        final ColorCardAdapter adapter = new ColorCardAdapter(this, R.array.book_colors);
        String colorStr = getIntent().getStringExtra(PARAM_BOOK_COLOR);
        // A missing extra makes split throw, and an unparsable colour makes parseColor throw; the
        // catch only logs, so setSelectedColor is skipped in both cases.
        try {
            adapter.setSelectedColor(Color.parseColor(colorStr.split(",")[0]));
        } catch (Exception e) {
            log.d("ColorCardList parseColor failed! ", e);
        }
        GridView grid = (GridView) findViewById(R.id.color_card_list);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                adapter.setSelectedPosition(position);
                // The position indexes cards, which is read from the same array resource the
                // adapter was built from.
                String[] pair = cards[position].split(",");
                Intent intent = new Intent();
                // Example: "#112233,#445566" gives {"#112233", "#445566"}, while "#112233" alone
                // gives {"#112233", "#112233"}.
                intent.putExtra(RESULT_BOOK_COLOR_ARRAY, new String[]{pair[0], pair[pair.length - 1]});
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }
}
