package ru.calmedor.recorder

// Default content type for list items: none.
object RecorderNoContentType : (Any?) -> Any? {
    /**
     * Returning null puts every item under one shared content type.
     */
    override fun invoke(item: Any?): Any? {
        return null
    }
}
