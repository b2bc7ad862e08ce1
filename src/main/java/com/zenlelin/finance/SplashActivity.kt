/*
 * Shows a black splash screen built in code with the logo and app name. It animates them on a
 * fixed timeline driven by a main-looper Handler and then replaces itself with LoginActivity.
 */
package com.zenlelin.finance

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class SplashActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor = Color.BLACK
        window.navigationBarColor = Color.BLACK
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE

        val logoView = ImageView(this).apply {
            setImageResource(R.drawable.mantra_logo)
            // The logo and title both start invisible, and the logo also starts at 0.48 scale so
            // that its entrance grows it past full size.
            alpha = 0f
            scaleX = 0.48f
            scaleY = 0.48f
        }

        val title = TextView(this).apply {
            text = "MANTRA FINANCE"
            textSize = 24f
            letterSpacing = 0.15f
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
            setTypeface(typeface, Typeface.BOLD)
            alpha = 0f
            translationY = dp(18).toFloat()
        }

        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            addView(logoView, LinearLayout.LayoutParams(dp(156), dp(156)))
            addView(
                title,
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = dp(20) }
            )
        }

        val root = FrameLayout(this).apply {
            setBackgroundColor(Color.BLACK)
            addView(
                content,
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )
            )
        }
        setContentView(root)

        // run makes the handler the receiver, so every postDelayed below schedules on the main
        // thread, with delays measured from this point.
        Handler(Looper.getMainLooper()).run {
            logoView.animate()
                .alpha(1f)
                .scaleX(1.12f)
                .scaleY(1.12f)
                .setDuration(650)
                .start()

            // At 650 ms, when the entrance animation ends, the logo settles from 1.12 back to
            // normal size. At the same time the title fades in and slides up the 18dp it was
            // offset by.
            postDelayed({
                logoView.animate().scaleX(1f).scaleY(1f).setDuration(220).start()
                title.animate().alpha(1f).translationY(0f).setDuration(420).start()
            }, 650)

            // The fade-out runs from 1800 ms to 2130 ms, so it finishes just before the 2150 ms
            // hand-off.
            postDelayed({ root.animate().alpha(0f).setDuration(330).start() }, 1_800)
            // finish takes the splash off the back stack, and the fade pair is applied to this
            // transition.
            postDelayed({
                startActivity(Intent(this@SplashActivity, LoginActivity::class.java))
                finish()
                @Suppress("DEPRECATION")
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
            }, 2_150)
        }
    }

    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
}
