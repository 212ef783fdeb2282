/*
 * Writes several Preferences values, then clears ContextImpl's static SharedPreferences cache so
 * the next reads load the file again, as a new process would. Every value must survive this round
 * trip. Finally the raw XML file is read, and none of the written values may appear in it as plain
 * text.
 */
package app.earn.money.online.bharat.cash

import app.earn.money.online.bharat.cash.utils.Preferences
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.util.ReflectionHelpers
import unnamed.AppColorSchema

class PreferencesTest : AppTestBase() {

    @Test
    fun valuesSurviveANewProcessAndAreStoredEncrypted() {
        // Before anything is written, the colour schema is the default one and the profile id is
        // empty.
        assertEquals(AppColorSchema(), Preferences.appColorSchema)
        assertEquals("", Preferences.noAuthProfileId)

        Preferences.noAuthProfileId = "profile-1"
        Preferences.installTrackingStatus = "tracked"
        // The retry count starts at 0, so one increment must read back as 1.
        Preferences.attributionRetryCount++
        Preferences.setAppColorSchema(colorSchema = AppColorSchema(button = "#112233"))
        Preferences.setDebugWebUrl("https://dev.webapp.example/")

        // A new process reads the preferences file again.
        ReflectionHelpers.setStaticField(Class.forName("android.app.ContextImpl"), "sSharedPrefsCache", null)
        // From here on, every read comes from the file reloaded after the cache was cleared.
        assertEquals("profile-1", Preferences.noAuthProfileId)
        assertEquals("tracked", Preferences.installTrackingStatus)
        assertEquals(1, Preferences.attributionRetryCount)
        assertEquals("#112233", Preferences.appColorSchema.button)
        assertEquals("https://dev.webapp.example/", Preferences.getDebugWebUrl())

        val file = File(app.dataDir, "shared_prefs/SharedPreferencesName.xml").readText()
        // Each plain value is searched for in the raw file and must be absent, so values are
        // stored encrypted.
        listOf("profile-1", "tracked", "#112233", "dev.webapp").forEach { assertFalse(it, file.contains(it)) }
    }
}
