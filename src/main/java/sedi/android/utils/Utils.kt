package sedi.android.utils

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.os.Build
import android.os.Environment
import android.os.IBinder
import android.os.StatFs
import android.text.Html
import android.text.Spanned
import android.text.TextUtils
import android.util.Base64
import android.util.TypedValue
import android.view.View
import android.view.inputmethod.InputMethodManager

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.io.UnsupportedEncodingException
import java.math.BigDecimal
import java.net.URLEncoder
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec
import java.text.DateFormat
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import java.util.Objects
import java.util.Vector

import org.joda.time.DateTime

import ru.taxioptimal.driver.R

import sedi.android.Application
import sedi.android.async.IAction
import sedi.android.async.MyAsyncTask.AsyncJob
import sedi.android.fabrics.BuildTypes
import sedi.android.geo_location.SediOsrmManager
import sedi.android.net.transfer_object.LatLong
import sedi.android.objects.Driver
import sedi.android.ui.ToastHelper
import sedi.configuration.Prefs
import sedi.driverclient.SeDiDriverClient

object Utils {
    @JvmField
    var AppLoggerTAG = "SeDiDriverClient"

    private var sDecimalFormat: DecimalFormat? = null

    @JvmField
    val DefaultFromat: DateFormat = DateFormat.getDateInstance(DateFormat.LONG)

    @JvmField
    val SENDING_SYNC = Any()
    @JvmField
    val SOCKET_SYNC = Any()
    @JvmField
    val CONNECT_SYNC = Any()

    @JvmStatic
    fun split(str: String, separator: String): Array<String> {
        // Splits on every literal occurrence. "a||b" with "|" gives ["a","","b"]. A trailing
        // separator gives a trailing "", and input without a separator gives a one-element array.
        var strTemp = str
        val vector = Vector<String>()
        var i = strTemp.indexOf(separator)
        while (true) {
            if (i < 0)
                break
            else {
                vector.addElement(strTemp.substring(0, i))
                strTemp = strTemp.substring(i + separator.length)
                i = strTemp.indexOf(separator)
            }
        }
        vector.addElement(strTemp)
        val b = Array(vector.size) { "" }
        if (vector.size > 0) {
            var index = 0
            while (index < vector.size) {
                b[index] = vector.elementAt(index)
                index++
            }
        }
        return b
    }

    @JvmStatic
    fun TrimEnd(data: String, lastChars: String): String {
        // Removes a single trailing occurrence only: "a;;" with ";" gives "a;".
        return if (data.endsWith(lastChars)) {
            data.substring(0, data.length - lastChars.length)
        } else {
            data
        }
    }

    @JvmStatic
    fun Round(number: Double, digitsAfterDot: Int): Double {
        try {
            // BigDecimal(double) keeps the exact binary value, so 2.675 rounds to 2.67 because it
            // is stored slightly below 2.675. NaN or infinity makes the constructor throw, and the
            // result is then 0.0.
            val b = BigDecimal(number).setScale(digitsAfterDot, BigDecimal.ROUND_HALF_UP)
            return b.toDouble()
        } catch (ex: Exception) {
            LogUtil.log(LogUtil.ERROR, ex.message)
        }

        return 0.0
    }

    @JvmStatic
    fun Max(number1: Double, number2: Double): Double {
        return Math.max(number1, number2)
    }

    @JvmStatic
    fun Min(number1: Double, number2: Double): Double {
        return Math.min(number1, number2)
    }

    @JvmStatic
    fun getTextByKey(data: String, key: Int): String {
        var key = key
        key -= 1
        val splited = split(data, "|")
        // key is 1-based after the decrement. An index past the end yields "".
        if (splited.size <= key) {
            return ""
        }
        // The seventh field is returned raw, keeping ';' and surrounding spaces. All other fields
        // are cleaned.
        if (key == 6) {
            return splited[key]
        }
        try {
            return splited[key].replace(";", "").trim { it <= ' ' }
        } catch (e: Exception) {
            return ""
        }

    }

    @JvmStatic
    @Throws(NumberFormatException::class)
    fun GetTime(timeString: String): String {
        try {
            // After dots, colons and spaces are removed, "dd.MM.yyyy HH:mm" becomes twelve digits,
            // and hour and minute sit at 8..12. Shorter input throws
            // StringIndexOutOfBoundsException, which this catch does not handle.
            val ts = timeString.replace("[\\.:]".toRegex(), "").replace(" ", "")
            val time = String.format(
                "%s:%s",
                ts.substring(8, 10),
                ts.substring(10, 12)
            )
            return time
        } catch (ex: NumberFormatException) {
            ToastHelper.showError(149, ex)
        }

        return ""
    }

    @JvmStatic
    @Throws(NumberFormatException::class, IllegalArgumentException::class)
    fun GetDecimalInFormate(aDecimal: Double, decimalSeparator: Char, pattern: String): Double {
        try {
            val symbols = DecimalFormatSymbols()
            symbols.decimalSeparator = decimalSeparator
            val df = DecimalFormat(pattern)
            df.decimalFormatSymbols = symbols
            return df.format(aDecimal).toDouble()
        } catch (ex: NumberFormatException) {
            ToastHelper.showError(148, ex)
        }

        return 0.0
    }

    @JvmStatic
    @Throws(NumberFormatException::class)
    fun GetDate(timeString: String): String {
        try {
            // Same digit layout as GetTime; day, month and year occupy positions 0..8.
            val ts = timeString.replace("[\\.:]".toRegex(), "").replace(" ", "")
            val time = String.format(
                "%s.%s.%s",
                ts.substring(0, 2),
                ts.substring(2, 4),
                ts.substring(4, 8)
            )
            return time
        } catch (ex: NumberFormatException) {
            ToastHelper.showError(146, ex)
        }

        return ""
    }

    @JvmStatic
    @Throws(NumberFormatException::class)
    fun GetDateTimeFromString(date: String): DateTime {
        try {
            val d = date.replace("[\\.:]".toRegex(), "").replace(" ", "")
            val day = Integer.parseInt(d.substring(0, 2))
            val month = Integer.parseInt(d.substring(2, 4))
            val year = Integer.parseInt(d.substring(4, 8))
            val hour = Integer.parseInt(d.substring(8, 10))
            val minute = Integer.parseInt(d.substring(10, 12))
            return DateTime(year, month, day, hour, minute, 0)
        } catch (ex: Exception) {
            ToastHelper.showError(147, ex)
        }

        return DateTime.now()
    }

    @JvmStatic
    fun join(collection: Collection<*>, separator: String?): String {
        val sb = StringBuilder()
        val iterator = collection.iterator()
        while (iterator.hasNext()) {
            // An empty collection gives "". A null separator is appended as the text "null".
            sb.append(iterator.next())
            if (!iterator.hasNext()) {
                break
            }
            sb.append(separator)
        }
        return sb.toString()
    }

    @JvmStatic
    fun Floor(p: Double): Double {
        return Math.floor(p)
    }

    @JvmStatic
    fun Ceiling(p: Double): Double {
        return Math.ceil(p)
    }

    @JvmStatic
    fun showShareChooserDialog(context: Context, address: String?, text: String) {
        val send = Intent(Intent.ACTION_SEND)
        send.putExtra(Intent.EXTRA_TEXT, text)
        send.type = "text/plain"
        if (!TextUtils.isEmpty(address)) {
            // An optional recipient for apps that read the "address" extra. It is omitted when
            // null or empty.
            send.putExtra("address", address)
        }
        context.startActivity(Intent.createChooser(send, context.getString(R.string.select)))
    }

    @JvmStatic
    fun showSendMessage(context: Context, phone: String?, text: String) {
        if (!TextUtils.isEmpty(phone))
            SmsDialer.GetInstance().sendSMS(context, phone, text)
    }

    @JvmStatic
    fun parseInt(value: String?): Int {
        // Null or empty gives 0. Any other non-numeric text throws NumberFormatException.
        return if (TextUtils.isEmpty(value)) 0 else Integer.parseInt(value)
    }

    @JvmStatic
    fun parseDouble(value: String?): Double {
        return if (TextUtils.isEmpty(value)) 0.0 else java.lang.Double.parseDouble(value)
    }

    @JvmStatic
    @Throws(IOException::class)
    fun copyFile(src: File, dst: File) {
        FileOutputStream(dst).use { out ->
        FileInputStream(src).use { `in` ->

        // Transfer bytes from in to out
        val buf = ByteArray(1024)
        var len: Int = `in`.read(buf)
        while (len != -1) {
            out.write(buf, 0, len)
            len = `in`.read(buf)
        }
        out.flush()

        out.close()

        `in`.close()
        }
        }
    }

    /**
     * @param imageFile Сжимаемый файл с фотографией
     * @param maxSize   Ширина сжатого изображения в пикселах; высота меняется пропорционально.
     * @param quality   Уровень качества изображения в процентах
     */
    @JvmStatic
    @Throws(IOException::class)
    fun compressImageFile(imageFile: File, maxSize: Int, quality: Int) {
        // An undecodable file is left as is. The output width is always maxSize, even for smaller
        // images: 4000x3000 with maxSize 1000 gives 1000x750.
        val bm = BitmapFactory.decodeFile(imageFile.path) ?: return

        val bit = Bitmap.createScaledBitmap(
            bm,
            maxSize,
            (bm.height.toDouble() / (bm.width.toDouble() / maxSize.toDouble())).toInt(),
            false
        )

        // Получили сжатую картинку
        val bytes = ByteArrayOutputStream()
        bit.compress(Bitmap.CompressFormat.JPEG, quality, bytes)

        // Заменяем изображение
        if (!imageFile.exists())
            imageFile.createNewFile()
        FileOutputStream(imageFile).use { it.write(bytes.toByteArray()) }

        // Готово! Изображение сжато
    }

    @JvmStatic
    @Throws(IOException::class)
    fun rotatePhotoByExif(imageFile: File) {
        val exif = ExifInterface(imageFile.absolutePath)

        val orientation = exif.getAttributeInt(
            ExifInterface.TAG_ORIENTATION,
            ExifInterface.ORIENTATION_NORMAL
        )

        // Mirrored and transposed orientations map to 0 and are left untouched.
        val rotationAngle =
            when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90
                ExifInterface.ORIENTATION_ROTATE_180 -> 180
                ExifInterface.ORIENTATION_ROTATE_270 -> 270
                else -> 0
            }

        // Можно не проводить операцию
        if (rotationAngle == 0)
            return

        LogUtil.log(LogUtil.INFO, "Image rotated on %d*", rotationAngle)
        // Перезаписываем изображение
        val matrix = Matrix()
        matrix.postRotate(rotationAngle.toFloat())


        val bitmap = BitmapFactory.decodeFile(imageFile.absolutePath)
        val rotBmp = Bitmap.createBitmap(
            bitmap, 0, 0,
            bitmap.width, bitmap.height,
            matrix, false
        )
        FileOutputStream(imageFile).use { result ->
        // Re-encoded at full quality. Bitmap.compress writes no EXIF, so the orientation tag is
        // not carried over and the rotation is not applied twice.
        rotBmp.compress(Bitmap.CompressFormat.JPEG, 100, result)
        }
    }

    @JvmStatic
    fun toStringWithFormat(number: Double): String {
        if (sDecimalFormat == null) {
            sDecimalFormat = DecimalFormat("#.##", DecimalFormatSymbols(Locale.ENGLISH))
        }

        // The LiveTaxi build always shows two decimals (2.5 gives "2.50"). Other builds drop
        // trailing zeros (2.5 gives "2.5", 3.0 gives "3"). Locale.ENGLISH keeps the separator a
        // dot.
        return if (Application.isBuildType(BuildTypes.LiveTaxi))
            String.format(Locale.ENGLISH, "%.2f", number)
        else
            sDecimalFormat!!.format(number)
    }

    @JvmStatic
    fun numberFormat(number: Double): String {
        // Uses the default locale, then forces a comma separator. 0.5 becomes ".50", then ",50",
        // then "0,50"; 3.0 becomes "3,00", then "3". Zero collapses to an empty string, which the
        // last line turns into "0".
        var result = DecimalFormat("#.00").format(number).replace(".", ",")
            .replace(",00", "")

        if (!TextUtils.isEmpty(result) && result.startsWith(","))
            result = "0" + result

        return if (TextUtils.isEmpty(result)) "0" else result
    }

    @JvmStatic
    @Throws(SecurityException::class)
    fun sha256rsa(privateKey: String, data: String): String {
        var rawData = privateKey
        // Strips the PEM header and footer lines and all whitespace. The remaining Base64 must be
        // a PKCS#8 private key, or generatePrivate fails.
        rawData = rawData
            .replace("-----\\w+ PRIVATE KEY-----".toRegex(), "")
            .replace("\\s".toRegex(), "")
        var signature: ByteArray? = null
        try {
            val clear = Base64.decode(rawData, Base64.DEFAULT)
            // From API 28 on, asking for the "BC" provider by name is refused for RSA key
            // factories, so the default provider is used there instead.
            val factory = if (Build.VERSION.SDK_INT >= 28) {
                KeyFactory.getInstance("RSA")
            } else {
                KeyFactory.getInstance("RSA", "BC")
            }
            val keySpec = PKCS8EncodedKeySpec(clear)
            val key = factory.generatePrivate(keySpec)

            val signer = Signature.getInstance("SHA256withRSA")
            signer.initSign(key)
            signer.update(data.toByteArray())
            signature = signer.sign()
        } catch (ex: Exception) {
            throw SecurityException(ex.message)
        }

        return Base64.encodeToString(signature, Base64.NO_WRAP)
    }

    @JvmStatic
    fun hasApplicationForIntent(context: Context, intent: Intent): Boolean {
        val locationApp = context.packageManager.queryIntentActivities(intent, 0)
        return locationApp.size > 0
    }

    @JvmStatic
    fun isApplicationInstalled(context: Context, packageName: String): Boolean {
        return try {
            context.packageManager.getPackageInfo(packageName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    @JvmStatic
    fun showKeyboard(context: Context, view: View) {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        imm.showSoftInput(view, InputMethodManager.SHOW_FORCED)
    }

    @JvmStatic
    fun hideKeyboard(context: Context, windowToken: IBinder?) {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager//hide keyboard

        try {
            imm.hideSoftInputFromWindow(windowToken, 0)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private var mSediOSRMManager: SediOsrmManager? = null

    @JvmStatic
    fun tryEncodeString(data: String): String {
        try {
            // Form encoding, so a space becomes '+': "a b&c" gives "a+b%26c". The catch is only
            // reached if the charset name is unknown.
            return URLEncoder.encode(data, "utf-8")
        } catch (e: UnsupportedEncodingException) {
            LogUtil.log(e)
        }

        return data
    }

    @JvmStatic
    @SuppressLint("NewApi")
    fun fromHtml(source: String): Spanned {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY)
        } else {
            @Suppress("DEPRECATION")
            Html.fromHtml(source)
        }

        // FROM_HTML_MODE_LEGACY is the behaviour that was used for versions below android N
        // we are using this flag to give a consistent behaviour
    }

    // Converts dp to px
    @JvmStatic
    fun dpToPx(context: Context, dp: Int): Float {
        val r = context.resources

        // 16 dp at density 2.0 gives 32.0 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), r.displayMetrics)
    }

    @JvmStatic
    fun isChinaDevice(): Boolean {
        return Build.BRAND.equals("Xiaomi", ignoreCase = true)
                || Build.BRAND.equals("Redmi", ignoreCase = true)
                || Build.BRAND.equals("Huawei", ignoreCase = true)
                || Build.BRAND.equals("Oppo", ignoreCase = true)
    }

    @JvmStatic
    fun getAvailableInternalMemorySize(): Long {
        val path = Environment.getDataDirectory()
        val stat = StatFs(path.path)
        // Both factors are widened to Long before multiplying, so sizes above 2 GiB do not
        // overflow Int.
        val blockSize = stat.blockSize.toLong()
        val availableBlocks = stat.availableBlocks.toLong()
        return availableBlocks * blockSize
    }

    @JvmStatic
    fun getFreeRamMemorySize(context: Context): Long {
        val outInfo: ActivityManager.MemoryInfo
        outInfo = ActivityManager.MemoryInfo()
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager?
        activityManager?.getMemoryInfo(outInfo)

        // Converts bytes to whole MiB (2^20 bytes each), rounding down. Without an
        // ActivityManager, availMem stays 0.
        val availMem = outInfo.availMem / 0x100000L

        return availMem
    }

    @JvmStatic
    fun timeConversion(totalSeconds: Long): String {

        // The input is treated as milliseconds, and hours wrap at 24. 3 723 000 ms gives
        // "1:02:03". Hours are not padded.
        val seconds = (totalSeconds / 1000).toInt() % 60
        val minutes = (totalSeconds / (1000 * 60) % 60).toInt()
        val hours = (totalSeconds / (1000 * 60 * 60) % 24).toInt()

        val time = StringBuilder()
        time.append(hours).append(":")
        if (minutes < 10) {
            time.append("0").append(minutes)
        } else {
            time.append(minutes)
        }
        time.append(":")
        if (seconds < 10) {
            time.append("0").append(seconds)
        } else {
            time.append(seconds)
        }

        return time.toString()
    }

    @JvmStatic
    fun convertSeconds(etaSeconds: Int): String {
        var etaSeconds = etaSeconds
        val etaHours = etaSeconds / 3600
        etaSeconds %= 3600
        val etaMinuts = etaSeconds / 60
        val etaSec = etaSeconds % 60

        val h = if (etaHours > 0) "$etaHours h" else ""
        // Examples: 45 gives "45 сек", 125 gives "2 мин 05 сек", 3661 gives "1 h 01 мин 01 сек".
        // When hours are present and seconds are zero, minutes carry no unit: 3720 gives "1 h 02
        // ". Zero input gives "0 сек".
        val m =
            ((if (etaMinuts < 10 && etaMinuts > 0 && etaHours > 0) "0" else "") + if (etaMinuts > 0) if (etaHours > 0 && etaSec == 0) "$etaMinuts" else "$etaMinuts " + "мин" else "")
        // Seconds are shown when non-zero, or as the only part when hours and minutes are both
        // zero. They are zero-padded only after a larger unit.
        val s =
            (if (etaSec != 0 || etaHours <= 0 && etaMinuts <= 0) (if (etaSec < 10 && (etaHours > 0 || etaMinuts > 0)) "0" else "") + "$etaSec " + "сек" else "")

        return h + (if (etaHours > 0) " " else "") + m + (if (etaMinuts > 0) " " else "") + s
    }

    @JvmStatic
    fun millisToMinutes(millis: Long): Int {
        // Minutes within the current hour only: 3 900 000 ms (65 min) gives 5.
        return (millis / 1000 / 60 % 60).toInt()
    }

    @JvmStatic
    fun millisToSeconds(millis: Long): Int {
        return (millis / 1000).toInt()
    }

    /**
     * @param distance Расстояние, которое возвращается, если маршрут OSRM получить не удалось
     * @param context  контекст с которого стартуется запрос OSRM
     * @param action   передаётся обратно в произвольном потоке
     */
    @JvmStatic
    fun getDistance(distance: Double, from: LatLong, to: LatLong, context: Context?, action: IAction<Double?>?) {
        // The manager is built once from the first non-null context and reused afterwards. With no
        // manager and no context, the fallback is delivered synchronously on the caller's thread.
        if (mSediOSRMManager == null) {
            if (context != null) {
                mSediOSRMManager = SediOsrmManager(context, false)
            } else {
                action?.action(distance)
                return
            }
        }

        // The route has exactly two points, from then to, so the length is point-to-point over the
        // road network.
        val pointsOSRM = arrayListOf(from.toGeoPoint())
        pointsOSRM.add(to.toGeoPoint())

        // Routing runs off the caller's thread. Any exception, including a failed request, reports
        // the fallback distance instead.
        AsyncJob.execute {
            try {
                val road = mSediOSRMManager!!.getRoad(pointsOSRM)
                action?.action(road.mLength)
            } catch (e: Exception) {
                action?.action(distance)
            }
        }
    }

    @JvmStatic
    fun parseNumber(data: String?): String {
        if (data == null) return ""
        val str = data.toCharArray()
        val builder = StringBuilder()
        // Keeps digits only, so "+1 (23) 45" becomes "12345" before the leading '+' is restored.
        for (c in str) {
            if (Character.isDigit(c))
                builder.append(c)
        }
        if (builder.isEmpty() || builder[0] != '+')
            builder.insert(0, '+')
        return builder.toString()
    }

    @JvmStatic
    fun getPaymentUrl(context: Context): String {
        // Passing false always collapses host aliases. Requires a current driver, or the !!
        // throws.
        return (getServerAdress(context, false)
                + "/m/apps/bill/index.html?userkey="
                + Driver.me()!!.license
                + "&allowredirect=1&lang="
                + Prefs.getString("LANGUAGE"))
    }

    @JvmStatic
    val privacyURL: String
        get() = if (TextUtils.isEmpty(SeDiDriverClient.PRIVACY_URL))
            "https://dispatch.example/m/apps/privacy/driver.html"
        else
            SeDiDriverClient.PRIVACY_URL

    @JvmStatic
    fun getBankCardsWebUrl(context: Context): String {
        return (getServerIISApiURL()
                + "/m/apps/cards/index.html?userkey="
                + Driver.me()!!.license
                + "&apikey="
                + Prefs.getString("API_KEY")
                + "&lang="
                + Prefs.getString("LANGUAGE"))
    }

    @JvmStatic
    fun getServerAdress(context: Context, flashLight: Boolean): String {
        val serverAddress = Prefs.getString("SERVER_ADDRESS")
        return fixChanel(context, flashLight, serverAddress)
    }

    @JvmStatic
    fun getBrandGroupKey(context: Context): String {
        return context.getString(R.string.brand_group_key)
    }

    @JvmStatic
    fun getLang(): String {
        return Prefs.getString("LANGUAGE")
    }

    @JvmStatic
    fun getServerIISApiURL(): String {
        return Driver.me()!!.apiChanel
    }

    @JvmStatic
    fun getServerApiURL(): String {
        // Passing true returns the driver's API URL unchanged, because fixChanel skips rewriting
        // in that mode.
        return fixChanel(Driver.me()!!.getServerApiURL(), true)
    }

    @JvmStatic
    fun fixChanel(chanel: String, isDebug: Boolean): String {
        var rChanel = chanel

        if (isDebug) return rChanel
        if (rChanel.equals("main.dispatch.example", ignoreCase = true)) {
            rChanel = chanel.replace("main.dispatch.example", "dispatch.example")
        } else if (rChanel.equals("node1.dispatch.example", ignoreCase = true)) {
            rChanel = chanel.replace("node1.dispatch.example", "dispatch.example")
        } else if (rChanel.equals("main.partner.example", ignoreCase = true)) {
            rChanel = "gateway.partner.example"
        }
        return rChanel

    }

    /**
     * When not the current build, the known host aliases collapse to their shared public name.
     * Otherwise the public name is swapped back to the host from R.string.server_name, and any
     * other value passes through.
     */
    @JvmStatic
    fun fixChanel(context: Context, isCurrentBuild: Boolean, currentChanel: String): String {
        if (currentChanel.isEmpty()) return ""
        if (!isCurrentBuild) {
            return if (currentChanel.equals("main.dispatch.example", ignoreCase = true)
                || currentChanel.equals("node1.dispatch.example", ignoreCase = true)
            ) {
                "dispatch.example"
            } else if (currentChanel.equals("main.partner.example", ignoreCase = true)) {
                "gateway.partner.example"
            } else {
                currentChanel
            }
        }

        val building = context.getString(R.string.server_name)

        return if (building.equals("main.dispatch.example", ignoreCase = true)
            || building.equals("node1.dispatch.example", ignoreCase = true)
        ) {
            if (!currentChanel.equals("dispatch.example",ignoreCase = true)){
                currentChanel
            } else {
                building
            }

        } else if (building.equals("main.partner.example", ignoreCase = true)) {
            if (currentChanel.equals("gateway.partner.example", ignoreCase = true)) {
                building
            } else
                currentChanel
        } else
            currentChanel
    }

    @JvmStatic
    fun getFile(fileName: String, context: Context): File {
        // getExternalFilesDir returns null when shared storage is unavailable, which leaves the
        // File with a relative path.
        val imgDir = context.getExternalFilesDir(Environment.DIRECTORY_DCIM)
        return File(imgDir, fileName)
    }

    @JvmStatic
    fun deleteFile(file: File) {
        if (file.exists()) {
            val result = file.delete()

            if (result)
                LogUtil.log(LogUtil.INFO, "Файл ${file.name} был успешно удалён")
            else
                LogUtil.log(LogUtil.INFO, "Файл ${file.name} не был удалён")
        }
    }

    @JvmStatic
    fun bytesToFile(input: ByteArray?, fileName: String): File {
        //noinspection ConstantConditions
        Objects.requireNonNull(input, "Bytes is Empty")

        val file = getFile(fileName, Application.getInstance().applicationContext)
        var os: OutputStream? = null
        try {
            // Writes only when the file did not exist. An existing file is returned with its old
            // content, and an IOException is logged while the file is still returned.
            if (file.createNewFile()) {
                os = FileOutputStream(file)
                os.write(input!!)
                os.flush()
            }
        } catch (e: IOException) {
            LogUtil.log(e)
        } finally {
            if (os != null) {
                try {
                    os.close()
                } catch (ex: Exception) {
                    LogUtil.log(ex)
                }
            }
        }

        return file
    }

    @JvmStatic
    @Suppress("SpellCheckingInspection")
    fun getEmojiForSpecialService(specialService: String): String {
        val emojiInt: Int = when (specialService) {
            "BabySeat15", "BabySeat36", "Booster22_36", "BabySeat" -> 0x1F6BC
            "Пулково" -> 0x2708
            "Перевозка спортивного инвентаря", "Перевозка лыж" -> 0x1F3BF
            "Женщина за рулем", "Женщина за рулем (Надбавка)", "Женщина за рулём" -> 0x1F6BA  // Female driver
            "Грузчики", "1 Грузчик", "Грузчики (почасовая оплата)" -> 0x1f4aa // flexed biceps
            "WeddingService", "Обслуживание свадьбы" -> 0x1F48D
            "Towing", "Towing_percentage" -> 0x1F69A
            "Универсал_percentage", "Минивен", "Универсал", "Минивен_percentage" -> 0x24C2  // circled M
            "Оплата пластиковой картой", "Оплата пластиковой картой_percentage", "Оплата пластик. картой", "оплата картой" -> 0x1F4B3  // Card
            "Квитанция" -> 0x1F4C4  // Facture
            "Lighter", "Lighter_percentage" -> 0x1F525  // Lighter
            "Экспедирование" -> 0x1F453  // Eyeglasses
            "Кондиционер" -> 0x2744 // Снежинка
            "LargeLuggageInCabin" -> 0x1F6C4
            "Курящий салон" -> 0x1F6AC
            "Трезвый водитель", "Трезвый водитель_currency" -> 0x1F454 // Necktie
            "Доставка продуктов" -> 0x1F345   // Tomato
            "Поездка через ЗСД", "Поездка через КАД", "Поездка через Кронштадт" -> 0x1F518 // Radio button
            "Перенос груза (или багажа)" -> 0x1F4BC  // Briefcase
            "Встреча с табличкой + парковка включена",
            "Встреча с табличкой + парковка (Вокзал)",
            "Встреча с табличкой+парковка",
            "MeetingAtTrain" -> 0x1F4AC // Speech balloon
            "Отдаленный район", "Выезд за город" -> 0x1F332
            "Wagon_Station" -> 0x1F689
            "Wi Fi", "Wi-Fi" -> 0x1F4F6 // Вай фай
            "Перевозка велосипеда" -> 0x1F6B2  //Велосипед
            "CourierService" -> 0x1F6B4 // Велосипедист
            "TheAnimal" -> 0x1F43E  //Отпечатки лап
            "Поездка через Вантовый мост" -> 0x1F309  // Bridge at night
            "Заезд на дополнительный адрес" -> 0x2795  // Plus sign
            "Платная парковка" -> 0x1F17F // P parking
            "Англоговорящий водитель" -> 0x1F509  // Speaker
            "Автоняня" -> 0x1F47C    // Baby angel
            "Комфорт" -> 0x1F1E8 // C letter
            "Некурящий салон" -> 0x1F6AD
            "Перевозка бытовой техники" -> 0x1F4FA  // TV
            else -> 0x1F527  // Wrench
        }
        // Code points above 0xFFFF become a surrogate pair. Names must match exactly, case
        // included, and anything unlisted gets the final fallback symbol.
        return String(Character.toChars(emojiInt))
    }
}

fun qrImageUrl(data: String?, size: Int = 300) =
    "https://api.qrserver.com/v1/create-qr-code/?size=${size}x${size}&data=$data&format=jpeg"

fun getUrls(data: String): Pair<String, String> {
    val url1 = "http${data.substringAfter("http").substringBefore(" ")}"
    val url2 = "http${data.substringAfter(url1).substringAfter("http").substringBefore(" ")}"

    return Pair(url1, url2)
}
