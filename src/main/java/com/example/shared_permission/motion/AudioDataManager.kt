/*
 * Holds fixed lookup tables from string keys to raw audio resource ids for motion voice prompts:
 * event names for start, pause, contest and GPS prompts, plus numbers for kilometres, hours,
 * minutes and seconds. Number keys are decimal strings with no leading zeros. Kilometres run from
 * 1 to 20, hours from 1 to 5, and minutes and seconds from 1 to 59. No table has a "0" key, so 0
 * minutes, "05" or 6 hours all give null. Every table is a read-only map built once per instance,
 * and the shared instance comes from the companion's lazy holder. A caller resolves a clip by key
 * and must handle a null result before playing it.
 */
package com.example.shared_permission.motion

import com.example.shared_permission.R

/**
 * No property is computed from input; each one is a fixed resource id or map, so every instance
 * holds the same data.
 */
class AudioDataManager {

    /**
     * Keys are the exact uppercase event strings and lookup is case-sensitive: "MOTION_PAUSE"
     * yields R.raw.motion_pause, while "motion_pause" or any unlisted name returns null.
     */
    val audioMap = mapOf(
        "MOTION_START_INDOOR" to R.raw.motion_start_indoor,
        "MOTION_START_OUTDOOR" to R.raw.motion_start_outdoor,
        "MOTION_CONTEST_BEGIN" to R.raw.motion_contest_begin,
        "MOTION_CONTEST_COMPLETE" to R.raw.motion_contest_complete,
        "MOTION_CONTEST_END" to R.raw.motion_contest_end,
        "MOTION_PAUSE" to R.raw.motion_pause,
        "MOTION_END" to R.raw.motion_end,
        "MOTION_CONTINUE" to R.raw.motion_continue,
        "MOTION_GPS_REDUCE" to R.raw.motion_gps_reduce,
        "MOTION_GPS_REGAIN" to R.raw.motion_gps_regain,
    )

    /**
     * These four properties are single raw resource ids (plain Ints) rather than maps, so they
     * need no key and are never null. A duration of 1 h 5 min 30 s, by contrast, is resolved as
     * hourMap["1"], minuteMap["5"] and secondMap["30"].
     */
    val cheerAudioName = R.raw.motion_cheer
    val averageSpeedAudioName = R.raw.motion_average_speed
    val alreadyAudioName = R.raw.motion_already
    val timeAudioName = R.raw.motion_time

    //  公里数 播报
    val kilometerMap = mapOf(
        "1" to R.raw.km_1,
        "2" to R.raw.km_2,
        "3" to R.raw.km_3,
        "4" to R.raw.km_4,
        "5" to R.raw.km_5,
        "6" to R.raw.km_6,
        "7" to R.raw.km_7,
        "8" to R.raw.km_8,
        "9" to R.raw.km_9,
        "10" to R.raw.km_10,
        "11" to R.raw.km_11,
        "12" to R.raw.km_12,
        "13" to R.raw.km_13,
        "14" to R.raw.km_14,
        "15" to R.raw.km_15,
        "16" to R.raw.km_16,
        "17" to R.raw.km_17,
        "18" to R.raw.km_18,
        "19" to R.raw.km_19,
        "20" to R.raw.km_20,
    )

    //   时
    val hourMap = mapOf(
        "1" to R.raw.hour_1,
        "2" to R.raw.hour_2,
        "3" to R.raw.hour_3,
        "4" to R.raw.hour_4,
        "5" to R.raw.hour_5,
    )

    //  分
    val minuteMap = mapOf(
        "1" to R.raw.minute_1,
        "2" to R.raw.minute_2,
        "3" to R.raw.minute_3,
        "4" to R.raw.minute_4,
        "5" to R.raw.minute_5,
        "6" to R.raw.minute_6,
        "7" to R.raw.minute_7,
        "8" to R.raw.minute_8,
        "9" to R.raw.minute_9,
        "10" to R.raw.minute_10,
        "11" to R.raw.minute_11,
        "12" to R.raw.minute_12,
        "13" to R.raw.minute_13,
        "14" to R.raw.minute_14,
        "15" to R.raw.minute_15,
        "16" to R.raw.minute_16,
        "17" to R.raw.minute_17,
        "18" to R.raw.minute_18,
        "19" to R.raw.minute_19,
        "20" to R.raw.minute_20,
        "21" to R.raw.minute_21,
        "22" to R.raw.minute_22,
        "23" to R.raw.minute_23,
        "24" to R.raw.minute_24,
        "25" to R.raw.minute_25,
        "26" to R.raw.minute_26,
        "27" to R.raw.minute_27,
        "28" to R.raw.minute_28,
        "29" to R.raw.minute_29,
        "30" to R.raw.minute_30,
        "31" to R.raw.minute_31,
        "32" to R.raw.minute_32,
        "33" to R.raw.minute_33,
        "34" to R.raw.minute_34,
        "35" to R.raw.minute_35,
        "36" to R.raw.minute_36,
        "37" to R.raw.minute_37,
        "38" to R.raw.minute_38,
        "39" to R.raw.minute_39,
        "40" to R.raw.minute_40,
        "41" to R.raw.minute_41,
        "42" to R.raw.minute_42,
        "43" to R.raw.minute_43,
        "44" to R.raw.minute_44,
        "45" to R.raw.minute_45,
        "46" to R.raw.minute_46,
        "47" to R.raw.minute_47,
        "48" to R.raw.minute_48,
        "49" to R.raw.minute_49,
        "50" to R.raw.minute_50,
        "51" to R.raw.minute_51,
        "52" to R.raw.minute_52,
        "53" to R.raw.minute_53,
        "54" to R.raw.minute_54,
        "55" to R.raw.minute_55,
        "56" to R.raw.minute_56,
        "57" to R.raw.minute_57,
        "58" to R.raw.minute_58,
        "59" to R.raw.minute_59,
    )

    //  秒
    val secondMap = mapOf(
        "1" to R.raw.second_1,
        "2" to R.raw.second_2,
        "3" to R.raw.second_3,
        "4" to R.raw.second_4,
        "5" to R.raw.second_5,
        "6" to R.raw.second_6,
        "7" to R.raw.second_7,
        "8" to R.raw.second_8,
        "9" to R.raw.second_9,
        "10" to R.raw.second_10,
        "11" to R.raw.second_11,
        "12" to R.raw.second_12,
        "13" to R.raw.second_13,
        "14" to R.raw.second_14,
        "15" to R.raw.second_15,
        "16" to R.raw.second_16,
        "17" to R.raw.second_17,
        "18" to R.raw.second_18,
        "19" to R.raw.second_19,
        "20" to R.raw.second_20,
        "21" to R.raw.second_21,
        "22" to R.raw.second_22,
        "23" to R.raw.second_23,
        "24" to R.raw.second_24,
        "25" to R.raw.second_25,
        "26" to R.raw.second_26,
        "27" to R.raw.second_27,
        "28" to R.raw.second_28,
        "29" to R.raw.second_29,
        "30" to R.raw.second_30,
        "31" to R.raw.second_31,
        "32" to R.raw.second_32,
        "33" to R.raw.second_33,
        "34" to R.raw.second_34,
        "35" to R.raw.second_35,
        "36" to R.raw.second_36,
        "37" to R.raw.second_37,
        "38" to R.raw.second_38,
        "39" to R.raw.second_39,
        "40" to R.raw.second_40,
        "41" to R.raw.second_41,
        "42" to R.raw.second_42,
        "43" to R.raw.second_43,
        "44" to R.raw.second_44,
        "45" to R.raw.second_45,
        "46" to R.raw.second_46,
        "47" to R.raw.second_47,
        "48" to R.raw.second_48,
        "49" to R.raw.second_49,
        "50" to R.raw.second_50,
        "51" to R.raw.second_51,
        "52" to R.raw.second_52,
        "53" to R.raw.second_53,
        "54" to R.raw.second_54,
        "55" to R.raw.second_55,
        "56" to R.raw.second_56,
        "57" to R.raw.second_57,
        "58" to R.raw.second_58,
        "59" to R.raw.second_59,
    )

    companion object {
        // Built on first access under a lock, so concurrent first callers share one object. The
        // constructor stays public, so separate instances can still be created.
        val instance by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { AudioDataManager() }
    }
}
