/*
 * Empty marker interface that declares no methods for implementers to provide.
 */
package com.garsavo.opmw.containers;

public interface CustomFields {

}
