/*
 * Builds menus of audio input and output routes from the devices AudioManager reports, and
 * resolves a chosen route key back to a device. Each list starts with the AUTO entry, keeps only
 * useful device types, groups them by routeKey so several devices on one route become one entry,
 * and keeps the highest-scoring device per group. Route keys are the strings shared between
 * listing, selection and the preference store, so routeKey must give the same key for the same
 * device across calls. Below API level M, device queries are skipped and only AUTO is offered.
 */
package id.landefen.free.audio

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import java.util.Locale

object AudioDeviceRoutes {
    const val AUTO = "auto"
    const val BLUETOOTH_MIC = "bluetooth"

    private const val PREFS = "audio_device_routes"

    fun inputs(c: Context): List<SelectableAudioDevice> {
        // AUTO always comes first and has a null device, so a caller that resolves it gets null
        // and leaves routing to the system.
        val out = mutableListOf(SelectableAudioDevice(AUTO, "Otomatis (disarankan)", null))
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return out
        val am = c.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val bluetoothName = bluetoothOutputName(am)
        // runCatching turns a failing device query into an empty list, so the menu falls back to
        // AUTO plus any Bluetooth entry instead of throwing.
        val devices = runCatching {
            am.getDevices(AudioManager.GET_DEVICES_INPUTS).toList()
        }.getOrDefault(emptyList()).filter(::isUsefulInput)
        // Grouping by routeKey merges, for example, several built-in mics into one "phone-mic"
        // entry. The kept device has the highest inputPreference, and ties go to the first one
        // listed.
        devices.groupBy(::routeKey).forEach { (_, sameRoute) ->
            val d = sameRoute.maxByOrNull(::inputPreference) ?: return@forEach
            // Bluetooth mic labels take the name of the best Bluetooth output, not the input
            // device's own product name.
            val label = if (isBluetooth(d)) bluetoothMicLabel(bluetoothName) else inputLabel(d)
            out.add(SelectableAudioDevice(routeKey(d), label, d))
        }
        // Tawarkan opsi mic Bluetooth bila ada output Bluetooth tetapi tidak ada input Bluetooth.
        val bluetoothOutputActive = runCatching {
            am.getDevices(AudioManager.GET_DEVICES_OUTPUTS).any(::isBluetooth)
        }.getOrDefault(false)
        // BLUETOOTH_MIC is also the routeKey of every real Bluetooth device, so this entry reuses
        // the key a real Bluetooth input would get. Checking devices first keeps that key from
        // appearing twice.
        if (bluetoothOutputActive && devices.none(::isBluetooth)) {
            out.add(SelectableAudioDevice(BLUETOOTH_MIC, bluetoothMicLabel(bluetoothName), null))
        }
        return out
    }

    fun outputs(c: Context): List<SelectableAudioDevice> {
        val out = mutableListOf(SelectableAudioDevice(AUTO, "Otomatis (disarankan)", null))
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return out
        val am = c.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val devices = runCatching {
            am.getDevices(AudioManager.GET_DEVICES_OUTPUTS).toList()
        }.getOrDefault(emptyList()).filter(::isUsefulOutput)
        // Speaker and earpiece both map to "phone-output" and both score 10, so whichever the
        // system lists first is kept. All Bluetooth outputs also collapse into one entry, where
        // A2DP (50) beats SCO (20).
        devices.groupBy(::routeKey).forEach { (_, sameRoute) ->
            val d = sameRoute.maxByOrNull(::outputPreference) ?: return@forEach
            out.add(SelectableAudioDevice(routeKey(d), outputLabel(d), d))
        }
        return out
    }

    fun selectedInput(c: Context): AudioDeviceInfo? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return null
        val am = c.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val devices = runCatching {
            am.getDevices(AudioManager.GET_DEVICES_INPUTS).toList()
        }.getOrDefault(emptyList()).filter(::isUsefulInput)
        val key = inputKey(c)
        // For example, with a wired headset (30) and a USB headset (40) both attached, AUTO
        // returns the USB headset.
        if (key == AUTO) {
            // Auto hanya memilih mic eksternal non-Bluetooth; selain itu null (default sistem).
            return devices.filterNot(::isBluetooth)
                .filterNot { it.type == AudioDeviceInfo.TYPE_BUILTIN_MIC }
                .maxByOrNull(::inputPreference)
        }
        // Other keys are resolved by rebuilding the menu. The extra BLUETOOTH_MIC entry, or a key
        // that no longer matches any entry, gives null.
        return inputs(c).firstOrNull { it.key == key }?.device
    }

    /**
     * Resolves through outputs, so AUTO and unmatched keys both give null, which leaves the system
     * default route in place.
     */
    fun selectedOutput(c: Context): AudioDeviceInfo? =
        outputs(c).firstOrNull { it.key == outputKey(c) }?.device

    fun wantsBluetoothInput(c: Context): Boolean {
        val key = inputKey(c)
        // True either when the key is BLUETOOTH_MIC itself or when the matching menu entry holds a
        // Bluetooth device.
        return key == BLUETOOTH_MIC || inputs(c).firstOrNull { it.key == key }?.device?.let(::isBluetooth) == true
    }

    /**
     * Returns true unless a wired headset or USB input is present. This check reads the raw device
     * list without isUsefulInput, and below M, where devices cannot be listed, it returns true.
     */
    fun shouldUseBluetoothMicAutomatically(c: Context): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true
        val am = c.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val inputs = runCatching { am.getDevices(AudioManager.GET_DEVICES_INPUTS).toList() }.getOrDefault(emptyList())
        val hasExternalNonBluetoothInput = inputs.any {
            it.type == AudioDeviceInfo.TYPE_WIRED_HEADSET || isUsb(it)
        }
        return !hasExternalNonBluetoothInput
    }

    fun inputKey(c: Context): String = AUTO
    fun outputKey(c: Context): String = AUTO

    fun saveInput(c: Context, key: String) {
        // apply() writes asynchronously.
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("input", key).apply()
    }

    fun saveOutput(c: Context, key: String) {
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("output", key).apply()
    }

    /**
     * Exposes routeKey so callers can match an AudioDeviceInfo against the keys of the menu
     * entries.
     */
    fun key(d: AudioDeviceInfo): String = routeKey(d)

    /**
     * Falls back to the "not available" text when the current key matches no entry in the freshly
     * built menu.
     */
    fun inputLabel(c: Context): String =
        inputs(c).firstOrNull { it.key == inputKey(c) }?.label ?: "Otomatis · pilihan sedang tidak tersedia"

    fun outputLabel(c: Context): String =
        outputs(c).firstOrNull { it.key == outputKey(c) }?.label ?: "Otomatis · pilihan sedang tidak tersedia"

    /**
     * Hearing aids and LE audio devices count as Bluetooth only on the API levels where those type
     * constants exist (P and S).
     */
    private fun isBluetooth(d: AudioDeviceInfo): Boolean =
        d.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
            d.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP ||
            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && d.type == AudioDeviceInfo.TYPE_HEARING_AID) ||
            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                (d.type == AudioDeviceInfo.TYPE_BLE_HEADSET || d.type == AudioDeviceInfo.TYPE_BLE_SPEAKER))

    private fun isUsb(d: AudioDeviceInfo): Boolean =
        d.type == AudioDeviceInfo.TYPE_USB_DEVICE ||
            d.type == AudioDeviceInfo.TYPE_USB_HEADSET ||
            d.type == AudioDeviceInfo.TYPE_USB_ACCESSORY

    /**
     * Among Bluetooth types, only SCO and, from S, LE headsets are accepted as mics. A2DP is
     * excluded here.
     */
    private fun isUsefulInput(d: AudioDeviceInfo): Boolean =
        d.type == AudioDeviceInfo.TYPE_BUILTIN_MIC ||
            d.type == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
            isUsb(d) ||
            d.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && d.type == AudioDeviceInfo.TYPE_BLE_HEADSET)

    private fun isUsefulOutput(d: AudioDeviceInfo): Boolean =
        d.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER ||
            d.type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE ||
            d.type == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
            d.type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
            isUsb(d) || isBluetooth(d)

    /**
     * USB and unknown types include the product name, lowercased with runs of whitespace
     * collapsed, so "USB  Audio" and "usb audio" both give "usb:usb audio". Distinct USB devices
     * thus get separate entries unless their names normalise to the same text.
     */
    private fun routeKey(d: AudioDeviceInfo): String = when {
        d.type == AudioDeviceInfo.TYPE_BUILTIN_MIC -> "phone-mic"
        d.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER ||
            d.type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> "phone-output"
        d.type == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
            d.type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES -> "wired"
        isUsb(d) -> "usb:${normalizedName(d)}"
        isBluetooth(d) -> BLUETOOTH_MIC
        else -> "other:${d.type}:${normalizedName(d)}"
    }

    /**
     * Returns the trimmed product name of the highest-scoring Bluetooth output. It gives null when
     * there is none, when the name is blank, or when the query throws.
     */
    private fun bluetoothOutputName(am: AudioManager): String? =
        runCatching {
            am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
                .filter(::isBluetooth)
                .maxByOrNull(::outputPreference)
                ?.productName?.toString()?.trim()
                ?.takeIf { it.isNotEmpty() }
        }.getOrNull()

    private fun bluetoothMicLabel(name: String?): String =
        if (name.isNullOrBlank()) "Mic Bluetooth" else "Mic Bluetooth · $name"

    private fun normalizedName(d: AudioDeviceInfo): String =
        d.productName.toString().trim().lowercase(Locale.ROOT).replace(Regex("\\s+"), " ")

    /**
     * Higher scores win in maxByOrNull: USB headset 40, other USB 35, wired 30, LE headset 25
     * (from S), SCO 20, built-in 10.
     */
    private fun inputPreference(d: AudioDeviceInfo): Int = when (d.type) {
        AudioDeviceInfo.TYPE_WIRED_HEADSET -> 30
        AudioDeviceInfo.TYPE_USB_DEVICE, AudioDeviceInfo.TYPE_USB_ACCESSORY -> 35
        AudioDeviceInfo.TYPE_USB_HEADSET -> 40
        AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> 20
        AudioDeviceInfo.TYPE_BLE_HEADSET -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) 25 else 0
        AudioDeviceInfo.TYPE_BUILTIN_MIC -> 10
        else -> 0
    }

    /**
     * A2DP at 50 ranks highest, so a Bluetooth headset listed as both A2DP and SCO is represented
     * by its A2DP device. LE audio scores 45 from S.
     */
    private fun outputPreference(d: AudioDeviceInfo): Int = when (d.type) {
        AudioDeviceInfo.TYPE_BLUETOOTH_A2DP -> 50
        AudioDeviceInfo.TYPE_USB_DEVICE, AudioDeviceInfo.TYPE_USB_ACCESSORY -> 35
        AudioDeviceInfo.TYPE_USB_HEADSET -> 40
        AudioDeviceInfo.TYPE_WIRED_HEADSET -> 30
        AudioDeviceInfo.TYPE_WIRED_HEADPHONES -> 31
        AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> 20
        AudioDeviceInfo.TYPE_BLE_HEADSET, AudioDeviceInfo.TYPE_BLE_SPEAKER ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) 45 else 10
        else -> 10
    }

    /**
     * Labels embed productName as the system reports it, not the normalised form used in route
     * keys.
     */
    private fun inputLabel(d: AudioDeviceInfo): String = when (d.type) {
        AudioDeviceInfo.TYPE_BUILTIN_MIC -> "Mikrofon HP"
        AudioDeviceInfo.TYPE_WIRED_HEADSET -> "Mic headset kabel · ${d.productName}"
        AudioDeviceInfo.TYPE_USB_DEVICE, AudioDeviceInfo.TYPE_USB_HEADSET,
        AudioDeviceInfo.TYPE_USB_ACCESSORY -> "Mic USB · ${d.productName}"
        else -> "Mic · ${d.productName}"
    }

    private fun outputLabel(d: AudioDeviceInfo): String = when (d.type) {
        AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> "Earpiece HP"
        AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> "Speaker HP"
        AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADPHONES ->
            "Headset kabel · ${d.productName}"
        AudioDeviceInfo.TYPE_USB_DEVICE, AudioDeviceInfo.TYPE_USB_HEADSET,
        AudioDeviceInfo.TYPE_USB_ACCESSORY -> "Output USB · ${d.productName}"
        else -> "Output · ${d.productName}"
    }
}
