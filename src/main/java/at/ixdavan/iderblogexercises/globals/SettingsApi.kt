package at.ixdavan.iderblogexercises.globals

/**
 * Relative paths below Api.Url.
 */
enum class SettingsApi(val property: String) {
    Words("api/words"),
    Grapheme("api/graphemes")
}
