package com.telbelia.apac.wnsp.protocol

import com.telbelia.apac.wnsp.Utils

/**
 * One WNSP frame's content: the message type and its data bytes.
 */
class Message(val type: MessageType, body: ByteArray) {
    val data: ByteArray = body

    override fun toString(): String {
        return "Message(type=$type, data=${String(data, Charsets.ISO_8859_1)})"
    }

    fun toStringAndHex(): String {
        return "$this\n${Utils.hexDump(data)}"
    }
}
