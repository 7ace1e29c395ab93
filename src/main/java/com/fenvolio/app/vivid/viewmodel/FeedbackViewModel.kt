/*
 * Sends user feedback text to the server on a new thread and reports progress through status.
 * Status starts as EMPTY, becomes TEXT_IS_EMPTY for blank input, and otherwise moves to WAITING
 * before the request. It then becomes SUCESS, SERVER_ERROR or NOT_NETWORK depending on the
 * outcome. Each call starts its own thread, so repeated calls can run at the same time and their
 * status posts may interleave.
 */
package com.fenvolio.app.vivid.viewmodel

import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModel

import com.fenvolio.app.vivid.data.NetworkStatusData
import com.fenvolio.app.vivid.repository.NotNetworkServerException
import com.fenvolio.app.vivid.repository.ServerApi
import com.fenvolio.app.vivid.repository.WrongAnswerServerException

/**
 * Класс ViewModel, который отвечает за работу с сервером через api для отправки отзыва.
 */
class FeedbackViewModel : ViewModel(){

    private var sendFeedbackLiveData = MutableLiveData<NetworkStatusData>().apply{postValue(NetworkStatusData.EMPTY)}

    public val status: MutableLiveData<NetworkStatusData>
        get() = sendFeedbackLiveData

    fun send(text: String) {
        val authThread = Thread(Runnable {

            // trim makes whitespace-only text such as "   " count as empty, and the thread returns
            // without contacting the server.
            if(text.trim() == ""){sendFeedbackLiveData.postValue(NetworkStatusData.TEXT_IS_EMPTY); return@Runnable}
            try {
                sendFeedbackLiveData.postValue(NetworkStatusData.WAITING)
                ServerApi.apiObject.User().sendFeedback(text)
                sendFeedbackLiveData.postValue(NetworkStatusData.SUCESS)
            } catch(e: WrongAnswerServerException){
                sendFeedbackLiveData.postValue(NetworkStatusData.SERVER_ERROR)
            }
            catch(e: NotNetworkServerException){
                sendFeedbackLiveData.postValue(NetworkStatusData.NOT_NETWORK)
            }
        })
        authThread.start()
    }

}
