/*
 * Wraps one session: a frame layer, a bdk string and an optional secure connection, with its age
 * measured from construction. The send methods dereference the connection with !!, so they need
 * one to be set first.
 */
package com.telbelia.jmeter.wnsp

import com.telbelia.apac.wnsp.protocol.FrameLayer
import com.telbelia.apac.wnsp.protocol.Message
import com.telbelia.apac.wnsp.protocol.MessageType
import com.telbelia.apac.wnsp.protocol.SecureConnection

class WNSPContext(val layer: FrameLayer,
                  val bdk : String
) {
    val created = System.currentTimeMillis()
    var connection: SecureConnection? = null

    val age: Long
        get() = System.currentTimeMillis() - created

    /**
     * Sends an empty DISCONNECT message, then closes; does nothing when no connection is set.
     */
    fun disconnect() {
        connection?.send("".toByteArray(), MessageType.DISCONNECT)
        connection?.close()
    }

    /**
     * Throws NullPointerException when connection is null; asks recv for a RESPONSE-type reply.
     */
    fun sendReceive(wnspReq: Message) : ByteArray {
        connection!!.send(wnspReq.data, wnspReq.type)
        return connection!!.recv(MessageType.RESPONSE)
    }

    /**
     * Same as above, but the caller chooses which message type recv expects.
     */
    fun sendReceive(wnspReq: Message, responseType: MessageType) : ByteArray {
        connection!!.send(wnspReq.data, wnspReq.type)
        return connection!!.recv(responseType)
    }

    fun send(wnspReq: Message) {
        connection!!.send(wnspReq.data, wnspReq.type)
        println("Send messange type: ${wnspReq.type}")
    }

    override fun toString(): String {
        return "WNSPContext(connection=${connection},age=$age)"
    }
}
