/*
 * Gson-parsed video where the youtube key fills cue and countTranscripts fills phrases, and
 * getThumbnail builds a YouTube thumbnail image URL from cue.
 */
package com.fenvolio.app.vivid.data

import com.google.gson.annotations.SerializedName

class Video(val id: Int, val name : String, val rate: Rate,
            @SerializedName("countTranscripts") val phrases : Int,
            @SerializedName("youtube") val cue : String,
            val beginTime : Int, val endTime : Int){
    fun getThumbnail() = "https://img.youtube.com/vi/$cue/mqdefault.jpg"
}
