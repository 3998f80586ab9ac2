package id.landefen.free.data

import id.landefen.free.net.ApiResult
import id.landefen.free.net.DeviceCodeApi
import id.landefen.free.net.DeviceCodePreview

/**
 * Setujui pratinjau kode-pasangan lewat [DeviceCodeApi] dengan token sesi.
 */
suspend fun approveNumberCode(
    token: String,
    preview: DeviceCodePreview,
): ApiResult<Unit> = DeviceCodeApi.approve(token, preview)
