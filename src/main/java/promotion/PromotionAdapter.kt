/*
 * Lists PromotionItem entries in the platform two-line list layout, with the device code above and
 * the referral time below. setData replaces the list and redraws all rows, and rows keep the
 * layout's own background.
 */
package promotion

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class PromotionAdapter : RecyclerView.Adapter<PromotionAdapter.ViewHolder>() {

    /**
     * The field names match the keys of each data entry in the promotion list reply.
     */
    data class PromotionItem(val deviceCode: String, val recommendAt: String)

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val text1: TextView = view.findViewById(android.R.id.text1)
        val text2: TextView = view.findViewById(android.R.id.text2)
    }

    private var items: List<PromotionItem> = emptyList()

    fun setData(list: List<PromotionItem>) {
        items = list
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(
        LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_2, parent, false)
    )

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.text1.text = items[position].deviceCode
        holder.text2.text = items[position].recommendAt
    }

    override fun getItemCount() = items.size
}
