package id.landefen.free

import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import id.landefen.free.data.AuthViewModel
import id.landefen.free.data.ChannelMember
import id.landefen.free.data.PokeEntry
import id.landefen.free.data.PttViewModel

/**
 * The launcher screen: the radio home.
 */
class MainActivity : AppCompatActivity() {

    internal lateinit var authViewModel: AuthViewModel
    internal lateinit var pttViewModel: PttViewModel

    // ---- sign-in and account entry: state ----
    internal var loginDialog: AlertDialog? = null
    internal var loginButton: TextView? = null
    internal var verifyEmailDialog: AlertDialog? = null
    internal var startupAutoStartHandled = false
    /** The email the next login dialog is filled with. */
    internal var pendingEmail: String? = null

    // ---- radio home: state ----
    /** The user wants the radio on. */
    internal var powerIntent = false
    internal var pendingRadioStart = false
    internal var connected = false
    internal var channel = 1
    /** The users panel is open. */
    internal var showUsers = false
    internal var members: List<ChannelMember> = emptyList()
    internal var hwPttEnabledValue = false
    internal var lastUserListSig: List<*> = emptyList<Any>()
    internal var frontLastPttChannel = 0
    /** User ids of the channel's last speakers; [updateFrontLastPtt] shows their names. */
    internal var frontLastPttNames: List<Int> = emptyList()
    internal var activeToast: Toast? = null
    internal lateinit var userCount: TextView
    internal lateinit var btnPtt: View

    // ---- people around the radio: state ----
    internal lateinit var pocFriendRequests: View

    // ---- settings, privacy, DM PIN and location: state ----

    // ---- profile, announcements, banners, pages and updates: state ----

    // ---- channel administration: state ----

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        PocScreen.configure(this)
        setContentView(R.layout.activity_main)
        PocScreen.attach(this)
        authViewModel = ViewModelProvider(this)[AuthViewModel::class.java]
        pttViewModel = ViewModelProvider(this)[PttViewModel::class.java]
        // radio home: views and scope
        // sign-in: scope
        // people around the radio: buttons
        // settings: buttons
        // profile and updates: buttons
        // channel administration: buttons
    }

    // ---- sign-in and account entry ----
    internal fun showLoginDialog() {}

    internal fun dismissGoogleProgress() {}

    internal fun showVerifyDialog() {}

    internal fun showAppealDialog(email: String, message: String, appealStatus: String) {}

    internal fun showForcedLocationDialog(name: String) {}

    // ---- radio home ----
    internal fun setToggleChecked(checked: Boolean) {}

    internal fun applyRadioState(on: Boolean) {}

    internal fun powerOff() {}

    internal fun autoStartRadioIfEnabled() {}

    internal fun updatePttButton(transmitting: Boolean) {}

    internal fun updateTxStatus() {}

    internal fun updateMuteIcon(muted: Boolean) {}

    internal fun updateBarge() {}

    internal fun updateDeviceRoleBadge() {}

    internal fun updateHeaderSpeaker() {}

    internal fun updateSpeakingIndicators() {}

    internal fun populateUserListDebounced() {}

    internal fun updateFrontLastPtt() {}

    // ---- people around the radio ----
    internal fun applyMessageButtonState(connected: Boolean, unread: Int = pttViewModel.dmUnreadTotal.value) {}

    internal fun updatePokeBadge(pokes: List<PokeEntry>) {}

    // ---- settings, privacy, DM PIN and location ----

    // ---- profile, announcements, banners, pages and updates ----
    internal fun showInfoDialog(icon: Int, iconBg: Int, title: String, msg: String, confirm: String, onConfirm: (() -> Unit)?) {}

    internal fun showUpdateRequiredDialog(message: String) {}

    internal fun maybeShowNextPublicAnnouncement() {}

    // ---- channel administration ----

    companion object {
        // ---- sign-in: register helpers ----

        // ---- radio home: channel info and list ----

        // ---- people around the radio ----

        // ---- settings ----

        // ---- channel administration ----
    }
}
