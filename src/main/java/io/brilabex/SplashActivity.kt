/*
 * Hosts the splash layout and its navigation host. onCreate starts mobile ads, stores the system
 * night-mode bits through UserDataSource and hides the action bar. Each onResume reports the
 * screen size in pixels and in dp, and also reports push-open events when the launching intent
 * carries a push id. takeScreenshot, showScreenshot and hideScreenshot work in that order: they
 * cover root_frame with a bitmap of itself, navigate beneath it, then shrink the cover away with a
 * circular reveal.
 */
package io.brilabex

import android.animation.Animator
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Point
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewAnimationUtils
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.navigation.findNavController
import com.google.android.gms.ads.MobileAds
import com.yandex.metrica.YandexMetrica
import io.brilabex.data.FROM_DASHBOARD_TO_INFO
import io.brilabex.data.PUSH_ID_EXTRA
import io.brilabex.data.local.UserDataSource
import io.brilabex.data.trackEvent

class SplashActivity : AppCompatActivity() {

    var onResumeAds = "show"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        // The completion callback is empty, so onCreate continues without waiting for
        // initialization.
        MobileAds.initialize(this) {}

        // The mask keeps only the night bits of uiMode, dropping the UI type bits.
        val nightMode = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        UserDataSource().apply {
            setAppTheme(nightMode)
        }
        supportActionBar?.hide()
    }

    override fun onResume() {
        super.onResume()
        val display = windowManager.defaultDisplay
        val size = Point()
        display.getSize(size)
        val width = size.x
        val height = size.y

        val map = mutableMapOf<String, Any>()
        map["width_pixels"] = width
        map["height_pixels"] = height
        // Height comes first, so a 1080-wide, 2340-tall screen is reported as "2340x1080".
        map["resolution_in_pixels"] = "${height}x${width}"

        val displayMetrics = resources.displayMetrics
        // Dividing pixels by density gives dp; for example 1080 px at density 2.625 is 411.43,
        // which toInt truncates to 411.
        val dpHeight = (displayMetrics.heightPixels / displayMetrics.density)
        val dpWidth = (displayMetrics.widthPixels / displayMetrics.density)
        map["width_dp"] = dpWidth.toInt()
        map["height_dp"] = dpHeight.toInt()
        map["resolution_in_dp"] = "${dpHeight.toInt()}x${dpWidth.toInt()}"

        // This runs on every resume, so the event repeats each time the activity returns to the
        // foreground.
        trackEvent("screen_resolution", map)


        intent?.let {
            // A missing extra reads as -1, so only intents carrying an id of zero or more are
            // reported, and the same intent is reported again on every later resume.
            val pushId = it.getIntExtra(PUSH_ID_EXTRA, -1)
            if (pushId >= 0) {
                Log.e("PushId", "open by push $pushId")
                YandexMetrica.reportEvent("opened_from_push_$pushId")
                YandexMetrica.reportEvent("common_open_from_push")
            }
        }
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    fun takeScreenshot() {
        // The bitmap takes root_frame's measured size, so the layout must already be measured; a
        // zero width or height makes createBitmap throw.
        val bitmap =
            Bitmap.createBitmap(
                findViewById<ConstraintLayout>(R.id.root_frame).measuredWidth,
                findViewById<ConstraintLayout>(R.id.root_frame).measuredHeight,
                Bitmap.Config.ARGB_8888
            )
        // Draws the current view tree into the bitmap, then shows it in preview_theme.
        Canvas(bitmap).apply { findViewById<ConstraintLayout>(R.id.root_frame).draw(this) }
        findViewById<ImageView>(R.id.preview_theme).apply {
            setImageBitmap(bitmap)
            visibility = View.VISIBLE
        }
    }

    /**
     * Opens the screen for the given source over home (the introduction for the info button) and
     * reveals it by hiding the screenshot from the screen's centre, as the theme switch does.
     */
    fun showScreenshot(source: String) {
        // The screenshot must be taken before navigating so that it holds the old screen rather
        // than the new one.
        takeScreenshot()
        // Only FROM_DASHBOARD_TO_INFO navigates; any other source still runs the reveal over
        // unchanged content.
        when (source) {
            FROM_DASHBOARD_TO_INFO -> findNavController(R.id.nav_host_fragment).navigate(R.id.navigation_introduction)
        }
        val rootFrame = findViewById<ConstraintLayout>(R.id.root_frame)
        // Posting delays the animation until queued view work has run; a 1080 by 2000 frame gives
        // a centre of (540, 1000).
        rootFrame.post { hideScreenshot(rootFrame.measuredWidth / 2, rootFrame.measuredHeight / 2) }
    }

    /**
     * The radius is the frame's diagonal, for example hypot(1080, 2000) ≈ 2273, which is larger
     * than the distance from any centre point to a corner.
     */
    fun hideScreenshot(centerX: Int, centerY: Int) {
        // start radius of the clipping circle covers the whole layout
        val startRadius = Math.hypot(
            findViewById<ConstraintLayout>(R.id.root_frame).measuredWidth.toDouble(),
            findViewById<ConstraintLayout>(R.id.root_frame).measuredHeight.toDouble()
        ).toFloat()

        // shrink the screenshot view down to a zero radius
        val anim =
            ViewAnimationUtils.createCircularReveal(
                findViewById<ImageView>(R.id.preview_theme),
                centerX,
                centerY,
                startRadius,
                0f
            )
        anim.duration = 1000
        anim.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {}
            // Clearing the drawable drops the view's reference to the bitmap, and GONE stops it
            // from drawing over the revealed screen.
            override fun onAnimationEnd(animation: Animator) {
                findViewById<ImageView>(R.id.preview_theme).apply {
                    setImageDrawable(null)
                    visibility = View.GONE
                }
            }

            // A cancelled Animator also calls onAnimationEnd, so the cover is hidden in that case
            // too.
            override fun onAnimationCancel(animation: Animator) {}
            override fun onAnimationRepeat(animation: Animator) {}

        })

        // start the animation
        anim.start()
    }
}
