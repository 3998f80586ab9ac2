/*
 * Orders files by last-modified time, oldest first; missing files sort first.
 */
package id.landefen.free

import java.io.File

class FileLastModifiedComparator<T> : Comparator<File> {
    override fun compare(a: File, b: File): Int {
        return compareValues(a.lastModified(), b.lastModified())
    }
}
