/*
 * Holds one inflated slide view; the adapter looks up its child views itself.
 */
package io.brilabex.onboarding.short_

import android.view.View

import androidx.recyclerview.widget.RecyclerView

class PagerVH(itemView: View) : RecyclerView.ViewHolder(itemView)
