/*
 * Backs companion objects that hand out a single instance built from the first argument they
 * receive.
 */
package com.example.breton.publicationxmlparser.store.billing

/**
 * Creates a single instance lazily from [creator], with double-checked locking.
 */
open class SingletonHolder<T, in A>(creator: (A) -> T) {
    private var creator: ((A) -> T)? = creator
    @Volatile
    private var instance: T? = null

    fun getInstance(arg: A): T {
        val i = instance
        if (i != null) {
            return i
        }

        return synchronized(this) {
            val i2 = instance
            if (i2 != null) {
                i2
            } else {
                // The creator is dropped after its single use, so arguments passed to later
                // getInstance calls are ignored.
                val created = creator!!(arg)
                instance = created
                creator = null
                created
            }
        }
    }
}
