/*
 * Settings screen that places a PreferenceFragment in the activity's content view.
 */
package jp.co.zendevan.forest

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * Settings screen opened from MainActivity's menu; it only hosts PreferenceFragment.
 */
class PreferenceActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This runs only on a fresh start, because after recreation the fragment manager restores
        // the existing fragment and replacing it would lose that fragment's state.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, PreferenceFragment())
                .commit()
        }
    }
}
