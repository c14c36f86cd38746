/*
 * Shows one stored charge and lets the user modify it, delete it or open its picture. onCreate
 * wires the three clickable views, then loadCharge fetches the record by the intent's id on a
 * worker thread and closes the screen on an error or a null result. On success it starts
 * loadShareInfo and loadBooksName and fills the screen at once in refreshView; their later results
 * patch views that are already shown. An event-bus subscription reloads or closes the screen when
 * this charge, a refresh flag or its image changes. The charge, the paired transfer data and the
 * member state are fields filled by these callbacks and read later by the click handler and
 * updateActionButtons.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.data.FundTransferMergeData;
import com.lormevio.accounting.db.BillType;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.MemberCharge;
import com.lormevio.accounting.db.ShareBooks;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.dialog.AlertDialogBuilder;
import com.lormevio.accounting.event.ChargeChangeEvent;
import com.lormevio.accounting.event.ChargeImageEvent;
import com.lormevio.accounting.event.ChargeRefreshEvent;
import com.lormevio.accounting.repo.RepositoryProvider;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.ImageNames;
import com.lormevio.accounting.util.ImageTransformUtil;
import com.lormevio.accounting.util.Logger;
import com.squareup.picasso.Picasso;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.functions.Action1;
import rx.functions.Func1;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class ChargeDetailActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Same key string as ChargeImageActivity uses; it is the only extra this screen reads.
	 */
	private static final String EXTRA_CHARGE_ID = "PARAM_CHARGE_ID";
	/**
	 * Null until loadCharge delivers a record and replaced on every reload; the change and image
	 * event handlers check for null, while the other users assume a load has finished.
	 */
	private UserCharge charge;
	private View rootView;
	/**
	 * Set only once the other half of a transfer (bill type id "3" or "4") has been found; until
	 * then the modify button does nothing for transfers.
	 */
	private FundTransferMergeData fundTransferData;
    // 成员状态，-1 表示尚未获取
    private int memberState = -1;

	/**
	 * The id is required: loadCharge reads it back and closes the screen if no record matches.
	 */
	public static Intent createIntent(Context context, @NonNull String chargeId) {
		Intent intent = new Intent(context, ChargeDetailActivity.class);
		intent.putExtra(EXTRA_CHARGE_ID, chargeId);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_charge_detail);
		rootView = findViewById(R.id.rootView);
		Toolbar toolbar = ViewFinder.find(rootView, R.id.toolbar);
		setSupportActionBar(toolbar);
		ViewFinder.find(rootView, R.id.delete).setOnClickListener(this);
		ViewFinder.find(rootView, R.id.modify).setOnClickListener(this);
		ViewFinder.find(rootView, R.id.charge_image).setOnClickListener(this);
		// The record arrives asynchronously, so charge stays null for a while after onCreate,
		// which is why the event handlers guard against it.
		loadCharge();
		subscribeChargeEvents();
	}

	private void subscribeChargeEvents() {
		Subscription subscription = JZApp.getEBus().observeOnMainThread()
				.subscribe(new Action1<Object>() {
					@Override
					public void call(Object event) {
						// A refresh event reloads only when its needRefresh flag is set.
						if (event instanceof ChargeRefreshEvent) {
							if (((ChargeRefreshEvent) event).needRefresh) loadCharge();
						} else if (event instanceof ChargeChangeEvent) {
							onChargeChanged((ChargeChangeEvent) event);
						} else if (event instanceof ChargeImageEvent && charge != null) {
							ChargeImageEvent imageEvent = (ChargeImageEvent) event;
							// A null image name means any image may have changed, so the picture
							// is reloaded; otherwise only an exact match with this charge's image
							// name counts. ChargeImageActivity matches more loosely, by the name
							// without its extension.
							if (imageEvent.imageName == null || imageEvent.imageName.equals(charge.getImgUrl())) {
								loadChargeImage();
							}
						}
					}
				});
		addSubscription(subscription);
	}

	private void loadCharge() {
		// Read again on every reload, so repeated calls always fetch the same record.
		String chargeId = getIntent().getStringExtra(EXTRA_CHARGE_ID);
		Subscription subscription = RepositoryProvider.getInstance().getUserChargeService()
				.getChargeRecord(getApplicationContext(), chargeId).compose(JZApp.<UserCharge>workerThreadChange())
				.subscribe(new Action1<UserCharge>() {
					@Override
					public void call(UserCharge userCharge) {
						charge = userCharge;
						// A missing record is handled like an error: the id is logged and the
						// screen closes.
						if (charge == null) {
                            new Logger().log("未找到指定的UserCharge->" + "chargeId=" + chargeId);
                            finish();
                        } else {
                            // The two loaders start their own asynchronous queries, while
                            // refreshView fills everything else at once; the books name, friend
                            // mark and member state arrive later and overwrite the views
                            // refreshView has already set.
                            loadShareInfo();
                            loadBooksName();
                            refreshView();
                        }
					}
				}, new Action1<Throwable>() {
					@Override
					public void call(Throwable throwable) {
                        new Logger().log("未找到指定的UserCharge->" + "chargeId=" + chargeId, throwable);
                        finish();
					}
				});
		addSubscription(subscription);
	}

    private void loadBooksName() {
        // Skipped for type 6 charges, whose book name comes from loadShareInfo, and for bill state
        // 2 charges, for which no book is looked up at all.
        if (charge.getType() != 6 && charge.getBillType().getState() != 2) {
            Subscription subscription = RepositoryProvider.getInstance().getBooksTypeDao()
                    .loadBooksTypeById(getApplicationContext(), charge.getBooksId()).compose(JZApp.<BooksType>workerThreadChange())
                    .subscribe(new Subscriber<BooksType>() {
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable e) {
                            logger.log("loadChargeBooksName failed!", e);
                        }

                        @Override
                        public void onNext(BooksType booksType) {
                            // No matching book hides the whole book row instead of leaving an
                            // empty label.
                            if (booksType == null) {
                                ViewFinder.find(rootView, R.id.ll_books_type).setVisibility(View.GONE);
                            } else {
                                ((TextView) ViewFinder.find(rootView, R.id.books_type)).setText(booksType.getName());
                            }
                        }
                    });
            addSubscription(subscription);
        }
    }

    private void loadShareInfo() {
        // 判断是否是共享账本
        if (charge != null && charge.getType() == 6) {
            // Up to three queries run in parallel: the shared book's name, the friend mark shown
            // as the member, and, only when the current user created the charge, the member state
            // that decides the action buttons.
            Subscription shareBooksSubscription = RepositoryProvider.getInstance().getShareBooksDao()
                    .loadShareBooksByChargeId(this, charge.getChargeId()).compose(JZApp.<ShareBooks> workerThreadChange())
                    .subscribe(new Subscriber<ShareBooks>() {
                        @Override
                        public void onCompleted() {}

                        @Override
                        public void onError(Throwable e) {logger.log("getChargeShareBooks failed！", e);}

                        @Override
                        public void onNext(ShareBooks shareBooks) {
                            // A missing shared book is only logged; the book label keeps whatever
                            // text it already had.
                            if (shareBooks == null) {logger.log("getChargeShareBooks, ShareBooks get null!");}
                            else {
                                ((TextView) ViewFinder.find(rootView, R.id.books_type)).setText(shareBooks.getName() + "(共享账本)");
                            }
                        }
                    });
            addSubscription(shareBooksSubscription);

            // Looked up for the current user against the charge's creator and type id; the result
            // overwrites the member label whenever it arrives.
            Subscription friendMarkSubscription = RepositoryProvider.getInstance().getShareBooksFriendsMarkDao()
                    .loadShareBooksFriendsMarkSummary(this, JZApp.getCurrentUser().getUserId(),
                            charge.getUser().getUserId(), charge.getTypeId())
                    .compose(JZApp.<String> workerThreadChange())
                    .subscribe(new Subscriber<String>() {
                        @Override
                        public void onCompleted() {}

                        @Override
                        public void onError(Throwable e) { logger.log("getFriendMark failed!", e);}

                        @Override
                        public void onNext(String fMark) {
                            ((TextView) ViewFinder.find(rootView, R.id.member)).setText(fMark);
                        }
                    });
            addSubscription(friendMarkSubscription);

            // 判断该账单是否是由当前用户创建的
            if (charge.getUser().getUserId().equals(JZApp.getCurrentUser().getUserId())) {
                // Other users' charges never fetch the state, so memberState stays -1 for them;
                // updateActionButtons checks authorship first, so their buttons never depend on
                // it.
                Subscription memberStateSubscription = RepositoryProvider.getInstance().getShareBooksMemberDao()
                        .getMemberState(this, charge.getBooksId(), charge.getUser().getUserId()).compose(JZApp.<Integer> workerThreadChange())
                        .subscribe(new Subscriber<Integer>() {
                            @Override
                            public void onCompleted() {}

                            @Override
                            public void onError(Throwable e) {logger.log("getMemberState failed!", e);}

                            @Override
                            public void onNext(Integer mState) {
                                // Kept in the field because refreshView may run before or after
                                // this result and reads it whenever it calls updateActionButtons.
                                memberState = mState;
                                updateActionButtons();
                            }
                        });
                addSubscription(memberStateSubscription);
            }
        }
    }

    /**
     * Called from refreshView and again when the member state arrives, so the buttons reflect
     * whichever of the two ran last. It does nothing unless the charge is type 6. Example: for the
     * user's own charge with memberState 1, the -1 check fails and the third branch hides both
     * buttons and shows the exit tip.
     */
    private void updateActionButtons() {
        boolean isShared = charge.getType() == 6;
        if (isShared) {
            TextView modify = ViewFinder.find(rootView, R.id.modify);
            View delete = ViewFinder.find(rootView, R.id.delete);
            TextView statusTip = ViewFinder.find(rootView, R.id.status_tip);
            if (!TextUtils.equals(charge.getUser().getUserId(), JZApp.getCurrentUser().getUserId())) { // 若是其他人的账单，不能修改和删除
                delete.setVisibility(View.GONE);
                modify.setVisibility(View.GONE);
                statusTip.setVisibility(View.VISIBLE);
                statusTip.setText(R.string.tipNoModifyOthersCharge);
            } else if (memberState == -1) { // memberState未初始化完成时
                modify.setVisibility(View.GONE);
                delete.setVisibility(View.GONE);
                statusTip.setVisibility(View.GONE);
            } else if (memberState != 0) { // 成员已退出该账本
                delete.setVisibility(View.GONE);
                modify.setVisibility(View.GONE);
                statusTip.setVisibility(View.VISIBLE);
                statusTip.setText(R.string.tipNoModifyExitCharge);
            } else { // 自己的账单且成员状态正常
                modify.setVisibility(View.VISIBLE);
                delete.setVisibility(View.VISIBLE);
                statusTip.setVisibility(View.GONE);
            }
        }

    }

    private void refreshView() {
        // Copied to a final local so the transfer mapper below keeps this record even if a reload
        // replaces the field before it runs.
        final UserCharge charge = this.charge;
        JZImageView iconView = ViewFinder.find(rootView, R.id.type_icon);
        TextView typeNameView = ViewFinder.find(rootView, R.id.type_name);
        TextView moneyView = ViewFinder.find(rootView, R.id.money);
        TextView dateView = ViewFinder.find(rootView, R.id.time);
        TextView detailTimeView = ViewFinder.find(rootView, R.id.detail_time);
        TextView fundTypeView = ViewFinder.find(rootView, R.id.fund_type);
        TextView memberView = ViewFinder.find(rootView, R.id.member);
        View memoContainer = ViewFinder.find(rootView, R.id.memo_container);
        TextView memoView = ViewFinder.find(rootView, R.id.memo);
        ImageView image = ViewFinder.find(rootView, R.id.charge_image);

        boolean isShared = charge.getType() == 6;

        BillType chargeBillType = charge.getBillType();
        iconView.setImageName(chargeBillType.getIcon(), chargeBillType.getColor());
        String typeId = charge.getBillType().getId();
        // Ids "3" and "4" are the two halves of a transfer. The label waits for the other half,
        // which loads asynchronously, and keeps its previous text until then.
        if ("3".equals(typeId) || "4".equals(typeId)) {
            // fund transfer charge
            Subscription subscription = RepositoryProvider.getInstance().getUserChargeService()
                    .getTransferCharge(getContext(), charge.getChargeId())
                    .compose(JZApp.<UserCharge>workerThreadChange())
                    .map(new Func1<UserCharge, FundTransferMergeData>() {
                        @Override
                        public FundTransferMergeData call(UserCharge pair) {
                            if (pair == null) {
                                return null;
                            }
                            FundTransferMergeData data = new FundTransferMergeData();
                            // The pair's id decides the direction. A pair with id "3" becomes the
                            // to-charge and this charge the from-charge; otherwise it is the
                            // reverse. For example, viewing a "3" charge whose pair is "4" gives
                            // to = this charge and from = pair.
                            if (pair.getBillType().getId().equals("3")) {
                                data.setToCharge(pair);
                                data.setFromCharge(charge);
                            } else {
                                data.setToCharge(charge);
                                data.setFromCharge(pair);
                            }
                            return data;
                        }
                    })
                    .subscribe(new Subscriber<FundTransferMergeData>() {
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable e) {
                            // The error message is shown to the user as a toast as well as being
                            // logged.
                            showToast(e.getMessage());
                            logger.log("find pair fund transform UserCharge failed!", e);
                        }

                        @Override
                        public void onNext(FundTransferMergeData data) {
                            // A null pair, mapped from a missing counterpart, leaves the label
                            // unchanged and fundTransferData null, so modify ignores the tap.
                            if (data != null) {
                                StringBuilder sb = new StringBuilder();
                                // The label reads "<from account>转至<to account>". For example,
                                // accounts Cash and Card give "Cash转至Card".
                                sb.append(data.getFromCharge().getFundAccount().getAccountName())
                                        .append("转至")
                                        .append(data.getToCharge().getFundAccount().getAccountName());
                                typeNameView.setText(sb.toString());
                                fundTransferData = data;
                            }
                        }
                    });
            addSubscription(subscription);
        } else {
            typeNameView.setText(charge.getBillType().getName());
        }
        // Always exactly two decimals, so 12.5 shows as "12.50" and 3 as "3.00".
        moneyView.setText(new DecimalFormat("0.00").format(charge.getMoney()));
        dateView.setText(new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
                .format(charge.getDate()));
        detailTimeView.setText(charge.getDetailTime());

        // Another user's shared charge hides the fund account. Every other charge shows it and
        // therefore needs a fund account set.
        if (isShared && !JZApp.getCurrentUser().getUserId().equals(this.charge.getUser().getUserId())) {
            ViewFinder.find(rootView, R.id.fund_type_container).setVisibility(View.GONE);
        } else {
            ViewFinder.find(rootView, R.id.fund_type_container).setVisibility(View.VISIBLE);
            fundTypeView.setText(charge.getFundAccount().getAccountName());
        }

        // State 2 bills hide the member row entirely.
        if (charge.getBillType().getState() == 2) {
            ViewFinder.find(rootView, R.id.member_container).setVisibility(View.GONE);
        } else {
            ViewFinder.find(rootView, R.id.member_container).setVisibility(View.VISIBLE);
            StringBuilder sb = new StringBuilder();
            // An own shared charge shows "我". Someone else's leaves the builder empty, so the
            // label is not touched here and keeps whatever text it has, such as the friend mark
            // from loadShareInfo.
            if (isShared) {
                if (JZApp.getCurrentUser().getUserId().equals(this.charge.getUser().getUserId()))
                    sb.append("我");
            } else if (charge.getMemberCharges() != null && charge.getMemberCharges().size() != 0){
                // Names are joined with a trailing comma that is removed after the loop, so
                // members A and B give "A,B". The size check above guarantees there is a character
                // to delete.
                for (MemberCharge mCharge : charge.getMemberCharges()) {
                    sb.append(mCharge.getMember().getName()).append(",");
                }
                sb.deleteCharAt(sb.length() - 1);
            } else {
                // A non-shared charge without member charges is attributed to "我".
                sb.append("我");
            }
            if (sb.length() > 0) {
                memberView.setText(sb);
            }
        }

        if (TextUtils.isEmpty(charge.getMemo())) {
            memoContainer.setVisibility(View.GONE);
        } else {
            memoContainer.setVisibility(View.VISIBLE);
            memoView.setText(charge.getMemo());
        }

        if (TextUtils.isEmpty(charge.getImgUrl())) {
            image.setVisibility(View.GONE);
        } else {
            image.setVisibility(View.VISIBLE);
            // 在界面显示后显示图像
            image.post(new Runnable() {
                @Override
                public void run() {
                    loadChargeImage();
                }
            });
        }

        // State-2 charges with id "1" or "2" can only be deleted and have no book row. State-2
        // charges with id "3" or "4" close the screen when they belong to a loan (type 2); a
        // transfer's halves can only be modified, through the transfer screen, which also deletes
        // the pair. Shared charges defer to updateActionButtons.
        if (charge.getBillType().getState() == 2 && ("1".equals(typeId) || "2".equals(typeId))){
            ViewFinder.find(rootView, R.id.delete).setVisibility(View.VISIBLE);
            ViewFinder.find(rootView, R.id.modify).setVisibility(View.GONE);
            ViewFinder.find(rootView, R.id.ll_books_type).setVisibility(View.GONE);
        } else if (charge.getBillType().getState() == 2 && charge.getType() == 2 && ("3".equals(typeId) || "4".equals(typeId))){
            finish();
        } else if (charge.getBillType().getState() == 2 && ("3".equals(typeId) || "4".equals(typeId))){
            ViewFinder.find(rootView, R.id.delete).setVisibility(View.GONE);
            ViewFinder.find(rootView, R.id.modify).setVisibility(View.VISIBLE);
            ViewFinder.find(rootView, R.id.ll_books_type).setVisibility(View.GONE);
        } else if (isShared) {
            updateActionButtons();
        } else {
            ViewFinder.find(rootView, R.id.delete).setVisibility(View.VISIBLE);
            ViewFinder.find(rootView, R.id.modify).setVisibility(View.VISIBLE);
        }
    }

	/**
	 * Reads the view's size before loading, so it has to run after layout, which is why
	 * refreshView posts it. The width and height go straight into ResizeTransform. Up to two
	 * bitmaps are emitted: first the thumbnail, whose failure is ignored, then the full image,
	 * whose failure ends the stream with a logged error while any thumbnail stays shown.
	 */
	private void loadChargeImage() {
		final ImageView image = ViewFinder.find(rootView, R.id.charge_image);
        final Context context = getApplicationContext();
        final int width = image.getWidth(), height = image.getHeight();
        Subscription subscription = Observable.create(new Observable.OnSubscribe<Bitmap>() {
            @Override
            public void call(Subscriber<? super Bitmap> subscriber) {
                final ImageTransformUtil.ResizeTransform transform =
                        new ImageTransformUtil.ResizeTransform(width, height);
                try {
                    Uri thumbUri = ImageNames.toUri(context, charge.getImgThumbUrl());
                    Bitmap thumb = Picasso.with(context).load(thumbUri).transform(transform).get();
                    subscriber.onNext(thumb);
                } catch (IOException ignore) {
                }
                try {
                    Uri imageUri = ImageNames.toUri(context, charge.getImgUrl());
                    Bitmap bitmap = Picasso.with(context).load(imageUri).transform(transform).get();
                    subscriber.onNext(bitmap);
                    subscriber.onCompleted();
                } catch (IOException ex) {
                    subscriber.onError(ex);
                }
            }
        }).compose(JZApp.<Bitmap>workerThreadChange()).subscribe(new Subscriber<Bitmap>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                logger.log("load charge image failed!", e);
            }

            @Override
            public void onNext(Bitmap bitmap) {
                // Each emission replaces the previous bitmap, so the full image overwrites the
                // thumbnail when it arrives.
                image.setImageBitmap(bitmap);
            }
        });
        addSubscription(subscription);
	}

	/**
	 * Only events for this charge matter, so none do while it has not loaded. Type 2 is a deletion
	 * (deleteCharge posts it) and closes the screen. Any other type reloads.
	 */
	private void onChargeChanged(ChargeChangeEvent event) {
		// Matching is by charge id, so an event carrying a different object for the same record
		// still applies.
		if (event.charge != null && charge != null && event.charge.getChargeId().equals(charge.getChargeId())) {
			if (event.type == 2) {
				finish();
			} else {
				loadCharge();
			}
		}
	}

	/**
	 * Deletion happens only through the positive button; the negative button just closes the
	 * dialog.
	 */
	private void showDeleteConfirm() {
		new AlertDialogBuilder(this)
				.setMessage("是否确定要删除该项记录？")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						deleteCharge();
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.show();
	}

	/**
	 * A result above 0 counts as success. Only then is a type 2 change broadcast so other screens
	 * update, and the screen closes. This screen also receives that event in onChargeChanged,
	 * which finishes it as well. A result of 0 or an error only shows a toast.
	 */
	private void deleteCharge() {
		final Subscription subscription = RepositoryProvider.getInstance().getUserChargeService()
		    .deleteChargeRecord(getApplicationContext(),charge)
		    .compose(JZApp.<Integer> workerThreadChange())
			.subscribe(new Action1<Integer>() {
				@Override
				public void call(Integer integer) {
					if (integer > 0) {
						showToast("已删除");
						JZApp.getEBus().post(new ChargeChangeEvent(charge, 2));
						finish();
					} else {
						showToast("删除失败！");
					}
				}
			}, new Action1<Throwable>() {
				@Override
				public void call(Throwable throwable) {
					showToast("删除失败！");
				}
			});
		addSubscription(subscription);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.modify:
				// The empty default avoids a null id when the charge has no bill type.
				String id = "";
				if (charge.getBillType() != null) {
					id = charge.getBillType().getId();
				}
				// Transfers open the transfer editor with both halves, and the tap is ignored if
				// the pair has not loaded yet. Other state 2 bills are only logged; every
				// remaining charge opens AddRecordActivity for this id.
				if (id.equals("3") || id.equals("4")){
					if (fundTransferData != null) {
						startActivity(FundTransferDetailActivity.createIntent(getContext(), fundTransferData));
					}
				} else if (charge.getBillType().getState() == 2){
					logger.log("open special userCharge detail!");
				} else {
					startActivity(AddRecordActivity.createIntent(this, charge.getChargeId()));
				}
				break;
			case R.id.delete:
				showDeleteConfirm();
				break;
			case R.id.charge_image:
				// Only the id is passed; ChargeImageActivity loads the record again itself.
				startActivity(ChargeImageActivity.createIntent(this, charge.getChargeId()));
				break;
		}
	}
}
