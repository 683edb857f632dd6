/*
 * Contract for one-argument operations that produce a single RxJava result.
 */
package com.galnolix.asoka.srs.android.widget.usecases;

import io.reactivex.rxjava3.core.Single;

public interface Single1ParamUseCase<T, P> {

    Single<T> execute(P p);

}
