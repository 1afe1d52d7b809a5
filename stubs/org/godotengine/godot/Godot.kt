/*
 * Stand-in for the Godot engine (not rebuilt here): holds the host activity, and hands each signal
 * that a plug-in emits to the listener that the host sets.
 */
package org.godotengine.godot

import android.app.Activity
import org.godotengine.godot.plugin.GodotPlugin

class Godot(val activity: Activity?) {
    var signalListener: ((GodotPlugin, String, Array<out Any?>) -> Unit)? = null
}
