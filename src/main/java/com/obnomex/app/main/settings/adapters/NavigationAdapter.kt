/*
 * Shows navigation menu entries in a RecyclerView in one of two layouts, chosen once per adapter
 * by the compact flag rather than per item. onCreateViewHolder builds either a full row with
 * separate link and expand controls or a single-button row. onBindViewHolder dispatches on the
 * holder's runtime type to bind the Items at that position. Taps go back through the shared
 * NavigationListener: a link tap calls openNavigationLink and an arrow tap calls
 * openNavigationChildren. Each holder keeps the last bound item so its click handler reports the
 * entry it currently shows.
 */
package com.obnomex.app.main.settings.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.obnomex.app.binding.MenuNavigationItemBinding
import com.obnomex.app.binding.MoreServicesItemBinding
import com.obnomex.app.data.datasource.online.navigation.menu.model.Items
import com.obnomex.app.util.MenuItemDiffCallback
import com.obnomex.app.util.NavigationListener

class NavigationAdapter(
    private val interactor: NavigationListener,
    private val compact: Boolean = false
) :
    ListAdapter<Items, RecyclerView.ViewHolder>(MenuItemDiffCallback()) {

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The when covers both holder classes created below; since compact never changes for the
        // adapter's life, every holder in one adapter is of the same class.
        when (holder) {
            is NavigationItemViewHolder -> holder.bind(getItem(position))
            is NavigationLinkViewHolder -> holder.bind(getItem(position))
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)

        // viewType is ignored, so switching layouts needs a new adapter with a different compact
        // value.
        return if (compact) {
            val binding = MoreServicesItemBinding.inflate(inflater, parent, false)
            NavigationLinkViewHolder(binding, interactor)
        } else {
            val binding = MenuNavigationItemBinding.inflate(inflater, parent, false)
            NavigationItemViewHolder(binding, interactor)
        }
    }

    class NavigationItemViewHolder(
        private val binding: MenuNavigationItemBinding,
        private val interactor: NavigationListener
    ) : RecyclerView.ViewHolder(binding.root), View.OnClickListener {

        /**
         * Set in bind before the row is shown; a tap on a holder that was never bound would throw
         * UninitializedPropertyAccessException.
         */
        private lateinit var mItem: Items

        init {
            binding.fullButton.setOnClickListener(this)
            binding.textButton.setOnClickListener(this)
            binding.arrowButton.setOnClickListener(this)
        }

        fun bind(item: Items) {
            mItem = item

            // An entry without children shows only the full-width button: the divider, arrow and
            // text button are hidden and the button's icon is cleared, so a leaf row is a single
            // link.
            val hasChildren = item.hasItems()
            binding.fullButton.text = item.label

            binding.divider.visibility = if (hasChildren) View.VISIBLE else View.GONE
            binding.arrowButton.visibility = if (hasChildren) View.VISIBLE else View.GONE
            binding.textButton.visibility = if (hasChildren) View.VISIBLE else View.GONE

            if (!hasChildren) {
                binding.fullButton.setIcon(null)
            }
        }

        override fun onClick(v: View?) {
            when (v) {
                // fullButton and textButton both open the entry itself; only the arrow descends
                // into its children.
                binding.fullButton, binding.textButton -> interactor.openNavigationLink(mItem)
                binding.arrowButton -> interactor.openNavigationChildren(mItem)
            }
        }
    }

    class NavigationLinkViewHolder(
        private val binding: MoreServicesItemBinding,
        private val interactor: NavigationListener
    ) : RecyclerView.ViewHolder(binding.root), View.OnClickListener {

        private lateinit var mItem: Items

        init {
            binding.button.setOnClickListener(this)
        }

        fun bind(item: Items) {
            mItem = item

            binding.button.text = item.label
        }

        override fun onClick(v: View?) {
            when (v) {
                binding.button -> interactor.openNavigationLink(mItem)
            }
        }
    }
}
