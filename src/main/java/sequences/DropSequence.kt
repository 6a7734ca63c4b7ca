/*
 * Lazily skips the first count elements of a wrapped sequence, and folds repeated drop calls into
 * one wrapper by adding their counts.
 */
package sequences

internal class DropSequence<T>(
    private val sequence: Sequence<T>,
    private val count: Int
) : Sequence<T>, DropTakeSequence<T> {

    init {
        require(count >= 0) { "count must be non-negative, but was $count." }
    }

    override fun iterator(): Iterator<T> = object : Iterator<T> {
        val it = sequence.iterator()
        // Each iterator keeps its own countdown, so the skipping happens on the first hasNext or
        // next call and costs nothing afterwards.
        var left = count

        private fun skipRemaining() {
            while (left > 0 && it.hasNext()) {
                it.next()
                left--
            }
        }

        override fun hasNext(): Boolean {
            skipRemaining()
            return it.hasNext()
        }

        override fun next(): T {
            skipRemaining()
            return it.next()
        }
    }

    override fun drop(n: Int): Sequence<T> {
        // For example, DropSequence(s, 3).drop(2) becomes DropSequence(s, 5) rather than a second
        // wrapper.
        val count = count + n
        // A negative sum means the addition overflowed, so wrap instead of merging
        return if (count < 0) DropSequence(this, n) else DropSequence(sequence, count)
    }

}
