package at.ixdavan.iderblogexercises.globals

/**
 * The app's name in every log and its data for the sign-in service. The system property
 * iderblog.soapUrl points Url at another service.
 */
enum class IderblogExercises(val property: String) {
    App("iderblog-exercises"),
    AppId("7"),
    Key("iderblog-exercises-hmac-key"),
    Url(System.getProperty("iderblog.soapUrl") ?: "https://signin.example/soap/"),
    IsUserAllowed("isUserAllowed"),
    GetName("getName")
}
