package com.daltaren.nvr.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/** Preferences DataStore de la app (servidor, credenciales y cookie). */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "nvr")
