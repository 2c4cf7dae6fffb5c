/*
 * String key/value pair; LoginActivity builds the login request's fields from these.
 */
package jp.co.zendevan.forest

@Suppress("unused")
data class Items(val key:String, val value:String):java.io.Serializable
