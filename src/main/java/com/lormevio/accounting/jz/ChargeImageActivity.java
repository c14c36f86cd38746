/*
 * Shows a charge's picture at full size. onCreate reads the charge id, starts loadCharge and
 * subscribes to the event bus. loadCharge fetches the record on a worker thread and hands it to
 * showCharge, which loads the thumbnail and then the full image into a single view. Image-change
 * and refresh events trigger a reload, and a close event takes the back path.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.event.ChargeImageEvent;
import com.lormevio.accounting.event.ChargeRefreshEvent;
import com.lormevio.accounting.event.CloseEvent;
import com.lormevio.accounting.repo.RepositoryProvider;
import com.lormevio.accounting.util.ImageNames;
import com.squareup.picasso.Picasso;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.functions.Action1;

import java.io.IOException;

public class ChargeImageActivity extends BaseActivity {

	/**
	 * Same key string as ChargeDetailActivity uses.
	 */
	private static final String EXTRA_CHARGE_ID = "PARAM_CHARGE_ID";
	private View container;
	private String chargeId;
	private UserCharge charge;

	/**
	 * Both factories store only the charge id under the same key, so either one yields the same
	 * screen.
	 */
	public static Intent createIntent(Context context, ChargeItemData charge) {
		Intent intent = new Intent(context, ChargeImageActivity.class);
		intent.putExtra(EXTRA_CHARGE_ID, charge.getChargeId());
		return intent;
	}

	public static Intent createIntent(Context context, String chargeId) {
		Intent intent = new Intent(context, ChargeImageActivity.class);
		intent.putExtra(EXTRA_CHARGE_ID, chargeId);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_charge_image);
		// Kept so that every reload, including those started by events, fetches the same record.
		chargeId = getIntent().getStringExtra(EXTRA_CHARGE_ID);
		container = findViewById(R.id.rl_charge_image);
		loadCharge();
		Subscription subscription = JZApp.getEBus().observeOnMainThread().subscribe(new Action1<Object>() {
			@Override
			public void call(Object event) {
				if (event instanceof ChargeImageEvent) {
					onImageChanged((ChargeImageEvent) event);
				} else if (event instanceof ChargeRefreshEvent) {
					if (((ChargeRefreshEvent) event).needRefresh) loadCharge();
				} else if (event instanceof CloseEvent) {
					onBackPressed();
				}
			}
		});
		addSubscription(subscription);
	}

	/**
	 * Unlike the detail screen, the bitmaps are not resized here. The thumbnail is emitted first
	 * and its failure is ignored; the full image then replaces it, and a failure there is only
	 * logged.
	 */
	private void showCharge(UserCharge charge) {
		this.charge = charge;
		final ImageView chargeImage = ViewFinder.find(container, R.id.charge_image);
		final Uri imageUri = ImageNames.toUri(getApplicationContext(), charge.getImgUrl());
        final Uri thumbUri = ImageNames.toUri(getApplicationContext(), charge.getImgThumbUrl());
		showProgress();
        final Context context = getApplicationContext();
        Subscription subscription = Observable.create(new Observable.OnSubscribe<Bitmap>() {
			@Override
			public void call(Subscriber<? super Bitmap> subscriber) {
                try {
                    Bitmap bitmap = Picasso.with(context).load(thumbUri).get();
                    subscriber.onNext(bitmap);
                } catch (IOException ignore) {
                }
                try {
                    Bitmap bitmap = Picasso.with(context).load(imageUri).get();
                    subscriber.onNext(bitmap);
                    subscriber.onCompleted();
                } catch (IOException ex) {
                    subscriber.onError(ex);
                }
			}
		}).compose(JZApp.<Bitmap>workerThreadChange())
          .subscribe(new Subscriber<Bitmap>() {
              @Override
              public void onCompleted() {

              }

              @Override
              public void onError(Throwable e) {
                  logger.log("load charge image failed!", e);
              }

              @Override
              public void onNext(Bitmap bitmap) {
                  chargeImage.setImageBitmap(bitmap);
                  // Asks the view to lay out again so it can adapt to the new bitmap's dimensions.
                  chargeImage.requestLayout();
              }
          });
        addSubscription(subscription);
	}

	private void loadCharge() {
		showProgress();
		Subscription subscription = RepositoryProvider.getInstance()
				.getUserChargeService()
				.getChargeRecord(this, chargeId)
				.compose(JZApp.<UserCharge>workerThreadChange())
				.subscribe(new Subscriber<UserCharge>() {
					@Override
					public void onCompleted() {
						// Progress is hidden when the record query completes or fails, not after
						// each record.
						hideProgress();
					}

					@Override
					public void onError(Throwable e) {
						hideProgress();
						logger.log("load charge failed!", e);
					}

					@Override
					public void onNext(UserCharge userCharge) {
						showCharge(userCharge);
					}
				});
		addSubscription(subscription);
	}

	private void onImageChanged(ChargeImageEvent event) {
		// Null or empty names are ignored. Before the charge has loaded, any named event triggers
		// a load. Otherwise the extension is stripped and the rest is matched as a substring of
		// the charge's image URL: an event for "abc.jpg" reloads a charge whose image URL contains
		// "abc".
		String url = event.imageName;
		if (!TextUtils.isEmpty(url)) {
			if (charge == null) {
				loadCharge();
			} else{
				int dotIndex = url.lastIndexOf(".");
				if (dotIndex != -1) {
					url = url.substring(0, dotIndex);
				}
				if (charge.getImgUrl().contains(url)) {
					loadCharge();
				}
			}
		}
	}
}
