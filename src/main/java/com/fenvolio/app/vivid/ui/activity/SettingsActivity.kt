/*
 * Shows the settings screen by placing SettingsFragment into a frame below a toolbar with an Up
 * button that acts like Back.
 */
package com.fenvolio.app.vivid.ui.activity

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem

import com.fenvolio.app.vivid.R

class SettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        setSupportActionBar(findViewById(R.id.toolbarSettings))

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        // This uses the platform fragmentManager, not supportFragmentManager, so SettingsFragment
        // must be an android.app.Fragment. The replace runs on every onCreate, recreation
        // included.
        fragmentManager.beginTransaction().replace(R.id.frameSettingsFragment, SettingsFragment())
            .commit()
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        return when (item.itemId) {
            // Up calls onBackPressed, and every other item goes to the default handling.
            android.R.id.home -> {
                onBackPressed()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }
}
