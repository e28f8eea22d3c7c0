package ru.calmedor.recorder

class RecorderItemKey(
    private val key: (@ParameterName(
        name = "item"
    ) Any?) -> Any?,
    private val items: List<Any?>
) : (@ParameterName(name = "index") Int) -> Any? {
    /**
     * Maps a list index to its item's key. The index must be within items.
     */
    override fun invoke(p1: Int): Any? {
        return this.key.invoke(items[p1])
    }
}
