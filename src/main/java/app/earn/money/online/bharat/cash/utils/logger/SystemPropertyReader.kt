/*
 * Reads Android system properties through reflection. It falls back to the supplied default
 * whenever the hidden class is absent, as on a plain JVM, or the call fails.
 */
package app.earn.money.online.bharat.cash.utils.logger

class SystemPropertyReader {
    companion object {
        fun get(key: String, default: String): String {
            return try {
                val clazz = Class.forName("android.os.SystemProperties")
                val getMethod = clazz.getDeclaredMethod("get", String::class.java)
                val result = getMethod.invoke(null, key) as String
                // An unset property comes back blank, so blank maps to the default.
                if (result.isBlank()) default else result
            } catch (e: NoClassDefFoundError) {
                default
            } catch (e: Exception) {
                default
            }
        }

        fun getBoolean(key: String, defaultValue: Boolean): Boolean {
            return try {
                val result = get(key, defaultValue.toString())
                // Only "true", in any letter case, gives true. "1" or "yes" gives false.
                result.toBoolean()
            } catch (e: Exception) {
                defaultValue
            }
        }
    }
}
