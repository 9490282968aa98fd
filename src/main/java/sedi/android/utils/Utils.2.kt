package sedi.android.utils

fun qrImageUrl(data: String?, size: Int = 300) =
    "https://api.qrserver.com/v1/create-qr-code/?size=${size}x${size}&data=$data&format=jpeg"

fun getUrls(data: String): Pair<String, String> {
    val url1 = "http${data.substringAfter("http").substringBefore(" ")}"
    val url2 = "http${data.substringAfter(url1).substringAfter("http").substringBefore(" ")}"

    return Pair(url1, url2)
}
