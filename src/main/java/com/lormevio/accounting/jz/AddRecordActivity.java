/*
 * Records a charge, or edits the one whose id it is given. With no id, onCreate goes straight to
 * loadChoices. With an id, it first loads the charge and copies its category, type, amount, memo
 * and date into the form, then calls loadChoices so the account spinner and member boxes can
 * preselect from it. The category arrives from ChargeCategoryActivity and the photo from the
 * system picker, both through onActivityResult. save() then builds the charge or updates the
 * loaded one, splits the amount over the chosen members and hands the write to saved() with a
 * ChargeChangeEvent.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.BillType;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.Member;
import com.lormevio.accounting.db.MemberCharge;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserBill;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.event.ChargeChangeEvent;
import com.lormevio.accounting.repo.RepositoryProvider;
import com.lormevio.accounting.util.ImageNames;
import com.lormevio.accounting.util.ImageTransformUtil;

import rx.functions.Action1;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Records a charge in the current book, or modifies the one whose id it is given: amount,
 * expense or income category, account, date, memo, members and a photo.
 */
public class AddRecordActivity extends BaseActivity implements View.OnClickListener {

    /**
     * A null or empty value under this key opens the screen for adding.
     */
    private static final String EXTRA_CHARGE_ID = "PARAM_CHARGE_ID";
    /**
     * These are compared with BillType.getType() when a charge loads: 0 checks the income button
     * and any other value checks expense.
     */
    private static final int TYPE_INCOME = 0;
    private static final int TYPE_EXPENSE = 1;
    /**
     * This request code is for the image picker. The category chooser uses
     * ChargeCategoryActivity.REQUEST_CODE_CATEGORY instead.
     */
    private static final int REQUEST_PHOTO = 1;
    /**
     * ResizeTransform uses this value for both the width and the height of the thumbnail.
     */
    private static final int THUMB_SIZE = 200;

    /** The category chosen on ChargeCategoryActivity; null until one is. */
    private BillType category;
    /** The photo picked here, by its name under ImageNames; null while none is. */
    private String imageName;
    /**
     * loadAccounts fills this in spinner order, and save() indexes it by the selected spinner
     * position.
     */
    private final List<FundAccount> accounts = new ArrayList<>();
    /**
     * This is filled in the same order the check boxes are added to member_container, so save()
     * pairs each box with its member by index.
     */
    private final List<Member> members = new ArrayList<>();
    /**
     * Holds the chosen day. When editing, it is seeded from the charge, and pickDate and showDate
     * work on this same instance.
     */
    private final Calendar date = Calendar.getInstance();
    /** The charge being modified; null while adding. */
    private UserCharge charge;

    public static Intent createIntent(Context context, String chargeId) {
        Intent intent = new Intent(context, AddRecordActivity.class);
        intent.putExtra(EXTRA_CHARGE_ID, chargeId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_record);
        findViewById(R.id.tv_date).setOnClickListener(this);
        findViewById(R.id.tv_category).setOnClickListener(this);
        findViewById(R.id.iv_photo).setOnClickListener(this);
        findViewById(R.id.btn_save).setOnClickListener(this);
        String chargeId = getIntent().getStringExtra(EXTRA_CHARGE_ID);
        // An empty id counts as adding, the same as a missing extra.
        if (TextUtils.isEmpty(chargeId)) {
            loadChoices();
        } else {
            addSubscription(RepositoryProvider.getInstance().getUserChargeService()
                    .getChargeRecord(this, chargeId)
                    .compose(JZApp.<UserCharge>workerThreadChange())
                    .subscribe(new Action1<UserCharge>() {
                        @Override
                        public void call(UserCharge userCharge) {
                            charge = userCharge;
                            // The edited charge keeps its own category until the type radio
                            // changes or another category is chosen.
                            category = charge.getBillType();
                            ((RadioGroup) findViewById(R.id.rg_type)).check(
                                    charge.getBillType().getType() == TYPE_INCOME ? R.id.rb_income : R.id.rb_expense);
                            ((EditText) findViewById(R.id.et_money)).setText(new DecimalFormat("0.00").format(charge.getMoney()));
                            ((EditText) findViewById(R.id.et_memo)).setText(charge.getMemo());
                            // date takes the charge's date before loadChoices calls showDate, so
                            // the stored day is what gets shown.
                            date.setTime(charge.getDate());
                            // loadChoices runs after the radio button is checked. Its change
                            // listener is therefore not yet installed for that check and cannot
                            // wipe the category just copied.
                            loadChoices();
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            logger.log("load charge failed", throwable);
                            // If the charge cannot be loaded there is nothing to edit, so the
                            // screen closes.
                            finish();
                        }
                    }));
        }
    }

    private void loadChoices() {
        showDate(date);
        ((RadioGroup) findViewById(R.id.rg_type)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any switch between income and expense drops the category, so save() refuses
                // until a new one is picked.
                category = null;
                showCategory();
            }
        });
        showCategory();
        final User user = JZApp.getCurrentUser();
        final Spinner accountView = (Spinner) findViewById(R.id.sp_account);
        loadAccounts(accounts, new Runnable() {
            @Override
            public void run() {
                // This runs after the accounts load. When editing, it selects the row whose fund
                // id equals the charge's. When adding, charge is null and the loop body never
                // runs. The loop does not stop at the first match, so the last row with that id
                // wins.
                for (int i = 0; charge != null && i < accounts.size(); i++) {
                    if (accounts.get(i).getFundId().equals(charge.getFundAccount().getFundId())) {
                        accountView.setSelection(i);
                    }
                }
            }
        }, accountView);
        // Only active members are offered. A member on an edited charge who is no longer active
        // gets no box, so save() drops them from the charge.
        addSubscription(RepositoryProvider.getInstance().getMemberDao()
                .loadActiveMembers(this, user)
                .compose(JZApp.<List<Member>>workerThreadChange())
                .subscribe(new Action1<List<Member>>() {
                    @Override
                    public void call(List<Member> list) {
                        // Members are appended, so the list and the boxes stay in step by index
                        // for save().
                        members.addAll(list);
                        LinearLayout container = (LinearLayout) findViewById(R.id.member_container);
                        for (Member member : list) {
                            CheckBox box = new CheckBox(getContext());
                            box.setText(member.getName());
                            // A box starts checked when the edited charge already has a
                            // MemberCharge with the same member id.
                            if (charge != null && charge.getMemberCharges() != null) {
                                for (MemberCharge memberCharge : charge.getMemberCharges()) {
                                    if (memberCharge.getMember().getMemberId().equals(member.getMemberId())) {
                                        box.setChecked(true);
                                    }
                                }
                            }
                            container.addView(box);
                        }
                    }
                }, logError("load members failed")));
    }

    /**
     * With no category, the view is set to null and shows nothing.
     */
    private void showCategory() {
        ((TextView) findViewById(R.id.tv_category)).setText(category == null ? null : category.getName());
    }

    /**
     * This handler only logs the error and leaves the form usable.
     */
    private Action1<Throwable> logError(final String message) {
        return new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                logger.log(message, throwable);
            }
        };
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_date) {
            pickDate(date);
        } else if (v.getId() == R.id.btn_save) {
            save();
        } else if (v.getId() == R.id.tv_category) {
            // With no category yet, the chooser lists the chosen type with none selected.
            int type = ((RadioGroup) findViewById(R.id.rg_type)).getCheckedRadioButtonId() == R.id.rb_income
                    ? TYPE_INCOME : TYPE_EXPENSE;
            // The placeholder carries only the type, 0 for income and 1 for expense. Every other
            // field is null or 0.
            BillType current = category != null ? category : new BillType(null, null, type, null, null, 0, 0, 0, null, null);
            // The chooser answers in onActivityResult under REQUEST_CODE_CATEGORY, with a UserBill
            // in its result data.
            startActivityForResult(new Intent(this, ChargeCategoryActivity.class).putExtra("PARAM_BILL_TYPE", current),
                    ChargeCategoryActivity.REQUEST_CODE_CATEGORY);
        } else if (v.getId() == R.id.iv_photo) {
            // This accepts any image from the system content picker. The chosen Uri comes back in
            // onActivityResult.
            startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_PHOTO);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result that carries a UserBill replaces the category. Cancelling keeps the
        // old one.
        if (requestCode == ChargeCategoryActivity.REQUEST_CODE_CATEGORY && resultCode == RESULT_OK) {
            UserBill bill = data.getParcelableExtra(ChargeCategoryActivity.USER_BILL_KEY);
            if (bill != null) {
                category = bill.getBillType();
                showCategory();
            }
        } else if (requestCode == REQUEST_PHOTO && resultCode == RESULT_OK && data.getData() != null) {
            // An OK result with a null Uri is ignored.
            savePhoto(data.getData());
        }
    }

    /**
     * Stores the picked image as a JPEG under a new name in ImageNames' folder, with its thumbnail
     * beside it under ImageNames.getThumbName, and shows the thumbnail.
     */
    private void savePhoto(Uri uri) {
        // Each pick gets a new random name. Files from an earlier pick stay on disk, and only the
        // last successful pick is attached on save.
        String name = UUID.randomUUID().toString() + ".jpg";
        File dir = ImageNames.getImageDir(this);
        // The result of mkdirs is not checked. A missing folder would surface as an IOException
        // when the file is written, and go to the catch below.
        dir.mkdirs();
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            // decodeStream returns null for data it cannot decode. Throwing here sends that case
            // to the same toast as a read failure.
            if (bitmap == null) {
                throw new IOException("not an image: " + uri);
            }
            writeJpeg(bitmap, new File(dir, name));
            // The thumbnail is made from the full decoded bitmap, within THUMB_SIZE by THUMB_SIZE.
            Bitmap thumb = new ImageTransformUtil.ResizeTransform(THUMB_SIZE, THUMB_SIZE).transform(bitmap);
            writeJpeg(thumb, new File(dir, ImageNames.getThumbName(name)));
            ((ImageView) findViewById(R.id.iv_photo)).setImageBitmap(thumb);
            // imageName is set last, so it changes only after both files are written. A failure
            // keeps any photo picked earlier.
            imageName = name;
        } catch (IOException e) {
            logger.log("save photo failed", e);
            showToast("读取图片失败");
        }
    }

    private static void writeJpeg(Bitmap bitmap, File file) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            // The image is written as JPEG at quality 90. try-with-resources closes the file on
            // return or on error.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    private void save() {
        final double money = moneyOf((EditText) findViewById(R.id.et_money));
        // Zero or negative amounts are refused before any other check.
        if (money <= 0) {
            showToast("请输入金额");
            return;
        }
        // This check catches a category cleared by a type switch and accounts that have not loaded
        // yet.
        if (category == null || accounts.isEmpty()) {
            showToast("请选择类别和账户");
            return;
        }
        // adding decides both whether a new id is made and the event code: 0 for a new charge, 1
        // for a modified one.
        final boolean adding = charge == null;
        final UserCharge userCharge;
        if (adding) {
            User user = JZApp.getCurrentUser();
            userCharge = new UserCharge(UUID.randomUUID().toString());
            userCharge.setUser(user);
            // A new charge goes into the book in use as UserExtra.getAccountBook resolves it. An
            // edited charge keeps its own book.
            userCharge.setBooksId(user.getUserExtra().getAccountBook().getBooksId());
            Date now = new Date();
            // The same instant feeds both clientadddate and the detail time, so the two agree.
            userCharge.setClientAddDate(now);
            // HH:mm of the time it is recorded, as older charges get it from clientadddate.
            userCharge.setDetailTime(new SimpleDateFormat("HH:mm", Locale.CHINA).format(now));
        } else {
            // The loaded object is edited in place, so the setters below overwrite its values.
            userCharge = charge;
        }
        userCharge.setMoney(money);
        userCharge.setBillType(category);
        // This relies on accounts and the spinner sharing the same order.
        userCharge.setFundAccount(accounts.get(((Spinner) findViewById(R.id.sp_account)).getSelectedItemPosition()));
        userCharge.setDate(date.getTime());
        userCharge.setMemo(((EditText) findViewById(R.id.et_memo)).getText().toString().trim());
        // The charge write queues the image for ImageSyncService (a bk_charge_image row).
        if (imageName != null) {
            // Without a new pick, the charge keeps whatever image fields it already had.
            userCharge.setImgUrl(imageName);
            userCharge.setImgThumbUrl(ImageNames.getThumbName(imageName));
        }
        LinearLayout container = (LinearLayout) findViewById(R.id.member_container);
        List<Member> chosen = new ArrayList<>();
        for (int i = 0; i < members.size(); i++) {
            // Box i is read against members.get(i), which relies on the order kept when the
            // members loaded.
            if (((CheckBox) container.getChildAt(i)).isChecked()) {
                chosen.add(members.get(i));
            }
        }
        List<MemberCharge> memberCharges = new ArrayList<>();
        for (Member member : chosen) {
            // Each chosen member gets an equal, unrounded share. For example, 100 over 3 members
            // is 33.333… each. With no member chosen the loop never runs, so nothing is divided.
            memberCharges.add(new MemberCharge(userCharge, member, money / chosen.size(), new Date(), 0, 0));
        }
        // The new list fully replaces the charge's member charges, and for an edited charge that
        // includes the ones it had before.
        userCharge.setMemberCharges(memberCharges);
        // saved() gets the write together with a ChargeChangeEvent whose type is 0 when adding and
        // 1 when modifying.
        saved(RepositoryProvider.getInstance().getUserChargeService().addOrModifyChargeRecord(this, userCharge, false),
                1, "保存失败", new ChargeChangeEvent(userCharge, adding ? 0 : 1));
    }
}
