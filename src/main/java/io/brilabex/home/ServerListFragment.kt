/*
 * Shows the list of servers and sends the chosen one back to the home screen. Servers from
 * UserDataSource feed a ServerAdapter, and two listener objects handle row taps and the header's
 * close button. The chosen server travels as Gson JSON under FRAGMENT_HOME_CHANGE_SERVER in a
 * Bundle to navigation_home. Apphud's subscription status decides whether an interstitial ad runs
 * first. A VIP row tapped without a subscription goes through showVipDialog instead, which offers
 * a reward ad or the subscription screen.
 */
package io.brilabex.home

import android.app.AlertDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.apphud.sdk.Apphud
import com.google.gson.Gson
import io.brilabex.R
import io.brilabex.showInterstitialAd
import io.brilabex.showRewardAd
import io.brilabex.data.CLOSE_LOCATION_LIST_BUTTON
import io.brilabex.data.FRAGMENT_HOME_CHANGE_SERVER
import io.brilabex.data.PICK_FREE_SERVER_BUTTON
import io.brilabex.data.PICK_VIP_SERVER_REWARD
import io.brilabex.data.interAdUnits
import io.brilabex.data.rewardAdUnits
import io.brilabex.data.trackEvent
import io.brilabex.data.local.UserDataSource
import io.brilabex.data.remote.models.Servers
import io.brilabex.home.adapters.OnServerClickListener
import io.brilabex.home.adapters.OnServerHeaderClickListener
import io.brilabex.home.adapters.ServerAdapter

class ServerListFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Back press always tracks and shows an interstitial, with no subscription check, then
        // navigates home with no arguments. The `!!` requires interAdUnits to hold
        // CLOSE_LOCATION_LIST_BUTTON.
        val callback: OnBackPressedCallback =
            object : OnBackPressedCallback(true /* enabled by default */) {
                override fun handleOnBackPressed() {
                    trackEvent("event_server_list_back_press_clicked")
                    showInterstitialAd(
                        interAdUnits[CLOSE_LOCATION_LIST_BUTTON]!!,
                        "event_server_list_back_press", requireActivity()
                    ) { _, _ ->
                        // Do nothing after ad close
                    }
                    // Navigation runs as soon as showInterstitialAd returns and does not wait for
                    // its close callback.
                    findNavController().navigate(R.id.navigation_home)
                }
            }
        // The callback follows this fragment's view, so it leaves the dispatcher with the list.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, callback)
        return inflater.inflate(R.layout.fragment_server_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        trackEvent("server_list_screen")
        val recyclerView: RecyclerView = requireView().findViewById(R.id.list_servers)
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        // This result is read later through allServers?.value!!, so the list must already be
        // loaded when the view is created. A null holder or a null value throws a
        // NullPointerException.
        val allServers = UserDataSource().getAllServers()

        val onServerClickListener = object : OnServerClickListener {
            override fun onItemClick(item: Servers) {
                val args = Bundle()
                // Every path below that returns home with a server passes this same bundle, so the
                // home destination receives the selection as a JSON string.
                args.putString(FRAGMENT_HOME_CHANGE_SERVER, Gson().toJson(item))
                // There are four outcomes. A VIP row with a subscription goes home directly, and
                // without one it goes to showVipDialog. A free row with a subscription goes home
                // directly, and without one an interstitial is shown before going home.
                if (item.isVip) {
                    //show dialog or subscription screen
                    if (Apphud.hasActiveSubscription()) {
                        findNavController().navigate(R.id.navigation_home, args)
                    } else {
                        showVipDialog(item)
                    }
                } else {
                    trackEvent("event_server_list_free_location_clicked")
                    if (Apphud.hasActiveSubscription()) {
                        findNavController().navigate(R.id.navigation_home, args)
                    } else {
                        showInterstitialAd(
                            interAdUnits[PICK_FREE_SERVER_BUTTON]!!,
                            "event_server_list_free_location",
                            requireActivity()
                        ) { _, _ ->
                            // Do nothing after ad close
                        }
                        findNavController().navigate(R.id.navigation_home, args)
                    }
                }
            }
        }

        val headerClickListener = object : OnServerHeaderClickListener {
            // Closing from the header passes no bundle, so home receives no server change. Only
            // users without a subscription see the interstitial.
            override fun onCloseClick() {
                trackEvent("event_close_server_list_clicked")
                if (Apphud.hasActiveSubscription()) {
                    findNavController().navigate(R.id.navigation_home)
                } else {
                    showInterstitialAd(
                        interAdUnits[CLOSE_LOCATION_LIST_BUTTON]!!,
                        "event_close_server_list", requireActivity()
                    ) { _, _ ->
                        // Do nothing after ad close
                    }
                    findNavController().navigate(R.id.navigation_home)
                }
            }
        }
        recyclerView.adapter =
            ServerAdapter(
                allServers?.value!!, onServerClickListener, headerClickListener
            )
    }

    /**
     * Rebuilds the same bundle and checks the subscription again, so a subscriber who reaches this
     * method goes home with the server. onItemClick only calls it when there is no active
     * subscription.
     */
    private fun showVipDialog(item: Servers) {
        val args = Bundle()
        args.putString(FRAGMENT_HOME_CHANGE_SERVER, Gson().toJson(item))
        if (Apphud.hasActiveSubscription()) {
            findNavController().navigate(R.id.navigation_home, args)
        } else {
            val builder = AlertDialog.Builder(requireContext())
            val alert = builder.create()
            alert.setTitle(getString(R.string.server_dialog_title, item.country_name_en))
            alert.setMessage(getString(R.string.server_dialog_message))
            alert.setButton(
                AlertDialog.BUTTON_POSITIVE,
                getString(R.string.server_dialog_btn_watch_ad)
            ) { dialog, which ->
                dialog.dismiss()

                // The dialog is dismissed before the reward ad starts. The callback's boolean
                // picks the destination: true goes home with the server, and false opens the
                // subscription screen with the same args. rewardAdUnits must contain
                // PICK_VIP_SERVER_REWARD.
                showRewardAd(
                    rewardAdUnits[PICK_VIP_SERVER_REWARD]!!,
                    "event_server_list_pick_vip",
                    requireActivity()
                ) {
                    if (it) {
                        findNavController().navigate(R.id.navigation_home, args)
                    } else {
                        findNavController().navigate(R.id.navigation_in_app_subscribe, args)
                    }
                }
            }
            // Only dismisses the dialog, which leaves the user on the list with nothing selected.
            alert.setButton(
                AlertDialog.BUTTON_NEUTRAL, getString(R.string.server_dialog_btn_close)
            ) { dialog, which -> dialog.dismiss() }
            // Opens the subscription screen directly and carries the chosen server along in args.
            alert.setButton(
                AlertDialog.BUTTON_NEGATIVE,
                getString(R.string.server_dialog_btn_sub_screen)
            ) { _, _ ->
                findNavController().navigate(R.id.navigation_in_app_subscribe, args)
            }
            alert.show()
        }
    }
}
