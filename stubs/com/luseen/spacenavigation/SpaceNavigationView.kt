/*
 * Stand-in for the SpaceNavigationView library (com.luseen.spacenavigation, not served here): a small
 * working bottom bar. Each SpaceItem shows its icon over its name, a centre button stands in the
 * middle, and a tap on either calls the SpaceOnClickListener.
 */
package com.luseen.spacenavigation

import android.content.Context
import android.os.Bundle
import android.util.AttributeSet
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Lays out items as equal-width labels and, after each add, puts the centre button back at child
 * index items.size / 2 (with three items: first, button, second, third); tapping the already
 * selected item reports a reselection, not a click.
 */
class SpaceItem(val itemName: String, val itemIcon: Int)

interface SpaceOnClickListener {
    fun onCentreButtonClick()
    fun onItemClick(itemIndex: Int, itemName: String)
    fun onItemReselected(itemIndex: Int, itemName: String)
}

class SpaceNavigationView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    private val items = ArrayList<SpaceItem>()
    private var listener: SpaceOnClickListener? = null
    private var selectedIndex = -1
    private val centre = Button(context).apply {
        text = "+"
        setOnClickListener { listener?.onCentreButtonClick() }
    }

    init {
        gravity = Gravity.CENTER_VERTICAL
        addView(centre)
    }

    /** Nothing to restore: this stand-in keeps no state of its own across a recreation. */
    fun initWithSaveInstanceState(savedInstanceState: Bundle?) {}

    fun addSpaceItem(item: SpaceItem) {
        val index = items.size
        items.add(item)
        removeView(centre)
        addView(TextView(context).apply {
            text = item.itemName
            gravity = Gravity.CENTER
            setCompoundDrawablesWithIntrinsicBounds(0, item.itemIcon, 0, 0)
            setOnClickListener { tap(index) }
        }, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(centre, items.size / 2)
    }

    fun setSpaceOnClickListener(spaceOnClickListener: SpaceOnClickListener) {
        listener = spaceOnClickListener
    }

    private fun tap(index: Int) {
        val name = items[index].itemName
        if (index == selectedIndex) {
            listener?.onItemReselected(index, name)
        } else {
            selectedIndex = index
            listener?.onItemClick(index, name)
        }
    }
}
