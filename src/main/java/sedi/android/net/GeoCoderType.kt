/*
 * Enum mapping each geocoder constant to a type string identical to its name.
 */
package sedi.android.net

enum class GeoCoderType( val type: String) {
    OSRM( "OSRM"),
    Google( "Google"),
    Yandex( "Yandex")
}
