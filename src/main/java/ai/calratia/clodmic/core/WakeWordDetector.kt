package ai.calratia.clodmic.core

import kotlin.math.abs

/**
 * Wake-word matcher.
 *
 * Normalizes STT output, tokenizes it, and looks for configured wake words with
 * exact or near-match edit-distance tolerance. On a match, returns a [Match]
 * containing the remainder (text after the wake word).
 */
class WakeWordDetector(words: List<String>) {
    private var wakeWords: List<String> = normalizeWords(words)

    fun setWakeWords(words: List<String>) {
        wakeWords = normalizeWords(words)
    }

    data class Match(val matched: Boolean, val remainder: String, val wake: String? = null)

    /** Returns a [Match] for the first token that matches a wake word. */
    fun detect(raw: String): Match {
        val text = normalize(raw)
        // An empty or all-punctuation input, or no usable wake words, never matches.
        if (text.isEmpty() || wakeWords.isEmpty()) return Match(false, "")
        val tokens = text.split(' ').filter { it.isNotEmpty() }
        for (i in tokens.indices) {
            val tok = tokens[i]
            // Scanning is left to right, so the earliest matching token wins, and the configured
            // list order breaks ties.
            val hit = wakeWords.firstOrNull { tok == it || near(tok, it) }
            if (hit != null) {
                // Words before the wake word are dropped. For "hey claude open mail", the
                // remainder is "open mail".
                val rest = tokens.drop(i + 1).joinToString(" ").trim()
                return Match(true, rest, hit)
            }
        }
        return Match(false, "")
    }

    /**
     * Words that normalize to empty are removed, so they can never match an empty token.
     */
    private fun normalizeWords(words: List<String>) =
        words.map(::normalize).filter { it.isNotEmpty() }

    // Short wake words must match exactly; longer ones tolerate one edit.
    private fun near(a: String, b: String) =
        abs(a.length - b.length) <= 1 && (if (b.length < 5) a == b else levenshtein(a, b) <= 1)

    companion object {
        private val NIQQUD = Regex("[\\u0591-\\u05C7]")
        private val NONWORD = Regex("[^\\p{L}\\p{Nd} ]")
        private val SPACES = Regex("\\s+")

        // Niqqud is removed before punctuation becomes spaces, so marked Hebrew matches the plain
        // spelling.
        fun normalize(s: String): String = s.lowercase()
            .replace(NIQQUD, "").replace(NONWORD, " ")
            .replace(SPACES, " ").trim()

        fun levenshtein(a: String, b: String): Int {
            // A single rolling row gives O(len b) memory; prev holds the diagonal cell from the
            // previous row.
            val dp = IntArray(b.length + 1) { it }
            for (i in 1..a.length) {
                var prev = dp[0]; dp[0] = i
                for (j in 1..b.length) {
                    val tmp = dp[j]
                    dp[j] = minOf(dp[j] + 1, dp[j - 1] + 1, prev + if (a[i - 1] == b[j - 1]) 0 else 1)
                    prev = tmp
                }
            }
            return dp[b.length]
        }
    }
}
