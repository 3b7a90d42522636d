/*
 * Loads categories, returning null instead of throwing when the call fails.
 */
package com.gardevio.imonit.data

import com.gardevio.imonit.data.remote.CategoryDto

suspend fun ServerFacade.fetchCategories(): List<CategoryDto>? =
    runCatching { remote.categories() }.getOrNull()
