/*
 * Shows push channel topics as switches, each with an optional description and frequency line, and
 * reports toggles to a SubscriptionListener. On every bind the switch's checked state is read from
 * the listener rather than from the topic. Each toggle sends the topic id with the new state back
 * to the listener. The holder is an inner class so it can reach the adapter's interactor.
 */
package com.obnomex.app.main.settings.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.cleverpush.ChannelTopic
import com.obnomex.app.binding.PushSwitchItemBinding
import com.obnomex.app.util.ChannelTopicDiffCallback
import com.obnomex.app.util.SubscriptionListener

class TopicAdapter(private val interactor: SubscriptionListener) :
    ListAdapter<ChannelTopic, TopicAdapter.TopicViewHolder>(ChannelTopicDiffCallback()) {

    override fun onBindViewHolder(holder: TopicViewHolder, position: Int) {
        holder.setupWith(getItem(position))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TopicViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val binding = PushSwitchItemBinding.inflate(inflater, parent, false)

        return TopicViewHolder(binding)
    }

    inner class TopicViewHolder(private val binding: PushSwitchItemBinding) :
        RecyclerView.ViewHolder(binding.root), CompoundButton.OnCheckedChangeListener {

        /**
         * Assigned in setupWith before the switch listener is attached, so onCheckedChanged has a
         * topic to report.
         */
        private lateinit var currentTopic: ChannelTopic

        fun setupWith(topic: ChannelTopic) {
            currentTopic = topic

            with(binding.pushSwitch) {
                text = topic.getName()
                isChecked = interactor.isSubscribedTo(topic.getId())
                setOnCheckedChangeListener(this@TopicViewHolder)
            }

            // Only a String value under this key is shown. A missing key, null custom data, a
            // non-String value or empty text hides the view, while a value such as "Daily" makes
            // it visible.
            val description = topic.getCustomData()?.get("description") as? String
            with(binding.topicDescription) {
                visibility = if (description.isNullOrEmpty()) View.GONE else View.VISIBLE
                text = description
            }

            val frequency = topic.getCustomData()?.get("frequency") as? String
            with(binding.topicFrequency) {
                visibility = if (frequency.isNullOrEmpty()) View.GONE else View.VISIBLE
                text = frequency
            }
        }

        /**
         * Reports the topic bound last, so after recycling the id matches the row as it is now
         * shown.
         */
        override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
            interactor.onSubscriptionChanged(currentTopic.getId(), isChecked)
        }
    }
}
