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
import androidx.navigation.fragment.findNavController
import com.apphud.sdk.Apphud
import io.brilabex.R
import io.brilabex.data.local.UserDataSource
import io.brilabex.data.parseTrialPeriod
import io.brilabex.data.trackEvent

class IntroSubscribeFragment : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val callback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                //do nothing
            }
        }
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, callback)

        return inflater.inflate(R.layout.fragment_scan_result_action, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val monthly = UserDataSource().getSubsList()["monthly_subscription"]
        val freePeriod = parseTrialPeriod(monthly?.freeTrialPeriod)

        requireView().findViewById<TextView>(R.id.tv_rules_desc).text =
            getString(R.string.onboarding_vpn_scan_action_rules, freePeriod)
        requireView().findViewById<TextView>(R.id.tv_trial_offer).text =
            getString(R.string.onboarding_vpn_scan_action_trial_offer)
        requireView().findViewById<TextView>(R.id.tv_intro_purchase_btn).text =
            getString(R.string.onboarding_vpn_scan_action_text_btn, freePeriod)

        requireView().findViewById<ImageView>(R.id.btn_close_sub_screen).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                findNavController().navigate(R.id.navigation_home)
                trackEvent("long_onboarding_subscribe_close_button")
            }

        })

        requireView().findViewById<CardView>(R.id.btn_purchase_onboard).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                trackEvent("long_onboarding_subscribe_try_button")
                Apphud.purchase(requireActivity(), monthly!!) {
                    UserDataSource().setLastPurchase(System.currentTimeMillis())
                    trackEvent("long_onboarding_subscribe_purchase_success")
                    findNavController().navigate(R.id.navigation_clean)
                }
            }
        })

    }

    override fun onResume() {
        super.onResume()
        trackEvent("long_onboarding_subscribe_screen")
    }
}
