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

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        PocScreen.configure(this)
        setContentView(R.layout.activity_main)
        PocScreen.attach(this)
        authViewModel = ViewModelProvider(this)[AuthViewModel::class.java]
        pttViewModel = ViewModelProvider(this)[PttViewModel::class.java]
    }
}
