/*
 * Builds the three styles of modal dialog used for direct messages: a confirm box, an action sheet
 * made from a list of Action rows, and a friend-request popup. Each method inflates its own
 * layout, fills the views, and wires buttons so the dialog is dismissed before the caller's
 * callback runs. It then shows the dialog and passes it to PocDialogUi.apply only after show. The
 * sheet and the friend popup post their D-pad focus request so it runs once the shown layout has
 * been laid out.
 */
package id.landefen.free

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope

/** Dialog modal DM yang sama skin-nya di seluruh fitur message. */
object DmDialogUi {

    /**
     * One row of the action sheet. When destructive is true, both the title and the icon take the
     * danger color. When enabled is false, the row is drawn at 0.45 alpha and its click is
     * ignored.
     */
    data class Action(
        val title: String,
        val subtitle: String = "",
        @DrawableRes val iconRes: Int,
        val destructive: Boolean = false,
        val enabled: Boolean = true,
        val onClick: () -> Unit
    )

    /**
     * Returns a dialog that has already been shown. When showCancel is false, the cancel button
     * and its spacer are hidden, and the dialog cannot be closed by back or by an outside touch,
     * so OK is the only way out.
     */
    fun showConfirm(
        activity: Activity,
        @DrawableRes iconRes: Int,
        title: String,
        message: String,
        confirmText: String,
        destructive: Boolean = false,
        cancelText: String = "Batal",
        showCancel: Boolean = true,
        onConfirm: () -> Unit
    ): AlertDialog {
        val v = activity.layoutInflater.inflate(R.layout.dialog_dm_confirm, null)
        val icon = v.findViewById<ImageView>(R.id.dmConfirmIcon)
        icon.setImageResource(iconRes)
        icon.setColorFilter(
            ContextCompat.getColor(
                activity,
                if (destructive) R.color.dm_dialog_danger else R.color.dm_dialog_accent
            )
        )
        v.findViewById<TextView>(R.id.dmConfirmTitle).text = title
        v.findViewById<TextView>(R.id.dmConfirmMessage).text = message
        val cancel = v.findViewById<TextView>(R.id.dmConfirmCancel)
        cancel.text = cancelText
        cancel.visibility = if (showCancel) View.VISIBLE else View.GONE
        v.findViewById<View>(R.id.dmConfirmButtonSpacer).visibility =
            if (showCancel) View.VISIBLE else View.GONE
        val ok = v.findViewById<TextView>(R.id.dmConfirmOk)
        ok.text = confirmText
        /**
         * The red background is applied only in the destructive case; otherwise the layout's own
         * OK background stays.
         */
        if (destructive) ok.setBackgroundResource(R.drawable.btn_dialog_red)

        val dialog = PocAlertDialogBuilder(activity)
            .setView(v)
            .setCancelable(showCancel)
            .create()
        /**
         * Outside-touch closing follows showCancel, like setCancelable above, so both exits open
         * and close together.
         */
        dialog.setCanceledOnTouchOutside(showCancel)
        cancel.setOnClickListener { dialog.dismiss() }
        ok.setOnClickListener {
            // Dismiss runs first, so the confirm dialog is already closing when onConfirm starts.
            dialog.dismiss()
            onConfirm()
        }
        /**
         * Sizing is done in the show listener, once the window exists. The width is 86% of the
         * screen, truncated by toInt: a 1080 px wide screen gives 928.8, so 928 px; height wraps
         * the content.
         */
        dialog.setOnShowListener {
            dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialog.window?.setLayout(
                (activity.resources.displayMetrics.widthPixels * 0.86f).toInt(),
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
        dialog.show()
        /**
         * Called after show(), so it works on the dialog as displayed.
         */
        PocDialogUi.apply(dialog)
        return dialog
    }

    fun showActionSheet(
        activity: Activity,
        title: String,
        subtitle: String = "",
        actions: List<Action>
    ): Dialog {
        // The sheet is a plain Dialog with no title bar; every row comes from the actions list, in
        // list order.
        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val v = activity.layoutInflater.inflate(R.layout.dialog_dm_action_sheet, null)
        // Compact mode is decided once from the inflated root and applies to the sheet subtitle
        // and to every row.
        val compact = PocResponsiveUi.policy(v).compact
        v.findViewById<TextView>(R.id.dmActionTitle).text = title
        val subtitleView = v.findViewById<TextView>(R.id.dmActionSubtitle)
        subtitleView.text = subtitle
        subtitleView.visibility =
            if (subtitle.isBlank() || compact) View.GONE else View.VISIBLE
        val container = v.findViewById<LinearLayout>(R.id.dmActionContainer)
        for (action in actions) {
            val item = activity.layoutInflater.inflate(
                R.layout.item_dm_dialog_action, container, false
            )
            if (compact) {
                // In compact mode each row loses its minimum height, gets a 1 px bottom margin,
                // and hides its subtitle and the view that holds its icon.
                item.minimumHeight = 0
                (item.layoutParams as? ViewGroup.MarginLayoutParams)?.let { params ->
                    params.bottomMargin = 1
                    item.layoutParams = params
                }
                (item.findViewById<View>(R.id.dmActionItemIcon).parent as? View)?.visibility =
                    View.GONE
            }
            item.findViewById<TextView>(R.id.dmActionItemTitle).apply {
                text = action.title
                setTextColor(
                    ContextCompat.getColor(
                        activity,
                        if (action.destructive) R.color.dm_dialog_danger else R.color.text_primary
                    )
                )
            }
            item.findViewById<TextView>(R.id.dmActionItemSubtitle).apply {
                text = action.subtitle
                visibility =
                    if (action.subtitle.isBlank() || compact) View.GONE else View.VISIBLE
            }
            item.findViewById<ImageView>(R.id.dmActionItemIcon).apply {
                setImageResource(action.iconRes)
                setColorFilter(
                    ContextCompat.getColor(
                        activity,
                        if (action.destructive) R.color.dm_dialog_danger else R.color.dm_dialog_accent
                    )
                )
            }
            item.isEnabled = action.enabled
            item.alpha = if (action.enabled) 1f else 0.45f
            item.setOnClickListener {
                // The disabled row stays clickable as a view, so this check stops it from
                // dismissing the sheet or running onClick.
                if (!action.enabled) return@setOnClickListener
                dialog.dismiss()
                action.onClick()
            }
            container.addView(item)
        }
        v.findViewById<View>(R.id.dmActionCancel).setOnClickListener { dialog.dismiss() }
        dialog.setContentView(v)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()
        PocDialogUi.apply(dialog)
        // If actions is empty, getChildAt(0) is null and nothing gets initial focus.
        v.post {
            // Fokus awal ke aksi pertama bila terlihat dan aktif, lalu bisa
            // di-D-pad turun ke Batal.
            container.getChildAt(0)
                ?.takeIf { it.isShown && it.isEnabled }
                ?.let(PocDpadUi::requestInitialFocus)
        }
        return dialog
    }

    /** Popup konfirmasi aksi pertemanan. */
    fun showFriendRequestActions(
        activity: Activity,
        peerName: String,
        peerAvatar: String?,
        scope: CoroutineScope,
        onAccept: () -> Unit,
        onReject: () -> Unit,
        onBlock: () -> Unit
    ): Dialog {
        // Inflates the popup, shows the peer's name and avatar, and wires Accept, Reject and Block
        // so each dismisses the popup before running its callback; Cancel only dismisses.
        val v = activity.layoutInflater.inflate(R.layout.dialog_friend_request_actions, null)
        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(v)

        v.findViewById<TextView>(R.id.requestActionName).text = peerName
        AvatarLoader.load(
            v.findViewById(R.id.requestActionAvatar),
            peerAvatar.orEmpty(),
            scope,
            false
        )
        // Kept so the posted focus request below can target Accept.
        val accept = v.findViewById<View>(R.id.requestActionAccept)
        fun bind(id: Int, action: () -> Unit) {
            v.findViewById<View>(id).setOnClickListener {
                dialog.dismiss()
                action()
            }
        }
        bind(R.id.requestActionAccept, onAccept)
        bind(R.id.requestActionReject, onReject)
        bind(R.id.requestActionBlock, onBlock)
        v.findViewById<View>(R.id.requestActionCancel).setOnClickListener { dialog.dismiss() }

        // Read before show(), while focus is still on the activity's view. On dismiss, focus goes
        // back to that view only if it is still shown.
        val anchor = activity.currentFocus
        dialog.setOnDismissListener {
            if (anchor != null && anchor.isShown) {
                PocDpadUi.requestInitialFocus(anchor)
            }
        }
        dialog.show()
        PocDialogUi.apply(dialog)
        v.post {
            // Start D-pad focus at Accept while the dialog is still showing.
            if (dialog.isShowing) PocDpadUi.requestInitialFocus(accept)
        }
        return dialog
    }
}
