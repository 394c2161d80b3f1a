/*
 * Runs the home screen of a VPN client: it shows the connection state, the chosen server and ads,
 * and starts or stops the tunnel through a bound VpnStateService. onCreate binds the service, and
 * once it is bound the fragment registers as its state listener (again in onStart, removed in
 * onStop), so each stateChanged call reruns updateVpnStateUi, which rewires the main buttons to
 * connect or disconnect and, on an error state, disconnects and asks the view model for fresh
 * credentials. Those credentials come back through refreshCredentialsState and feed connectToVPN,
 * which stores a VpnProfile and launches VpnProfileControlActivity with its UUID. Server lists
 * from serversResult are split into free and paid groups and kept in UserDataSource, which also
 * holds the current server, user info and theme that most methods read. A server change arrives as
 * JSON in the fragment arguments and is applied in onResume by disconnecting and then reconnecting
 * to the new host once the service reports DISABLED.
 */
package io.brilabex.home

import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.ServiceConnection
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.os.Bundle
import android.os.CountDownTimer
import android.os.IBinder
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.view.animation.ScaleAnimation
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavOptions
import androidx.navigation.fragment.findNavController
import com.apphud.sdk.Apphud
import com.blongho.country_data.World
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.formats.MediaView
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.gson.Gson
import de.hdodenhof.circleimageview.CircleImageView
import io.brilabex.GuardApp
import io.brilabex.R
import io.brilabex.SplashActivity
import io.brilabex.data.AD_BANNER_ID
import io.brilabex.data.AD_NATIVE_ADVANCE
import io.brilabex.data.DARK_MODE_BUTTON
import io.brilabex.data.EVENT_ON_CONNECT_CLICKED
import io.brilabex.data.EVENT_ON_DISCONNECT_CLICKED
import io.brilabex.data.EVENT_ON_INFO_BUTTON_CLICKED
import io.brilabex.data.EVENT_ON_WATCH_AD_FOR_INCREASE_SPEED_DIALOG
import io.brilabex.data.FRAGMENT_HOME_CHANGE_SERVER
import io.brilabex.data.FROM_DASHBOARD_REQUEST_CODE
import io.brilabex.data.FROM_DASHBOARD_TO_INFO
import io.brilabex.data.INCREASE_BUTTON
import io.brilabex.data.interAdUnits
import io.brilabex.data.local.UserDataSource
import io.brilabex.data.remote.models.Servers
import io.brilabex.data.trackEvent
import io.brilabex.generateRandomPassword
import io.brilabex.home.models.Group
import io.brilabex.populateUnifiedNativeAdView
import io.brilabex.showInterstitialAd
import java.io.File
import java.util.Locale
import org.strongswan.android.data.VpnProfile
import org.strongswan.android.data.VpnProfileDataSource
import org.strongswan.android.logic.VpnStateService
import org.strongswan.android.ui.VpnProfileControlActivity

class HomeFragment : Fragment(),
    VpnStateService.VpnStateListener {

    /**
     * Created in onCreateView, so the observers in onViewCreated and the fetches in onResume,
     * which run later, can rely on it being set.
     */
    private lateinit var homeViewModel: HomeViewModel

    /**
     * Created in onCreate and opened and closed around each profile insert in connectToVPN.
     */
    private lateinit var localDataSource: VpnProfileDataSource
    /**
     * Null until onServiceConnected and again after onServiceDisconnected; every use in this class
     * goes through a safe call or a null check, so a tap before binding completes does nothing.
     */
    var mService: VpnStateService? = null
    /**
     * Set by the native ad loader callback in onViewCreated to the ad that was just placed into
     * native_ad_view.
     */
    var currentNativeAd: UnifiedNativeAd? = null
    var mInterstitialAd: InterstitialAd? = null
    var inter: InterstitialAd? = null
    /**
     * The error state that updateVpnStateUi last reacted to; an error equal to it is skipped
     * there, so a single failure does not start a second disconnect-and-refresh on each later
     * state callback.
     */
    private var handledErrorState: VpnStateService.ErrorState? = null

    /**
     * Passes no login, password or host, so connectToVPN falls back to the stored current server
     * and the stored user credentials.
     */
    private var connectAction: View.OnClickListener = View.OnClickListener { v ->
        trackEvent(EVENT_ON_CONNECT_CLICKED)
        connectToVPN(null, null, null)
    }

    /**
     * Does nothing, and logs nothing, while the service is not bound.
     */
    private var disconnectAction: View.OnClickListener = View.OnClickListener { v ->
        if (mService != null) {
            mService?.disconnect()
            trackEvent(EVENT_ON_DISCONNECT_CLICKED)
        }
    }

    /**
     * Bound in onCreate and unbound in onDestroy; delivery is asynchronous, so the fragment may
     * already be started when onServiceConnected runs.
     */
    private val mServiceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            val binder: VpnStateService.LocalBinder = service as VpnStateService.LocalBinder
            mService = binder.service
            // Registering here covers binding that finishes after onStart, where the registration
            // in onStart found mService still null; the UI update that follows paints the current
            // state at once instead of waiting for the next change.
            mService?.registerListener(this@HomeFragment)
            updateVpnStateUi()
        }

        override fun onServiceDisconnected(name: ComponentName) {
            // Only clears the reference; later button taps and timers then see a null service and
            // do nothing.
            mService = null
        }
    }

    /**
     * Re-registers after onStop removed the listener; before binding completes this is a no-op and
     * onServiceConnected registers instead.
     */
    override fun onStart() {
        super.onStart()
        mService?.registerListener(this)
    }

    /**
     * Polls every 300 ms for up to 1.5 s until the service reports DISABLED, then connects once to
     * the given host and cancels, so later ticks cannot connect again. Example: if the disconnect
     * finishes at 700 ms, the tick near 900 ms starts the connection; if it never finishes within
     * 1.5 s, onFinish does nothing and no reconnect happens.
     */
    private fun reconnectAfterChangeServer(host: String?) {
        object : CountDownTimer(1500, 300) {
            override fun onTick(millisUntilFinished: Long) {
                if (mService?.state == VpnStateService.State.DISABLED) {
                    connectToVPN(null, null, host)
                    cancel()
                }
            }

            override fun onFinish() {

            }
        }.start()
    }

    /**
     * Unregistering stops state callbacks while the fragment is not visible, since
     * updateVpnStateUi reaches into the view through requireView.
     */
    override fun onStop() {
        super.onStop()
        if (mService != null) {
            mService!!.unregisterListener(this)
        }
    }

    /**
     * Unbinds whether or not a service was delivered, pairing with the bind made in onCreate.
     */
    override fun onDestroy() {
        super.onDestroy()
        activity?.unbindService(mServiceConnection)
    }

    /**
     * BIND_AUTO_CREATE starts the service if it is not yet running; the binder arrives later
     * through mServiceConnection.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity?.bindService(
            Intent(context, VpnStateService::class.java),
            mServiceConnection,
            Context.BIND_AUTO_CREATE
        )
        localDataSource = VpnProfileDataSource(requireContext())
        // Every creation of the home screen marks onboarding as passed.
        UserDataSource().setOnboardingPassed(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Initialises the country-data library that updateLocationUi uses to turn an ISO code into
        // a flag drawable; it runs on each view creation, before any flag lookup.
        World.init(GuardApp.applicationContext())

        // The view model is scoped to this fragment, so it lives as long as the fragment does and
        // is shared by all observers registered below.
        homeViewModel = ViewModelProvider(this).get(HomeViewModel::class.java)

        // The stored theme picks the layout: UI_MODE_NIGHT_YES gives main_bl, while
        // UI_MODE_NIGHT_NO and any other stored value give main_wh.
        when (UserDataSource().getAppTheme()) {
            Configuration.UI_MODE_NIGHT_NO -> {
                return inflater.inflate(R.layout.main_wh, container, false)
            }
            Configuration.UI_MODE_NIGHT_YES -> {
                return inflater.inflate(R.layout.main_bl, container, false)
            }
            else -> {
                return inflater.inflate(R.layout.main_wh, container, false)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The fragment view is already set at this point, which animateConnectionButtons needs
        // because it looks up back_idle through it.
        animateConnectionButtons()

        // Posting defers the work until after layout, so the media view and its wrapper report
        // measured sizes; the media view is then fixed to its own measured height and the
        // wrapper's width.
        requireView().findViewById<CardView>(R.id.media_view_wrapper).post {
            val layoutParams = requireView().findViewById<MediaView>(R.id.ad_media_view).layoutParams
            layoutParams.height = requireView().findViewById<MediaView>(R.id.ad_media_view).height
            layoutParams.width = requireView().findViewById<CardView>(R.id.media_view_wrapper).width
            requireView().findViewById<MediaView>(R.id.ad_media_view).layoutParams =
                layoutParams
            requireView().findViewById<MediaView>(R.id.ad_media_view).setImageScaleType(
                ImageView.ScaleType.CENTER_INSIDE
            )
            requireView().findViewById<MediaView>(R.id.ad_media_view).setOnHierarchyChangeListener(
                object : ViewGroup.OnHierarchyChangeListener {
                    override fun onChildViewRemoved(parent: View?, child: View?) {
                    }

                    override fun onChildViewAdded(parent: View?, child: View?) {
                    }
                }
            )
        }

        // The banner is loaded for every user; onResume hides its container for subscribers.
        setupBanner(view)
        // The native ad is requested only without an active subscription, and the result is drawn
        // straight into native_ad_view.
        if (!Apphud.hasActiveSubscription()) {
            AdLoader.Builder(requireContext(), AD_NATIVE_ADVANCE).forUnifiedNativeAd { nativeAd ->
                currentNativeAd = nativeAd
                populateUnifiedNativeAdView(nativeAd, view.findViewById(R.id.native_ad_view))
            }.build().loadAd(AdRequest.Builder().build())
        }

        val centerDot = view.findViewById<View>(R.id.center_dot)

        // With a non-null value the refreshed login and password are used to reconnect while the
        // host still comes from the stored current server; a null value means the refresh failed
        // and the no-connection dialog is shown. If the LiveData itself is null, no observer is
        // attached.
        homeViewModel.refreshCredentialsState?.observe(viewLifecycleOwner, Observer {
            if (it != null) {
                Log.e("VPNErrorsShort", "Refresh - login: ${it.value.login}")

                connectToVPN(it.value.login, it.value.password)
            } else {
                showNoConnectionDialog()
            }
        })



        // The theme flag is set only by the dark-mode button below; after the relaunched screen is
        // laid out, the activity removes its screenshot overlay from the position of the center
        // dot. The host activity must be a SplashActivity for the cast to work.
        if (arguments != null) {
            if (arguments?.getBoolean("theme", false)!!) {
                centerDot.post {
                    (activity as SplashActivity).hideScreenshot(
                        centerDot.x.toInt(),
                        centerDot.y.toInt()
                    )
                }
            }
        }

        // Takes a screenshot before switching so the activity can cover the relaunch, flips the
        // stored theme (an unset value stays as it is) and navigates to the home destination again
        // with theme set to true, so the new instance inflates the other layout. The interstitial
        // is shown with an empty callback, so the navigation does not wait for it.
        view.findViewById<ImageView>(R.id.dark_mode_btn).setOnClickListener {
            trackEvent("event_on_dark_mode_clicked ")
            (activity as SplashActivity).takeScreenshot()

            when (UserDataSource().getAppTheme()) {
                Configuration.UI_MODE_NIGHT_NO -> {
                    UserDataSource().setAppTheme(Configuration.UI_MODE_NIGHT_YES)
                }
                Configuration.UI_MODE_NIGHT_YES -> {
                    UserDataSource().setAppTheme(Configuration.UI_MODE_NIGHT_NO)
                }
                else -> {
                }
            }
            val bundle = Bundle()
            bundle.putBoolean("theme", true)
            // The non-null assertion requires a unit for DARK_MODE_BUTTON to be present in
            // interAdUnits.
            val interAd = interAdUnits[DARK_MODE_BUTTON]!!
            showInterstitialAd(
                interAd,
                "event_on_dark_mode",
                requireActivity(),
                resultCallback = { _, _ ->
                })
            findNavController().navigate(R.id.navigation_home, bundle)
        }


        // Hands off to the activity with FROM_DASHBOARD_TO_INFO instead of navigating from here.
        requireView().findViewById<ImageView>(R.id.btn_about_main).setOnClickListener {
            trackEvent(EVENT_ON_INFO_BUTTON_CLICKED)
            (activity as SplashActivity).showScreenshot(FROM_DASHBOARD_TO_INFO)
        }

        homeViewModel.profileResult.observe(this.viewLifecycleOwner, Observer {
        })

        // Any is_use_free value other than 0 counts as free. Example: servers with values 0, 1 and
        // 2 give one paid and two free servers. The free group is always added first, then the
        // paid one, and both are stored even when the list is null or empty, in which case both
        // groups are empty.
        homeViewModel.serversResult.observe(viewLifecycleOwner, Observer {
            val serverSections = ArrayList<Group>()
            val freeServers = ArrayList<Servers>()
            val paidServers = ArrayList<Servers>()

            it?.value?.forEach { server ->
                if (server.is_use_free == 0) {
                    paidServers.add(server)
                } else {
                    freeServers.add(server)
                }
            }

            serverSections.add(Group(getString(R.string.vpn_servers_free_list), freeServers))
            serverSections.add(Group(getString(R.string.vpn_servers_paid_list), paidServers))

            UserDataSource().setSortedServerList(serverSections)

            // With no stored selection, this defaults to the first free server whose ISO code is
            // "us", compared case-insensitively. The find returns null when none matches, and no
            // server is shown then.
            if (UserDataSource().getCurrentServer() == null && it != null) {
                // default to the first free US server
                val defaultServer = it.value?.find { server ->
                    server.is_use_free != 0 && server.iso_code?.lowercase() == "us"
                }

                UserDataSource().setCurrentServer(defaultServer)
                updateLocationUi(
                    defaultServer?.country_name_en,
                    defaultServer?.iso_code,
                    UserDataSource().getCurrentServer()?.isVip == true
                )
            } else {
                // Reached when a server is already stored, or when the update carried no list.
                updateLocationUi(
                    UserDataSource().getCurrentServer()?.country_name_en,
                    UserDataSource().getCurrentServer()?.iso_code,
                    UserDataSource().getCurrentServer()?.isVip!!
                )
            }
        })

        // Opens the server list only when servers are stored; see openUpServerList.
        requireView().findViewById<ConstraintLayout>(R.id.btn_change_server_main)
            .setOnClickListener {
                openUpServerList()
            }
    }

    /**
     * Runs on every return to the screen, so the location, the profile check and the server fetch
     * repeat each time, and the serversResult observer runs again when the fetch delivers.
     */
    override fun onResume() {
        super.onResume()

        // Hides both ad containers for subscribers; the ads were loaded in onViewCreated
        // regardless of this check.
        if (Apphud.hasActiveSubscription()) {
            val bannerContainer: LinearLayout = requireView().findViewById(R.id.banner_container)
            bannerContainer.visibility = View.GONE
            val nativeAdWrapper = requireView().findViewById<LinearLayout>(R.id.native_ads_container)
            nativeAdWrapper.visibility = View.GONE
        }

        trackEvent("home_screen")
        if (UserDataSource().getCurrentServer() != null) {
            updateLocationUi(
                UserDataSource().getCurrentServer()?.country_name_en,
                UserDataSource().getCurrentServer()?.iso_code,
                UserDataSource().getCurrentServer()?.isVip!!
            )
        }
        // fetch user info if none is stored
        if (UserDataSource().getUserInfo() == null) {
            // Profile fetch results are handled by the profileResult observer, whose body does
            // nothing itself.
            homeViewModel.fetchUserProfile()
        }

        homeViewModel.fetchServers()

        // The argument holds a Servers object as JSON. showVipDialog builds it with Gson, and Gson
        // reads it back here. It is removed once read, so a later resume keeps the tunnel as it is.
        if (!arguments?.getString(FRAGMENT_HOME_CHANGE_SERVER).isNullOrBlank()) {
            // Parses the server stored under FRAGMENT_HOME_CHANGE_SERVER and makes it the current
            // server before any reconnect, so connectToVPN picks its host up even when no tunnel
            // is running.
            val server = Gson().fromJson(
                arguments?.getString(FRAGMENT_HOME_CHANGE_SERVER),
                Servers::class.java
            )
            arguments?.remove(FRAGMENT_HOME_CHANGE_SERVER)
            UserDataSource().setCurrentServer(server)
            updateLocationUi(
                server.country_name_en,
                server.iso_code,
                UserDataSource().getCurrentServer()?.isVip!!
            )
            // Polls every 200 ms for up to 2.5 s for a CONNECTED tunnel; when seen, it disconnects
            // and hands the new host to reconnectAfterChangeServer, then cancels. Example: with no
            // tunnel up, no tick ever matches, onFinish does nothing, and the new server is used
            // on the next manual connect.
            object : CountDownTimer(2500, 200) {
                override fun onTick(millisUntilFinished: Long) {
                    Log.e("TimerDebug", "serverUpdate I just called")
                    if (mService?.state == VpnStateService.State.CONNECTED) {
                        mService?.disconnect()
                        Log.e("TimerDebug", "serverUpdate mService disconnected")
                        reconnectAfterChangeServer(server.host)
                        cancel()
                    }
                }

                override fun onFinish() {

                }
            }.start()
        }

    }

    /**
     * Shrinks back_idle to 90 percent, anchored at its left (pivot x 0) and bottom (pivot y 1)
     * edges, over 250 ms.
     */
    private fun animateConnectionButtons() {
        val animation: Animation = ScaleAnimation(
            1.0f, 0.9f, // Start and end values for the X axis scaling
            1f, 0.9f, // Start and end values for the Y axis scaling
            Animation.RELATIVE_TO_SELF, 0f, // Pivot point of X scaling
            Animation.RELATIVE_TO_SELF, 1f
        ) // Pivot point of Y scaling
        animation.fillAfter = true // Needed to keep the result of the animation
        animation.duration = 250

        val backIdle = view?.findViewById<RelativeLayout>(R.id.back_idle)
        // Down, up and cancel all start the same shrink, and returning true consumes every touch,
        // so back_idle itself gets no click from this gesture.
        backIdle?.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(view: View?, motionEvent: MotionEvent?): Boolean {
                if (motionEvent!!.action == MotionEvent.ACTION_DOWN) {
                    backIdle.startAnimation(animation)
                } else
                    if (motionEvent.action == MotionEvent.ACTION_UP) {
                    backIdle.startAnimation(animation)
                } else if (motionEvent.action == MotionEvent.ACTION_CANCEL) {
                    backIdle.startAnimation(animation)
                }
                return true
            }
        })
    }

    /**
     * World.getFlagOf turns the ISO code into a flag drawable. A VIP server shows the crown and
     * the max-signal icon and hides the free badge; any other server shows the free badge and a
     * low or medium signal icon picked at random on each call, so the icon can differ between
     * resumes.
     */
    private fun updateLocationUi(location: String?, flag: String?, isVip: Boolean) {
        requireView().findViewById<CircleImageView>(R.id.flag_image)
            .setImageResource(World.getFlagOf(flag))
        requireView().findViewById<TextView>(R.id.tv_current_location).text =
            location
        requireView().findViewById<ImageView>(R.id.iv_signal).visibility = View.VISIBLE
        if (isVip) {
            requireView().findViewById<ImageView>(R.id.iv_crown_vip).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.free_server).visibility = View.GONE
            requireView().findViewById<ImageView>(R.id.iv_signal)
                .setImageResource(R.drawable.ic_server_max_signal_vip)
        } else {
            requireView().findViewById<LinearLayout>(R.id.free_server).visibility = View.VISIBLE
            requireView().findViewById<ImageView>(R.id.iv_crown_vip).visibility = View.GONE
            requireView().findViewById<ImageView>(R.id.iv_signal)
                .setImageResource(
                    listOf(
                        R.drawable.ic_server_low_signal, R.drawable.ic_server_medium_signal
                    ).random()
                )
        }
    }


    /**
     * A null server store and an empty server list both end in the no-connection dialog; only a
     * non-empty list opens the server list with the slide-up and slide-down animations for both
     * directions.
     */
    private fun openUpServerList() {
        if (UserDataSource().getAllServers() == null) {
            showNoConnectionDialog()
        } else if (!UserDataSource().getAllServers()?.value.isNullOrEmpty()) {
            val navOptions = NavOptions.Builder()
            navOptions.setEnterAnim(R.anim.frag_enter_up)
                .setExitAnim(R.anim.frag_out_down)
                .setPopEnterAnim(R.anim.frag_enter_up)
                .setPopExitAnim(R.anim.frag_out_down)
            findNavController().navigate(R.id.navigation_server_list, null, navOptions.build())
        } else {
            showNoConnectionDialog()
        }
    }

    /**
     * Called by VpnStateService on each state change while this fragment is registered.
     */
    override fun stateChanged() {
        updateVpnStateUi()
    }

    /**
     * Reads the whole charon.log from the app files directory, joins its lines with newlines and
     * logs it under two tags along with the stored login and the service error state. A missing
     * file or read error is swallowed, and the error state is still logged after the try block.
     */
    private fun printVpnServiceLogs() {
        val logFile = File(activity?.filesDir, "charon.log")
        try {
            logFile.useLines { lines ->
                var fullLog = ""
                lines.forEach {
                    fullLog = fullLog + it + "\n"
                }

                Log.e("VPNErrors", "\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\ START ///////////////////////////////////////////")
                Log.e("VPNErrors", "login: ${UserDataSource().getUserInfo()?.value?.login}")
                Log.e("VPNErrors", fullLog)
                Log.e("VPNErrors", "\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\ END ///////////////////////////////////////////")

                Log.e("VPNErrorsShort", "\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\ START ///////////////////////////////////////////")
                Log.e("VPNErrorsShort", "login: ${UserDataSource().getUserInfo()?.value?.login}")
                Log.e("VPNErrorsShort", "***************************************************" + mService?.errorState + "*****************************")
                Log.e("VPNErrorsShort", "\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\ END ///////////////////////////////////////////")
            }
        } catch (e: Exception) { }
        Log.e("VPNErrors", "***************************************************" + mService?.errorState + "*****************************")
    }

    /**
     * A given currentState overrides the service state; with neither a given state nor a bound
     * service, both whens fall to their empty branches and the view is left as it is.
     */
    fun updateVpnStateUi(currentState: VpnStateService.State? = null) {

        // The log file is read in full on every state update, before the UI changes.
        printVpnServiceLogs()

        // Each error state triggers a disconnect plus a profile refresh. The refreshed credentials
        // arrive through refreshCredentialsState, whose observer calls connectToVPN again, so this
        // forms a retry loop. An auth failure sends a freshly generated password with the refresh;
        // the other two errors reuse what is stored. The service keeps an error until the next
        // connect, so each error is acted on once, not again on the state changes that follow.
        when (mService?.errorState?.takeIf { it != handledErrorState }?.also { handledErrorState = it }) {
            VpnStateService.ErrorState.LOOKUP_FAILED -> {
                trackEvent("event_vpn_connect_error_lookup_failed")
                mService?.disconnect()
                homeViewModel.fetchUserProfile(true)
            }

            VpnStateService.ErrorState.UNREACHABLE -> {
                trackEvent("event_vpn_connect_error_unreachable")
                mService?.disconnect()
                homeViewModel.fetchUserProfile(true)
            }

            VpnStateService.ErrorState.AUTH_FAILED -> {
                trackEvent("event_vpn_connect_error_auth_failed")
                mService?.disconnect()
                homeViewModel.fetchUserProfile(true, generateRandomPassword())
            }

            else -> {}
        }

        // CONNECTED wires both the main button and the speed card to disconnect, DISABLED wires
        // both to connect, and CONNECTING and DISCONNECTING give both empty listeners so taps are
        // ignored while the state is in transition.
        when (currentState ?: mService?.state) {

            VpnStateService.State.CONNECTED -> {
                requireView().findViewById<TextView>(R.id.tv_connection_status_small)?.text =
                    getString(R.string.button_vpn_state_disconnect)
                requireView().findViewById<TextView>(R.id.tv_connection_status)?.text =
                    getString(R.string.vpn_connection_state_connected)
                requireView().findViewById<CardView>(R.id.cv_increase_speed)
                    ?.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View?) {
                            trackEvent("event_increase_speed__off_clicked")
                            disconnectAction.onClick(view)
                        }
                    })
                // The connected badge is shown and the idle button hidden; the spinner is hidden
                // and the status icon becomes the orange power-off icon below.
                requireView().findViewById<ImageView>(R.id.iv_connected)?.visibility = View.VISIBLE
                requireView().findViewById<RelativeLayout>(R.id.back_idle)?.visibility = View.GONE
                requireView().findViewById<ImageView>(R.id.imageView16)?.visibility = View.GONE
                requireView().findViewById<ImageView>(R.id.iv_status_icon)?.visibility = View.VISIBLE

                trackEvent("event_vpn_status_connected")

                Log.d("ConnectStatus", "CONNECTED")

                requireView().findViewById<LinearLayout>(R.id.btn_start_connection)
                    ?.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View?) {
                            trackEvent("event_vpn_off_clicked")
                            disconnectAction.onClick(view)
                        }
                    })
                requireView().findViewById<ImageView>(R.id.iv_status_icon)
                    ?.setImageResource(R.drawable.ic_turn_off)
                requireView().findViewById<ImageView>(R.id.iv_status_icon)
                    ?.setColorFilter(
                        ContextCompat.getColor(
                            requireContext(),
                            R.color.colorBrightOrange
                        )
                    )
                requireView().findViewById<TextView>(R.id.tv_connection_status)
                    ?.setTextColor(
                        ContextCompat.getColor(
                            requireContext(),
                            R.color.colorBrightOrange
                        )
                    )
            }

            // Restores the idle button with the bolt icon and connect labels; only this state
            // picks colors from the stored theme.
            VpnStateService.State.DISABLED -> {
                requireView().findViewById<CardView>(R.id.cv_increase_speed)
                    ?.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View?) {
                            trackEvent("event_increase_speed_clicked")
                            connectAction.onClick(view)
                        }
                    })
                requireView().findViewById<ImageView>(R.id.iv_connected)?.visibility = View.GONE
                requireView().findViewById<RelativeLayout>(R.id.back_idle)?.visibility =
                    View.VISIBLE
                requireView().findViewById<ImageView>(R.id.imageView16)?.visibility = View.GONE
                requireView().findViewById<ImageView>(R.id.iv_status_icon)?.visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.tv_connection_status)?.visibility = View.VISIBLE

                requireView().findViewById<LinearLayout>(R.id.btn_start_connection)
                    ?.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View?) {
                            trackEvent("event_vpn_on_clicked")
                            connectAction.onClick(view)
                        }
                    })

                requireView().findViewById<TextView>(R.id.tv_connection_status)?.text =
                    getString(R.string.vpn_connection_state_connect)
                requireView().findViewById<TextView>(R.id.tv_connection_status_small)?.text =
                    getString(R.string.button_vpn_state_connect)
                Log.d("ConnectStatus", "DISABLED")

                requireView().findViewById<ImageView>(R.id.iv_status_icon)
                    ?.setImageResource(R.drawable.ic_bolt)

                // Night theme uses charcoal_grey_two for both the icon tint and the status text;
                // any other theme uses white.
                if (UserDataSource().getAppTheme() == Configuration.UI_MODE_NIGHT_YES) {
                    requireView().findViewById<ImageView>(R.id.iv_status_icon)
                        ?.setColorFilter(
                            ContextCompat.getColor(
                                requireContext(),
                                R.color.charcoal_grey_two
                            )
                        )
                    requireView().findViewById<TextView>(R.id.tv_connection_status)
                        ?.setTextColor(
                            ContextCompat.getColor(
                                requireContext(),
                                R.color.charcoal_grey_two
                            )
                        )
                } else {
                    requireView().findViewById<ImageView>(R.id.iv_status_icon)
                        ?.setColorFilter(
                            ContextCompat.getColor(
                                requireContext(),
                                R.color.colorWhite
                            )
                        )
                    requireView().findViewById<TextView>(R.id.tv_connection_status)
                        ?.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorWhite))
                }
            }

            // Shows the spinner in place of the status icon and colors the status text orange.
            VpnStateService.State.CONNECTING -> {
                trackEvent("event_vpn_status_connecting")

                requireView().findViewById<TextView>(R.id.tv_connection_status_small)?.text =
                    getString(R.string.button_vpn_state_connecting)

                requireView().findViewById<TextView>(R.id.tv_connection_status)?.text =
                    getString(R.string.button_vpn_state_connecting)

                requireView().findViewById<LinearLayout>(R.id.btn_start_connection)
                    ?.setOnClickListener {
                    }

                requireView().findViewById<CardView>(R.id.cv_increase_speed)?.setOnClickListener {
                }
                requireView().findViewById<ImageView>(R.id.iv_status_icon)
                    ?.setImageResource(R.drawable.ic_connection)

                requireView().findViewById<ImageView>(R.id.imageView16)?.visibility = View.VISIBLE

                requireView().findViewById<TextView>(R.id.tv_connection_status)
                    ?.setTextColor(
                        ContextCompat.getColor(
                            requireContext(),
                            R.color.colorBrightOrange
                        )
                    )
                requireView().findViewById<ImageView>(R.id.iv_status_icon)
                    ?.setColorFilter(
                        ContextCompat.getColor(
                            requireContext(),
                            R.color.colorBrightOrange
                        )
                    )
                requireView().findViewById<ImageView>(R.id.iv_connected)?.visibility = View.GONE
                requireView().findViewById<RelativeLayout>(R.id.back_idle)?.visibility = View.GONE

                // Rotates about the view center, one full turn every 500 ms, repeating without end
                // at a constant speed; DISCONNECTING builds the same animation.
                val rotate = RotateAnimation(
                    0f, 360f, RotateAnimation.RELATIVE_TO_SELF,
                    .5f, RotateAnimation.RELATIVE_TO_SELF, .5f
                )
                rotate.duration = 500
                rotate.repeatCount = Animation.INFINITE
                rotate.interpolator = LinearInterpolator()
                requireView().findViewById<ImageView>(R.id.imageView16)?.startAnimation(rotate)
                requireView().findViewById<ImageView>(R.id.iv_status_icon)?.visibility = View.GONE

            }

            // Mirrors CONNECTING, with the disconnecting labels.
            VpnStateService.State.DISCONNECTING -> {
                trackEvent("event_vpn_status_disconnecting")
                requireView().findViewById<ImageView>(R.id.imageView16)?.visibility = View.VISIBLE

                requireView().findViewById<TextView>(R.id.tv_connection_status_small)?.text =
                    getString(R.string.button_vpn_state_disconnecting)

                requireView().findViewById<TextView>(R.id.tv_connection_status)?.text =
                    getString(R.string.button_vpn_state_disconnecting)

                requireView().findViewById<LinearLayout>(R.id.btn_start_connection)
                    ?.setOnClickListener {
                    }

                requireView().findViewById<CardView>(R.id.cv_increase_speed)?.setOnClickListener {
                }
                requireView().findViewById<ImageView>(R.id.iv_status_icon)
                    ?.setImageResource(R.drawable.ic_connection)

                requireView().findViewById<TextView>(R.id.tv_connection_status)
                    ?.setTextColor(
                        ContextCompat.getColor(
                            requireContext(),
                            R.color.colorBrightOrange
                        )
                    )
                requireView().findViewById<ImageView>(R.id.iv_status_icon)
                    ?.setColorFilter(
                        ContextCompat.getColor(
                            requireContext(),
                            R.color.colorBrightOrange
                        )
                    )
                requireView().findViewById<ImageView>(R.id.iv_connected)?.visibility = View.GONE
                requireView().findViewById<RelativeLayout>(R.id.back_idle)?.visibility = View.GONE

                val rotate = RotateAnimation(
                    0f, 360f, RotateAnimation.RELATIVE_TO_SELF,
                    .5f, RotateAnimation.RELATIVE_TO_SELF, .5f
                )
                rotate.duration = 500
                rotate.repeatCount = Animation.INFINITE
                rotate.interpolator = LinearInterpolator()
                requireView().findViewById<ImageView>(R.id.imageView16)?.startAnimation(rotate)
                requireView().findViewById<ImageView>(R.id.iv_status_icon)?.visibility = View.GONE

            }

            else -> {
            }
        }
    }

    /**
     * Requires a stored current server; without one the no-connection dialog is shown and nothing
     * is saved. Each argument, when given, overrides the stored value: the credential refresh
     * passes login and password with the stored host, while reconnectAfterChangeServer passes only
     * the host.
     */
    private fun connectToVPN(login: String? = null, password: String? = null, host: String? = null) {
        if (UserDataSource().getCurrentServer() == null) {
            showNoConnectionDialog()
        } else {
            val vpnHost = host ?: UserDataSource().getCurrentServer()?.host
            val vpnLogin = login ?: UserDataSource().getUserInfo()?.value?.login
            val vpnPassword = password ?: UserDataSource().getUserInfo()?.value?.password
            // The profile carries the country name in the device language, see
            // getLocalisedCountryName.
            val countryName = getLocalisedCountryName()

            val profile = VpnProfile(vpnHost, vpnLogin, vpnPassword, countryName)

            // A null or blank login from every source is replaced with a fixed literal, so the
            // profile is never saved with a blank username; the password is handled the same way
            // below.
            if (profile.username.isNullOrBlank()) {
                profile.username = "332r23f23fg23ftg432g"
            }
            if (profile.password.isNullOrBlank()) {
                profile.password = "tf34g334gf3g34rg3"
            }
            profile.setFlags(7)

            // The profile must be in the data source before the activity starts, because the
            // intent carries only the profile UUID for it to look up.
            localDataSource.open()
            localDataSource.insertProfile(profile)
            localDataSource.close()

            val intent = Intent(requireContext(), VpnProfileControlActivity::class.java)
            // The action string and the extra key form the strongSwan start-profile intent that
            // VpnProfileControlActivity handles.
            intent.action = "org.strongswan.android.action.START_PROFILE"
            intent.putExtra("org.strongswan.android.VPN_PROFILE_ID", profile.uuid.toString())
            startActivityForResult(intent, FROM_DASHBOARD_REQUEST_CODE)
        }
    }

    /**
     * Only a default locale whose language is "ru" gets country_name_ru; every other language gets
     * country_name_en, and both are null without a current server.
     */
    private fun getLocalisedCountryName(): String? {
        val locale = Locale.getDefault()

        return if (locale.language == "ru") {
            UserDataSource().getCurrentServer()?.country_name_ru
        } else {
            UserDataSource().getCurrentServer()?.country_name_en
        }
    }


    /**
     * Results for FROM_DASHBOARD_REQUEST_CODE are accepted and nothing further is done with them;
     * the outcome of the connection reaches the UI through stateChanged instead.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            FROM_DASHBOARD_REQUEST_CODE -> {
            }
        }
    }

    /**
     * Finds the container through the fragment view rather than the parameter, creates a
     * medium-rectangle AdView for AD_BANNER_ID, adds it and starts its load; it runs once per
     * onViewCreated.
     */
    private fun setupBanner(v: View) {
        val bannerContainer: LinearLayout = view?.findViewById(R.id.banner_container)!!
        val adView = AdView(requireContext())
        adView.adSize = AdSize.MEDIUM_RECTANGLE
        adView.adUnitId = AD_BANNER_ID
        bannerContainer.addView(adView)
        adView.loadAd(AdRequest.Builder().build())
    }

    /**
     * The retry button refetches both the profile and the servers; their results come back through
     * the view model observers, not through this dialog.
     */
    private fun showNoConnectionDialog() {
        val alertDialogBuilder: AlertDialog.Builder = AlertDialog.Builder(requireContext())
        // set title
        alertDialogBuilder.setTitle(getString(R.string.dialog_conn_title))
            // set message
            .setMessage(getString(R.string.dialog_conn_message))
            .setPositiveButton(
                getString(R.string.dialog_conn_positive),
                object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        homeViewModel.fetchUserProfile()
                        homeViewModel.fetchServers()
                        dialog?.cancel()
                    }
                })
            .setNegativeButton(getString(R.string.dialog_conn_negative)) { dialog, which ->
                dialog.cancel()
            }
        // create alert dialog
        val alertDialog = alertDialogBuilder.create()
        // show it
        alertDialog.show()
    }

    /**
     * Puts the server into a bundle as JSON under FRAGMENT_HOME_CHANGE_SERVER, which onResume of
     * the relaunched home screen reads to switch servers. Subscribers get the server stored and
     * the home screen relaunched straight away; others get a three-button dialog.
     */
    private fun showVipDialog(server: Servers) {
        trackEvent("event_dialog_increase_speed_showed")
        val bundle = Bundle()
        bundle.putString(FRAGMENT_HOME_CHANGE_SERVER, Gson().toJson(server))
        if (Apphud.hasActiveSubscription()) {
            UserDataSource().setCurrentServer(server)
            bundle.putString(FRAGMENT_HOME_CHANGE_SERVER, Gson().toJson(server))
            findNavController().navigate(R.id.navigation_home, bundle)
        } else {
            val alertDialog: android.app.AlertDialog =
                android.app.AlertDialog.Builder(requireContext()).create()
            alertDialog.setTitle(getString(R.string.server_dialog_title, server.country_name_en))
            alertDialog.setMessage(getString(R.string.server_dialog_message))
            alertDialog.setButton(
                android.app.AlertDialog.BUTTON_POSITIVE,
                getString(R.string.server_dialog_btn_watch_ad),
                DialogInterface.OnClickListener { dialog, which ->
                    val interAd = interAdUnits[INCREASE_BUTTON]!!
                    // Navigation to the home destination runs in the ad result callback, so the
                    // switch waits for the interstitial to report back; the callback ignores both
                    // of its arguments.
                    showInterstitialAd(
                        interAd,
                        EVENT_ON_WATCH_AD_FOR_INCREASE_SPEED_DIALOG,
                        requireActivity(),
                        resultCallback = { _, _ ->
                            findNavController().navigate(R.id.navigation_home, bundle)
                        }
                    )
                }
            )
            // Close only dismisses the dialog; no server is stored and no navigation follows.
            alertDialog.setButton(
                android.app.AlertDialog.BUTTON_NEUTRAL,
                getString(R.string.server_dialog_btn_close),
                DialogInterface.OnClickListener { dialog, which ->
                }
            )
            alertDialog.setButton(
                android.app.AlertDialog.BUTTON_NEGATIVE,
                getString(R.string.server_dialog_btn_sub_screen),
                DialogInterface.OnClickListener { dialog, i ->
                    trackEvent("event_dialog_increase_speed_subscribe_clicked")
                    // The subscription screen receives the same bundle, so the JSON server goes
                    // along with it.
                    findNavController().navigate(R.id.navigation_in_app_subscribe, bundle)
                }
            )
            // The buttons exist only once the dialog is shown, so their text color is set from the
            // show listener.
            alertDialog.setOnShowListener {
                val colorState = ColorStateList.valueOf(
                    ContextCompat.getColor(
                        alertDialog.context,
                        R.color.colorBrightOrange
                    )
                )
                alertDialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).setTextColor(colorState)
                alertDialog.getButton(android.app.AlertDialog.BUTTON_NEUTRAL).setTextColor(colorState)
                alertDialog.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).setTextColor(colorState)
            }
            alertDialog.show()
        }
    }
}
