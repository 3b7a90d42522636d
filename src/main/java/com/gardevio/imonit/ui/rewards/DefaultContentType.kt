package com.gardevio.imonit.ui.rewards

// Content type used when the list gives none: always null.
internal object DefaultContentType : Function1<Any?, Nothing?> {
    /**
     * Ignores its argument, so every item shares one null content type.
     */
    override fun invoke(it: Any?): Nothing? = null
}
