/*
 * Binds videos to cards showing the name, a rate label with its colour and optional image, a
 * formatted phrase count and a centre-cropped thumbnail. A tapped video goes to the optional
 * listener. Each optional image is either loaded with Glide or cleared, so a recycled card never
 * keeps a picture from its previous video. setViewsCount is a separate helper that writes a
 * formatted view count into any TextView it is given.
 */
package com.fenvolio.app.vivid.ui.adapter

import android.graphics.Color
import android.support.v7.widget.CardView
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.fenvolio.app.vivid.R
import com.fenvolio.app.vivid.data.Video
import com.fenvolio.app.vivid.ui.listener.OnClickVideoItemListener

class VideosAdapter(val videos: List<Video>, val listener: OnClickVideoItemListener?): RecyclerView.Adapter<VideosAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, type: Int): ViewHolder {

        val view = LayoutInflater.from(parent.context).inflate(R.layout.video_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val item = videos[position]

        holder.name.text = item.name
        holder.rate.text = item.rate.name

        // A non-null colour must be a string that Color.parseColor accepts, or binding throws
        // IllegalArgumentException.
        if (item.rate.color != null) {

            holder.rateBackground.setCardBackgroundColor(Color.parseColor(item.rate.color))

        } else {

            // A recycled row drops the colour of the rate it showed before.
            holder.rateBackground.setCardBackgroundColor(holder.view.resources.getColor(R.color.cardview_light_background))

        }

        // A null rate image is treated as an empty string, which sends it to the clear branch
        // below.
        val imageRate = item.rate.image ?: ""

        if(imageRate != "") {

            Glide.with(holder.view.context)
                .load(imageRate).into(holder.rateImage)

        } else {

            Glide.with(holder.view.context).clear(holder.rateImage)

        }

        // The x_phrases resource is a format string that receives item.phrases as its argument.
        holder.phrasesCount.text = String.format(holder.phrasesCount.context.getString(R.string.x_phrases), item.phrases)

        val thumbnailUrl = item.getThumbnail()
        if (thumbnailUrl != "") {

            Glide.with(holder.view.context)
                .load(thumbnailUrl).apply(RequestOptions().centerCrop()).into(holder.thumbnail)

        } else {

            Glide.with(holder.view.context).clear(holder.thumbnail)

        }

        // The listener may be null, and then a tap does nothing.
        holder.view.setOnClickListener {

            listener?.onClick(item)

        }

    }

    override fun getItemCount() = videos.size

    fun setViewsCount(textView: TextView, count: Int) {
        textView.text = String.format(textView.context.getString(R.string.x_views), count)
    }

    inner class ViewHolder(val view: View): RecyclerView.ViewHolder(view) {

        val name: TextView = view.findViewById(R.id.tvVideoName)
        val rate: TextView = view.findViewById(R.id.tvRateText)
        val rateBackground: CardView = view.findViewById(R.id.cvRate)
        val rateImage: ImageView = view.findViewById(R.id.ivRateImage)
        val phrasesCount: TextView = view.findViewById(R.id.tvPhrasesCount)
        val thumbnail: ImageView = view.findViewById(R.id.ivVideoThumbnail)

    }
}
