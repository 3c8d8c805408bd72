/*
 * Binds each CountryCodeEntity to a row showing its name and tel, and forwards row taps to the
 * context when it implements OnItemClickListener. The base class hooks supply the row count,
 * create holders from country_code_item, and bind a position.
 */
package com.zenvetia.app.ui.launching

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zenvetia.core.greendao.entity.CountryCodeEntity
import com.zenvetia.core.ui.base.BaseRecyclerAdapter
import com.melsanor.piappleeng.R

class CountryCodeAdapter(
    context: Context,
    private var items: List<CountryCodeEntity>?
) : BaseRecyclerAdapter<CountryCodeAdapter.ViewHolder>() {

    /**
     * Safe cast: a context that is not a listener yields null, and taps then do nothing.
     */
    private val listener = context as? OnItemClickListener
    private val inflater = LayoutInflater.from(context)
    /**
     * A null list counts as zero rows.
     */
    override fun getDataCount(): Int = items?.size ?: 0

    override fun bindDataViewHolder(holder: ViewHolder?, position: Int) {
        holder?.bind(position)
    }

    override fun createDataViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder? {
        // Parent supplies layout params; attachToRoot is false because RecyclerView attaches the
        // row itself.
        val view = inflater.inflate(R.layout.country_code_item, parent, false)
        return ViewHolder(view)
    }

    interface  OnItemClickListener {
        fun onItemClick(entity: CountryCodeEntity)
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        fun bind(position: Int) {
            // Hides the divider only on the last row, for example position 4 of 5 items. The else
            // branch restores it because holders are reused.
            if (position == getDataCount() - 1) {
                itemView.findViewById<View>(R.id.line).visibility = View.GONE
            } else {
                itemView.findViewById<View>(R.id.line).visibility = View.VISIBLE
            }

            // Nothing is bound when the list is null.
            items?.get(position)?.let { entity ->
                itemView.findViewById<TextView>(R.id.tv_country).text = entity.name
                itemView.findViewById<TextView>(R.id.tv_code).text = entity.tel
                itemView.setOnClickListener {
                    listener?.onItemClick(entity)
                }
            }
        }

    }
}
