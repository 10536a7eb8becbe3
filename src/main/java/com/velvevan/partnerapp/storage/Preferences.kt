/*
 * Stores a first-run flag and an install index in the app-private "PartnerApp" shared preferences.
 * Every getter and setter reopens that file by name, and setters save with apply.
 */
package com.velvevan.partnerapp.storage

import android.content.Context

/**
 * Archivo de preferencias.
 *  */

class Preferences(private val context: Context) {

    companion object {
        const val SHARED_PREF_KEY = "PartnerApp"
        const val PREF_FIRST_RUN_KEY = "FirstOrNotFirst"
        const val PREF_INSTALL_INDEX = "InstallIndex"
    }

    fun isFirstRun(): Boolean {
        // Defaults to true until setFirstRun writes a value, so a fresh install counts as a first
        // run.
        return context.getSharedPreferences(SHARED_PREF_KEY, Context.MODE_PRIVATE)
            .getBoolean(PREF_FIRST_RUN_KEY, true)
    }

    fun setFirstRun(value: Boolean) {
        context.getSharedPreferences(SHARED_PREF_KEY, Context.MODE_PRIVATE)
            .edit().putBoolean(PREF_FIRST_RUN_KEY, value).apply()
    }
    /**Devuelve el indice de instalado guardado*/
    fun getInstallIndex(): Int? {
        val sharedPreferences = context.getSharedPreferences(SHARED_PREF_KEY, Context.MODE_PRIVATE)
        val value = sharedPreferences.getInt(PREF_INSTALL_INDEX, -1)
        // -1 marks "no index": setInstallIndex(null) stores -1, which reads back here as null.
        return if (value == -1) null else value // Retornar null si no existe
    }

    fun setInstallIndex(value: Int?) {
        context.getSharedPreferences(SHARED_PREF_KEY, Context.MODE_PRIVATE)
            .edit().putInt(PREF_INSTALL_INDEX, value ?: -1).apply() // Guardar -1 si value es null
    }
}
