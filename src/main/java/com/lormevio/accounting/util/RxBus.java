/*
 * Event bus over one PublishSubject: post delivers an object to current subscribers only, ofType
 * filters by class, and the main-thread variants deliver on Android's main thread.
 */
package com.lormevio.accounting.util;

import rx.android.schedulers.AndroidSchedulers;
import rx.Observable;
import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;

public class RxBus {

	/**
	 * SerializedSubject serializes onNext calls, so post may be called from several threads.
	 */
	private final SerializedSubject subject = new SerializedSubject<>(PublishSubject.create());

	public void post(Object o) {
		subject.onNext(o);
	}


	public Observable<Object> asObservable() {
		return subject;
	}

	public Observable<Object> observeOnMainThread() {
		return subject.observeOn(AndroidSchedulers.mainThread());
	}

	public <T> Observable<T> ofType(Class<T> eventType) {
		return subject.ofType(eventType);
	}

	public <T> Observable<T> ofTypeOnMainThread(Class<T> eventType) {
		return subject.ofType(eventType).observeOn(AndroidSchedulers.mainThread());
	}

	public boolean hasObservers() {
		return subject.hasObservers();
	}

}
