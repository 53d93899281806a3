@file:JvmName("SettingDetailFragmentKt")

package com.example.breton.publicationxmlparser.settings

/**
 * Key under which the [SettingModel] is passed to the setting detail screens.
 */
const val ARG_SETTING_MODEL = "item_id"
