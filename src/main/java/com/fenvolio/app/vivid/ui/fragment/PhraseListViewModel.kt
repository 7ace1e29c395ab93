/*
 * Loads the user's phrases from ServerApi on a background thread and publishes the outcome through
 * two LiveData streams, a status value and the phrase list. Every handled outcome posts a list, so
 * the observer sees loading end even on failure.
 */
package com.fenvolio.app.vivid.ui.fragment

import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModel
import com.fenvolio.app.vivid.data.NetworkStatusData
import com.fenvolio.app.vivid.data.Phrase
import com.fenvolio.app.vivid.repository.ContentNotFoundServerException
import com.fenvolio.app.vivid.repository.NotNetworkServerException
import com.fenvolio.app.vivid.repository.ServerApi
import com.fenvolio.app.vivid.repository.ServerException
import org.jetbrains.anko.doAsync

class PhraseListViewModel : ViewModel() {
    private val phrasesLiveData = MutableLiveData<List<Phrase>>()
    val phrases: MutableLiveData<List<Phrase>> get() = phrasesLiveData

    private val statusLiveData = MutableLiveData<NetworkStatusData>().apply {
        // EMPTY is only the starting value; the fragment's status observer ignores it.
        postValue(NetworkStatusData.EMPTY)
    }
    val status: MutableLiveData<NetworkStatusData> get() = statusLiveData

    fun loadPhrases() {
        doAsync {
            // Stays empty when any caught exception occurs, so failures publish an empty list.
            var phrases: ArrayList<Phrase> = ArrayList()

            try {
                // The cast assumes the API returns an ArrayList.
                phrases = ServerApi.apiObject.User().phrases() as ArrayList<Phrase>
                // Success conection
                status.postValue(NetworkStatusData.SUCESS)
            } catch (e: ContentNotFoundServerException) {
                // User has no phrases on server
                status.postValue(NetworkStatusData.SUCESS)
            } catch (e: NotNetworkServerException) {
                // No internet conection
                status.postValue(NetworkStatusData.NOT_NETWORK)
            } catch (e: ServerException) {
                // Server error
                status.postValue(NetworkStatusData.SERVER_ERROR)
            }

            // Reached after every caught case; an uncaught exception leaves the block first, so no
            // list is posted and the spinner stays.
            phrasesLiveData.postValue(phrases)
        }
    }
}
