/*
 * Preference shortcuts that run a block on an editor, then apply the result.
 */
package com.example.breton.publicationxmlparser.util

import android.content.SharedPreferences

inline fun SharedPreferences.edit(func: SharedPreferences.Editor.() -> Unit) {
    // This calls the member edit(), not this extension, because a member function wins over an
    // extension with the same name, so there is no recursion.
    val editor = edit()
    func(editor)
    // apply() writes in the background and reports no error.
    editor.apply()
}

infix fun SharedPreferences.Editor.set(pair: Pair<String,String>): SharedPreferences.Editor {
    // Returns the editor so that set calls can be chained.
    return this.putString(pair.first, pair.second)!!
}
