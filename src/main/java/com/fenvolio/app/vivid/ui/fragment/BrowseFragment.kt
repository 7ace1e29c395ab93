/*
 * Shows a browse screen by observing the BrowseViewModel's LiveData streams for server language,
 * network status, categories, current category name and videos, and drawing them into two
 * RecyclerViews with progress bars and an empty-list label. onActivityCreated registers every
 * observer first and then starts the loads, so results reach observers that are already bound. A
 * rate filter comes from SwitchRateEvent messages, which arrive on the main thread only between
 * onStart and onStop. The filter keeps videos whose rate name matches, and "all" means no
 * filtering. Tapping a category reloads videos for it, and tapping a playable video opens
 * PlayerActivity with its cue and time range.
 */
package com.fenvolio.app.vivid.ui.fragment

import android.arch.lifecycle.Observer
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import com.fenvolio.app.vivid.R
import com.fenvolio.app.vivid.data.Category
import com.fenvolio.app.vivid.data.NetworkStatusData
import com.fenvolio.app.vivid.data.SwitchRateEvent
import com.fenvolio.app.vivid.data.Video
import com.fenvolio.app.vivid.repository.Preferences
import com.fenvolio.app.vivid.repository.ServerApi
import com.fenvolio.app.vivid.ui.activity.PlayerActivity
import com.fenvolio.app.vivid.ui.activity.SignInActivity
import com.fenvolio.app.vivid.ui.adapter.CategoriesAdapter
import com.fenvolio.app.vivid.ui.adapter.VideosAdapter
import com.fenvolio.app.vivid.ui.listener.OnClickCategoryItemListener
import com.fenvolio.app.vivid.ui.listener.OnClickVideoItemListener
import com.fenvolio.app.vivid.util.LanguageUtil
import com.fenvolio.app.vivid.viewmodel.BrowseViewModel

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.alert
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.toast

import timber.log.Timber

class BrowseFragment : Fragment() {

    /**
     * The model is built with its constructor for each fragment instance, not through a provider,
     * so every new instance starts with empty data and loads it again in onActivityCreated.
     */
    private val model = BrowseViewModel()

    // filter
    var rate: String = "all"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_browse, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // A null language is ignored. When the stored preference differs from the server's, a
        // dialog offers both choices. For example, with preference "en" and server "de", the
        // positive button shows the name for "de" and the negative button shows the name for "en".
        model.serverLang.observe(this, Observer { serverLang ->
            if (serverLang != null) {
                val prefLang = Preferences.prefObject.Language().language
                val serverLangName = LanguageUtil.getName(serverLang)
                val prefLangName = LanguageUtil.getName(prefLang)

                if (prefLang != serverLang) {
                    alert(getString(R.string.warning_different_languages), getString(R.string.warning)) {
                        positiveButton(serverLangName) {
                            Preferences.prefObject.Language().language = serverLang
                            // Keeping the server language saves it, applies it to the base context
                            // and relaunches the package's launch activity so the UI is rebuilt in
                            // that language.
                            LanguageUtil.setAppLanguage(serverLang, activity.baseContext)

                            // restart app
                            val intent = activity.packageManager.getLaunchIntentForPackage(activity.packageName)
                            // CLEAR_TOP closes activities stacked above the launch activity if it
                            // is already in the task.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            startActivity(intent)
                        }

                        negativeButton(prefLangName) {
                            // Keeping the local language pushes it to the server. The network call
                            // runs off the main thread.
                            doAsync {
                                ServerApi.apiObject.User().setLanguage(prefLang)
                            }
                        }
                    }.show()
                }
            }
        })

        // Only the statuses listed here are handled. Any other value falls through the when with
        // no effect.
        model.status.observe(this, Observer { status ->
            if (status != null)
                    when (status) {
                        NetworkStatusData.EXPIRED_TOKEN -> {
                            // The null check skips navigation when the fragment is no longer
                            // attached to an activity.
                            if (activity != null) {
                                val intent = Intent(activity?.applicationContext, SignInActivity::class.java)
                                startActivity(intent)
                                activity?.finish()
                            }
                        }
                        // All three failure statuses share error(), which shows a message and a
                        // retry action.
                        NetworkStatusData.WRONG_DATA -> error(R.string.error_server)
                        NetworkStatusData.SERVER_ERROR -> error(R.string.error_server)
                        NetworkStatusData.NOT_NETWORK -> error(R.string.error_no_internet_connection)
                    }
        })

        // A null list means loading is in progress, so the category spinner is shown. A new layout
        // manager and adapter are made on every non-null emission.
        model.categories.observe(this, Observer<List<Category>> { categories ->

            if (categories != null) {
                view.findViewById<RecyclerView>(R.id.rvCategories)?.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
                view.findViewById<RecyclerView>(R.id.rvCategories).adapter = CategoriesAdapter(categories, OnClickCategory())
                view.findViewById<ProgressBar>(R.id.progressBarCategories).visibility = View.INVISIBLE
            } else {
                view.findViewById<ProgressBar>(R.id.progressBarCategories).visibility = View.VISIBLE
            }
        })

        model.currentCategoryName.observe(this, Observer<String> { name ->
            if (name != null) {
                // The category name is inserted into the "showing x videos" format string.
                view.findViewById<TextView>(R.id.tvCurrentCategory).text = getString(R.string.showing_x_videos, name)
            }
        })

        model.videos.observe(this, Observer<List<Video>> { videos ->

            if (videos != null) {
                Timber.d("getVideos() %s", rate)
                // The filter reads rate when the list is delivered, so a rate chosen before videos
                // arrive still applies. If rate is "G", only videos whose rate.name equals "G"
                // exactly are kept.
                val filteredVideos = if (rate != "all") {
                    videos.filter { video -> video.rate.name == rate }
                } else {
                    videos
                }

                if (filteredVideos.isEmpty()) {
                    view.findViewById<TextView>(R.id.tvBrowseEmptyList).visibility = View.VISIBLE
                } else {
                    view.findViewById<TextView>(R.id.tvBrowseEmptyList).visibility = View.INVISIBLE
                }

                view.findViewById<RecyclerView>(R.id.rvVideos)?.layoutManager = LinearLayoutManager(context)
                view.findViewById<RecyclerView>(R.id.rvVideos).adapter = VideosAdapter(filteredVideos, OnClickVideo())
                view.findViewById<RecyclerView>(R.id.rvVideos).visibility = View.VISIBLE
                view.findViewById<ProgressBar>(R.id.progressBarVideos).visibility = View.INVISIBLE

            } else {
                // Null videos mean loading: the list and the empty label are hidden and the
                // spinner is shown.
                view.findViewById<RecyclerView>(R.id.rvVideos).visibility = View.INVISIBLE
                view.findViewById<TextView>(R.id.tvBrowseEmptyList).visibility = View.INVISIBLE
                view.findViewById<ProgressBar>(R.id.progressBarVideos).visibility = View.VISIBLE
            }
        })

        // These calls come after every observer is registered, so the first results are drawn.
        model.loadCategories()
        model.loadVideos()
        model.loadServerSettings()
    }

    /**
     * The category spinner and header are hidden while the error is shown. The snackbar stays
     * until its action is used. Retry reloads categories and videos but not the server settings,
     * and shows the header and spinner again.
     */
    private fun error(messageRes: Int) {
        val text = getString(messageRes)

        view.findViewById<ProgressBar>(R.id.progressBarCategories).visibility = View.INVISIBLE
        view.findViewById<TextView>(R.id.tvCurrentCategory).visibility = View.INVISIBLE

        Snackbar.make(view!!, text, Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.retry, {
                    model.loadCategories()
                    model.loadVideos()

                    view.findViewById<ProgressBar>(R.id.progressBarCategories).visibility = View.VISIBLE
                    view.findViewById<TextView>(R.id.tvCurrentCategory).visibility = View.VISIBLE
                })
                .show()
    }

    override fun onStart() {
        super.onStart()
        // This call is paired with the unregister in onStop. Events are delivered only while the
        // fragment is started, when its view exists.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // This detaches every observer registered with this fragment as owner.
        model.removeObservers(this)
    }

    /**
     * This repeats the observer's filtering on the cached model.videos.value. A null cache gives
     * an empty list, so the empty label appears. The new rate is stored so later video emissions
     * use it too. The progress bar is left as it is.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: SwitchRateEvent) {

        rate = event.message
        val videos = if (rate != "all") {
            model.videos.value?.filter { video -> video.rate.name == rate } ?: ArrayList()
        } else {
            model.videos.value  ?: ArrayList()
        }

        if (videos.isEmpty()) {
            view.findViewById<TextView>(R.id.tvBrowseEmptyList).visibility = View.VISIBLE
        } else {
            view.findViewById<TextView>(R.id.tvBrowseEmptyList).visibility = View.INVISIBLE
        }

        view.findViewById<RecyclerView>(R.id.rvVideos)?.layoutManager = LinearLayoutManager(context)
        view.findViewById<RecyclerView>(R.id.rvVideos).adapter = VideosAdapter(videos, OnClickVideo())
        view.findViewById<RecyclerView>(R.id.rvVideos).visibility = View.VISIBLE

        Timber.d(rate)
    }


    /**
     * As an inner class it can reach the fragment's model. A tap reloads videos for that
     * category's id and name.
     */
    inner class OnClickCategory : OnClickCategoryItemListener {
        override fun onClick(category: Category) {
            Log.w("Debug", "Open category :" + category.name)
            model.loadVideos(category.id, category.name)
        }
    }

    inner class OnClickVideo : OnClickVideoItemListener {
        override fun onClick(video: Video) {
            // A video plays only if its cue is non-null and phrases is above zero. For example, a
            // video with a cue but 0 phrases only shows the subtitles error toast.
            if (video.cue != null) {
                if (video.phrases > 0) {
                    val intent = Intent(context, PlayerActivity::class.java)
                    intent.putExtra("cue", video.cue)
                    intent.putExtra("videoId", video.id)
                    intent.putExtra("beginTime", video.beginTime)
                    intent.putExtra("endTime", video.endTime)
                    startActivity(intent)
                } else {
                    toast("Error: video is not subtitles")
                }
            } else {
                toast("Error: video link is empty")
            }
        }
    }
}
