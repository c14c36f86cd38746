/*
 * An IntentService that signs the registered current user in for today and refreshes that user's
 * extra. The chain calls userSignIn with today's date, saves the returned user tree through
 * syncUserExtra, then reloads the user by id. The result's extra is copied onto the in-memory user
 * and a UserLoginStateEvent is posted. A failed or incomplete answer becomes an error that is only
 * logged.
 */
package com.lormevio.accounting.sync;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.lormevio.accounting.db.User;
import com.lormevio.accounting.event.UserLoginStateEvent;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.net.ApiResponse;
import com.lormevio.accounting.net.data.UserTreeResponse;
import com.lormevio.accounting.repo.RepositoryProvider;
import com.lormevio.accounting.util.Logger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;

/**
 * The daily sign-in of the logged-in user (/user/userSignIn.go). The server answers with the
 * user's tree (days signed in, last sign-in date, images), which is saved into UserExtra.
 */
public class SignatureService extends IntentService {

    private Logger logger = new Logger();

    public SignatureService() {
        super("SignatureService");
    }

    public static void start(Context context) {
        context.startService(new Intent(context, SignatureService.class));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final User user = JZApp.getCurrentUser();
        // A user without a registered account has nothing to sign in to on the server.
        if (user == null || !user.isUserRegistered()) {
            return;
        }
        final String today = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date());
        JZApp.getJzNetApi().userSignIn(today, user.getUserId())
                .flatMap(new Func1<ApiResponse<UserTreeResponse>, Observable<Integer>>() {
                    @Override
                    public Observable<Integer> call(ApiResponse<UserTreeResponse> response) {
                        // A failed answer or a result without a user tree becomes an error
                        // carrying the server's description, so nothing is saved.
                        if (!response.isSuccess() || response.getResult() == null || response.getResult().getUserTree() == null) {
                            return Observable.error(new RuntimeException(response.getDesc()));
                        }
                        return RepositoryProvider.getInstance().getUserExtraService()
                                .syncUserExtra(getApplicationContext(), response.getResult().getUserTree());
                    }
                })
                .flatMap(new Func1<Integer, Observable<User>>() {
                    @Override
                    public Observable<User> call(Integer count) {
                        // The count is not used; getUserById reads the stored row and attaches its
                        // UserExtra, creating one if none exists.
                        return RepositoryProvider.getInstance().getUserService().getUserById(getApplicationContext(), user.getUserId());
                    }
                })
                .subscribe(new Subscriber<User>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        logger.error("user sign in failed", e);
                    }

                    @Override
                    public void onNext(User saved) {
                        // The saved row replaces the user's loaded extra, and the account page shows it.
                        user.setUserExtra(saved.getUserExtra());
                        JZApp.getEBus().post(new UserLoginStateEvent(user));
                    }
                });
    }
}
