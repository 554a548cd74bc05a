package rxbinding.mainthread

/**
 * A function, with or without an argument, which unconditionally returns true.
 */
internal object AlwaysTrue : (Any) -> Boolean, () -> Boolean {
    /**
     * Implementing both function types lets one instance serve as a default for either kind of
     * predicate.
     */
    override fun invoke(ignored: Any): Boolean {
        return true
    }

    override fun invoke(): Boolean {
        return true
    }
}
