/*
 * Shows the settings screen built from R.xml.preference and keeps the summaries of four on/off
 * switches (torch, beep, vibration and auto-send) showing the on or off text. For each switch key,
 * it first attaches a change listener that rewrites the summary from the new value. It then sets
 * the summary once from the stored state, because the listener only runs on later changes. The
 * view setup enables the action bar's up button, and choosing that button opens MainActivity.
 */
package jp.co.zendevan.forest

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import androidx.preference.SwitchPreference

class PreferenceFragment : PreferenceFragmentCompat(){
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.preference, rootKey)

        PreferenceManager.getDefaultSharedPreferences(requireContext())

        // Each of the four blocks below follows the same pattern. If a key is missing from the
        // XML, findPreference returns null and the safe calls skip that switch silently.
        var sp = findPreference<SwitchPreference>(TORCH_KEY)
        findPreference<SwitchPreference>(TORCH_KEY)?.onPreferenceChangeListener =
            Preference.OnPreferenceChangeListener { preference, newValue ->
                preference.summary = if (newValue as Boolean) {
                    resources.getString(R.string.pref_on)
                } else {
                    resources.getString(R.string.pref_off)
                }
                true
            }
        // Sets the first summary from the saved state. For example, a switch stored as on shows
        // pref_on when the screen opens.
        sp?.let {
            it.summary = if (it.isChecked) resources.getString(R.string.pref_on) else resources.getString(R.string.pref_off)
        }

        sp = findPreference<SwitchPreference>(BEEP_KEY)
        findPreference<SwitchPreference>(BEEP_KEY)?.onPreferenceChangeListener =
            Preference.OnPreferenceChangeListener { preference, newValue ->
                preference.summary = if (newValue as Boolean) {
                    resources.getString(R.string.pref_on)
                } else {
                    resources.getString(R.string.pref_off)
                }
                true
            }
        sp?.let {
            it.summary = if (it.isChecked) resources.getString(R.string.pref_on) else resources.getString(R.string.pref_off)
        }

        sp = findPreference<SwitchPreference>(VIBRATION_KEY)
        findPreference<SwitchPreference>(VIBRATION_KEY)?.onPreferenceChangeListener =
            Preference.OnPreferenceChangeListener { preference, newValue ->
                preference.summary = if (newValue as Boolean) {
                    resources.getString(R.string.pref_on)
                } else {
                    resources.getString(R.string.pref_off)
                }
                true
            }

        sp?.let {
            it.summary = if (it.isChecked) resources.getString(R.string.pref_on) else resources.getString(R.string.pref_off)
        }

        sp = findPreference<SwitchPreference>(AUTO_SEND_KEY)
        findPreference<SwitchPreference>(AUTO_SEND_KEY)?.onPreferenceChangeListener =
            Preference.OnPreferenceChangeListener { preference, newValue ->
                preference.summary = if (newValue as Boolean) {
                    resources.getString(R.string.pref_on)
                } else {
                    resources.getString(R.string.pref_off)
                }
                true
            }

        sp?.let {
            it.summary = if (it.isChecked) resources.getString(R.string.pref_on) else resources.getString(R.string.pref_off)
        }

    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (activity as AppCompatActivity?)!!.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        (activity as AppCompatActivity?)!!.supportActionBar!!.setHomeButtonEnabled(true)
        setHasOptionsMenu(true)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // Up starts MainActivity as a new activity rather than popping this fragment. Any
                // other item falls through to the default handling.
                val intent = Intent(activity, MainActivity::class.java)
                startActivity(intent)
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        /**
         * These are the keys under which the switch states are saved in SharedPreferences. They
         * must match the keys in R.xml.preference, or the lookups above will not find the
         * switches.
         */
        const val TORCH_KEY = "TorchcheckKey"
        const val BEEP_KEY = "BeepKey"
        const val VIBRATION_KEY = "VibKey"
        const val AUTO_SEND_KEY = "AutoSendKey"
    }

}
