/*
 * Contract for three-argument operations that produce a single RxJava result.
 */
package com.galnolix.asoka.srs.android.widget.usecases;

import io.reactivex.rxjava3.core.Single;

public interface Single3ParamsUseCase<T, P, R, Q> {

    Single<T> execute(P p, R r, Q q);

}
