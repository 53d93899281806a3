/*
 * Stream and file helpers, plus a manifest decryptor that reads a whole stream and decrypts it
 * with AES in CBC mode using PKCS5 padding. It builds the IV and key from the two hyphen-separated
 * constants through Util.deScrambleHexString and then Util.convertHexStringToBytes.
 */
package com.example.breton.publicationxmlparser.util

import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

fun InputStream.toFile(file: File) {
    // Both streams are closed when the copy ends, even if it throws; an existing file is
    // overwritten.
    use { input ->
        FileOutputStream(file).use { output ->
            input.copyTo(output)
        }
    }
}

fun InputStream.string(): String {
    // Reads the whole stream into memory as UTF-8 and closes it.
    return bufferedReader().use(BufferedReader::readText)
}

/**
 * Returns the text after the last dot in the file's name. A name with no dot comes back whole.
 */
fun File.ext(): String {
    // Example: "a.tar.gz" gives "gz", while "name." gives an empty string.
    return this.name.split(".").last()
}


val toBeDecodedIv = "36-31-33-32-31-34-33-32-31-34-33-32-31-34-33-32-34-38"
val toBeDecodedKey = "34-30-39-39-38-37-36-35-34-33-32-31-30-30-31-32-33-34-35-36-37-38-39-39-38-37-36-35-34-33-32-31-38-37"

fun InputStream.decyptManifest(): String {
    // The whole stream is loaded into memory before decrypting, and the stream is not closed here.
    var aContent = readBytes()

    var buff = Util.deScrambleHexString(toBeDecodedIv)
    val ivTemp = Util.convertHexStringToBytes(buff)

    buff = Util.deScrambleHexString(toBeDecodedKey)
    val keyTemp = Util.convertHexStringToBytes(buff)

    val decoded: ByteArray
    // Any failure, such as a wrong key length or bad padding, prints the stack trace and yields
    // empty bytes, so the caller gets an empty string instead of an exception.
    decoded = try{
        val secretKey = SecretKeySpec(keyTemp, "AES")
        val ivSpec = IvParameterSpec(ivTemp)

        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec)

        cipher.doFinal(aContent)
    } catch (e: Exception) {
        e.printStackTrace()
        byteArrayOf()
    }

    return String(decoded)
}
