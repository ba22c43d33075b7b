// Stand-in for Termux's TerminalView, which no registry here serves: it shows the attached
// session's transcript as plain text and hands its own size, in columns and rows, to the session.
package com.termux.view

import android.content.Context
import android.text.method.ScrollingMovementMethod
import android.util.AttributeSet
import android.widget.TextView
import com.termux.terminal.TerminalSession

class TerminalView(context: Context, attrs: AttributeSet?) : TextView(context, attrs) {

    private var session: TerminalSession? = null
    var columns = 0
        private set
    var rows = 0
        private set

    init {
        movementMethod = ScrollingMovementMethod()
    }

    fun attachSession(session: TerminalSession) {
        this.session?.onUpdate = null
        this.session = session
        session.onUpdate = { show(session) }
        show(session)
        updateSize()
    }

    private fun show(session: TerminalSession) {
        text = session.text
        // Keep the newest lines in sight.
        layout?.let { scrollTo(0, maxOf(0, it.height - height + compoundPaddingTop + compoundPaddingBottom)) }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        updateSize()
    }

    private fun updateSize() {
        val s = session ?: return
        if (width == 0) return
        columns = maxOf(1, ((width - compoundPaddingLeft - compoundPaddingRight) / paint.measureText("M")).toInt())
        rows = maxOf(1, (height - compoundPaddingTop - compoundPaddingBottom) / lineHeight)
        s.updateSize(columns, rows)
    }
}
