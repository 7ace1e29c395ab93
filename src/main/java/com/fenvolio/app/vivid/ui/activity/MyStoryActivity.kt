/*
 * Shows the story screen with a toolbar whose Up button acts like Back.
 */
package com.fenvolio.app.vivid.ui.activity

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem

import com.fenvolio.app.vivid.R

class MyStoryActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_our_story)

        setSupportActionBar(findViewById(R.id.toolbarMyStory))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        return when (item.itemId) {
            // The toolbar's Up button calls onBackPressed instead of a parent-activity navigation.
            // Other items go to the default handling.
            android.R.id.home -> {
                onBackPressed()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }
}
