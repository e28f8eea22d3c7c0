package ru.calmedor.recorder

// Default content type for list items: none.
object RecorderNoContentType : (@ParameterName(
    name = "item"
) Any?) -> Any? {
    /**
     * Returning null puts every item under one shared content type.
     */
    override fun invoke(p1: Any?): Any? {
        return null
    }
}
