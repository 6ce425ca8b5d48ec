/*
 * Callback handing back one value, possibly null; a lambda can implement it.
 */
package com.dreamlin.base.call

fun interface DCall<T> {
    fun back(value: T?)
}
