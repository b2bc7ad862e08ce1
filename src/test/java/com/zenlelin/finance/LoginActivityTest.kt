/*
 * Drives the splash and login screens: first-run registration, password sign-in with a kept
 * session, and replacing an account after a confirm dialog. It also covers fingerprint login
 * through Robolectric's biometric shadows. The helpers fill fields by id, click and idle the main
 * looper, and read the next started activity's class name.
 */
package com.zenlelin.finance

import android.hardware.biometrics.BiometricManager
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val db = FinanceDb(ctx)
    private val main = MainActivity::class.java.name
    private fun login() = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
    private fun LoginActivity.type(vararg fields: Pair<Int, String>) = fields.forEach { (id, s) -> findViewById<EditText>(id).setText(s) }
    private fun LoginActivity.click(id: Int) { findViewById<View>(id).performClick(); shadowOf(Looper.getMainLooper()).idle() }
    /**
     * Returns null when nothing was started, so a test can assert that a refused step opened
     * nothing.
     */
    private fun LoginActivity.opened() = shadowOf(this).nextStartedActivity?.component?.className
    private fun toast() = ShadowToast.getTextOfLatestToast()

    @Test fun splashOpensLogin() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Advancing the clock 2.2 s lets the splash's delayed hand-off run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2200))
        assertEquals(LoginActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
    }

    @Test fun firstRunRegistersAndOpensMain() {
        val a = login()
        a.type(R.id.name to "Ann", R.id.password to "pw"); a.click(R.id.submit)
        // Without the security answer, registration is refused and nothing opens.
        assertEquals("Complete all fields", toast()); assertNull(a.opened())
        a.type(R.id.security to "Blue"); a.click(R.id.submit)
        assertEquals(main, a.opened()); assertTrue(db.verifyPassword("pw"))
    }

    @Test fun passwordSignInKeepsTheSession() {
        db.register("Ann", "pw", "Blue")
        val a = login()
        a.type(R.id.password to "bad"); a.click(R.id.submit)
        assertEquals("Invalid password", toast()); assertNull(a.opened())
        a.type(R.id.password to "pw"); a.click(R.id.submit); assertEquals(main, a.opened())
        // A new login screen after a password sign-in finishes itself and goes straight to main.
        val next = login(); assertTrue(next.isFinishing); assertEquals(main, next.opened())
    }

    @Test fun createAccountReplacesCredentialsAfterDialog() {
        db.register("Ann", "pw", "Blue")
        // In create mode with an existing profile, submitting only asks for confirmation. The old
        // password keeps working until the positive button is pressed.
        val a = login(); a.click(R.id.create)
        a.type(R.id.name to "Bo", R.id.password to "new", R.id.security to "Red"); a.click(R.id.submit)
        assertNull(a.opened()); assertTrue(db.verifyPassword("pw"))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick(); shadowOf(Looper.getMainLooper()).idle()
        assertTrue(db.verifyPassword("new")); assertEquals("New account created", toast()); assertEquals(main, a.opened())
    }

    @Test fun fingerprintButtonFollowsTheDevice() {
        db.register("Ann", "pw", "Blue")
        // The shadow lets the test decide whether the device can authenticate.
        val device = Shadow.extract<ShadowBiometricManager>(ctx.getSystemService(BiometricManager::class.java)).apply { setCanAuthenticate(false) }
        val a = login(); a.click(R.id.biometric)
        assertEquals("This device does not support fingerprint login", toast())
        ShadowToast.reset(); device.setCanAuthenticate(true); device.setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG)
        // With strong biometrics available, the prompt appears without a toast, and nothing opens
        // until it succeeds.
        a.click(R.id.biometric); assertNull(toast()); assertNull(a.opened())
        // Reports a successful authentication to the prompt's callback.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully(); shadowOf(Looper.getMainLooper()).idle()
        assertEquals(main, a.opened())
    }
}
