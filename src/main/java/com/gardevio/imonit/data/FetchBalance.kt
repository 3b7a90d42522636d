/*
 * Returns the current user's balance as reported by the server.
 */
package com.gardevio.imonit.data

suspend fun ServerFacade.fetchBalance(): Int = remote.balance(me)
