/*
 * Shows the user's saved phrases in a swipeable list backed by PhraseListViewModel, and speaks a
 * phrase aloud when its play button is pressed. onActivityCreated subscribes to the model's status
 * and phrases streams and then starts the load. Status failures open a retry snackbar. Each list
 * emission rebuilds the adapter and the swipe handling. A swipe removes the row locally at once,
 * but the server deletion waits until its undo snackbar is dismissed without the action. The
 * fragment is registered with EventBus only between onStart and onStop, and in that window a
 * SwitchRateEvent swaps it for a BrowseFragment.
 */
package com.fenvolio.app.vivid.ui.fragment

import android.arch.lifecycle.Observer
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import com.fenvolio.app.vivid.R
import com.fenvolio.app.vivid.data.NetworkStatusData
import com.fenvolio.app.vivid.data.Phrase
import com.fenvolio.app.vivid.data.SwitchRateEvent
import com.fenvolio.app.vivid.repository.ServerApi
import com.fenvolio.app.vivid.ui.adapter.PhraseListAdapter
import com.fenvolio.app.vivid.ui.adapter.PhraseListHelperCallback
import com.fenvolio.app.vivid.ui.listener.OnClickPhrasePlayButtonListener
import com.fenvolio.app.vivid.util.MyTextToSpeechUtil
import kotlin.properties.Delegates
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.doAsync

class PhraseListFragment : Fragment() {
    // region Variables
    internal var tts by Delegates.notNull<MyTextToSpeechUtil>()
        private set

    private val model = PhraseListViewModel()
    // endregion

    // region Initialization
    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Built before the view exists, so the play listener can always use it once the list is
        // shown.
        tts = MyTextToSpeechUtil(context)

        return inflater!!.inflate(R.layout.fragment_phrase_list, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Observers
        model.status.observe(this, Observer {
            // Only the two failure states produce a message; EMPTY, success and any other value do
            // nothing here.
            when (it) {
                NetworkStatusData.SERVER_ERROR -> {
                    error(R.string.error_server)
                }
                NetworkStatusData.NOT_NETWORK -> {
                    error(R.string.error_no_internet_connection)
                }
                else -> {
                }
            }
        })

        model.phrases.observe(this, Observer {
            // Null means nothing has been posted yet, so the spinner is shown; any posted list,
            // even an empty one, ends loading.
            if (it != null) {
                if (it.isEmpty()) {
                    view.findViewById<TextView>(R.id.tvPhrasesEmptyList).visibility = View.VISIBLE
                } else {
                    view.findViewById<TextView>(R.id.tvPhrasesEmptyList).visibility = View.INVISIBLE
                    // RecyclerView
                    view.findViewById<RecyclerView>(R.id.rvPhraseList).layoutManager = LinearLayoutManager(context)
                    // The cast holds because loadPhrases always posts an ArrayList; each emission
                    // replaces the adapter with a new one.
                    view.findViewById<RecyclerView>(R.id.rvPhraseList).adapter = PhraseListAdapter(it as ArrayList<Phrase>, listener)

                    // Swipe touch action for delete phrase
                    val adapter = view.findViewById<RecyclerView>(R.id.rvPhraseList).adapter as PhraseListAdapter
                    val swipeHandler = object : PhraseListHelperCallback(adapter) {
                        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                            val position = viewHolder.adapterPosition
                            // The row leaves the adapter immediately and the removed item is
                            // returned for the undo action and the later server call.
                            val item = adapter.onItemDismiss(position)

                            // Remove on server async
                            Snackbar.make(view!!, String.format(getString(R.string.phrase_x_removed), item.englishText), Snackbar.LENGTH_LONG)
                                    .setCallback(object : Snackbar.Callback() {
                                        override fun onDismissed(snackbar: Snackbar?, event: Int) {
                                            // DISMISS_EVENT_ACTION means the user pressed cancel;
                                            // any other dismissal, such as a timeout, a swipe-away
                                            // or a newer snackbar, commits the deletion.
                                            if (event != Snackbar.Callback.DISMISS_EVENT_ACTION) {
                                                // Show empty text if empty list
                                                if (adapter.isListEmpty()) {
                                                    view.findViewById<TextView>(R.id.tvPhrasesEmptyList).visibility = View.VISIBLE
                                                }

                                                doAsync {
                                                    // Runs on a background thread; the result is not
                                                    // checked, so the local list is not restored if the
                                                    // call fails.
                                                    ServerApi.apiObject.User().deletePhrase(item.id)
                                                }
                                            }
                                        }
                                    })
                                    .setAction(R.string.cancel) {
                                        // Puts the item back at its old index, e.g. a row swiped
                                        // from position 2 returns to position 2, and onDismissed
                                        // then skips the server call.
                                        adapter.addItem(item, position)
                                    }
                                    .show()
                        }
                    }
                    // A new touch helper is attached on every non-empty emission.
                    ItemTouchHelper(swipeHandler).attachToRecyclerView(view.findViewById<RecyclerView>(R.id.rvPhraseList))
                }

                // Runs for both empty and filled lists.
                view.findViewById<ProgressBar>(R.id.progressLoadingPhrases).visibility = View.INVISIBLE
            } else {
                view.findViewById<ProgressBar>(R.id.progressLoadingPhrases).visibility = View.VISIBLE
            }
        })

        // Load list
        model.loadPhrases()
    }
    // endregion

    // region Events
    override fun onStart() {
        super.onStart()
        // Paired with unregister in onStop, so events reach this fragment only while it is
        // started.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
        // Cuts off any phrase still being spoken when the fragment leaves the screen.
        tts.stop()
    }

    // This method will be called when a SwitchRateEvent is posted
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(rate: SwitchRateEvent) {
        // Delivered on the main thread, which the fragment transaction requires; this fragment is
        // replaced in frameFragment by a BrowseFragment carrying the event's rate.
        val transaction = fragmentManager.beginTransaction()
        val fragment = BrowseFragment()
        fragment.rate = rate.message
        transaction.replace(R.id.frameFragment, fragment)
        transaction.commit()
    }
    // endregion

    // region UI Functions
    private fun error(messageId: Int) {
        val text = getString(messageId)

        view.findViewById<ProgressBar>(R.id.progressLoadingPhrases).visibility = View.INVISIBLE

        // Indefinite, so the message stays until the user retries or another snackbar replaces it.
        Snackbar.make(view!!, text, Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.retry) {
                    model.loadPhrases()
                    // The spinner stays visible until the phrases observer receives the reloaded
                    // list.
                    view.findViewById<ProgressBar>(R.id.progressLoadingPhrases).visibility = View.VISIBLE
                }.show()
    }

    // region Listeners
    private val listener = object : OnClickPhrasePlayButtonListener {
        override fun onClick(text: String) {
            tts.textToSpeech(text)
        }
    }
    // endregion
    // endregion

}
