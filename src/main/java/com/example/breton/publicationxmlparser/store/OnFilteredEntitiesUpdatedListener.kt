/*
 * Callback that DatePickerView uses to deliver filtered entities and their container.
 */
package com.example.breton.publicationxmlparser.store

import com.example.breton.publicationxmlparser.store.publist.MiradoEntity

interface OnFilteredEntitiesUpdatedListener {
    fun onEntitiesUpdated(entities: ArrayList<MiradoEntity>, container: MiradoEntity?)
}
