/*
 * Persists the settings for an update prompt in a private SharedPreferences file: whether to show
 * the dialog, whether it is compulsory, a URL, message, title, logo and version. Each property is
 * delegated to a ReadWriteProperty from one of three factory functions. Reading a property reads
 * the stored value, and assigning one writes it through an edit block. Inside each delegate, a
 * reified type check picks the matching getter or putter, and any other type throws
 * IllegalArgumentException on get or set.
 */
package com.pellezo.update.drainage

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class UpdateSpUtil(context: Context) {

    companion object {
        const val SHOW_UPDATE_DIALOG = "show_update_dialog"
        const val SHOW_UPDATE_DIALOG_COMPULSORY = "show_update_dialog_compulsory"
        const val URL = "url"
        const val MESSAGE = "message"
        const val TITLE = "title"
        const val LOGO = "logo"
        const val VERSION = "version"
    }

    /**
     * The file name is the app's package name plus ".update.drainage", so these values stay apart
     * from the app's other preferences.
     */
    private val preferences =
        context.getSharedPreferences(context.packageName + ".update.drainage", Context.MODE_PRIVATE)

    var showUpdateDialog by boolean(preferences, SHOW_UPDATE_DIALOG, false)
    var showUpdateDialogCompulsory by boolean(preferences, SHOW_UPDATE_DIALOG_COMPULSORY, false)
    var url by string(preferences, URL, "")
    var message by string(preferences, MESSAGE, "")
    var title by string(preferences, TITLE, "")
    var logo by string(preferences, LOGO, "")
    /**
     * Until a version is stored, reads return -1.
     */
    var version by int(preferences, VERSION, -1)


    /**
     * T is inferred from defaultValue. Passing false makes T Boolean, so the Boolean branch is the
     * one taken.
     */
    private inline fun <reified T> boolean(prefs: SharedPreferences, key: String, defaultValue: T): ReadWriteProperty<Any, T> =
        object : ReadWriteProperty<Any, T> {
            // The suppressions silence the unchecked casts of the read values back to T.
            @Suppress("UNCHECKED_CAST", "IMPLICIT_CAST_TO_ANY")
            override fun getValue(thisRef: Any, property: KProperty<*>) = when (T::class) {
                Boolean::class -> prefs.getBoolean(key, defaultValue as Boolean) as T
                else -> throw IllegalArgumentException("Unsupported type")
            }

            // androidx's edit applies by default: the new value is visible in memory at once and
            // written to disk later.
            override fun setValue(thisRef: Any, property: KProperty<*>, value: T) = prefs.edit {
                when (T::class) {
                    Boolean::class -> putBoolean(key, value as Boolean)
                    else -> throw IllegalArgumentException("Unsupported type")
                }
            }
        }

    /**
     * Only works when T is String. Any other default type compiles but throws on first access.
     */
    private inline fun <reified T> string(prefs: SharedPreferences, key: String, defaultValue: T): ReadWriteProperty<Any, T> =
        object : ReadWriteProperty<Any, T> {
            @Suppress("UNCHECKED_CAST", "IMPLICIT_CAST_TO_ANY")
            override fun getValue(thisRef: Any, property: KProperty<*>) = when (T::class) {
                // Returns the stored string, or defaultValue ("" for every property here) when the
                // key is absent.
                String::class -> prefs.getString(key, defaultValue as String) as T
                else -> throw IllegalArgumentException("Unsupported type")
            }

            override fun setValue(thisRef: Any, property: KProperty<*>, value: T) = prefs.edit {
                when (T::class) {
                    String::class -> putString(key, value as String)
                    else -> throw IllegalArgumentException("Unsupported type")
                }
            }
        }

    /**
     * Only works when T is Int. Any other type throws when the property is read or written.
     */
    private inline fun <reified T> int(prefs: SharedPreferences, key: String, defaultValue: T): ReadWriteProperty<Any, T> =
        object : ReadWriteProperty<Any, T> {
            @Suppress("UNCHECKED_CAST", "IMPLICIT_CAST_TO_ANY")
            override fun getValue(thisRef: Any, property: KProperty<*>) = when (T::class) {
                Int::class -> prefs.getInt(key, defaultValue as Int) as T
                else -> throw IllegalArgumentException("Unsupported type")
            }

            // Each assignment opens its own edit, so writes to several properties are not grouped
            // into one transaction.
            override fun setValue(thisRef: Any, property: KProperty<*>, value: T) = prefs.edit {
                when (T::class) {
                    Int::class -> putInt(key, value as Int)
                    else -> throw IllegalArgumentException("Unsupported type")
                }
            }
        }
}
