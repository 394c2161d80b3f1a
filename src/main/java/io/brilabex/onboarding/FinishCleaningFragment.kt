package io.brilabex.onboarding

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import androidx.navigation.NavOptions
import androidx.navigation.fragment.findNavController
import io.brilabex.R
import io.brilabex.data.local.UserDataSource
import io.brilabex.data.trackEvent

class FinishCleaningFragment : Fragment() {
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

        return inflater.inflate(R.layout.fragment_scan_result_after_subscribe, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<CardView>(R.id.cardView).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                UserDataSource().setOnboardingPassed(true)
                val builder = NavOptions.Builder()
                builder.setEnterAnim(R.anim.frag_enter).setExitAnim(R.anim.frag_out)
                    .setPopEnterAnim(R.anim.frag_enter).setPopExitAnim(R.anim.frag_out)
                findNavController().navigate(
                    R.id.navigation_home, null,
                    builder.build()
                )
            }
        })

    }

    override fun onResume() {
        super.onResume()
        trackEvent("long_onboarding_finish_clean_device_screen")
    }
}
