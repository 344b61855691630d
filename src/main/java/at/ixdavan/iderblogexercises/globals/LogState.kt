package at.ixdavan.iderblogexercises.globals

/**
 * The state a log carries when it is posted.
 */
enum class LogState(val property: String) {
    Started("started"),
    Checked("checked"),
    Finished("finished")
}
