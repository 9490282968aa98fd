/*
 * Plays short notification sounds and voice prompts through one shared SoundPool. playSong(Int)
 * takes a raw resource ID, builds the pool on first use and maps the ID to a Sound constant. It
 * then uses that constant's ordinal to index soundIDs, which holds the IDs returned by
 * SoundPool.load. The enum order and the load order in initSoundPool must therefore match entry
 * for entry. release() drops the pool, and the next playSong(Int) loads every sound again.
 */
package sedi.driverclient

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.SoundPool
import android.os.Build

import ru.taxioptimal.driver.R

import sedi.configuration.Prefs

class SoundManager(val context: Context) {

    /**
     * Null until initSoundPool runs and again after release; while null, the private playSong
     * plays nothing.
     */
    private var soundPool: SoundPool? = null
    /**
     * Pool sample IDs indexed by Sound.ordinal: entry 15 holds the voice_thanks sample because
     * VOICE_THANKS is the sixteenth constant.
     */
    private var soundIDs: ArrayList<Int> = ArrayList()
    /**
     * Lookups use each constant's ordinal, so a new constant must sit at the same position as its
     * load call in initSoundPool.
     */
    enum class Sound(name: Int) {BEST_PRICE(0),NO_BEST_PRICE(1),SOUND_DRIVERGROUP_ORDER(2),SOUND_KNOCK(3),SOUND_MESSAGE(4),VOICE_MESSAGE(5),VOICE_APPOINTED(6),VOICE_GREETING(7),VOICE_NEW_RUSH_ORDER_GROUP(8),VOICE_NEW_RUSH_ORDER(9),VOICE_NEWAUCTION(10),VOICE_PRELIM_ANOTER_DAY(11),VOICE_PRELIM_ANOTER_DAY_GROUP(12),VOICE_PRELIM_TODAY(13),VOICE_PRELIM_TODAY_GROUP(14),VOICE_THANKS(15),VOICE_PRELIM_YOUR_CUSTOMER(16),VOICE_RUSH_YOUR_CUSTOMER(17),SOUND_NEWAUCTION(18), DEFAULT(19)}

    private fun playSong(sound: Sound ){
        // VOLUME is read on every call and divided by 10 for both channels, so a stored 7.0 plays
        // at 0.7 and 10.0 at full SoundPool volume.
        val volume = Prefs.getDouble("VOLUME")
        // Priority 1, no looping (0), normal playback rate 1.0.
        soundPool?.play(soundIDs[sound.ordinal], ((volume / 10).toFloat()), ((volume / 10).toFloat()), 1, 0, 1.0f)
    }

    fun playSong(soundId: Int ){
        // Builds the pool lazily, including after release().
        if (soundPool == null) initSoundPool()
        playSong(convertSoundIDToSound(soundId))
    }

    fun initSoundPool() {
        // API 23 and above builds the pool with notification usage attributes; older versions use
        // the legacy constructor on the notification stream. Both allow up to 22 streams at once.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
            val attributes = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()

            soundPool = SoundPool.Builder()
                    .setAudioAttributes(attributes)
                    .setMaxStreams(22)
                    .build()
        } else {
            soundPool = SoundPool(22, AudioManager.STREAM_NOTIFICATION, 100)
        }

        // The list order must follow the Sound enum order.
        if (soundPool != null) {
            // A new list replaces the old one, so IDs from a released pool are not reused by
            // index.
            soundIDs = ArrayList()
            // Each load returns the pool's sample ID with priority 1; playSong uses the list
            // position, not the ID value.
            soundIDs.add(soundPool!!.load(context, R.raw.bestprice, 1))
            soundIDs.add(soundPool!!.load(context, R.raw.notbestprice, 1))
            soundIDs.add(soundPool!!.load(context, R.raw.sound_drivergroup_order, 1))
            soundIDs.add(soundPool!!.load(context, R.raw.sound_knock, 1))
            soundIDs.add(soundPool!!.load(context, R.raw.sound_message, 1))
            soundIDs.add(soundPool!!.load(context, R.raw.voice_message, 1))
            soundIDs.add(soundPool!!.load(context, R.raw.voice_appointed, 1))
            soundIDs.add(soundPool!!.load(context, R.raw.voice_greeting, 1))
            soundIDs.add(soundPool!!.load(context, R.raw.voice_new_rush_order_group, 1))
            soundIDs.add(soundPool!!.load(context, R.raw.voice_new_rush_order, 1))
            soundIDs.add(soundPool!!.load(context, R.raw.voice_newauction, 1))
            soundIDs.add(soundPool!!.load(context, R.raw.voice_prelim_anoter_day, 1))
            soundIDs.add(soundPool!!.load(context, R.raw.voice_prelim_anoter_day_group, 1))
            soundIDs.add(soundPool!!.load(context, R.raw.voice_prelim_today, 1))
            soundIDs.add(soundPool!!.load(context, R.raw.voice_prelim_today_group, 1))
            soundIDs.add(soundPool!!.load(context, R.raw.voice_thanks, 1))
            soundIDs.add(soundPool!!.load(context, R.raw.voice_prelim_your_customer, 1))
            soundIDs.add(soundPool!!.load(context, R.raw.voice_rush_your_customer, 1))
            soundIDs.add(soundPool!!.load(context, R.raw.sound_newauction, 1))
            // default_sound goes last to match DEFAULT, ordinal 19.
            soundIDs.add(soundPool!!.load(context, R.raw.default_sound, 1))
        }
    }

    /**
     * Maps a raw resource ID to its Sound. For example, R.raw.sound_knock gives SOUND_KNOCK,
     * ordinal 3, which indexes the sound_knock sample.
     */
    private fun convertSoundIDToSound(soundId: Int): SoundManager.Sound{
        // Any ID without a branch, R.raw.default_sound included, stays DEFAULT and plays
        // default_sound.
        var sound = Sound.DEFAULT
        when (soundId) {

            R.raw.bestprice -> sound = SoundManager.Sound.BEST_PRICE

            R.raw.notbestprice->sound = SoundManager.Sound.NO_BEST_PRICE

            R.raw.sound_drivergroup_order->sound = SoundManager.Sound.SOUND_DRIVERGROUP_ORDER

            R.raw.sound_knock->sound = SoundManager.Sound.SOUND_KNOCK

            R.raw.sound_message->sound = SoundManager.Sound.SOUND_MESSAGE

            R.raw.voice_message->sound = SoundManager.Sound.VOICE_MESSAGE

            R.raw.voice_appointed->sound = SoundManager.Sound.VOICE_APPOINTED

            R.raw.voice_greeting->sound = SoundManager.Sound.VOICE_GREETING

            R.raw.voice_new_rush_order_group->sound = SoundManager.Sound.VOICE_NEW_RUSH_ORDER_GROUP

            R.raw.voice_new_rush_order->sound = SoundManager.Sound.VOICE_NEW_RUSH_ORDER

            R.raw.voice_newauction->sound = SoundManager.Sound.VOICE_NEWAUCTION

            R.raw.voice_prelim_anoter_day->sound = SoundManager.Sound.VOICE_PRELIM_ANOTER_DAY

            R.raw.voice_prelim_anoter_day_group->sound = SoundManager.Sound.VOICE_PRELIM_ANOTER_DAY_GROUP

            R.raw.voice_prelim_today->sound = SoundManager.Sound.VOICE_PRELIM_TODAY

            R.raw.voice_prelim_today_group->sound = SoundManager.Sound.VOICE_PRELIM_TODAY_GROUP

            R.raw.voice_thanks->sound = SoundManager.Sound.VOICE_THANKS

            R.raw.voice_prelim_your_customer->sound = SoundManager.Sound.VOICE_PRELIM_YOUR_CUSTOMER

            R.raw.voice_rush_your_customer->sound = SoundManager.Sound.VOICE_RUSH_YOUR_CUSTOMER

            R.raw.sound_newauction->sound = SoundManager.Sound.SOUND_NEWAUCTION



        }
        return sound
    }

    fun playSong(soundId: Int, lang:String){
        // Only reads the language setting; nothing is played.
        if (soundId > 0) {
            if (!Prefs.getString("LANGUAGE").equals("ru", true)) {
            }
        }
    }

    fun release(){
        // soundPool is cleared after release, so the next playSong(Int) rebuilds it.
        soundPool?.release()
        soundPool = null
    }

    companion object {
        /**
         * Holds the first SoundManager built, along with the context passed to that first call.
         */
        private var instance: SoundManager? = null

        fun getInstance(context: Context): SoundManager {
            // Later calls return the existing instance and ignore their context argument.
            if (instance == null) {
                instance = SoundManager(context)
            }
            return instance!!
        }
    }

}
