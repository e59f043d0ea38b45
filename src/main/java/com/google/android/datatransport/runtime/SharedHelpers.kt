/*
 * Static helpers that Java callers reach as SharedHelpers.name(...) because of @JvmStatic. They
 * cover protobuf size sums and field descriptors, log and server-URL strings, null-checked length
 * and iterator access, applying a function to one element of a text or unsigned array, and batches
 * of ContentValues puts or SQL statements. No state is kept between calls, so they can be called
 * in any order.
 */
package com.google.android.datatransport.runtime

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase

import com.google.crypto.tink.shaded.protobuf.CodedOutputStream
import com.google.firebase.encoders.FieldDescriptor
import com.google.firebase.encoders.proto.AtProtobuf
import com.garsavo.opmw.ApplicationState
import com.garsavo.opmw.connection.Request
import com.garsavo.opmw.util.Converter
import com.garsavo.opmw.util.Logger
import com.garsavo.opmw.util.PrefsUtils

import kotlin.jvm.internal.Intrinsics

/**
 * Shared helper routines called from across the app.
 */
object SharedHelpers {
    /**
     * Joins prefix and suffix into one message and logs it under the given tag.
     */
    @JvmStatic
    fun logJoined(prefix: String, suffix: String, tag: String) {
        Logger.log(tag, StringBuilder(prefix).append(suffix).toString())
    }

    @JvmStatic
    fun uInt32SizeSum(a: Int, b: Int, c: Int, d: Int): Int {
        // computeUInt32SizeNoTag gives the varint byte count of a. For example, a = 300 takes 2
        // bytes, so with b = 1, c = 2 and d = 3 the result is 8. The sum is not checked for
        // overflow.
        return CodedOutputStream.computeUInt32SizeNoTag(a) + b + c + d
    }

    @JvmStatic
    fun addLength(acc: Int, value: String?): Int {
        // A null value turns into the text "null" through toString(), so it adds 4 to acc.
        return value.toString().length + acc
    }

    @JvmStatic
    fun checkedLength(sequence: CharSequence?, sequenceName: String, predicate: Function1<*, *>?, predicateName: String): Int {
        // Each check throws when its argument is null, naming it by the string after it; the
        // predicate is never called.
        Intrinsics.checkNotNullParameter(sequence, sequenceName)
        Intrinsics.checkNotNullParameter(predicate, predicateName)
        // The checks above have already thrown on null, so the !! here cannot fail.
        return sequence!!.length
    }

    @JvmStatic
    fun addUInt(uint: UInt, acc: Int): Int {
        // toInt() keeps the bits as they are, so 4294967295u adds -1.
        return uint.toInt() + acc
    }

    @JvmStatic
    fun addRangeEnd(range: IntRange, acc: Int): Int {
        // An empty range still counts its end: for 5..3 the result is acc + 3.
        return range.endInclusive + acc
    }

    @JvmStatic
    fun withProtobufTag(tag: Int, builder: FieldDescriptor.Builder): FieldDescriptor {
        // The protobuf tag is set as a property on the caller's builder before the descriptor is
        // built.
        return builder.withProperty(AtProtobuf.builder().tag(tag).build()).build()
    }

    @JvmStatic
    fun applyToCharAt(text: CharSequence, index: Int, function: Function1<Char, Any?>): Any? {
        // An index outside the text throws before function runs.
        return function(text[index])
    }

    @JvmStatic
    fun applyToUByteAt(array: UByteArray, index: Int, function: Function1<UByte, Any?>): Any? {
        return function(array[index])
    }

    @JvmStatic
    fun applyToUIntAt(array: UIntArray, index: Int, function: Function1<UInt, Any?>): Any? {
        return function(array[index])
    }

    @JvmStatic
    fun applyToULongAt(array: ULongArray, index: Int, function: Function1<ULong, Any?>): Any? {
        return function(array[index])
    }

    @JvmStatic
    fun applyToUShortAt(array: UShortArray, index: Int, function: Function1<UShort, Any?>): Any? {
        return function(array[index])
    }

    @JvmStatic
    fun concat(cap: Int, a: String, b: String, c: String): String {
        // cap only sets the starting capacity; longer strings make the builder grow.
        return StringBuilder(cap)
            .append(a)
            .append(b)
            .append(c)
            .toString()
    }

    @JvmStatic
    fun serverUrl(context: ApplicationState, converter: Converter, builder: StringBuilder, part: String): String {
        // The builder is changed in place, so anything the caller already put in it stays in front
        // of the server address. The protocol prefix of the stored server is removed first.
        builder.append(converter.removeProtocol(PrefsUtils.getServer(context)))
        builder.append(part)
        return builder.toString()
    }

    @JvmStatic
    fun appendUserKeyAndWifi(context: ApplicationState, builder: StringBuilder, owner: ApplicationState): String {
        // The user key comes from context and the Wi-Fi text from owner, which may be different
        // objects.
        builder.append(context.getUK())
        builder.append(Request.getWifiString(owner))
        return builder.toString()
    }

    @JvmStatic
    fun appendWithSeparator(value: Any?, prefix: String, sep: Char): String {
        // For example, value 5, prefix "id=" and sep ',' give "id=5,". A null value is written as
        // "null".
        return StringBuilder(prefix).append(value).append(sep).toString()
    }

    @JvmStatic
    fun putNewList(map: LinkedHashMap<Any?, Any?>, key: Any?): ArrayList<Any?> {
        val list = arrayListOf<Any?>()
        // put replaces any list already stored under key. The fresh list is returned so the caller
        // can fill it.
        map.put(key, list)
        return list
    }

    @JvmStatic
    fun putNewList(map: MutableMap<Any?, Any?>, key: Any?): ArrayList<Any?> {
        val list = arrayListOf<Any?>()
        map.put(key, list)
        return list
    }

    @JvmStatic
    fun checkedIterator(collection: Iterable<*>?, collectionName: String, callback: Function1<*, *>?, callbackName: String): Iterator<*> {
        Intrinsics.checkNotNullParameter(collection, collectionName)
        Intrinsics.checkNotNullParameter(callback, callbackName)
        return collection!!.iterator()
    }

    @JvmStatic
    fun checkedIterator(sequence: Sequence<*>?, sequenceName: String, predicate: Function1<*, *>?, predicateName: String): Iterator<*> {
        Intrinsics.checkNotNullParameter(sequence, sequenceName)
        Intrinsics.checkNotNullParameter(predicate, predicateName)
        return sequence!!.iterator()
    }

    @JvmStatic
    @Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNREACHABLE_CODE")
    fun notImplemented(): RuntimeException {
        // noImpl() ends by throwing, so callers get that exception rather than the value below.
        kotlinx.coroutines.flow.noImpl()
        return KotlinNothingValueException()
    }

    @JvmStatic
    fun rangeIterator(start: Int, endInclusive: Int): IntIterator {
        // When start is greater than endInclusive, the iterator is empty.
        return IntRange(start, endInclusive).iterator()
    }

    @JvmStatic
    fun putInts(first: Int, values: ContentValues, firstKey: String, second: Int, secondKey: String) {
        // If both keys are equal, second overwrites first.
        values.put(firstKey, first)
        values.put(secondKey, second)
    }

    @JvmStatic
    fun putIntAndString(value: Int, values: ContentValues, valueKey: String, nameKey: String, name: String) {
        values.put(valueKey, value)
        values.put(nameKey, name)
    }

    @JvmStatic
    fun putStringAndInt(values: ContentValues, nameKey: String, name: String, value: Int, valueKey: String) {
        values.put(nameKey, name)
        values.put(valueKey, value)
    }

    @JvmStatic
    fun execSQL(db: SQLiteDatabase, sql1: String, sql2: String, sql3: String, sql4: String) {
        // The statements run one after another with no transaction here; if one throws, the later
        // ones do not run.
        db.execSQL(sql1)
        db.execSQL(sql2)
        db.execSQL(sql3)
        db.execSQL(sql4)
    }

    @JvmStatic
    fun throwClassCast(value: Any?) {
        // The exception is thrown whatever value is passed, and it carries no message.
        throw ClassCastException()
    }
}
