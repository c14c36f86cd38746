/*
 * Keeps the latest announcement response in memory and mirrors it to a JSON file in the app cache
 * directory, alongside a comma-separated file of clicked positions. loadMessageDataFromNetwork
 * calls requestMessageData, whose doOnNext writes page-1 responses to the file before the
 * subscriber stores the response in messageData, saves the first announcement's aid to preferences
 * and posts MessageUpdateEvent. readMessageDataFromCache restores messageData from that file and
 * posts the same event. cacheClickedPosition appends a position on a worker, and
 * readClickedPositions returns the stored positions as a set.
 */
package com.lormevio.accounting.util;

import android.content.Context;

import com.lormevio.accounting.event.MessageUpdateEvent;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.net.data.MessageResponse;
import com.google.gson.Gson;

import rx.functions.Action1;
import rx.Observable;
import rx.Subscriber;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MessageCacheManager {
	/**
	 * volatile lets the double-checked locking in getInstance publish a fully constructed instance
	 * to other threads.
	 */
	private static volatile MessageCacheManager instance;
	private static String CACHE_DIR_NAME = "messageCache";
	private static String LIST_FILE_NAME = "message_list.json";
	private static String CLICKED_FILE_NAME = "message_clicked.txt";
	/**
	 * Null until a network or cache load delivers a response; both loads overwrite it.
	 */
	private MessageResponse messageData;
	private Logger logger = new Logger("MessageDataHelper");

	private MessageCacheManager() {
	}

	public static MessageCacheManager getInstance() {
		if (instance == null) {
			synchronized (MessageCacheManager.class) {
				if (instance == null) {
					instance = new MessageCacheManager();
				}
			}
		}
		return instance;
	}

	public MessageResponse getMessageData() {
		return messageData;
	}

	public void loadMessageDataFromNetwork(Context context) {
		if (AppUtils.isNetworkAvailable(context)) {
			// The application context is captured so the asynchronous callbacks keep no
			// shorter-lived context alive.
			final Context appContext = context.getApplicationContext();
			// "0" is sent when no aid has been stored yet.
			String aid = AppUtils.getString(appContext, "SP_LATEST_MESSAGE_AID", "0");
			requestMessageData(appContext, aid, 1).compose(JZApp.workerIOThreadChange())
					.subscribe(new Subscriber<MessageResponse>() {
						@Override
						public void onCompleted() {

						}

						@Override
						public void onError(Throwable e) {
							logger.d("loadMessageDataFromNetwork failed->", e);
						}

						@Override
						public void onNext(MessageResponse data) {
							handleMessageData(data);
						}

						public void handleMessageData(MessageResponse data) {
							messageData = data;
							MessageResponse.AnnouncementList listData = messageData.getResults();
							// Only a non-empty list updates the stored aid; an empty or missing
							// list leaves the previous aid in place.
							if (listData != null && listData.getAnnouncements().size() > 0) {
								//保存最新一条公告的aid
								int aid = listData.getAnnouncements().get(0).getAid();
								AppUtils.putString(appContext, "SP_LATEST_MESSAGE_AID", String.valueOf(aid));
							}

							//broadcast message updated
							JZApp.getEBus().post(new MessageUpdateEvent());

						}
					});
		}
	}

	public Observable<MessageResponse> requestMessageData(Context context, String aid, final int page) {
		final Context appContext = context.getApplicationContext();
		return JZApp.getJzNetApi().getAnnouncements(aid, page, okhttp3.CacheControl
				.FORCE_NETWORK.toString()).doOnNext(new Action1<MessageResponse>() {
			@Override
			public void call(MessageResponse data) {
				handleResponse(data);
			}

			public void handleResponse(MessageResponse data) {
				// Only page 1 responses overwrite the cache file, and loadMessageDataFromNetwork
				// always requests page 1.
				if (page == 1) {
					cacheMessageData(appContext, data);
				}
			}
		});
	}

	public void readMessageDataFromCache(Context context) {
		// Without a scheduler, the file is read on the calling thread during subscribe.
		readMessageDataFromFile(context).subscribe(new Action1<MessageResponse>() {
			@Override
			public void call(MessageResponse data) {
				handleLoaded(data);
			}

			public void handleLoaded(MessageResponse data) {
				messageData = data;
				JZApp.getEBus().post(new MessageUpdateEvent());
			}
		}, new Action1<Throwable>() {
			@Override
			public void call(Throwable throwable) {
				handleError(throwable);
			}

			public void handleError(Throwable throwable) {
				logger.d("readFileFailed", throwable);
			}
		});
	}

	public Observable<MessageResponse> readMessageDataFromFile(Context context) {
		final Context appContext = context.getApplicationContext();
		return Observable.create(new Observable.OnSubscribe<MessageResponse>() {
			@Override
			public void call(Subscriber<? super MessageResponse> subscriber) {
				FileInputStream fis = null;
				try {
					File file = new File(appContext.getCacheDir()
							.getAbsolutePath() + File.separator + CACHE_DIR_NAME + File.separator + LIST_FILE_NAME);
					// A missing file emits nothing, and read failures are only logged, so the
					// error action passed in readMessageDataFromCache is not reached from inside
					// this method, and onCompleted is never signalled.
					if (file.exists()) {
						fis = new FileInputStream(file);
						subscriber.onNext(new Gson().fromJson(new InputStreamReader(fis), MessageResponse.class));
					}
				} catch (Exception e) {
					logger.d("readFileFailed->", e);
				} finally {
					AppUtils.closeQuietly(fis);
				}
			}
		});
	}

	private void cacheMessageData(Context context, MessageResponse data) {
		if (data == null) {
			return;
		}
		// A null response returns before the file is touched, so the previous cache survives.
		String json = new Gson().toJson(data);
		FileWriter fw = null;
		BufferedWriter writer = null;
		try {
			File dir = new File(context.getCacheDir().getAbsolutePath()
					+ File.separator + CACHE_DIR_NAME);
			// A failed mkdirs makes the FileWriter below throw, which the catch logs.
			dir.mkdirs();

			File listFile = new File(dir.getAbsolutePath() + File.separator + LIST_FILE_NAME);
			if (!listFile.exists()) {
				listFile.createNewFile();
			}
			// FileWriter truncates the file, so it holds only the latest page-1 response.
			fw = new FileWriter(listFile);
			writer = new BufferedWriter(fw);
			writer.write(json);
			writer.flush();
		} catch (Exception e) {
			logger.d("cacheMessageData failed->", e);
		} finally {
			AppUtils.closeQuietly(fw);
			AppUtils.closeQuietly(writer);
		}
	}

	public void cacheClickedPosition(final Context context, final String pos) {
		Observable.create(new Observable.OnSubscribe<Boolean>() {
			@Override
			public void call(Subscriber<? super Boolean> subscriber) {
				BufferedReader reader = null;
				BufferedWriter bufferedWriter = null;
				try {
					File dir = new File(context.getCacheDir().
							getAbsolutePath() + File.separator + CACHE_DIR_NAME);
					dir.mkdirs();

					File clickedFile = new File(dir.getAbsolutePath() + File.separator + CLICKED_FILE_NAME);
					if (!clickedFile.exists()) {
						clickedFile.createNewFile();
					}
					StringBuilder sb = new StringBuilder();
					reader = new BufferedReader(new FileReader(clickedFile));
					String line = reader.readLine();
					// Lines are joined without separators; the file is written as a single line
					// such as "3,7,".
					while (line != null) {
						sb.append(line);
						line = reader.readLine();
					}
					// split drops trailing empty strings, so "3,7," gives [3, 7], while an empty
					// file gives [""].
					List<String> clicked = Arrays.asList(sb.toString().split(","));
					// A duplicate position is not appended, but the file is still rewritten with
					// its current contents.
					if (!clicked.contains(pos)) {
						sb.append(pos).append(",");
					}
					// The whole list is rewritten, since FileWriter truncates before writing.
					bufferedWriter = new BufferedWriter(new FileWriter(clickedFile));
					bufferedWriter.write(sb.toString());
					bufferedWriter.flush();
					subscriber.onNext(true);
					subscriber.onCompleted();
				} catch (Exception e) {
					logger.d("cacheClickedPos failed->", e);
					subscriber.onError(e);
				} finally {
					AppUtils.closeQuietly(reader);
					AppUtils.closeQuietly(bufferedWriter);
				}
			}
		}).compose(JZApp.workerThreadChange()).subscribe(new Subscriber<Boolean>() {
			@Override
			public void onCompleted() {

			}

			@Override
			public void onError(Throwable e) {
				logger.d("cacheClickedPos failed->", e);
			}

			@Override
			public void onNext(Boolean success) {

			}
		});
	}

	public Observable<Set<String>> readClickedPositions(Context context) {
		final Context appContext = context.getApplicationContext();
		return Observable.create(new Observable.OnSubscribe<Set<String>>() {
			@Override
			public void call(Subscriber<? super Set<String>> subscriber) {
				BufferedReader reader = null;
				try {
					File clickedFile = new File(appContext.getCacheDir().
							getAbsolutePath() + File.separator + CACHE_DIR_NAME
							+ File.separator + CLICKED_FILE_NAME);
					Set<String> clicked = new HashSet<>();
					// A missing file yields an empty set rather than an error.
					if (!clickedFile.exists()) {
						subscriber.onNext(clicked);
						subscriber.onCompleted();
						return;
					}
					reader = new BufferedReader(new FileReader(clickedFile));
					StringBuilder sb = new StringBuilder();
					String line = reader.readLine();
					while (line != null) {
						sb.append(line);
						line = reader.readLine();
					}
					// An empty file yields a set holding the single empty string, because
					// "".split(",") returns [""].
					clicked.addAll(Arrays.asList(sb.toString().split(",")));
					subscriber.onNext(clicked);
					subscriber.onCompleted();
				} catch (Exception e) {
					subscriber.onError(e);
				} finally {
					AppUtils.closeQuietly(reader);
				}
			}
		});
	}
}
