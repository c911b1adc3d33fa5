/*
 * Extends the androidx FileProvider and adds no members, so it inherits all of its behaviour
 * unchanged.
 */
package com.seldeto.imagepicker;

import androidx.core.content.FileProvider;

public class CustomFileProvider extends FileProvider {
}
