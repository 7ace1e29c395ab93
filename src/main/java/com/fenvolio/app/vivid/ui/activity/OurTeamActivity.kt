/*
 * Shows the team screen with a toolbar whose Up button acts like Back.
 */
package com.fenvolio.app.vivid.ui.activity

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem

import com.fenvolio.app.vivid.R

class OurTeamActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_our_team)

        // The toolbar is looked up by the toolbarMyStory id, so activity_our_team must contain a
        // view with that id.
        setSupportActionBar(findViewById(R.id.toolbarMyStory))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }
}
