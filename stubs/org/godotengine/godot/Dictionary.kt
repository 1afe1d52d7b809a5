/* Stand-in for the engine's Dictionary: a plain map passed to GDScript. */
package org.godotengine.godot

class Dictionary : HashMap<String, Any?>()
