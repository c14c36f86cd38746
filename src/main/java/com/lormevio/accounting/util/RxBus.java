package com.lormevio.accounting.util;

import e.a.b.a_2;
import e.g_2;
import e.k.c_2;
import e.k.e_2;

public class RxBus {

	/**
	 * Every post and every observable here go through this one subject; asObservable returns the
	 * subject itself.
	 */
	private final e_2 subject = new e_2<>(c_2.K());

	public void post(Object o) {
		subject.onNext(o);
	}


	public g_2<Object> asObservable() {
		return subject;
	}

	public g_2<Object> observeOnMainThread() {
		return subject.a(a_2.a());
	}

	public <T> g_2<T> ofType(Class<T> eventType) {
		return subject.b(eventType);
	}

	public <T> g_2<T> ofTypeOnMainThread(Class<T> eventType) {
		return subject.b(eventType).a(a_2.a());
	}

	public boolean hasObservers() {
		return subject.L();
	}

}
