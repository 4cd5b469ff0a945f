/*
 * Subclasses the AndroidX FileProvider without overrides, giving this package its own provider
 * class.
 */
package com.f

class FileProvider : androidx.core.content.FileProvider()
