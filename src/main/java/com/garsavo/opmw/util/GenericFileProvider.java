/*
 * Subclasses FileProvider unchanged, giving a separate provider class name to register.
 */
package com.garsavo.opmw.util;

import androidx.core.content.FileProvider;

public final class GenericFileProvider extends FileProvider {


}
