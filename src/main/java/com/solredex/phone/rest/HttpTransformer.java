package com.solredex.phone.rest;

import com.solredex.phone.model.Response;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Runs a request on an io thread and hands its result to the main thread: the data of a reply
 * whose code is HttpResponse.SUCCESS goes to onNext; any other reply, and any failure, goes to
 * onError as an HttpResponse.
 */
public class HttpTransformer<T> implements Observable.Transformer<Response<T>, T> {
    @Override
    public Observable<T> call(Observable<Response<T>> upstream) {
        return upstream
                .map(response -> {
                    // A null reply body counts as no usable reply.
                    if (response == null) {
                        throw new HttpResponse(HttpResponse.FAILURE, null);
                    }
                    if (!HttpResponse.SUCCESS.equals(response.getRespCode())) {
                        throw new HttpResponse(response.getRespCode(), response.getRespObj());
                    }
                    return response.getRespObj();
                })
                .onErrorResumeNext(e -> Observable.error(e instanceof HttpResponse ? e : new HttpResponse(e)))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }
}
