package com.garsavo.opmw.db

import com.garsavo.opmw.containers.Comment

/**
 * The `activity_comment` table's entity is the Comment container itself; ActivityDao_Impl reads
 * and writes its rows through it.
 */
typealias ActivityCommentEntity = Comment
