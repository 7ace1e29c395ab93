/*
 * Binds a list of categories to cards, each showing its name, a background colour and an optional
 * image. It also tracks one selected position, and that row's name is underlined. A tap on an
 * unselected card moves the selection, rebinds every row so the old underline goes away, then
 * passes the tapped category to the optional listener. Spacers show only on the first and last
 * rows.
 */
package com.fenvolio.app.vivid.ui.adapter

import android.graphics.Color
import android.support.v7.widget.CardView
import android.support.v7.widget.RecyclerView
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Space
import android.widget.TextView

import com.bumptech.glide.Glide
import com.fenvolio.app.vivid.R
import com.fenvolio.app.vivid.data.Category
import com.fenvolio.app.vivid.ui.listener.OnClickCategoryItemListener

class CategoriesAdapter(val categories: List<Category>, val listener: OnClickCategoryItemListener?): RecyclerView.Adapter<CategoriesAdapter.ViewHolder>() {

    /**
     * Holds the selected position, and starting at 0 means the first category is underlined before
     * any tap.
     */
    private var currentItem = 0

    override fun onCreateViewHolder(parent: ViewGroup, type: Int): ViewHolder {

        val view = LayoutInflater.from(parent.context).inflate(R.layout.category_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val item = categories[position]

        // Both spacers are reset first because a recycled holder may still show one from the row
        // it held before.
        holder.leftSpace.visibility = View.GONE
        holder.rightSpace.visibility = View.GONE

        // With a single category, position 0 is also the last, but the else-if shows only the left
        // spacer.
        if (position == 0) {

            holder.leftSpace.visibility = View.VISIBLE

        } else if(position == categories.size - 1) {

            holder.rightSpace.visibility = View.VISIBLE

        }

        if (position == currentItem) {

            val taggedString = "<u>${item.name}</u>"
            holder.name.text = Html.fromHtml(taggedString)

        } else {

            holder.name.text = item.name

        }

        // Color.parseColor throws IllegalArgumentException if item.color is not a colour string
        // such as "#RRGGBB".
        holder.card.setCardBackgroundColor(Color.parseColor(item.color))

        if(item.image != "") {

            Glide.with(holder.view.context)
                .load(item.image).into(holder.image)

        } else {

            // Clearing stops a recycled card from keeping the image of the category it showed
            // before.
            Glide.with(holder.view.context).clear(holder.image)

        }

        holder.view.setOnClickListener {


            // Tapping the card that is already selected does nothing, so the listener fires only
            // when the selection changes.
            if (currentItem != holder.adapterPosition) {

                currentItem = holder.adapterPosition
                notifyDataSetChanged()

                listener?.onClick(item)

            }
        }
    }

    override fun getItemCount() = categories.size

    inner class ViewHolder(val view: View): RecyclerView.ViewHolder(view) {

        val name: TextView = view.findViewById(R.id.tvCategoryName)
        val card: CardView = view.findViewById(R.id.cvCategory)
        val image: ImageView = view.findViewById(R.id.ivCategory)
        val leftSpace: Space = view.findViewById(R.id.spaceLeft)
        val rightSpace: Space = view.findViewById(R.id.spaceRight)

    }
}
