// A stand-in for Google Play services' Task and Tasks, part of the Firebase Messaging stand-in:
// only a task that has finished with its result, as that stand-in hands out.
package com.google.android.gms.tasks

class Task<T> internal constructor(internal val result: T)

object Tasks {
    @JvmStatic
    fun <T> await(task: Task<T>): T = task.result
}
