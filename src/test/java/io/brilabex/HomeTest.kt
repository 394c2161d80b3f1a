/*
 * Drives the home screen through Host against the backend and the VPN service. It covers the first
 * profile fetch, the server lists, connect and disconnect, a backend that is down with its retry
 * dialog, and a server change while connected. home, launchHome, text, click, pickServer and
 * latestDialog are shared helpers. Tests that stop the backend rely on the @After restart for the
 * tests that follow.
 */
package io.brilabex

import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import io.brilabex.data.local.UserDataSource
import io.brilabex.data.remote.ApiClient
import io.brilabex.data.remote.GuardApi
import io.brilabex.data.remote.models.ServerList
import io.brilabex.data.remote.models.Servers
import io.brilabex.data.sha1
import io.brilabex.home.HomeFragment
import io.brilabex.home.HomeViewModel
import io.brilabex.start.Host
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.strongswan.android.logic.VpnStateService.State
import retrofit2.HttpException

@RunWith(RobolectricTestRunner::class)
class HomeTest {

    @After
    fun restartBackend() = Host.startBackend()

    @Test
    fun startReachesHomeWithTheUsServerAndStoresTheProfile() {
        val activity = home()
        assertEquals("United States", activity.text(R.id.tv_current_location))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.free_server).visibility)
        assertEquals(Host.ANDROID_ID, UserDataSource().getUserInfo()!!.value.device_token)
        // The backend's servers arrive as two groups, one of two and one of three.
        assertEquals(listOf(2, 3), UserDataSource().getSortedServerList().map { it.serverList.size })
    }

    @Test
    fun withNoFreeUsServerNoServerIsShownAndConnectShowsTheRetryDialog() {
        // The backend is stopped before launch, so the home screen gets no servers from it.
        Host.stopBackend()
        // Marking onboarding as passed makes the launch end on home rather than on the
        // introduction.
        UserDataSource().setOnboardingPassed(true)
        val activity = Host.launch().get()
        Host.wait(Duration.ofSeconds(5))
        // There is only a Netherlands server. Posting it straight into the view model's LiveData
        // leaves no current server, so the location stays empty.
        val netherlands = Servers(2, "nl-free-1", 1, "localhost", "nl", "Нидерланды", "Netherlands", null)
        (ViewModelProvider(Host.screen(activity) as HomeFragment)[HomeViewModel::class.java].serversResult
            as MutableLiveData).value = ServerList(true, listOf(netherlands), "", "")
        assertNull(UserDataSource().getCurrentServer())
        assertEquals("", activity.text(R.id.tv_current_location))
        activity.click(R.id.btn_start_connection)
        assertTrue(latestDialog()!!.isShowing)
    }

    @Test
    fun aWrongAppHashIsRefusedAndNothingIsStored() {
        // The API is called directly, without the UI. The app hash is the SHA-1 of the device
        // token plus a salt, and only the matching salt is accepted.
        val api = ApiClient.createApiClient().create(GuardApi::class.java)
        val token = "refused-device"
        val refused = runCatching {
            api.getUserCredentials(token, (token + "OTHER_SALT").sha1, "Bearer $token").blockingGet()
        }.exceptionOrNull()
        assertEquals(401, (refused as HttpException).code())
        // The refused call stored no profile.
        assertNull(UserDataSource().getUserInfo())
        val accepted = api.getUserCredentials(token, (token + "YOUR_API_SALT").sha1, "Bearer $token").blockingGet()
        assertEquals(token, accepted.value.device_token)
    }

    @Test
    fun withTheBackendDownChangeServerShowsTheRetryDialogAndRetryRefetches() {
        Host.stopBackend()
        UserDataSource().setOnboardingPassed(true)
        val activity = Host.launch().get()
        Host.wait(Duration.ofSeconds(5))
        activity.click(R.id.btn_change_server_main)
        val dialog = latestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        // The backend is restarted on the same port while the dialog is open, so the retry sent by
        // the positive button reaches it.
        Host.startBackend()
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Both the server list and the profile have to come back before the location can show the
        // United States server.
        assertTrue(Host.idleUntil { UserDataSource().getAllServers() != null && UserDataSource().getUserInfo() != null })
        assertEquals("United States", activity.text(R.id.tv_current_location))
    }

    @Test
    fun connectShowsTheConnectedState() {
        val activity = connectedHome().get()
        assertEquals(activity.getString(R.string.vpn_connection_state_connected), activity.text(R.id.tv_connection_status))
        assertEquals(activity.getColor(R.color.colorBrightOrange), activity.findViewById<TextView>(R.id.tv_connection_status).currentTextColor)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.iv_connected).visibility)
    }

    @Test
    fun disconnectShowsTheDisabledState() {
        val activity = connectedHome().get()
        activity.click(R.id.btn_start_connection)
        // Tapping connect while connected disconnects. The service state is polled through
        // idleUntil rather than checked at once.
        assertTrue(Host.idleUntil { Host.vpn.state == State.DISABLED })
        assertEquals(activity.getString(R.string.vpn_connection_state_connect), activity.text(R.id.tv_connection_status))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.back_idle).visibility)
    }

    @Test
    fun anUnresolvableHostRefetchesTheProfileAndConnectsAgain() {
        val activity = home()
        // .invalid is a reserved top-level domain that never resolves. Together with the cleared
        // profile, this sets up the refetch path.
        UserDataSource().setCurrentServer(UserDataSource().getCurrentServer()!!.copy(host = "nowhere.invalid"))
        UserDataSource().setUserInfo(null)
        activity.click(R.id.btn_start_connection)
        // The activity the connect tap requested is started, as Android would start it.
        assertNotNull(Host.startRequestedActivity())
        assertTrue(Host.idleUntil { UserDataSource().getUserInfo() != null })
        // After the profile returns, the app asks for another activity, with strongSwan's
        // START_PROFILE action, to connect again.
        val reconnect = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals("org.strongswan.android.action.START_PROFILE", reconnect.action)
    }

    @Test
    fun aFailedRefreshShowsTheRetryDialog() {
        val activity = home()
        UserDataSource().setCurrentServer(UserDataSource().getCurrentServer()!!.copy(host = "nowhere.invalid"))
        // This time the backend is down, so the profile refresh fails and the retry dialog appears
        // instead of a reconnect.
        Host.stopBackend()
        activity.click(R.id.btn_start_connection)
        Host.startRequestedActivity()
        assertTrue(Host.idleUntil { latestDialog()?.isShowing == true })
        assertEquals(activity.getString(R.string.dialog_conn_positive),
            (latestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).text)
    }

    @Test
    fun changingTheServerWhileConnectedReconnectsToItOnce() {
        val controller = connectedHome()
        val activity = controller.get()
        activity.pickServer("Netherlands")
        // Two seconds let the change settle before the requested activity is started.
        Host.wait(Duration.ofSeconds(2))
        assertNotNull(Host.startRequestedActivity())
        assertTrue(Host.idleUntil { Host.vpn.state == State.CONNECTED })
        assertEquals("Netherlands", activity.text(R.id.tv_current_location))
        // A later resume leaves the tunnel up and asks for no new connection.
        controller.pause().resume()
        Host.wait(Duration.ofSeconds(3))
        assertEquals(State.CONNECTED, Host.vpn.state)
        // startRequestedActivity already took the reconnect intent, so any intent left here would
        // be a second request.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
    }

    /**
     * Launches into home, connects and waits for CONNECTED. It returns the controller so callers
     * can also pause and resume the activity.
     */
    private fun connectedHome(): ActivityController<SplashActivity> {
        val controller = launchHome()
        controller.get().click(R.id.btn_start_connection)
        assertNotNull(Host.startRequestedActivity())
        assertTrue(Host.idleUntil { Host.vpn.state == State.CONNECTED })
        return controller
    }
}
