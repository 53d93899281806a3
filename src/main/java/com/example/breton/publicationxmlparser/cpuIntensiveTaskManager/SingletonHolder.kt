/*
 * Creates a single instance lazily on the first getInstance call and returns that same instance to
 * every later caller.
 */
package com.example.breton.publicationxmlparser.cpuIntensiveTaskManager

open class SingletonHolder<out T, in A>(creator: (A) -> T) {
    private var creator: ((A) -> T)? = creator
    @Volatile private var instance: T? = null

    fun getInstance(arg: A): T {
        val i = instance
        if (i != null) {
            return i
        }

        // Re-checking under the lock keeps two racing threads from both running the creator.
        return synchronized(this) {
            val i2 = instance
            if (i2 != null) {
                i2
            } else {
                val created = creator!!(arg)
                instance = created
                // Dropped because it is never needed again; later args are ignored.
                creator = null
                created
            }
        }
    }
}
