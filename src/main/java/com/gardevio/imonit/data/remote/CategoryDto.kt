package com.gardevio.imonit.data.remote

import kotlinx.serialization.Serializable

/** Category row. */
@Serializable
data class CategoryDto(
    val id: String,
    val name: String,
)
