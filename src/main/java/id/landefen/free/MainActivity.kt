package id.landefen.free

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * The launcher screen: the radio home.
 */
class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        PocScreen.configure(this)
        setContentView(R.layout.activity_main)
        PocScreen.attach(this)
    }
}
