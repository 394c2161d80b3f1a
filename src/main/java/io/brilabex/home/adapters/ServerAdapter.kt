/*
 * Shows the server list as one RecyclerView with three kinds of row, all built once from the
 * constructor's list. Each row's layout resource doubles as its view type. So onCreateViewHolder
 * only inflates that layout into a bare holder, and onBindViewHolder fills it according to the
 * row's Kotlin type. Server taps and the header's close tap leave through the two listener
 * interfaces.
 */
package io.brilabex.home.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.blongho.country_data.World
import io.brilabex.R
import io.brilabex.data.remote.models.Servers

interface OnServerClickListener {
    fun onItemClick(item: Servers)
}

interface OnServerHeaderClickListener {
    fun onCloseClick()
}

/**
 * Rows: the header with the close control, then the free servers and the paid ones, each under
 * its title. Paid servers (is_use_free == 0) are marked VIP.
 */
class ServerAdapter(
    servers: List<Servers>,
    private val onServerClickListener: OnServerClickListener,
    private val onServerHeaderClickListener: OnServerHeaderClickListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // Unit is the header, an Int a title's string resource and a Servers a server.
    private val rows: List<Any> = servers.partition { it.is_use_free != 0 }.let { (free, paid) ->
        paid.forEach { it.isVip = true }
        // partition puts is_use_free != 0 first. So for A(1), B(0), C(1) the rows are header, free
        // title, A, C, paid title, B. Both titles appear even when their section is empty, and
        // isVip is written on the passed Servers objects themselves.
        listOf<Any>(Unit, R.string.vpn_servers_free_list) + free + R.string.vpn_servers_paid_list + paid
    }

    override fun getItemCount() = rows.size

    /**
     * The view type is the layout id. The else branch can only be the Unit header, since rows
     * holds nothing else.
     */
    override fun getItemViewType(position: Int) = when (rows[position]) {
        is Servers -> R.layout.item_server
        is Int -> R.layout.item_server_section
        else -> R.layout.item_server_header
    }

    /**
     * viewType is already a layout id, so it is inflated directly. An anonymous holder is enough
     * because binding looks every view up on itemView.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object :
        RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(viewType, parent, false)) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val view = holder.itemView
        when (val row = rows[position]) {
            is Servers -> {
                view.findViewById<ImageView>(R.id.iv_flag).setImageResource(World.getFlagOf(row.iso_code))
                view.findViewById<TextView>(R.id.tv_country_name).text = row.country_name_en
                // Visibility is set both ways because holders are recycled, and a free row that
                // reuses a VIP row's view must hide the crown again.
                view.findViewById<ImageView>(R.id.iv_crown).visibility =
                    if (row.isVip) View.VISIBLE else View.GONE
                view.setOnClickListener { onServerClickListener.onItemClick(row) }
            }
            is Int -> view.findViewById<TextView>(R.id.tv_section_title).setText(row)
            else -> view.findViewById<View>(R.id.btn_close_list)
                .setOnClickListener { onServerHeaderClickListener.onCloseClick() }
        }
    }
}
