/*
 * Contract for two-argument operations that produce a single RxJava result.
 */
package com.galnolix.asoka.srs.android.widget.usecases;

import io.reactivex.rxjava3.core.Single;

public interface Single2ParamsUseCase<T, P, R> {

    Single<T> execute(P p, R r);

}
