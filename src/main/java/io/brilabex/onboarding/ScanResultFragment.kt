/*
 * Shows the scan result in the onboarding flow and sells the monthly subscription from it, either
 * through a repair card or through a warning dialog opened by the close icon. Both routes look up
 * the same SKU in the stored subscription list and start an Apphud purchase. When the purchase
 * callback runs, they store the current time as the last purchase and open the clean screen with
 * slide animations. Back presses are absorbed, so the close icon and the purchase are the only
 * ways out.
 */
package io.brilabex.onboarding

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import androidx.navigation.NavOptions
import androidx.navigation.fragment.findNavController
import com.android.billingclient.api.SkuDetails
import com.apphud.sdk.Apphud
import io.brilabex.R
import io.brilabex.data.local.UserDataSource
import io.brilabex.data.trackEvent
import io.brilabex.initDialog

class ScanResultFragment : Fragment(){
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val callback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {}
        }
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, callback)
        return inflater.inflate(R.layout.fragment_onboarding_new_scan_result,
            container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Built once here and reused by the card's purchase callback. Push and pop transitions
        // share the same pair of enter and exit animations.
        val navOptionsBuilder = NavOptions.Builder()
        navOptionsBuilder.setEnterAnim( R.anim.frag_enter)
            .setExitAnim(R.anim.frag_out)
            .setPopEnterAnim(R.anim.frag_enter)
            .setPopExitAnim(R.anim.frag_out)
        requireView().apply {
            findViewById<ImageView>(R.id.btn_close_result).setOnClickListener {
                trackEvent("long_onboarding_scan_result_screen_close_button")
                showAlertClose()
            }

            // Read once, when the view is created, by the monthly_subscription key. The card
            // therefore purchases whatever details were stored at that moment.
            val details: SkuDetails? = UserDataSource().getSubsList()["monthly_subscription"]

                findViewById<CardView>(R.id.cardView3).setOnClickListener {
                    trackEvent("long_onboarding_scan_result_repair_purchase_button")
                    Apphud.purchase(requireActivity(), details!!) { _ ->
                        UserDataSource().setLastPurchase(System.currentTimeMillis())
                        trackEvent("long_onboarding_scan_result_screen_purchase_success")
                        findNavController().navigate(R.id.navigation_clean, null,
                            navOptionsBuilder.build())
                    }
                }
        }

        trackEvent("long_onboarding_scan_result_screen")
    }

    /**
     * Opens the warning dialog, whose repair button starts the same purchase. Here the SKU is read
     * when the button is tapped rather than at view creation.
     */
    private fun showAlertClose(){
        initDialog(R.layout.dialog_warn, layoutInflater, requireContext()){dialog, view ->
            view.findViewById<TextView>(R.id.btn_repair_device).setOnClickListener {

                val details: SkuDetails? = UserDataSource().getSubsList()["monthly_subscription"]
                Apphud.purchase(requireActivity(), details!!) { _ ->
                    UserDataSource().setLastPurchase(System.currentTimeMillis())
                    trackEvent("long_onboarding_scan_result_dialog_purchase_success")
                    // The dialog is closed before navigating, so it does not stay over the clean
                    // screen.
                    dialog.dismiss()

                    val builder = NavOptions.Builder()
                    builder.setEnterAnim( R.anim.frag_enter)
                        .setExitAnim(R.anim.frag_out)
                        .setPopEnterAnim(R.anim.frag_enter)
                        .setPopExitAnim(R.anim.frag_out)

                    findNavController().navigate(R.id.navigation_clean, null, builder.build())
                }
            }
        }
    }

}
