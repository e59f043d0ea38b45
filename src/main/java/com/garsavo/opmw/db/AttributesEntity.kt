package com.garsavo.opmw.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Row of the `attributes` table, which CellCastDatabase_Impl creates. No DAO reads or writes it.
 */
@Entity(tableName = "attributes")
data class AttributesEntity(@PrimaryKey var id: Int = 0)
