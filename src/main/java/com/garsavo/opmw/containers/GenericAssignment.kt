package com.garsavo.opmw.containers

/**
 * Accessors shared by the assignment kinds. assignmentType holds the kind as a string.
 */
interface GenericAssignment {

    var id: Int

    var name: String?

    var description: String?

    var image: String?

    var image_size: Int

    var assignmentType: String?

}
