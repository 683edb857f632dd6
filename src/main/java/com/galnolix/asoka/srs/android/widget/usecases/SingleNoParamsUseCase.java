/*
 * Contract for argument-free operations that produce a single RxJava result.
 */
package com.galnolix.asoka.srs.android.widget.usecases;

import io.reactivex.rxjava3.core.Single;

public interface SingleNoParamsUseCase<T> {

    Single<T> execute();

}
