/*
 * Supplies a fixed set of three onboarding slides to a RecyclerView-based pager. The RecyclerView
 * calls onCreateViewHolder to inflate one slide layout per holder, then calls onBindViewHolder to
 * fill that holder's image, title and description from the slides entry at its position.
 */
package io.brilabex.onboarding.short_

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import io.brilabex.GuardApp
import io.brilabex.R
import io.brilabex.getViewByUiMode

class SlideAdapter : RecyclerView.Adapter<PagerVH>() {
    // Each slide: description string, title string, illustration drawable
    private val slides = arrayOf(
        Triple(R.string.slide_one_desc, R.string.slide_one_title, R.drawable.ic_new_privacy),
        Triple(R.string.slide_two_desc, R.string.slide_two_title, R.drawable.ic_new_encryption),
        Triple(R.string.slide_three_desc, R.string.slide_three_title, R.drawable.ic_new_access)
    )

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PagerVH {
        // The layout is one of two slide resources chosen by getViewByUiMode. attachToRoot is
        // false because the RecyclerView adds the view to parent itself.
        val view =
            LayoutInflater.from(parent.context)
                .inflate(
                    getViewByUiMode(
                        R.layout.fragment_onboarding_slide_bl,
                        R.layout.fragment_onboarding_slide
                    ), parent, false
                )

        return PagerVH(view)
    }

    /**
     * Always three, so valid positions run 0 to 2.
     */
    override fun getItemCount() = slides.size

    /**
     * Child views are found again on every bind because PagerVH keeps no references to them. For
     * example, position 1 shows ic_new_encryption with slide_two_title and slide_two_desc. Each
     * Triple is ordered description, title, drawable, so first feeds the description.
     */
    override fun onBindViewHolder(holder: PagerVH, position: Int) {
        holder.itemView.findViewById<ImageView>(R.id.slide_illustration)
            .setImageResource(slides[position].third)
        holder.itemView.findViewById<TextView>(R.id.slide_title).text =
            GuardApp.applicationContext().getString(slides[position].second)
        holder.itemView.findViewById<TextView>(R.id.slide_description).text =
            GuardApp.applicationContext().getString(slides[position].first)
    }
}
