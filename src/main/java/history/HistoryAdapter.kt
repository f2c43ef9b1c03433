/*
 * Shows HistoryItem rows in the platform two-line list layout, with the name on the first line and
 * type, status and creation time on the second. setData swaps the whole list and redraws every
 * row.
 */
package history

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class HistoryAdapter : RecyclerView.Adapter<HistoryAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val text1: TextView = view.findViewById(android.R.id.text1)
        val text2: TextView = view.findViewById(android.R.id.text2)
    }

    private var items: List<HistoryItem> = emptyList()

    fun setData(list: List<HistoryItem>) {
        items = list
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_2, parent, false)
        // A row of its own colour stays readable on the dark and the light screen background.
        view.setBackgroundColor(Color.parseColor("#2A2A2A"))
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.text1.text = item.name
        // For type tv, status 1 and createdAt 2026-01-02 the second line reads "tv  1
        // 2026-01-02", with two spaces between the fields.
        holder.text2.text = "${item.type}  ${item.status}  ${item.createdAt}"
    }

    override fun getItemCount() = items.size
}
