/*
 * RecyclerView adapter that shows one row per PaymentCard in the list it is given. Each row is
 * inflated from the item_bank_card layout, and the row count follows the list size.
 */
package sedi.driverclient

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import ru.taxioptimal.driver.R

import sedi.android.data.PaymentCard

class CardsAdapter(private val items: ArrayList<PaymentCard>, private val cardSelectedCallback: CardSelectedCallback): RecyclerView.Adapter<CardsAdapter.CardHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CardHolder {
        // attachToRoot is false because RecyclerView adds the row view to the parent itself.
        val inflatedView = LayoutInflater.from(parent.context).inflate(R.layout.item_bank_card, parent, false)
        return CardHolder(inflatedView)
    }

    /**
     * The size is read on every call, so changes to the list appear once the adapter is notified.
     */
    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: CardHolder, position: Int) {
        // The holder's views are not bound to any data.
    }

    inner class CardHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var Name: TextView? = null
        var Phone: TextView? = null
        var LLCall: LinearLayout? = null
    }

    interface CardSelectedCallback {
        fun onCardSelected(cardID: String)
    }
}
