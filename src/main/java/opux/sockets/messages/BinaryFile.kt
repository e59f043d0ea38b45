package opux.sockets.messages

import java.nio.ByteBuffer

/**
 * Used to Wrap Binary Data.
 */
class BinaryFile: Payload {
    val data: ByteBuffer

    constructor(data: ByteArray){

        // wrap shares the array, so later writes to it change this buffer's contents.
        this.data = ByteBuffer.wrap(data)
    }
}
