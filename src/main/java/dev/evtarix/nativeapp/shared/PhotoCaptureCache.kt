/*
 * Keeps captured photos as capture-*.jpg temp files in a captured-photo cache subdirectory.
 * restore, discard and clearExcept only touch files that owned accepts.
 */
package dev.evtarix.nativeapp.shared

import java.io.File

class PhotoCaptureCache(cacheDir: File) {
    private val directory = File(cacheDir, "captured-photo")
    /**
     * Compares canonical parents, so links or ".." are resolved before the check.
     */
    private fun owned(file: File) =
        file.parentFile?.canonicalFile == directory.canonicalFile &&
            file.name.matches(Regex("capture-[a-zA-Z0-9-]+\\.jpg"))

    /**
     * Names containing separators return null.
     */
    fun restore(name: String?): File? = name
        ?.takeIf { it.none { c -> c == '/' || c == '\\' } }
        ?.let { File(directory, it) }
        ?.takeIf(::owned)
        ?.takeIf(File::isFile)

    fun create(): File {
        check(directory.isDirectory || directory.mkdirs())
        return File.createTempFile("capture-", ".jpg", directory)
    }

    fun discard(file: File?) {
        if (file != null && owned(file)) file.delete()
    }

    fun clearExcept(active: File? = null) {
        directory.listFiles().orEmpty()
            .filter(File::isFile)
            .filter(::owned)
            .filter { it != active }
            .forEach(::discard)
    }
}
