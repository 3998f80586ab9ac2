package id.landefen.free.data

import id.landefen.free.net.ApiResult
import id.landefen.free.net.DeviceCodeApi
import id.landefen.free.net.DeviceCodePreview

/**
 * Pratinjau kode-pasangan lewat [DeviceCodeApi] dengan token sesi [token].
 */
suspend fun inspectNumberCode(token: String, code: String): ApiResult<DeviceCodePreview> =
    DeviceCodeApi.inspect(token, code)
