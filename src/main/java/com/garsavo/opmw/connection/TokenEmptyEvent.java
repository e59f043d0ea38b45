package com.garsavo.opmw.connection;

/**
 * Has no fields; the event's meaning is carried only by its type.
 */
public final class TokenEmptyEvent
{
    // No fields
}
