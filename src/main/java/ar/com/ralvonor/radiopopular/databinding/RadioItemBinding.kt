package ar.com.ralvonor.radiopopular.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import ar.com.ralvonor.radiopopular.R
import ar.com.ralvonor.radiopopular.model.RadioItem

/**
 * A radio card: its title and description, and a play button that turns into a stop button while
 * the radio plays and gives way to a progress bar while it buffers.
 */
class RadioItemBinding private constructor(val root: View) {
    val itemImage: ImageView = root.findViewById(R.id.item_image)
    val itemTitle: TextView = root.findViewById(R.id.item_title)
    val itemDescription: TextView = root.findViewById(R.id.item_description)
    val itemPlayStop: ImageView = root.findViewById(R.id.item_play_stop)
    val itemBuffering: ProgressBar = root.findViewById(R.id.item_buffering)

    var radio: RadioItem? = null
        set(value) {
            field = value
            itemTitle.text = value?.title
            itemDescription.text = value?.desc
            itemPlayStop.setImageResource(if (value?.playing == true) R.drawable.ic_stop else R.drawable.ic_play)
            itemPlayStop.visibility = if (value?.buffering == true) View.INVISIBLE else View.VISIBLE
            itemBuffering.visibility = if (value?.buffering == true) View.VISIBLE else View.GONE
        }

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            RadioItemBinding(inflateRoot(inflater, R.layout.radio_item, parent, attachToParent))
    }
}
