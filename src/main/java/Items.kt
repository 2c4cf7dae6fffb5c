/**
 * Immutable pair of two strings that can be written with Java serialization.
 */
@Suppress("unused")
data class Items(val key:String, val value:String):java.io.Serializable
