/*
 * Implements the RC4 stream cipher. initState runs key scheduling over a 256-byte state. xorBytes
 * and xorFromSource generate the keystream and XOR it into an output buffer at an offset. XOR with
 * the same keystream undoes itself, so decrypt simply calls encrypt, and the text variants add
 * Base64 around the bytes.
 */
package app.core

object Rc4Cipher {
    val instance: Rc4Cipher get() = this
    
    fun encrypt(key: String, plaintext: ByteArray): ByteArray =
        ByteArray(plaintext.size).also { dst ->
            if (!xorBytes(key, plaintext, dst, outputOff = 0)) return byteArrayOf()
        }

    fun encryptToText(key: String, data: ByteArray): String {
        val encryptedData = encrypt(key, data)
        return CryptoUtils.encodeBase64(encryptedData)
    }


    // Initialize RC4 state with proper key scheduling algorithm (KSA)
    private fun initState(key: String): ByteArray {
        val st = ByteArray(256)
        val t = ByteArray(256)
        for (i in 0 until 256) {
            st[i] = i.toByte()
            // Key characters repeat cyclically, and each character code is cut to one byte; with a
            // 3-char key, t[3] is key[0].
            t[i] = key[i % key.length].code.toByte()
        }
        var i=0; var j = 0
        while (i < 256) {
            // The state bytes are signed, and masking keeps j in 0..255; for example, j=10,
            // st[i]=-1, t[i]=2 gives 11.
            j = (j + st[i] + t[i]) and 0xFF
            val tmp = st[j]; st[j] = st[i]; st[i] = tmp
            i++
        }
        return st
    }

    fun xorFromSource(key: String, plaintext: ByteSource, output: ByteArray, outputOff: Int): Boolean {
        // Returns false without writing to output.
        if ( key.isEmpty() || plaintext.isEmpty() ) return false
        val st = initState(key)
        var i_ = 0
        var j_ = 0
        // Each byte goes to output[outputOff + offset], so output must hold outputOff plus the
        // last index of range, plus one.
        for (offset in plaintext.range() ) {
            i_ = (i_ + 1) and 0xFF
            j_ = (j_ + st[i_]) and 0xFF
            val tmpj = st[j_]; st[j_] = st[i_]; st[i_] = tmpj
            // Keystream byte: st is indexed by the masked sum of the two swapped entries.
            val k = st[(st[i_] + st[j_]) and 0xFF]
            output[outputOff+offset] = (k.toInt() xor plaintext.byteAt(offset).toInt()).toByte()
        }
        return true
    }

    fun xorBytes(key: String, plaintext: ByteArray, output: ByteArray, outputOff: Int): Boolean {
        if ( key.isEmpty() || plaintext.isEmpty() ) return false
        val st = initState(key)
        var i_ = 0
        var j_ = 0
        plaintext.indices.forEach { offset ->
            i_ = (i_ + 1) and 0xFF
            j_ = (j_ + st[i_]) and 0xFF
            val tmpj = st[j_]; st[j_] = st[i_]; st[i_] = tmpj
            val k = st[(st[i_] + st[j_]) and 0xFF]
            output[outputOff+offset] = (k.toInt() xor plaintext[offset].toInt()).toByte()
        }
        return true
    }

    fun decrypt(key: String, cipherText: ByteArray): ByteArray {
        return encrypt(key, cipherText)
    }

    fun decryptText(key: String, cipherText: String): ByteArray {
        val decoded = CryptoUtils.decodeBase64(cipherText) ?: return byteArrayOf()
        return decrypt(key, decoded)
    }
}
