/*
 * Presents a byte array as a ByteSource whose length is the size argument; toString decodes only
 * the first size bytes as UTF-8.
 */
package app.core

class ByteArrayContent(
    val bytes: ByteArray,
    val size: Int = bytes.size)
    : ByteSource {

    override operator fun get(index: Int): Byte = bytes[index]

    override fun byteAt(index: Int): Byte = bytes[index]

    override fun size() = size

    override fun range(): IntRange {
        return 0 until size()
    }

    override fun toString(): String {
        return bytes.decodeToString(0, size)
    }
}
