/*
 * Compile-time constants for the daily mint cap and the points per self task.
 */
package com.gardevio.imonit.data

object EconomyDefaults {
    const val DAILY_MINT_CAP = 60
    const val SELF_TASK_POINTS = 10
}
