/*
 * Stand-in for the engine's plug-in base class: the host activity, the lifecycle hooks the host
 * calls, and emitSignal, which refuses what getPluginSignals() does not declare, as the engine does.
 */
package org.godotengine.godot.plugin

import android.app.Activity
import android.view.View
import org.godotengine.godot.Godot

abstract class GodotPlugin(private val godot: Godot) {
    val activity: Activity? get() = godot.activity

    abstract fun getPluginName(): String
    open fun getPluginSignals(): Set<SignalInfo> = emptySet()
    open fun onMainCreate(activity: Activity?): View? = null
    open fun onMainPause() {}
    open fun onMainResume() {}
    open fun onMainDestroy() {}
    open fun shouldBeOnTop(): Boolean = true

    protected fun emitSignal(name: String, vararg args: Any?) {
        val info = getPluginSignals().firstOrNull { it.name == name }
            ?: throw IllegalArgumentException("Signal $name is not registered for ${getPluginName()}")
        require(info.paramTypes.size == args.size && info.paramTypes.indices.all { info.paramTypes[it].isInstance(args[it]) }) {
            "Invalid arguments for signal $name"
        }
        godot.signalListener?.invoke(this, name, args)
    }
}
