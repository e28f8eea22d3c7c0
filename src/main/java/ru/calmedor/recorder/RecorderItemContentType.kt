package ru.calmedor.recorder

class RecorderItemContentType(
    private val contentType: (@ParameterName(
        name = "item"
    ) Any?) -> Any?,
    private val items: List<Any?>
) : (@ParameterName(
    name = "index"
) Int) -> Any? {
    /**
     * Maps a list index to its item's content type. The index must be valid.
     */
    override fun invoke(p1: Int): Any? {
        return this.contentType.invoke(items[p1])
    }
}
