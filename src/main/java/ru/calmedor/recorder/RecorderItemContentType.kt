/*
 * Turns a per-item content-type function into an index lookup over items.
 */
package ru.calmedor.recorder

class RecorderItemContentType(
    private val contentType: (item: Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
