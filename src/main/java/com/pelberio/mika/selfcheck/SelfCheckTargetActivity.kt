package com.pelberio.mika.selfcheck

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.pelberio.mika.R
import com.pelberio.mika.i18n.tr

/**
 * The self-check's test page, opened on Mika's display: a title, a button that counts its taps, a
 * text field, a counter that ticks while the page lives, and a scrolling list of rows.
 */
class SelfCheckTargetActivity : Activity() {
    private val handler = Handler(Looper.getMainLooper())
    private var ticks = 0
    private lateinit var tick: TextView
    private val ticker = object : Runnable {
        override fun run() {
            tick.text = tr(R.string.selfcheck_target_tick, ++ticks)
            handler.postDelayed(this, TICK_MS)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        open += this
        var taps = 0
        val count = text(R.id.selfcheck_count, tr(R.string.selfcheck_target_taps, taps))
        tick = text(R.id.selfcheck_tick, tr(R.string.selfcheck_target_tick, ticks))
        val rows = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            for (n in 1..ROWS) addView(text(NO_ID, tr(R.string.selfcheck_target_row, n)).apply { setPadding(0, 24, 0, 24) })
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(32, 32, 32, 32)
            addView(text(R.id.selfcheck_title, tr(R.string.selfcheck_target_title)))
            addView(count)
            addView(Button(this@SelfCheckTargetActivity).apply {
                id = R.id.selfcheck_button
                text = tr(R.string.selfcheck_target_button)
                setOnClickListener { count.text = tr(R.string.selfcheck_target_taps, ++taps) }
            })
            addView(EditText(this@SelfCheckTargetActivity).apply { id = R.id.selfcheck_input; isSingleLine = true })
            addView(tick)
            addView(ScrollView(this@SelfCheckTargetActivity).apply { id = R.id.selfcheck_list; addView(rows) },
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        })
        handler.postDelayed(ticker, TICK_MS)
    }

    override fun onDestroy() {
        handler.removeCallbacks(ticker)
        open -= this
        super.onDestroy()
    }

    private fun text(id: Int, value: String) = TextView(this).apply {
        if (id != NO_ID) this.id = id
        text = value
    }

    companion object {
        private const val TICK_MS = 500L
        private const val ROWS = 40
        private const val NO_ID = android.view.View.NO_ID
        private val open = mutableSetOf<SelfCheckTargetActivity>()

        fun intent(context: Context): Intent = Intent(context, SelfCheckTargetActivity::class.java)

        /** Closes every open test page; call on the main thread. */
        fun finishAll() {
            open.toList().forEach { it.finish() }
        }
    }
}
