/*
 * Wraps a nullable, replaceable list of Test objects as a Payload.
 */
package com.garsavo.opmw.ui

import com.garsavo.opmw.containers.Test
import java.util.ArrayList
import opux.sockets.messages.Payload

class TestListPayloadOne(tests: ArrayList<Test>?) : Payload {
    var data: ArrayList<Test>? = tests
}
