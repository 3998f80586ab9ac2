/*
 * Builds two pairing dialogs in code, both with the same dark layout inside a ScrollView. The
 * login dialog gets a challenge from AuthViewModel and shows its code. It then polls DeviceCodeApi
 * at the challenge's interval until the code is approved, expires or fails, and passes an approval
 * to auth. The approve dialog uses one button for two steps: the first click inspects the typed
 * code and the second approves the stored preview. Each dialog closes when the scope's Job
 * completes, and closing it cancels its coroutine; the login dialog also sends
 * DeviceCodeApi.cancel for any challenge still held.
 */
package id.landefen.free

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.SystemClock
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import id.landefen.free.data.AuthViewModel
import id.landefen.free.net.ApiResult
import id.landefen.free.net.DeviceCodeApi
import id.landefen.free.net.DeviceCodeChallenge
import id.landefen.free.net.DeviceCodePreview

import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** Number-code device pairing dialogs. [showLogin] displays a time-limited code and
 * waits until another device approves it; [showApprove] lets a logged-in device
 * enter such a code, inspect it and approve it. */
object DeviceCodeDialogs {

    /**
     * Mutable holder that lets the local functions and listeners share the current challenge,
     * preview or job; null means there is none.
     */
    private class Slot<T>(var element: T? = null)

    private fun column(activity: Activity): LinearLayout = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(activity.dp(8), activity.dp(4), activity.dp(8), activity.dp(4))
        setBackgroundColor(Color.rgb(15, 17, 23))
    }

    /**
     * Adding 0.5 before truncating rounds to the nearest pixel: 5 dp at density 1.5 gives 7.5 +
     * 0.5 = 8 px.
     */
    private fun Activity.dp(value: Int): Int =
        (value * resources.displayMetrics.density + 0.5f).toInt()

    private fun label(activity: Activity, text: String, size: Float = 18f): TextView =
        TextView(activity).apply {
            this.text = text
            textSize = size
            setTextColor(Color.WHITE); gravity = Gravity.CENTER; includeFontPadding = false
            setPadding(activity.dp(1), activity.dp(2), activity.dp(1), activity.dp(2))
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, natural height.
            layoutParams = LinearLayout.LayoutParams(-1, -2)
        }

    private fun button(activity: Activity, text: String): Button = Button(activity).apply {
        this.text = text
        textSize = 18f
        isAllCaps = false
        // With this off, one tap fires the click instead of first taking focus.
        isFocusableInTouchMode = false
        minimumHeight = activity.dp(48); layoutParams = LinearLayout.LayoutParams(-1, -2)
    }

    /**
     * The dialog is shown before its window gets the background and width, and configure receives
     * the dialog already shown and sized.
     */
    private fun dialog(
        activity: Activity,
        content: LinearLayout,
        configure: (AlertDialog) -> Unit
    ): AlertDialog {
        val scroller = ScrollView(activity).apply { addView(content); isFillViewport = true }
        return AlertDialog.Builder(activity).setView(scroller).create().also { dialog ->
            dialog.show()
            dialog.window?.setBackgroundDrawable(ColorDrawable(Color.rgb(15, 17, 23)))
            // Width is 94% of the screen, so 1080 px gives 1015 px; height wraps content.
            dialog.window?.setLayout((activity.resources.displayMetrics.widthPixels * 0.94f).toInt(), -2)
            configure(dialog)
        }
    }

    fun showLogin(
        activity: Activity,
        auth: AuthViewModel,
        scope: CoroutineScope,
        configure: (AlertDialog) -> Unit = {}
    ) {
        val content = column(activity)
        content.addView(label(activity, "Login dengan kode angka", 22f))
        val code = label(activity, "…", 36f).apply {
            id = R.id.pocPairingCode
            setTypeface(Typeface.MONOSPACE, Typeface.BOLD)
        }
        content.addView(code)
        content.addView(label(activity, "Di perangkat yang sudah login: Profil → Hubungkan perangkat. Masukkan kode ini."))
        val status = label(activity, "Membuat kode…", 16f)
        content.addView(status)
        val regenerate = button(activity, "Buat kode baru")
        val back = button(activity, "Kembali")
        // Status and buttons go directly below the code, above the hint text.
        content.removeView(status)
        // Children were title(0), code(1), hint(2). Removing status and inserting at 2, 3 and 4
        // gives title, code, status, regenerate, back, hint.
        content.addView(status, 2); content.addView(regenerate, 3); content.addView(back, 4)
        val dlg = dialog(activity, content, configure)
        // The completion handler may run off the main thread, so dismiss is posted to the UI
        // thread. If the scope has no Job, this is null and the dialog never closes on its own.
        val disposable = scope.coroutineContext[Job]?.invokeOnCompletion {
            activity.runOnUiThread { dlg.dismiss() }
        }
        val challengeSlot = Slot<DeviceCodeChallenge>()
        val pollingSlot = Slot<Job>()

        // Each call cancels the previous polling job and sends a cancel for any held challenge
        // before asking for a new one. Regenerate stays disabled until the request returns.
        fun startLogin() {
            pollingSlot.element?.cancel()
            challengeSlot.element?.let {
                // Sent in its own coroutine, so it still runs after the polling job it belonged to
                // has been cancelled.
                scope.launch { DeviceCodeApi.cancel(it.deviceToken) }
            }
            challengeSlot.element = null
            regenerate.isEnabled = false
            code.text = "…"; status.text = "Membuat kode…"
            pollingSlot.element = scope.launch {
                val challenge = when (val result = auth.createNumberLogin()) {
                    is ApiResult.Success -> result.data
                    is ApiResult.Error -> {
                        code.text = "—"; status.text = result.message
                        regenerate.isEnabled = true
                        // On failure no challenge is stored, so dismissing has nothing to cancel.
                        return@launch
                    }
                }
                challengeSlot.element = challenge
                // Shown as two groups of three: "123456" becomes "123 456".
                code.text = "${challenge.code.take(3)} ${challenge.code.takeLast(3)}"
                code.post {
                    // Posted work can run after a regenerate. The identity check keeps an old
                    // challenge's post from scrolling the dialog.
                    if (dlg.isShowing && challengeSlot.element === challenge) {
                        (content.parent as? ScrollView)?.scrollTo(0, 0)
                    }
                }
                regenerate.isEnabled = true
                // The deadline uses the monotonic elapsedRealtime clock, so changing the wall
                // clock has no effect. For example, expiresIn = 300 ends polling 300000 ms from
                // now.
                val deadline = SystemClock.elapsedRealtime() + challenge.expiresIn * 1000L
                var completed = false
                while (isActive && dlg.isShowing && SystemClock.elapsedRealtime() < deadline) {
                    // Refreshed once per loop, that is once per interval: 125 seconds left shows
                    // "2:05".
                    val left = ((deadline - SystemClock.elapsedRealtime()) / 1000L).coerceAtLeast(0)
                    status.text = "Menunggu konfirmasi · %d:%02d".format(Locale.US, left / 60, left % 60)
                    delay(challenge.interval * 1000L)
                    // Checked again after sleeping, so no poll is sent once the code has expired.
                    if (SystemClock.elapsedRealtime() >= deadline) break
                    when (val polled = DeviceCodeApi.poll(challenge.deviceToken)) {
                        is ApiResult.Success -> {
                            val login = polled.data
                            // Success with null data means not yet approved, so the loop keeps
                            // polling.
                            if (login != null) {
                                auth.completeNumberLogin(login)
                                completed = true
                                break
                            }
                        }
                        is ApiResult.Error -> if (polled.network || (polled.statusCode ?: 0) >= 500 ||
                            polled.statusCode == 429) {
                            // Network errors, 5xx and 429 count as temporary. The message is shown
                            // and 3 s more are waited on top of the normal interval.
                            status.text = polled.message
                            delay(3_000)
                        } else {
                            status.text = polled.message
                            // Any other error stops polling but keeps the challenge stored, so
                            // regenerate or dismiss still cancels it.
                            return@launch
                        }
                    }
                }
                // Also reached when the dialog was closed or the coroutine stopped being active,
                // not only when time ran out.
                if (!completed) {
                    code.text = "—"
                    status.text = "Kode kedaluwarsa. Buat kode baru."
                    return@launch
                }
                // Cleared first so the dismiss listener does not send a second cancel for this
                // token.
                challengeSlot.element = null
                scope.launch { DeviceCodeApi.cancel(challenge.deviceToken) }
                dlg.dismiss()
            }
        }
        regenerate.setOnClickListener { startLogin() }
        back.setOnClickListener { dlg.dismiss() }
        dlg.setOnDismissListener {
            // Removes the scope completion handler, so a later end of the scope does not act on
            // this closed dialog.
            disposable?.dispose()
            pollingSlot.element?.cancel()
            challengeSlot.element?.let {
                scope.launch { DeviceCodeApi.cancel(it.deviceToken) }
            }
            challengeSlot.element = null
        }
        startLogin()
    }

    /**
     * Shows the code-entry dialog; previewSlot holds which step it is in.
     */
    fun showApprove(
        activity: Activity,
        auth: AuthViewModel,
        scope: CoroutineScope,
        configure: (AlertDialog) -> Unit = {}
    ) {
        val content = column(activity)
        content.addView(label(activity, "Hubungkan perangkat", 22f))
        content.addView(label(activity, "Masukkan enam angka yang tampil pada perangkat tujuan."))
        val input = EditText(activity).apply {
            inputType = InputType.TYPE_CLASS_NUMBER
            // The filter caps input at six digits, so the click check only has to reject shorter
            // entries.
            filters = arrayOf(InputFilter.LengthFilter(6))
            hint = "123456"; textSize = 24f; setTextColor(Color.WHITE)
            setHintTextColor(Color.LTGRAY); gravity = Gravity.CENTER; isSingleLine = true
            minimumHeight = activity.dp(48); layoutParams = LinearLayout.LayoutParams(-1, -2)
        }
        content.addView(input)
        val status = label(activity, "", 16f)
        content.addView(status)
        val approve = button(activity, "Periksa kode")
        val reset = button(activity, "Ganti kode").apply { visibility = View.GONE }
        val back = button(activity, "Kembali")
        content.addView(approve); content.addView(reset); content.addView(back)
        val dlg = dialog(activity, content, configure)
        val disposable = scope.coroutineContext[Job]?.invokeOnCompletion {
            activity.runOnUiThread { dlg.dismiss() }
        }
        val previewSlot = Slot<DeviceCodePreview>()
        val jobSlot = Slot<Job>()
        // Returns to the inspect step: clears the preview and the field, hides reset and
        // re-enables typing.
        fun resetPreview() {
            previewSlot.element = null
            input.isEnabled = true; input.text.clear(); status.text = ""
            approve.text = "Periksa kode"; reset.visibility = View.GONE
            input.requestFocus()
        }
        reset.setOnClickListener { resetPreview() }
        approve.setOnClickListener {
            // Read once per click: null means this click inspects the typed code, otherwise it
            // approves that preview.
            val preview = previewSlot.element
            val entered = input.text.toString()
            // Only the inspect step needs six digits; in the approve step the field is disabled
            // and its text is ignored.
            if (preview == null && entered.length != 6) { status.text = "Masukkan enam angka."; return@setOnClickListener }
            // Both buttons stay disabled while a request runs, which blocks a second submit; each
            // error branch turns them back on.
            approve.isEnabled = false; reset.isEnabled = false; status.text = "Memproses…"
            jobSlot.element = scope.launch {
                if (preview == null) {
                    when (val result = auth.inspectNumberCode(entered)) {
                        is ApiResult.Success -> {
                            previewSlot.element = result.data
                            input.isEnabled = false
                            // A clientKind of "poc" shows as POC and any other value as Android; a
                            // missing user name shows as empty.
                            val target = if (result.data.clientKind == "poc") "POC" else "Android"
                            val user = auth.loggedInUser.value ?: ""
                            status.text = "Hubungkan akun $user ke $target (${result.data.deviceLabel})?"
                            approve.text = "Hubungkan"; reset.visibility = View.VISIBLE
                            approve.isEnabled = true; reset.isEnabled = true
                        }
                        is ApiResult.Error -> {
                            status.text = result.message; approve.isEnabled = true; reset.isEnabled = true
                        }
                    }
                } else {
                    when (val result = auth.approveNumberCode(preview)) {
                        is ApiResult.Success -> {
                            Toast.makeText(
                                activity,
                                "Subakun disetujui. Tunggu POC menyelesaikan login.",
                                Toast.LENGTH_LONG
                            ).show()
                            // Closing here cancels jobSlot, which is this coroutine, after the
                            // toast has been shown.
                            dlg.dismiss()
                        }
                        is ApiResult.Error -> {
                            status.text = result.message
                            approve.isEnabled = true; reset.isEnabled = true
                        }
                    }
                }
            }
        }
        back.setOnClickListener { dlg.dismiss() }
        // Closing this dialog only stops an inspect or approve request still running; no
        // server-side cancel is sent.
        dlg.setOnDismissListener {
            disposable?.dispose()
            jobSlot.element?.cancel()
        }
    }
}
