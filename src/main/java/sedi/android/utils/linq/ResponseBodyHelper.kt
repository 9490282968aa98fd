/*
 * Reads the whole response body into bytes; null when there is none.
 */
package sedi.android.utils.linq

import java.io.IOException

import okhttp3.Response

@Throws(IOException::class)
fun getBytes(response: Response) = response.body?.bytes()
