/*
 * Pairs each justification type and config type with its string value, read through property.
 */
package at.ixdavan.iderblogexercises.globals

enum class ExerciseAdditionalData(val property: String) {
    // justification types
    JustificationTypeCustom("custom"),
    JustificationTypeIncorrectClick("incorrect_click"),
    JustificationTypeJustification("justification"),

    // config types
    ConfigTypeDragDrop("drag&drop"),
    ConfigTypeWrite("write")
}
