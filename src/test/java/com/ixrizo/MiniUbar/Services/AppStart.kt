/*
 * launch and describe are top-level so that the other tests reuse them. launch builds the launcher
 * activity and lets the main looper run. While that activity is finishing, it builds the activity
 * it started next, until one stays. describe then collects the text a user would see on it.
 */
package com.ixrizo.MiniUbar.Services

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The app's start under Robolectric, its host here: the launcher activity is resolved from the
 * manifest's MAIN/LAUNCHER entry and started as a device's launcher would, each activity that it
 * hands on to is followed, and the first screen that stays is printed. It is the README's start
 * command, not one of the tests that `mvn test` runs.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        println(describe(launch()))
    }
}

@Suppress("UNCHECKED_CAST")
fun launch(): Activity {
    val app = RuntimeEnvironment.getApplication()
    var intent: Intent? = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setPackage(app.packageName).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    // The !! fails when the manifest declares no MAIN/LAUNCHER activity in this package.
    intent!!.component = app.packageManager.resolveActivity(intent, 0)!!.activityInfo.let {
        android.content.ComponentName(it.packageName, it.name)
    }
    var activity: Activity
    do {
        val started = intent!!
        activity = Robolectric.buildActivity(Class.forName(started.component!!.className) as Class<Activity>, started)
            .setup().get()
        // Idling runs work posted to the main looper, such as task listeners and map callbacks,
        // before isFinishing is read.
        shadowOf(Looper.getMainLooper()).idle()
        // When a user is signed in, for example, LoginActivity finishes in onCreate after starting
        // MainActivity, so the loop builds MainActivity. That one does not finish, so the intent
        // becomes null and MainActivity is returned.
        intent = if (activity.isFinishing) shadowOf(activity).nextStartedActivity else null
    } while (intent != null)
    return activity
}

fun describe(activity: Activity): String {
    val texts = ArrayList<String>()
    fun walk(view: View) {
        if (!view.isShown) return
        // An empty field shows its hint instead, and blank text is skipped; a view that is not
        // shown is skipped together with all its children.
        if (view is TextView) (view.text.ifEmpty { view.hint ?: "" }).toString().let { if (it.isNotBlank()) texts.add(it) }
        if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
    }
    walk(activity.window.decorView)
    return "Screen: ${activity.javaClass.name}\n" + texts.joinToString("\n") { "  $it" }
}
