package at.ixdavan.iderblogexercises.exercises

/**
 * Splits the string into display parts: each grapheme found becomes one part, every other
 * character its own part. Only the first occurrence of a grapheme is grouped. Empty string gives
 * an empty list.
 */
fun String.getWordParts(grapheme : List<String>): MutableList<String> {
    val parts : MutableList<String> = emptyList<String>().toMutableList()
    val indexed : MutableMap<Int, String> = mutableMapOf()

    grapheme.forEach {
        if (this.contains(it)) {
            // When two graphemes start at the same index, the later one in the list wins.
            indexed[this.indexOf(it, 0)] = it
        }
    }

    val sortedIndexed = indexed.toSortedMap().toMutableMap()
    val removeIndex : MutableList<Int> = mutableListOf()
    // Drops any grapheme starting inside an earlier-starting one. Example: "schule" with ["sch",
    // "ch"] keeps only 0→"sch", giving ["sch", "u", "l", "e"].
    for (index in sortedIndexed) {
        val intersect : MutableMap<Int, String> = mutableMapOf()
        for (inter in sortedIndexed) {
            if (inter.key < index.key && (inter.key + inter.value.length - 1) >= index.key) {
                intersect[inter.key] = inter.value
            }
        }
        if (intersect.size > 0) {
            removeIndex.add(index.key)
        }
    }

    for (index in removeIndex.size downTo 1) {
        sortedIndexed.remove(removeIndex[index - 1])
    }

    var skip = 0
    var graphemeUsed = ""
    this.withIndex().forEach {
        val currentChar = it.value.toString()
        val currentIndex = it.index
        val currentGrapheme : MutableMap<Int, String> = mutableMapOf()
        for (sorted in sortedIndexed) {
            if (sorted.key == currentIndex) {
                currentGrapheme[sorted.key] = sorted.value
            }
        }

        if (currentGrapheme.size > 0) {
            graphemeUsed = currentGrapheme[currentIndex].toString()
            skip = currentIndex
            parts.add(graphemeUsed)
        } else {
            // Past the end of the current grapheme's span, single characters are emitted again.
            if (graphemeUsed.isNotEmpty() && currentIndex > (graphemeUsed.length + skip - 1)) {
                graphemeUsed = ""
                skip = 0
            }

            if (graphemeUsed.isEmpty()) {
                parts.add(currentChar)
            }
        }
    }

    return parts
}
