package id.landefen.free

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import id.landefen.free.data.AuthViewModel
import id.landefen.free.data.PttViewModel

/**
 * The launcher screen: the radio home.
 */
class MainActivity : AppCompatActivity() {

    internal lateinit var authViewModel: AuthViewModel
    internal lateinit var pttViewModel: PttViewModel

    // ---- sign-in and account entry: state ----

    // ---- radio home: state ----

    // ---- people around the radio: state ----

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

    // ---- radio home ----

    // ---- people around the radio ----

    // ---- settings, privacy, DM PIN and location ----

    // ---- profile, announcements, banners, pages and updates ----

    // ---- channel administration ----

    companion object {
        // ---- sign-in: register helpers ----

        // ---- radio home: channel info and list ----

        // ---- people around the radio ----

        // ---- settings ----

        // ---- channel administration ----
    }
}
