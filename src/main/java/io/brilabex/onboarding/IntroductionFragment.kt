/*
 * Shows the introduction slides in a pager, with a close card that opens the home screen, and logs
 * events along the way. The layout is picked from the stored app theme. Back presses are absorbed,
 * so the close card is the only way out. Each resume marks onboarding as passed, and the splash
 * screen reads that flag to send later launches straight home.
 */
package io.brilabex.onboarding

import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.viewpager2.widget.ViewPager2
import io.brilabex.R
import io.brilabex.data.local.UserDataSource
import io.brilabex.data.trackEvent
import io.brilabex.onboarding.short_.SlideAdapter

class IntroductionFragment : Fragment(){


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().apply {
            findViewById<ViewPager2>(R.id.slides_pager).adapter = SlideAdapter()
            findViewById<CardView>(R.id.btn_close_introduce).setOnClickListener {
                trackEvent("intro_screen_config_default")
                findNavController().navigate(R.id.navigation_home)
            }
        }

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The callback is enabled from the start and its handler is empty, so back does nothing
        // while this view is shown.
        val callback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {}
        }
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, callback)
        // Only UI_MODE_NIGHT_YES picks the dark layout. The light layout covers both night-no and
        // any other stored value.
        return when (UserDataSource().getAppTheme()){
            Configuration.UI_MODE_NIGHT_NO -> inflater.inflate(R.layout.fragment_onboarding_wh, container, false)
            Configuration.UI_MODE_NIGHT_YES -> inflater.inflate(R.layout.fragment_onboarding, container, false)
            else -> inflater.inflate(R.layout.fragment_onboarding_wh, container, false)
        }

    }

    override fun onResume() {
        super.onResume()

        trackEvent("intro_screen")
        UserDataSource().setOnboardingPassed(true)
    }


}
