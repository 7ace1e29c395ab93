/*
 * Lists phrases, each with its English text, its translation and a play button that hands the
 * English text to the listener. The adapter edits the list it was given in place. onItemDismiss
 * removes a row and returns its phrase, so a caller can put the phrase back through addItem at the
 * same position. isListEmpty reports when no rows are left.
 */
package com.fenvolio.app.vivid.ui.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.fenvolio.app.vivid.R
import com.fenvolio.app.vivid.data.Phrase
import com.fenvolio.app.vivid.ui.listener.OnClickPhrasePlayButtonListener

class PhraseListAdapter(val phraseList: ArrayList<Phrase>, val listener: OnClickPhrasePlayButtonListener): RecyclerView.Adapter<PhraseListAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, type: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.phrase_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val item = phraseList[position]

        holder.englishText.text = item.englishText
        holder.translateText.text = item.translateText

        holder.playButton.setOnClickListener {
            listener.onClick(item.englishText)
        }
    }

    override fun getItemCount() = phraseList.size

    inner class ViewHolder(val view: View): RecyclerView.ViewHolder(view) {

        val englishText: TextView = view.findViewById(R.id.tvEnglishPhrase)
        val translateText: TextView = view.findViewById(R.id.tvMainPhrase)
        val playButton: ImageView = view.findViewById(R.id.btPlayPhrase)

    }

    /**
     * Reads the phrase before removing it, and position must lie in 0 until size or the list
     * throws IndexOutOfBoundsException.
     */
    fun onItemDismiss(position: Int): Phrase {

        val item = phraseList[position]
        phraseList.removeAt(position)
        notifyItemRemoved(position)

        return item
    }

    /**
     * position may range from 0 to size inclusive, and passing size appends the phrase at the end.
     */
    fun addItem(item: Phrase, position: Int) {

        phraseList.add(position, item)
        notifyItemInserted(position)

    }

    fun isListEmpty(): Boolean {

        return phraseList.isEmpty()

    }
}
