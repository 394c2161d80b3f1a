/*
 * Shows a subscription screen with three plans, lets the user pick one and buys it through Apphud.
 * Plan data comes from UserDataSource's stored subscription map under the keys week_sub, month_sub
 * and year_sub. When that map is empty, it comes from Apphud's product fetch callback, matched by
 * the same sku values. onViewCreated fills each plan's labels, and the cell listeners set a shared
 * currentSub that the buy button passes to Apphud.purchase. Every selection first calls
 * deselectAllCells and then shows one plan card, with the monthly plan selected at start, while
 * back, close and a successful purchase each navigate to the home destination.
 */
package io.brilabex.home

import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.cardview.widget.CardView
import androidx.core.view.children
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController

import com.android.billingclient.api.SkuDetails
import com.apphud.sdk.Apphud

import io.brilabex.R
import io.brilabex.data.FRAGMENT_HOME_CHANGE_SERVER
import io.brilabex.data.local.UserDataSource
import io.brilabex.data.parseSubPeriod
import io.brilabex.data.trackEvent
import io.brilabex.home.view.SquareRelativeLayout

class SubscribeFragment : Fragment() {

    /**
     * Registers the back handler, then inflates the layout for the stored theme: UI_MODE_NIGHT_YES
     * gets fragment_subscription, while UI_MODE_NIGHT_NO and any other value get
     * fragment_subscription_wh.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Created enabled (true), so while this view exists system back navigates to
        // navigation_home instead of the default pop.
        val callback: OnBackPressedCallback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Handle the back button event
                findNavController().navigate(R.id.navigation_home)
            }
        }
        // Bound to viewLifecycleOwner, so each view's callback is removed when that view is
        // destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, callback)

        return when (UserDataSource().getAppTheme()) {
            Configuration.UI_MODE_NIGHT_NO -> inflater.inflate(R.layout.fragment_subscription_wh, container, false)
            Configuration.UI_MODE_NIGHT_YES -> inflater.inflate(R.layout.fragment_subscription, container, false)
            else -> inflater.inflate(R.layout.fragment_subscription_wh, container, false)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        trackEvent("subscribe_screen_in_app")

        var subOne = UserDataSource().getSubsList()["week_sub"]
        var subTwo = UserDataSource().getSubsList()["month_sub"]
        var subThree = UserDataSource().getSubsList()["year_sub"]

        // Only when the stored map is empty: the lambda reassigns subOne, subTwo and subThree, so
        // listeners that read them at click time see the fetched SkuDetails, and a sku not found
        // there becomes null.
        if (UserDataSource().getSubsList().isNullOrEmpty()) {
            trackEvent("sub_list_is_empty")

            Apphud.productsFetchCallback { skuDetails ->
                if (skuDetails.isEmpty()) {
                    trackEvent("sub_list_is_empty_callback")
                }

                subOne = skuDetails.firstOrNull { it.sku == "week_sub" }
                subTwo = skuDetails.firstOrNull { it.sku == "month_sub" }
                subThree = skuDetails.firstOrNull { it.sku == "year_sub" }
            }
        }

        // Initialize currentSub with the default value (monthly subscription)
        var currentSub: SkuDetails? = subTwo

        // Clears every cell before making center_plan visible, matching the monthly default
        // already held in currentSub.
        deselectAllCells()

        requireView().findViewById<CardView>(R.id.center_plan).visibility = View.VISIBLE

        requireView().findViewById<TextView>(R.id.privacy).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://admin.example/privacy.pdf")))
            }
        })

        requireView().findViewById<TextView>(R.id.terms).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://admin.example/terms.pdf")))
            }
        })

        requireView().findViewById<ImageView>(R.id.btn_onboard_close).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                trackEvent("in_app_subscreen_close_button")
                findNavController().navigate(R.id.navigation_home)
            }
        })

        // parseSubPeriod receives each plan's subscriptionPeriod, which is null when that plan is
        // missing; its length goes into the *_length label as text, and its date goes into the
        // *_time label below.
        requireView().findViewById<TextView>(R.id.sub_one_length).text = parseSubPeriod(subOne?.subscriptionPeriod, requireContext()) .length.toString()
        requireView().findViewById<TextView>(R.id.sub_two_length).text = parseSubPeriod(subTwo?.subscriptionPeriod, requireContext()) .length.toString()
        requireView().findViewById<TextView>(R.id.sub_three_length).text =  parseSubPeriod(subThree?.subscriptionPeriod, requireContext()) .length.toString()

        requireView().findViewById<TextView>(R.id.sub_one_time).text = parseSubPeriod(subOne?.subscriptionPeriod, requireContext()) .date
        requireView().findViewById<TextView>(R.id.sub_two_time).text = parseSubPeriod(subTwo?.subscriptionPeriod, requireContext()) .date
        requireView().findViewById<TextView>(R.id.sub_three_time).text = parseSubPeriod(subThree?.subscriptionPeriod, requireContext()) .date

        // price is the store's formatted price string; a missing plan sets null text, which shows
        // as empty.
        requireView().findViewById<TextView>(R.id.sub_one_price).text = subOne?.price
        requireView().findViewById<TextView>(R.id.sub_two_price).text = subTwo?.price
        requireView().findViewById<TextView>(R.id.sub_three_price).text = subThree?.price

        // Each cell listener clears all cells, shows its own plan card and stores its plan in
        // currentSub, which the buy button reads at its own click time.
        requireView().findViewById<SquareRelativeLayout>(R.id.one_sub).setOnClickListener {
            trackEvent("subscription_one_clicked")

            deselectAllCells()
            requireView().findViewById<CardView>(R.id.left_plan).visibility = View.VISIBLE
            currentSub = subOne
        }

        requireView().findViewById<SquareRelativeLayout>(R.id.two_sub).setOnClickListener {
            trackEvent("subscription_two_clicked")

            deselectAllCells()
            requireView().findViewById<CardView>(R.id.center_plan).visibility = View.VISIBLE
            currentSub = subTwo
        }

        requireView().findViewById<SquareRelativeLayout>(R.id.three_sub).setOnClickListener {
            trackEvent("subscription_three_clicked")

            deselectAllCells()
            requireView().findViewById<CardView>(R.id.right_plan).visibility = View.VISIBLE
            currentSub = subThree
        }

        requireView().findViewById<CardView>(R.id.cardView2).setOnClickListener {
            trackEvent("in_app_purchase_click_button")
            // Apphud.purchase reports back through this lambda; on an error it returns early, so
            // nothing is recorded and the user stays on this screen.
            Apphud.purchase(requireActivity(), currentSub!!) { result ->
                if (result.error != null) {
                    return@purchase
                }

                // Records the purchase time as epoch milliseconds through UserDataSource.
                UserDataSource().setLastPurchase(System.currentTimeMillis())

                trackEvent("in_app_purchase_success")

                // Passes this fragment's FRAGMENT_HOME_CHANGE_SERVER argument on to home
                // unchanged; the value is null when the argument was not given.
                val bundle = Bundle().apply {
                    putString(FRAGMENT_HOME_CHANGE_SERVER, arguments?.getString(
                        FRAGMENT_HOME_CHANGE_SERVER))
                }

                findNavController().navigate(R.id.navigation_home, bundle)
            }
        }
    }

    /**
     * Needs the view to exist, since requireView throws otherwise, and every child of plans_layout
     * must be a ViewGroup or the cast fails.
     */
    fun deselectAllCells() {
        val container = requireView().findViewById<LinearLayout>(R.id.plans_layout)
        for (cell in container.children) {
            deselectCell(cell as ViewGroup)
        }
    }

    /**
     * Hides the first child of the cell's first child, so changing how the cell layout is nested
     * changes what gets hidden or makes the cast fail.
     */
    fun deselectCell(view: ViewGroup) {
        view.getChildAt(0) // card
            .let { it as ViewGroup }
            .getChildAt(0) // linear
            .visibility = View.GONE
    }
}
