/* Stand-in for the engine's signal declaration: a name and its argument types. */
package org.godotengine.godot.plugin

class SignalInfo(val name: String, vararg val paramTypes: Class<*>)
