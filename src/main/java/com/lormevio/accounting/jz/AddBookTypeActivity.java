/*
 * Shows a screen that creates or edits one account book, either personal or shared. The intent
 * decides the mode: a book extra means editing, and no book means creating, with the share flag
 * choosing the book type. onCreate checks the book first, and initViews then fills the title,
 * name, color preview and parent type, building a new BooksType or ShareBooks when none was
 * passed. The color and parent-type pickers return results that update the color field and the
 * book's parent type. On save, personal books go through the local DAO. Shared books are first
 * created on the server when new, then stored locally; on success the book is returned as the
 * result.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.db.AccountBook;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.GenerateDefaultUserData;
import com.lormevio.accounting.db.ShareBooks;
import com.lormevio.accounting.db.ShareBooksFriendsMark;
import com.lormevio.accounting.db.ShareBooksMember;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.net.ApiResponse;
import com.lormevio.accounting.net.data.ShareBooksInfo;
import com.lormevio.accounting.repo.RepositoryProvider;
import com.lormevio.accounting.tinker.app.AppConfig;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.ui.ClearEditText;
import com.lormevio.accounting.ui.ColorGradientDrawable;

import rx.Subscriber;
import rx.functions.Func1;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class AddBookTypeActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Intent extra keys; BOOK_TYPE_PARAM is also the key under which the saved book is sent back
     * in the result intent.
     */
    private static final String BOOK_TYPE_PARAM = "PARAM_BOOK_TYPE";
    private static final String IS_SHARE_PARAM = "PARAM_IS_SHARE";

    /**
     * Request codes that tell the color-picker result apart from the parent-type-picker result in
     * onActivityResult.
     */
    private static final int REQUEST_BOOK_COLOR = 17;
    private static final int REQUEST_PARENT_TYPE = 18;

    private boolean isShare;
    private ClearEditText nameInput;
    private View container;
    /**
     * Color as a "begin,end" hex pair, e.g. "#fc6eac,#fb92bd"; a value without a comma is
     * previewed as one solid color.
     */
    private String color;
    private AccountBook book;
    /**
     * True only when the intent carried a book; it drives the title, whether the parent row opens
     * a picker, and whether a shared book goes to the server before the local save.
     */
    private boolean isEditing;
    /**
     * member and friendsMark are set only from the server reply when a shared book is created;
     * when editing they stay null and are passed as null to saveShareBooksWithMembers.
     */
    private ShareBooksMember member;
    private ShareBooksFriendsMark friendsMark;

    /**
     * A book's parent type is an index into this array, so valid values are 0 to 4.
     */
    private String[] parentTypeNames = {"日常", "生意", "结婚", "装修", "旅行"};

    /**
     * A non-null book opens the screen in edit mode; a null book gives no extra and behaves like
     * newShareIntent.
     */
    public static Intent newIntent(Context context, AccountBook book, boolean isShare) {
        Intent intent = new Intent(context, AddBookTypeActivity.class);
        intent.putExtra(BOOK_TYPE_PARAM, book);
        intent.putExtra(IS_SHARE_PARAM, isShare);
        return intent;
    }

    /**
     * Carries no book, so initViews builds a new one and the screen is in create mode.
     */
    public static Intent newShareIntent(Context context, boolean isShare) {
        Intent intent = new Intent(context, AddBookTypeActivity.class);
        intent.putExtra(IS_SHARE_PARAM, isShare);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_book_type);

        // loadBookFromIntent may call finish() on bad book data; this check keeps initViews from
        // running on that book.
        loadBookFromIntent();
        if (isFinishing()) {
            return;
        }

        initViews();
    }

    private void loadBookFromIntent() {
        isShare = getIntent().getBooleanExtra(IS_SHARE_PARAM, false);
        book = getIntent().getParcelableExtra(BOOK_TYPE_PARAM);
        isEditing = book != null;

        // An edited book needs a non-empty color and a parent type from 0 to 4; otherwise a toast
        // is shown and the screen closes.
        if (isEditing) {
            if (TextUtils.isEmpty(book.getColor())) {
                showToast("读取账本颜色异常");
                finish();
            }
            if (book.getParentType() < 0 || book.getParentType() >= parentTypeNames.length) {
                showToast("读取账本父类异常");
                finish();
            }
        }
    }

    private void initViews() {
        container = findViewById(R.id.container);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        StringBuilder builder = new StringBuilder();
        if (isEditing) {
            builder.append("编辑");
        } else {
            builder.append("添加");
        }
        if (isShare) {
            builder.append("共享");
        } else {
            builder.append("个人");
        }
        // The click hint is shown only when creating, matching the parent row below, which takes
        // clicks only then.
        findViewById(R.id.click_flag).setVisibility(isEditing ? View.GONE : View.VISIBLE);
        setTitle(builder.append("账本"));
        TextView tv = (TextView) findViewById(R.id.tv_tip);
        if (isShare) {
            tv.setText("Tip：共同记账，账本可共享给ta");
        } else {
            tv.setText("Tip：个人记账,账本仅自己可见");
        }

        findViewById(R.id.add_modify_book).setOnClickListener(this);
        // An existing book keeps its parent type, so the parent row opens the picker only for a
        // new book.
        if (!isEditing) {
            findViewById(R.id.rl_book_parent).setOnClickListener(this);
        }
        findViewById(R.id.rl_book_color).setOnClickListener(this);
        nameInput = (ClearEditText) ViewFinder.findView(container, R.id.et_book_name);
        if (isEditing) {
            if (!TextUtils.isEmpty(book.getName())) {
                nameInput.setText(book.getName());
                nameInput.setSelection(book.getName().length());
            }
        }
        // For an edited book the stored parent type is shown first; for a new book the block
        // further down sets it to 0.
        if (book != null) {
            setParentType(book.getParentType());
        }
        if (book != null) {
            color = book.getColor();
            // Splitting "#fc6eac,#fb92bd" gives "#fc6eac" and "#fb92bd" for the two ends; a value
            // like "#fc6eac," splits into one part, so no preview is drawn.
            if (color.contains(",")) {
                String[] colors = color.split(",");
                if (colors.length >= 2) {
                    showColorPreview(colors[0], colors[1]);
                }
            } else {
                showColorPreview(color, color);
            }
        } else {
            // Default gradient for a new book; the same pair is the fallback in showColorPreview.
            showColorPreview("#fc6eac", "#fb92bd");
            color = "#fc6eac,#fb92bd";
        }


        // A new book gets a random UUID id. A shared book makes the current user both admin and
        // creator; a personal book is tied to the current user. The parent type starts at 0 (日常),
        // shown on the scene label.
        if (book == null) {
            if (isShare) {
                book = new ShareBooks(UUID.randomUUID().toString());
                User currentUser = JZApp.getCurrentUser();
                ((ShareBooks) book).setAdminId(currentUser.getUserId());
                ((ShareBooks) book).setCreatorId(currentUser.getUserId());
            } else {
                book = new BooksType(UUID.randomUUID().toString());
                ((BooksType) book).setUser(JZApp.getCurrentUser());
            }
            setParentType(0);
        }
        // 1 marks an edit and 0 a create; createShareBookOnServer sends this value as a string.
        book.setOperationType(isEditing ? 1 : 0);
    }

    /**
     * Out-of-range values fall back to 0, so 7 or -1 shows and stores the first name; the book is
     * updated only once it exists.
     */
    private void setParentType(int parentType) {
        if (parentType < 0 || parentType >= parentTypeNames.length) {
            parentType = 0;
        }
        TextView tvType = (TextView) findViewById(R.id.tv_book_parent);
        tvType.setText(parentTypeNames[parentType]);
        if (book != null) {
            book.setParentType(parentType);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a result with exactly two colors is used; they are joined into the "begin,end" form
        // kept in color.
        if (requestCode == REQUEST_BOOK_COLOR && resultCode == RESULT_OK) {
            String[] arrColor = data.getStringArrayExtra(ColorCardListActivity.RESULT_BOOK_COLOR_ARRAY);
            if (arrColor != null && arrColor.length == 2) {
                showColorPreview(arrColor[0], arrColor[1]);
                color = arrColor[0] + "," + arrColor[1];
            }
        }
        if (requestCode == REQUEST_PARENT_TYPE && resultCode == RESULT_OK) {
            // A result without the parent-type extra resets the type to 0.
            setParentType(data.getIntExtra(BooksParentListActivity.RESULT_PARENT_TYPE_KEY, 0));
        }
    }


    /**
     * Any parse failure, such as a malformed hex string, falls back to the default pair, so a
     * gradient is always drawn. The preview view is put in a software layer and given a drawable
     * with no stroke and 5dp corners converted to pixels.
     */
    public void showColorPreview(String begin, String end) {
        int fromColor;
        int toColor;
        try {
            fromColor = Color.parseColor(begin);
            toColor = Color.parseColor(end);
        } catch (Exception e) {
            fromColor = Color.parseColor("#fc6eac");
            toColor = Color.parseColor("#fb92bd");
            log.d("addBookType parseColor failed! ", e);
        }

        ImageView ivPreview = (ImageView) ViewFinder.findView(container, R.id.iv_book_color);
        ivPreview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        ColorGradientDrawable drawable = new ColorGradientDrawable(getContext(), fromColor, toColor, false);
        drawable.setStrokeWidth(0);
        drawable.setCornerRadius(AppUtils.dip2px(this, 5.0F));
        ivPreview.setImageDrawable(drawable);
    }

    private void saveBook() {
        // An empty name or a name longer than 5 characters only shows a toast. Otherwise the
        // loading dialog opens, and each result path below dismisses it.
        if (TextUtils.isEmpty(nameInput.getText().toString())) {
            showToast("请输入账本名称");
        } else if (nameInput.getText().length() > 5) {
            showToast(R.string.book_name_length_limit_tost);
        } else {
            showLoadingDialog();
            book.setName(nameInput.getText().toString());
            book.setColor(color);
            final Context appContext = this.getApplicationContext();
            final User currentUser = JZApp.getCurrentUser();
            // Shared books get the current time as update time. New ones need the server first,
            // while edited ones are saved locally at once. The event is logged once the save is
            // started, whatever its outcome.
            if (isShare) {
                book.setUpdateTime(new Date());
                if (isEditing) {
                    saveShareBook();
                } else {
                    createShareBookOnServer();
                }
                if (isEditing) {
                    EventTracker.onEvent(JZApp.getAppContext(), "edit_share_books", "编辑共享账本");
                } else {
                    EventTracker.onEvent(JZApp.getAppContext(), "new_share_books", "新建共享账本");
                }
            } else {
                // The count from saveBooksType is added to the value from checkUpgradeV8UserBill,
                // and onNext treats a total of 0 as a duplicate name.
                addSubscription(RepositoryProvider.getInstance().getBooksTypeDao().saveBooksType(appContext, (BooksType) book)
                        .map(new Func1<Integer, Integer>() {
                            @Override
                            public Integer call(Integer integer) {
                                try {
                                    integer += GenerateDefaultUserData.checkUpgradeV8UserBill(DBHelper
                                            .getInstance(appContext), currentUser);
                                } catch (SQLException e) {
                                    // In debug builds the SQL failure is rethrown so the stream
                                    // ends in onError; otherwise it is only logged and the save
                                    // count passes through unchanged.
                                    if (AppConfig.DEBUG) {
                                        throw new RuntimeException(e);
                                    }
                                    log.d("generate default UserBill failed!", e);
                                }
                                return integer;
                            }
                        })
                        .compose(JZApp.<Integer>workerThreadChange())
                        .subscribe(new Subscriber<Integer>() {


                            @Override
                            public void onCompleted() {
                                dismissLoadingDialog();
                                JZApp.doDelaySync();
                            }

                            @Override
                            public void onError(Throwable e) {
                                dismissLoadingDialog();
                                showToast("保存账本失败！");
                                log.d("addOrModifyBookType failed！", e);
                            }

                            @Override
                            public void onNext(Integer integer) {
                                // On 0 the screen stays open so the user can rename; otherwise the
                                // saved book is returned under BOOK_TYPE_PARAM and the screen
                                // closes.
                                if (integer == 0) {
                                    showToast("已存在同名的账本");
                                } else {
                                    Intent intent = new Intent();
                                    intent.putExtra(BOOK_TYPE_PARAM, book);
                                    setResult(RESULT_OK, intent);
                                    finish();
                                }
                            }
                        }));
            }
        }
    }

    /**
     * Without a network connection the dialog is dismissed and nothing is sent. Otherwise the
     * creator id, name, color, parent type, update time and operation type are posted, all as
     * strings, with the time kept to milliseconds.
     */
    private void createShareBookOnServer() {
        if (!AppUtils.isNetworkConnected(this)) {
            showToast(R.string.network_not_connected);
            dismissLoadingDialog();
        } else {
            ShareBooks sb = (ShareBooks) book;
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA);

            addSubscription(JZApp.getJzNetApi().addShareBook(sb.getCreatorId(), sb.getName(),
                    sb.getColor(), String.valueOf(sb.getParentType()), sdf.format(sb.getUpdateTime()),
                    String.valueOf(sb.getOperationType())).compose(JZApp.<ApiResponse<ShareBooksInfo>>workerIOThreadChange())

                    .subscribe(new Subscriber<ApiResponse<ShareBooksInfo>>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            showToast("请求失败! ");
                            log.d("request addSharebook failed! ", e);
                            dismissLoadingDialog();
                        }

                        @Override
                        public void onNext(ApiResponse<ShareBooksInfo> response) {
                            // Code 1 means success, but the reply must also carry the book, the
                            // member list and the friends-mark list. The book field is replaced by
                            // the server's copy before saveShareBook stores it locally.
                            // saveShareBook then dismisses the dialog. Other codes show the
                            // server's description.
                            if (response.getCode() == 1) {
                                ShareBooksInfo shareBooksInfo = response.getResult();
                                List<ShareBooksMember> members = shareBooksInfo.getShareMembers();
                                List<ShareBooksFriendsMark> friendsMarks = shareBooksInfo.getShareFriendsMarks();
                                if (shareBooksInfo.getShareBook() == null || members == null || friendsMarks == null) {
                                    showToast("返回数据异常");
                                    dismissLoadingDialog();
                                } else {
                                    book = shareBooksInfo.getShareBook();
                                    // Only the first entry of each list is kept; an empty list
                                    // leaves the field as it was.
                                    if (members.size() > 0) {
                                        member = members.get(0);
                                    }
                                    if (friendsMarks.size() > 0) {
                                        friendsMark = friendsMarks.get(0);
                                    }
                                    saveShareBook();
                                }
                            } else {
                                showToast("创建失败: " + response.getDesc());
                                dismissLoadingDialog();
                            }
                        }

                    }));
        }
    }

    /**
     * Stores the shared book together with member and friendsMark in one DAO call. As on the
     * personal path, a result of 0 means a duplicate name and anything else returns the book.
     */
    public void saveShareBook() {
        final User currentUser = JZApp.getCurrentUser();
        addSubscription(RepositoryProvider.getInstance().getShareBooksDao().saveShareBooksWithMembers(this, currentUser, (ShareBooks) book, member, friendsMark)
                .compose(JZApp.<Integer>workerThreadChange())
                .subscribe(new Subscriber<Integer>() {

                    @Override
                    public void onCompleted() {
                        dismissLoadingDialog();
                        JZApp.doDelaySync();
                    }

                    @Override
                    public void onError(Throwable e) {
                        dismissLoadingDialog();
                        showToast("保存账本失败！");
                        log.d("addOrModifyShareBooks failed！", e);
                    }

                    @Override
                    public void onNext(Integer integer) {
                        if (integer == 0) {
                            showToast("已存在同名的账本");
                        } else {
                            Intent intent = new Intent();
                            intent.putExtra(BOOK_TYPE_PARAM, book);
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    }
                }));
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.add_modify_book:
                saveBook();
                break;
            case R.id.rl_book_parent:
                startActivityForResult(BooksParentListActivity.createIntent(this,
                        book.getParentType()), REQUEST_PARENT_TYPE);
                break;
            case R.id.rl_book_color:
                startActivityForResult(
                        ColorCardListActivity.createIntent(this, nameInput.getText().toString(), color),
                        REQUEST_BOOK_COLOR);
                break;
        }
    }
}
