/*
 * Turns bottom-bar events into clicks on views of the MainActivity it was given, so the map
 * screen's own handlers for those buttons do the work and this class keeps no state of its own.
 */
package com.ixrizo.MiniUbar.Services

import android.view.View

import androidx.appcompat.app.AlertDialog

import com.luseen.spacenavigation.SpaceNavigationView
import com.luseen.spacenavigation.SpaceOnClickListener

/**
 * The bottom navigation of the map screen: "Riders-Section" and the centre button press the map's
 * own faball and fab buttons, "Instructions" explains the screen.
 */
class SpaceClickListener(
    private val activity: MainActivity,
    private val spaceNavigationView: SpaceNavigationView
) : SpaceOnClickListener {

    override fun onCentreButtonClick() {
        activity.findViewById<View>(R.id.fab).performClick()
    }

    override fun onItemClick(itemIndex: Int, itemName: String) {
        // Items are matched by their displayed name; any other name falls through the when and
        // does nothing.
        when (itemName) {
            "Riders-Section" -> activity.findViewById<View>(R.id.faball).performClick()
            "Instructions" -> AlertDialog.Builder(activity)
                .setTitle(itemName)
                .setMessage(R.string.instructions)
                .setPositiveButton(android.R.string.ok, null)
                .show()
        }
    }

    /**
     * Reselecting the current item runs the same action again instead of being ignored.
     */
    override fun onItemReselected(itemIndex: Int, itemName: String) {
        onItemClick(itemIndex, itemName)
    }
}
