/*
 * Holds the device code in memory in one shared instance; it starts as null and is not persisted,
 * so it lasts only as long as the process.
 */
package device.identity

/**
 * 本机设备识别码，由登录写入
 */
class DeviceIdentity private constructor() {
    private var deviceCode: String? = null

    fun getDeviceCode(): String? = deviceCode

    fun setDeviceCode(code: String?) {
        deviceCode = code
    }

    companion object {
        private val instance = DeviceIdentity()

        fun getInstance() = instance
    }
}
