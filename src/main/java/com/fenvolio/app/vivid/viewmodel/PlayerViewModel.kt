/*
 * Tracks which subtitle time stamp the player position falls in and publishes subtitle mode, load
 * status, seekbar position and duration, repeat jumps and the current stamp through LiveData.
 * loadData must post SUCCESS before anything reads the stamps, because subtitles has no value
 * until then. After that, the player feeds positions into parsePosition, and that method moves
 * currentStampIndex. backTimeStampPosition and nextTimeStampPosition also move currentStampIndex,
 * and they return the start time to seek to. Recorded phrases are kept both in an in-memory list
 * and in the database.
 */
package com.fenvolio.app.vivid.viewmodel

import android.arch.lifecycle.LifecycleOwner
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModel

import com.fenvolio.app.vivid.data.Record
import com.fenvolio.app.vivid.data.SubtitlesMode
import com.fenvolio.app.vivid.data.TimeStamp
import com.fenvolio.app.vivid.repository.NotNetworkServerException
import com.fenvolio.app.vivid.repository.Preferences
import com.fenvolio.app.vivid.repository.ServerApi
import com.fenvolio.app.vivid.repository.database.DatabaseHelper

import kotlin.properties.Delegates

import kotlinx.coroutines.experimental.CommonPool
import kotlinx.coroutines.experimental.launch

import org.jetbrains.anko.doAsync

import timber.log.Timber

class PlayerViewModel(val videoId: Int, val cue: String, val beginTime: Int, val endTime: Int) : ViewModel(){

    //  subtitle mode
    private var subtitlesModeLiveData = MutableLiveData<SubtitlesMode>()
    //  status
    private var loadStatusLiveData = MutableLiveData<LoadStatusData>()

    /**
     * postValue hands the stored subtitle mode and the EMPTY status to the main thread, so
     * observers get them later rather than during construction.
     */
    init {
        subtitlesModeLiveData.postValue(Preferences.prefObject.Player().subtitlesMode)
        loadStatusLiveData.postValue(LoadStatusData.EMPTY)
    }

    /**
     * Index into subtitles that is shared by position parsing, back and next navigation, and
     * record naming.
     */
    private var currentStampIndex: Int = 0

    var isChangePlayerPosition: Boolean = false
    var isRepeatTimeStamp = false
    var isRecordMode = false
    /**
     * Reading this before loadData succeeds throws IllegalStateException from the notNull
     * delegate.
     */
    private var subtitles: List<TimeStamp> by Delegates.notNull()

    private var records = ArrayList<Record>()
    /**
     * This is set only after both the records and the transcripts load without error, and stop()
     * does nothing until it is set.
     */
    private var isDataComplited = false
    var fullDuration = 0
    var lastPosition = 0

    //  time stamp state
    private var seekbarPositionLiveData = MutableLiveData<Int>()
    private var seekbarDurationLiveData = MutableLiveData<Int>()
    private var switchPositionForRepeatLiveData = MutableLiveData<Int>()
    private var currentTimeStampLiveData = MutableLiveData<TimeStamp>()

    //  API - subtitle mode
    val subtitlesMode: MutableLiveData<SubtitlesMode> get() {
        return subtitlesModeLiveData
    }

    //  API - load
    fun getStatus(): MutableLiveData<LoadStatusData> {
        return loadStatusLiveData
    }

    /**
     * Cycles ALL to ONLY_ENGLISH to HIDE and back to ALL, treating a missing value as ALL. The new
     * mode is saved to preferences before it is posted.
     */
    fun switchSubtitlesMode(){
        val currentMode = subtitlesModeLiveData.value ?: SubtitlesMode.ALL_SUBTITLES
        val mode = when(currentMode) {
            SubtitlesMode.ALL_SUBTITLES ->  SubtitlesMode.ONLY_ENGLISH_SUBTITLES
            SubtitlesMode.ONLY_ENGLISH_SUBTITLES -> SubtitlesMode.HIDE_SUBTITLES
            SubtitlesMode.HIDE_SUBTITLES -> SubtitlesMode.ALL_SUBTITLES
        }

        Preferences.prefObject.Player().subtitlesMode = mode
        subtitlesModeLiveData.postValue(mode)
    }

    //  API - seekbar
    val seekbarPosition get() = seekbarPositionLiveData
    val seekbarDuration get() = seekbarDurationLiveData
    fun switchPositionForRepeat() = switchPositionForRepeatLiveData

    val timeStamp get() = currentTimeStampLiveData
    val subState: String get() {
        // The count is one-based, so index 2 of 10 stamps gives "3/10".
        return "${currentStampIndex + 1}/${subtitles.size}"
    }

    fun getCurrentStampNum() = currentStampIndex
    fun getCurrentStamp() = subtitles[currentStampIndex]

    fun parsePosition(position: Int, alreadySwitchedStamp: Boolean = false, duration: Int = 0){
        Timber.d("test parse position: %d", position)

        // A duration of 0 means none was supplied, and the seekbar duration is posted only when
        // the value changes.
        if (duration != 0 && fullDuration != duration){
            seekbarDurationLiveData.postValue(getLimitatedDuration(duration))
            fullDuration = duration
        }

        // In repeat or record mode, reaching the end of the current stamp posts that stamp's start
        // time so the player seeks back to it. This branch leaves the seekbar alone.
        if (getCurrentStamp().endTime <= position && (isRepeatTimeStamp || isRecordMode)){
            //re-set position for this stamp
            setPosition(subtitles[currentStampIndex].startTime)
            switchPositionForRepeatLiveData.postValue(getCurrentStamp().startTime)
        }
        else if (alreadySwitchedStamp){
            currentTimeStampLiveData.postValue(getCurrentStamp())
            seekbarPositionLiveData.postValue(position - beginTime)
            lastPosition = position
        }
        else if (lastPosition != position){
            seekbarPositionLiveData.postValue(position - beginTime)
            //update stamp
            val stamp = subtitles.findLast {
                it.startTime <= position
            }
            val newIndex = subtitles.indexOf(stamp)
            if (currentStampIndex != newIndex && newIndex != -1){
                currentStampIndex = subtitles.indexOf(stamp)
                currentTimeStampLiveData.postValue(getCurrentStamp())
            }
            lastPosition = position
        }

    }

    fun stop(){
        if (isDataComplited){
            lastPosition = beginTime
            currentStampIndex = 0
            seekbarPositionLiveData.postValue(0)
            currentTimeStampLiveData.postValue(getCurrentStamp())
        }
    }

    /**
     * A null or zero position resets the index to 0. Any other position picks the last stamp that
     * starts at or before it.
     */
    private fun setPosition(position: Int?){
        Timber.w("switch current position: setPosition()")
        if (position != null) {
            isChangePlayerPosition = true

            if (position != 0) {
                val stamp = subtitles.findLast {
                    it.startTime <= position
                }
                currentStampIndex = subtitles.indexOf(stamp)
            } else currentStampIndex = 0

        }
        else currentStampIndex = 0
    }

    /**
     * A valid endTime clips the clip length, so beginTime 10000 and endTime 40000 give 30000.
     * Without one, the length is measured from beginTime to the real end.
     */
    private fun getLimitatedDuration(realDuration: Int): Int{
        return if (endTime > 0  && endTime > beginTime){
            endTime - beginTime
        }
        else realDuration - beginTime

    }

    /**
     * Returns the start time to seek to, or -1 when there is no earlier stamp. Moving to the
     * previous stamp decrements the index as a side effect.
     */
    fun backTimeStampPosition(): Int{
        return when {
            //past the end of the last stamp: replay it from its start
            (currentStampIndex == subtitles.size - 1 && getCurrentStamp().endTime < lastPosition) -> getCurrentStamp().startTime
            //back to previous stamp
            currentStampIndex > 0 -> {
                currentStampIndex -= 1
                getCurrentStamp().startTime
            }
            //no previous stamp
            else -> -1
        }
    }

    fun nextTimeStampPosition(): Int{
        // The index advances only once playback has reached the current stamp's start. Before
        // that, the current stamp's own start is returned.
        if (lastPosition >= getCurrentStamp().startTime) {
            if (currentStampIndex < subtitles.size - 1) {
            currentStampIndex += 1
            }
            else return -1
        }

        return getCurrentStamp().startTime
    }


    fun loadData(){
        // NotNetworkServerException is caught ahead of the general Exception handler, so a network
        // failure reports NOT_NETWORK and any other failure reports SERVER_ERROR.
        launch(CommonPool) {
            try{
                records = DatabaseHelper.db.recordDao().get(videoId) as ArrayList<Record>

                subtitles = ServerApi.apiObject.VideoContent().transcripts(videoId)
                isDataComplited = true
                //api - success
                loadStatusLiveData.postValue(LoadStatusData.SUCCESS)
            }catch (e: NotNetworkServerException){
                loadStatusLiveData.postValue(LoadStatusData.NOT_NETWORK)
            }catch (e: Exception){
                loadStatusLiveData.postValue(LoadStatusData.SERVER_ERROR)
            }
        }
    }

    /**
     * Only phraseNum is compared here, since records holds entries for this videoId.
     */
    fun isCurrentRecordPhrase() = records.any { it.phraseNum == currentStampIndex }

    /**
     * For example, video 7 at stamp 3 gives "record_7_3.3gpp".
     */
    val currentRecordName get() = "record_" + videoId + "_" + getCurrentStampNum() + ".3gpp"

    fun saveCurrentRecordPhrase(){
        // Runs off the main thread. The in-memory list skips duplicates, but the database insert
        // happens every time.
        doAsync {
            val record = Record(videoId, getCurrentStampNum())
            if (!records.any { it.videoId == record.videoId && it.phraseNum == record.phraseNum }){
                records.add(record)
            }
            DatabaseHelper.db.recordDao().insert(record)
        }
    }

    fun removeObservers(lifecycleOwner: LifecycleOwner){
        subtitlesModeLiveData.removeObservers(lifecycleOwner)
        loadStatusLiveData.removeObservers(lifecycleOwner)
        seekbarPositionLiveData.removeObservers(lifecycleOwner)
        seekbarDurationLiveData.removeObservers(lifecycleOwner)
        switchPositionForRepeatLiveData.removeObservers(lifecycleOwner)
        currentTimeStampLiveData.removeObservers(lifecycleOwner)
    }
}
