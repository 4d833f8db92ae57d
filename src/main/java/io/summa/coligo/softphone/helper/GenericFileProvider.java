/*
 * Shares app files through FileProvider under the fixed AUTHORITY string.
 */
package io.summa.coligo.softphone.helper;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {

    public final static String AUTHORITY = "io.summa.coligo.softphone.provider";
}
