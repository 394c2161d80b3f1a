/*
 * Loads the user's credentials and the server list from GuardApi for the home screen, saves each
 * result through UserDataSource and exposes it as read-only LiveData. Every request sends the same
 * token three ways: raw, as the sha1 of the token plus a fixed suffix, and in a Bearer header.
 * Both fetches share requestState, so if their requests overlap it turns false when the first one
 * finishes.
 */
package io.brilabex.home

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import io.brilabex.data.DEVICE_ID
import io.brilabex.data.sha1
import io.brilabex.data.local.UserDataSource
import io.brilabex.data.remote.ApiClient
import io.brilabex.data.remote.GuardApi
import io.brilabex.data.remote.models.ServerList
import io.brilabex.data.remote.models.UserInfo
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class HomeViewModel : ViewModel() {

    /**
     * Built on first use, so the client is created only when a fetch first runs.
     */
    private val api: GuardApi by lazy {
        ApiClient.createApiClient().create(GuardApi::class.java)
    }

    /**
     * True while a request is in flight; both fetches set it and clear it.
     */
    private val _requestState = MutableLiveData<Boolean>()
    private val _profileResult = MutableLiveData<UserInfo>()
    private val _serversResult = MutableLiveData<ServerList>()
    /**
     * Emitted only when fetchUserProfile runs with fromError set, and it carries null if that
     * retry fails.
     */
    private val _refreshCredentialsState = MutableLiveData<UserInfo>()

    val requestState: LiveData<Boolean> get() = _requestState
    val profileResult: LiveData<UserInfo> get() = _profileResult
    val serversResult: LiveData<ServerList> get() = _serversResult
    val refreshCredentialsState: LiveData<UserInfo> get() = _refreshCredentialsState

    /**
     * When deviceToken is null, DEVICE_ID fills all three credentials; for example, the token
     * "abc" sends "abc", the sha1 of "abc" plus the suffix, and "Bearer abc".
     */
    fun fetchUserProfile(fromError: Boolean = false, deviceToken: String? = null) {
        _requestState.postValue(true)
        api?.getUserCredentials(
            deviceToken ?: DEVICE_ID,
            ((deviceToken ?: DEVICE_ID) + "YOUR_API_SALT").sha1,
            "Bearer ${deviceToken ?: DEVICE_ID}"
        )?.subscribeOn(Schedulers.io())?.observeOn(AndroidSchedulers.mainThread())?.subscribe(
            { result ->
                UserDataSource().setUserInfo(result)
                _requestState.postValue(false)
                // Only a retry caller gets the result, so normal loads never fire the refresh
                // observer.
                if(fromError) {
                    _refreshCredentialsState.postValue(result)
                }
            },
            {
                _requestState.postValue(false)
                if(fromError) {
                    // Null tells the retrying observer that the refresh failed, so observers must
                    // handle a null UserInfo.
                    _refreshCredentialsState.postValue(null)
                }
            }
        )
    }

    /**
     * Always authenticates with DEVICE_ID and, unlike fetchUserProfile, takes no token override.
     */
    fun fetchServers() {
        _requestState.postValue(true)

        api?.fetchServerList(
            DEVICE_ID,
            (DEVICE_ID + "YOUR_API_SALT").sha1,
            "Bearer $DEVICE_ID"
        )?.subscribeOn(Schedulers.io())?.observeOn(AndroidSchedulers.mainThread())?.subscribe(
            { result ->
                UserDataSource().setAllServers(result)
                // The list is saved before it is posted, so observers that read UserDataSource see
                // the new list.
                _serversResult.postValue(result)
                _requestState.postValue(false)
            },
            {
                // On failure, only the loading flag is cleared, and serversResult keeps its last
                // value.
                _requestState.postValue(false)
            }
        )
    }

}
