package com.gardevio.imonit.ui.market

// Items without an explicit content type get none
object ItemsDefaultContentTypeLambda : (Any?) -> Any? {
    /**
     * Every item, whatever its value, yields the same null content type.
     */
    override fun invoke(item: Any?): Any? = null
}
