/*
 * A RecyclerView adapter over a fixed list of RadioItem. Each row binds its item through data
 * binding, loads the item image with Glide and forwards taps on four of its views to the listener.
 * updateCurrentPlayingRadio rewrites the playing and buffering flags on the shared items in place
 * from a player state, then asks every row to rebind.
 */
package ar.com.ralvonor.radiopopular.ui.home.adapter

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import ar.com.ralvonor.radiopopular.R
import ar.com.ralvonor.radiopopular.databinding.RadioItemBinding
import ar.com.ralvonor.radiopopular.model.RadioItem

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.ralvonor.playermanager.main.support.PlayerState

class RadiosAdapter(
    private val radios: List<RadioItem>,
    private val onRadioSelectedListener: OnRadioSelectedListener
) : RecyclerView.Adapter<RadiosAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = RadioItemBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false
        )
        // With two or more radios each row is 95% of the parent's width, for example 950 px in a
        // 1000 px parent; a single radio keeps the layout's own size.
        if (radios.size > 1) {
            val params = ViewGroup.LayoutParams((parent.width * 0.95).toInt(), ViewGroup.LayoutParams.MATCH_PARENT)
            binding.root.layoutParams = params
        }
        return ViewHolder(binding)
    }

    override fun getItemCount() = radios.size

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        viewHolder.bindItems(radios[position])
    }

    /**
     * Only items whose url equals currentRadioURL get a flag set: playing sets playing, while
     * playingAd or buffering sets buffering. All other items, and every item in any other state
     * including null, have both flags cleared. Two items sharing the current url would both be
     * marked.
     */
    fun updateCurrentPlayingRadio(state: PlayerState?, currentRadioURL: String?) {
        for (radioItem in radios) {
            when (state) {
                PlayerState.playing -> {
                    if (radioItem.url == currentRadioURL) {
                        radioItem.playing = true
                        radioItem.buffering = false
                    } else {
                        radioItem.playing = false
                        radioItem.buffering = false
                    }
                }
                PlayerState.playingAd, PlayerState.buffering -> {
                    if (radioItem.url == currentRadioURL) {
                        radioItem.playing = false
                        radioItem.buffering = true
                    } else {
                        radioItem.playing = false
                        radioItem.buffering = false
                    }
                }
                PlayerState.stopped, PlayerState.paused -> {
                    radioItem.playing = false
                    radioItem.buffering = false
                }
                else -> {
                    radioItem.playing = false
                    radioItem.buffering = false
                }
            }
            notifyDataSetChanged()
        }
    }

    inner class ViewHolder(private val binding: RadioItemBinding) :
        RecyclerView.ViewHolder(binding.root) {
        /**
         * Listeners and the image are set again on every bind, because recycled holders receive
         * different items; the logo shows while the image loads.
         */
        fun bindItems(currentRadioItem: RadioItem) {
            binding.radio = currentRadioItem
            binding.itemPlayStop.setOnClickListener {
                onRadioSelectedListener.onProductSelected(currentRadioItem)
            }
            binding.itemImage.setOnClickListener {
                onRadioSelectedListener.onProductSelected(currentRadioItem)
            }
            binding.itemTitle.setOnClickListener {
                onRadioSelectedListener.onProductSelected(currentRadioItem)
            }
            binding.itemDescription.setOnClickListener {
                onRadioSelectedListener.onProductSelected(currentRadioItem)
            }
            Glide.with(binding.root.context).load(currentRadioItem.img).fitCenter().apply(
                RequestOptions()
                    .placeholder(R.drawable.logo)
            )
                .into(binding.itemImage)
        }
    }
}
