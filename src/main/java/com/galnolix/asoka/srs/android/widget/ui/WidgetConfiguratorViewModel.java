/*
 * Loads what the widget configuration screen needs and exposes it as LiveData: the device and
 * scene lists fetched together, value types derived from the devices, whether a home-guard
 * subscription is active, a loading flag and an error kind. Each fetch first checks network, auth
 * token and repository, and if any is missing it posts an error instead of calling the repository.
 * Requests run on the io scheduler and deliver on the main thread. Every subscription is held in
 * one CompositeDisposable that is cleared with the view model.
 */
package com.galnolix.asoka.srs.android.widget.ui;

import android.app.Application;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;

import com.galnolix.asoka.srs.android.AppDataHelper;
import com.galnolix.asoka.srs.android.api.MystromRepository;
import com.galnolix.asoka.srs.android.api.Repository;
import com.galnolix.asoka.srs.android.model.Device;
import com.galnolix.asoka.srs.android.model.Scene;
import com.galnolix.asoka.srs.android.model.Subscriptions;
import com.galnolix.asoka.srs.android.model.Value;
import com.galnolix.asoka.srs.android.utils.NetworkUtils;
import com.galnolix.asoka.srs.android.widget.usecases.FetchUserScenesUseCase;
import com.galnolix.asoka.srs.android.widget.usecases.FetchWidgetDevicesUseCase;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class WidgetConfiguratorViewModel extends AndroidViewModel {

    private final String TAG = "WidgetConfigViewModel";

    private MutableLiveData<List<Device>> devicesLiveData = new MutableLiveData<>();
    private MutableLiveData<List<Scene>> scenesLiveData = new MutableLiveData<>();
    /**
     * Recomputed on every devices emission. CONSUMPTION is listed when any device is
     * non-production and PRODUCTION when any is production, in that order. For example, one
     * production and one non-production device give [CONSUMPTION, PRODUCTION], and an empty list
     * gives an empty list.
     */
    private final LiveData<List<Value.ValueType>> valuesLiveData = Transformations.map(devicesLiveData, devices -> {
        boolean shouldShowProductionOption = shouldShowProductionOption(devices);
        boolean shouldShowConsumptionOption = shouldShowConsumptionOption(devices);
        List<Value.ValueType> values = new ArrayList<>();
        if (shouldShowConsumptionOption) {
            values.add(Value.ValueType.CONSUMPTION);
        }
        if (shouldShowProductionOption) {
            values.add(Value.ValueType.PRODUCTION);
        }

        return values;
    });

    /**
     * The stream path runs on API 24 and up, and the loop below gives the same answer on older
     * versions.
     */
    private boolean shouldShowProductionOption(List<Device> devices) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return devices.stream().anyMatch(Device::isProduction);
        } else  {
            for (Device device : devices) {
                if (device.isProduction()) return true;
            }
            return  false;
        }
    }

    /**
     * Negated allMatch means "some device is non-production", so both branches return false for an
     * empty list.
     */
    private boolean shouldShowConsumptionOption(List<Device> devices) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return !devices.stream().allMatch(Device::isProduction);
        } else  {
            for (Device device : devices) {
                if (!device.isProduction()) return true;
            }
            return  false;
        }
    }

    private MutableLiveData<Boolean> isHomeGuardActiveLiveData = new MutableLiveData<>();
    private MutableLiveData<Boolean> loadingLiveData = new MutableLiveData<>();
    private MutableLiveData<ERROR_TYPE> errorLiveData = new MutableLiveData<>();

    public LiveData<List<Device>> getDevices() {
        return devicesLiveData;
    }
    public LiveData<List<Scene>> getScenes() {
        return scenesLiveData;
    }
    public LiveData<List<Value.ValueType>> getValues() { return valuesLiveData; }
    public LiveData<Boolean> getHomeGuard() { return isHomeGuardActiveLiveData; }
    public LiveData<Boolean> getLoading() { return loadingLiveData; }
    public LiveData<ERROR_TYPE> getError() { return errorLiveData; }

    private CompositeDisposable disposables;
    private Repository repository;


    public WidgetConfiguratorViewModel(@NonNull Application application) {
        super(application);
        this.disposables = new CompositeDisposable();
        // The repository is obtained for the server URL stored in app data.
        repository = MystromRepository.getInstance(AppDataHelper.getServerUrl(application));
    }


    public void fetchDevices() {
        String authToken = AppDataHelper.getAuthToken(getApplication());
        boolean hasInternet = NetworkUtils.isNetworkAvailable(getApplication());

        Log.d(TAG, "token is empty: " + TextUtils.isEmpty(authToken));
        Log.d(TAG, "hasInternet: " + hasInternet);
        Log.d(TAG, "repository != null: " + (repository != null));


        // All three preconditions must hold. Otherwise, with network present, the failure is
        // reported as EMPTY_AUTH_TOKEN, which also covers a null repository.
        if (hasInternet && !TextUtils.isEmpty(authToken) && repository != null) {
            loadingLiveData.setValue(true);
            // zip waits for both use cases and pairs their results, devices first and scenes
            // second. If either fails, only the error handler runs and neither list is posted. The
            // result is held back 500 ms before delivery.
            disposables.add(Single.zip(new FetchWidgetDevicesUseCase(
                            this.repository, authToken).execute(),
                    new FetchUserScenesUseCase(this.repository, authToken).execute(),
                            Pair::create)
                    .delay(500, TimeUnit.MILLISECONDS)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(list -> {
                        Log.d(TAG, "devices size " + list.first.size() + "   " + list.second.size()) ;
                        devicesLiveData.postValue(list.first);
                        scenesLiveData.postValue(list.second);
                        loadingLiveData.postValue(false);
                    }, throwable -> {
                        Log.d(TAG, "error: " + throwable.getMessage()) ;
                        loadingLiveData.postValue(false);
                        errorLiveData.postValue(ERROR_TYPE.ERROR_WHILE_DOWNLOADING_DATA);
                    }));
        } else {
            // setValue applies immediately, which requires a main-thread caller like the
            // activity's onResume.
            loadingLiveData.setValue(false);
            errorLiveData.postValue(hasInternet?
                    ERROR_TYPE.EMPTY_AUTH_TOKEN : ERROR_TYPE.NO_INTERNET);
        }
    }

    public void fetchHomeGuardSubscriptionInfo() {
        String authToken = AppDataHelper.getAuthToken(getApplication());
        boolean hasInternet = NetworkUtils.isNetworkAvailable(getApplication());

        Log.d(TAG, "token is empty: " + TextUtils.isEmpty(authToken));
        Log.d(TAG, "hasInternet: " + hasInternet);
        Log.d(TAG, "repository != null: " + (repository != null));


        if (hasInternet && !TextUtils.isEmpty(authToken) && repository != null) {
            loadingLiveData.setValue(true);
            disposables.add(this.repository.fetchProfileInfo(authToken)
                    .delay(500, TimeUnit.MILLISECONDS)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(subscriptions -> {
                        // Posts true only when some subscription reports an active home guard.
                        isHomeGuardActiveLiveData.postValue(isAnyHomeguardSubscriptionValid(subscriptions));
                        loadingLiveData.postValue(false);
                    }, throwable -> {
                        Log.d(TAG, "error: " + throwable.getMessage()) ;
                        loadingLiveData.postValue(false);
                        errorLiveData.postValue(ERROR_TYPE.ERROR_WHILE_DOWNLOADING_DATA);
                    }));
        } else {
            loadingLiveData.setValue(false);
            errorLiveData.postValue(hasInternet?
                    ERROR_TYPE.EMPTY_AUTH_TOKEN : ERROR_TYPE.NO_INTERNET);
        }
    }

    /**
     * A null list counts as no active subscription.
     */
    private boolean isAnyHomeguardSubscriptionValid(List<Subscriptions> subscriptions) {
        if (subscriptions == null) {
            return false;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return subscriptions.stream().anyMatch(Subscriptions::isHomeGuardSubscriptionActive);
        } else {
            for (Subscriptions subscription : subscriptions) {
                if (subscription.isHomeGuardSubscriptionActive()) {
                    return true;
                }
            }
            return false;
        }
    }

    @Override
    protected void onCleared() {
        // Clearing disposes fetches still in progress, so their callbacks no longer post after the
        // view model is gone.
        this.disposables.clear();
        super.onCleared();
    }

    /**
     * The activity maps each constant to a message in its error view.
     */
    public enum ERROR_TYPE {
        NO_INTERNET, EMPTY_AUTH_TOKEN, ERROR_WHILE_DOWNLOADING_DATA
    }
}
