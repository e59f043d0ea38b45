/*
 * Defines an event class constructed from a FileInfo message object; the class has no body.
 */
package com.garsavo.opmw.connection

import opux.sockets.messages.FileInfo

class FileReceivedEvent constructor(fileInfo: FileInfo)
