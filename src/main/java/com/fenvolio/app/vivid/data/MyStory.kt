/*
 * Plain holder pairing a story id with its cue string.
 */
package com.fenvolio.app.vivid.data

class MyStory(val id: Int, val cue: String)
