/*
 * Wraps the SharedPreferences that LifecycleObserver.initialize assigns; get and put throw until
 * that assignment happens.
 */
package com.kakao.ad.core

import android.content.SharedPreferences

internal object Preferences {

    lateinit var preferences: SharedPreferences

    fun get(key: String, defaultValue: String?): String? = preferences.getString(key, defaultValue)

    // A null value removes the key.
    fun put(key: String, value: String?) = preferences.edit().putString(key, value).apply()
}
