package com.fenvolio.app.vivid.viewmodel

import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModel

/**
 * ViewModel для переключения экранов вступления.
 * Номер текущего экрана общий для всех экземпляров.
 */
class IntroViewModel: ViewModel(){
    companion object {
        /**
         * Shared by all instances: observers first get 0, then nextScreen posts 1, 2, and so on.
         */
        private var changeScreenLiveData = MutableLiveData<Int>().apply{postValue(0)}
        var position = 1
    }

    public val changeScreen: MutableLiveData<Int>
        get() = changeScreenLiveData


    fun nextScreen(){
        changeScreenLiveData.postValue(position++)
    }

}
