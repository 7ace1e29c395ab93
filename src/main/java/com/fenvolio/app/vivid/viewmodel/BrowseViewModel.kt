/*
 * Loads the user's settings, the video categories and one category's videos on background threads
 * with doAsync, and publishes each result through LiveData with postValue so that observers
 * receive it on the main thread. Views read the public getters, which return the same
 * MutableLiveData objects. loadVideos publishes the category name and clears the old list at once,
 * then fetches in the background. It maps each caught server exception to a NetworkStatusData
 * value on status and posts the list afterwards, which is empty when a caught failure occurred.
 */
package com.fenvolio.app.vivid.viewmodel

import android.arch.lifecycle.LifecycleOwner
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModel

import com.fenvolio.app.vivid.data.Category
import com.fenvolio.app.vivid.data.NetworkStatusData
import com.fenvolio.app.vivid.data.Video
import com.fenvolio.app.vivid.repository.ContentNotFoundServerException
import com.fenvolio.app.vivid.repository.NotNetworkServerException
import com.fenvolio.app.vivid.repository.Preferences
import com.fenvolio.app.vivid.repository.ServerApi
import com.fenvolio.app.vivid.repository.UnauthorizedServerException
import com.fenvolio.app.vivid.repository.WrongAnswerServerException

import org.jetbrains.anko.doAsync

/**
 * Модель представления экрана Browse.
 * Обеспечивает загрузку видеоконтента и категорий.
 */
class BrowseViewModel : ViewModel() {

    /** Наблюдаемые объекты видеоконтента и категорий */
    private val categoriesLiveData = MutableLiveData<List<Category>>()
    private val categoryNameLiveData = MutableLiveData<String>()
    private val videosLiveData = MutableLiveData<List<Video>>()
    /**
     * postValue delivers EMPTY later on the main thread, so status.value can still be null right
     * after construction.
     */
    private val statusLiveData = MutableLiveData<NetworkStatusData>().apply { postValue(NetworkStatusData.EMPTY) }
    private val serverLangLiveData = MutableLiveData<String>()

    /** Наблюдаемые объекта Live Data обеспечивающие доступ к данным из этой ViewModel */
    val categories: MutableLiveData<List<Category>>
        get() = categoriesLiveData
    val currentCategoryName: MutableLiveData<String>
        get() = categoryNameLiveData
    val videos: MutableLiveData<List<Video>>
        get() = videosLiveData
    val status: MutableLiveData<NetworkStatusData>
        get() = statusLiveData
    val serverLang: MutableLiveData<String>
        get() = serverLangLiveData

    /** Загрузить настройки пользователя с сервера: сохранить почту и опубликовать язык */
    fun loadServerSettings() {
        // The email is stored before the language is posted.
        doAsync {
            val settings = ServerApi.apiObject.User().getSettings()
            Preferences.prefObject.Email().email = settings.email
            serverLangLiveData.postValue(settings.languageAlias)
        }
    }

    /** Загрузить все категории видео */
    fun loadCategories (){
        doAsync {
            val result = ServerApi.apiObject.VideoContent().categories()
            categoriesLiveData.postValue(result)
        }
    }

    /** Загрузить видеофайлы с сервера для определенной категории */
    fun loadVideos(categoryId: Int = 1, categoryName: String = "All"){
        categoryNameLiveData.postValue(categoryName)
        // value reflects only the last delivered update, so a list posted but not yet delivered is
        // not seen here. Posting null lets observers clear the old category's videos before the
        // new list arrives.
        if (videosLiveData.value != null) {
            videosLiveData.postValue(null)
        }
        doAsync {
            // This empty list is what gets posted when any caught exception interrupts the
            // request.
            var result = ArrayList<Video>()
            try {
                result = ServerApi.apiObject.VideoContent().videos(categoryId) as ArrayList<Video>
                statusLiveData.postValue(NetworkStatusData.SUCESS)
            }
            catch(e: ContentNotFoundServerException){
                statusLiveData.postValue(NetworkStatusData.SUCESS)
            }

            catch(e: WrongAnswerServerException){
                statusLiveData.postValue(NetworkStatusData.SERVER_ERROR)
            }
            catch (e: NotNetworkServerException){
                statusLiveData.postValue(NetworkStatusData.NOT_NETWORK)
            }

            catch (e: UnauthorizedServerException){
                statusLiveData.postValue(NetworkStatusData.EXPIRED_TOKEN)
            }

            // Posted after the status, so a status observer runs before the new list arrives.
            videosLiveData.postValue(result)
        }

    }

    /**
     * status and serverLang keep their observers here.
     */
    fun removeObservers(lifecycleOwner: LifecycleOwner){
        categoriesLiveData.removeObservers(lifecycleOwner)
        categoryNameLiveData.removeObservers(lifecycleOwner)
        videosLiveData.removeObservers(lifecycleOwner)
    }
}
