/*
 * Controls entry to the app through three routes: a password form that switches between sign-in
 * and registration, a fingerprint prompt, and a Google sign-in that restores the newest Drive
 * backup. Every successful route ends in open(), which records the session, starts MainActivity
 * and finishes this screen. The registrationMode and accountExists flags decide which fields
 * showMode reveals and which branch submit takes. If Drive sign-in finds no backup on a device
 * that already has an account, the Google account waits in pendingDriveAccount until a correct
 * password enables automatic backup for it. Restore work runs on a background thread, and views
 * are only changed through runOnUiThread.
 */
package com.zenlelin.finance

import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import com.google.android.gms.auth.GoogleAuthUtil
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Scope
import com.zenlelin.finance.databinding.ActivityLoginBinding
import java.net.URLEncoder
import kotlin.concurrent.thread
import org.json.JSONObject

class LoginActivity : AppCompatActivity() {
    private lateinit var b: ActivityLoginBinding
    private lateinit var db: FinanceDb
    /**
     * True while the form shows the name and security fields and submit creates credentials; only
     * showMode sets it.
     */
    private var registrationMode = false
    /**
     * Starts as db.isRegistered() and becomes true after the first registration, so any later
     * registration goes through the confirmation dialog.
     */
    private var accountExists = false
    /**
     * Set only when a Drive sign-in found no backup on a registered device; read by the next
     * successful password sign-in in submit.
     */
    private var pendingDriveAccount: GoogleSignInAccount? = null
    /**
     * Used both as the requested sign-in scope and inside the oauth2: token scope in
     * restoreFromDrive, so the two requests agree.
     */
    private val driveScope = "https://www.googleapis.com/auth/drive.file"
    /**
     * Registered as a field initializer because AndroidX requires result launchers to be
     * registered before the activity is started. A successful sign-in passes the account to
     * restoreFromDrive.
     */
    private val driveSignIn = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        GoogleSignIn.getSignedInAccountFromIntent(r.data)
            .addOnSuccessListener { restoreFromDrive(it) }
            .addOnFailureListener {
                // Status 10 gets a configuration message. Other failures include the code in
                // parentheses when it exists, and a non-ApiException failure shows no parentheses
                // at all.
                val code = (it as? ApiException)?.statusCode
                if (code == 10) toast("Google OAuth is not configured for this APK. Add Android client com.zenlelin.finance with the app SHA-1 in Google Cloud.")
                else toast("Google sign-in failed${code?.let { c -> " ($c)" }.orEmpty()}: ${it.localizedMessage}")
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(b.root)
        db = FinanceDb(this)
        accountExists = db.isRegistered()
        val version = packageManager.getPackageInfo(packageName, 0).versionName.orEmpty()
        b.versionFooter.text = getString(R.string.app_version_footer, version)
        // A registered user with a live session skips the form, and the return keeps listeners
        // from being wired on a finishing activity.
        if (accountExists && SessionManager.isSignedIn(this)) { open(); return }
        // With no stored account the screen opens in registration mode.
        showMode(!accountExists)
        b.google.backgroundTintList = ColorStateList.valueOf(getColor(R.color.black))
        b.google.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(this, R.drawable.ic_google_drive), null, null, null)
        // Converts 10 dp to pixels; at density 2.0 the padding is 20 px.
        b.google.compoundDrawablePadding = (10 * resources.displayMetrics.density).toInt()
        b.submit.setOnClickListener { submit() }
        b.create.setOnClickListener { showMode(!registrationMode) }
        b.google.setOnClickListener { beginGoogleDriveSignIn() }
        b.biometric.setOnClickListener { beginBiometricSignIn() }
    }
    /**
     * Every mode switch also clears the typed password.
     */
    private fun showMode(register: Boolean) {
        registrationMode = register
        b.name.visibility = if (register) View.VISIBLE else View.GONE
        b.security.visibility = if (register) View.VISIBLE else View.GONE
        b.submit.setText(if (register) R.string.create_account else R.string.sign_in)
        b.create.setText(if (register) R.string.already_have_account else R.string.create_account)
        // The toggle is hidden only on first run in registration mode, when there is no account to
        // sign in to. If accountExists is false and register is false, the toggle is still
        // visible.
        b.create.visibility = if (accountExists || !register) View.VISIBLE else View.GONE
        // Fingerprint sign-in is offered only in sign-in mode for an existing account.
        b.biometric.visibility = if (accountExists && !register) View.VISIBLE else View.GONE
        b.password.text?.clear()
    }
    private fun submit() {
        val password = b.password.text.toString()
        // Sign-in checks only the password; the name and security fields are ignored.
        if (!registrationMode) {
            if (db.verifyPassword(password)) {
                // Backup for a deferred Drive account is enabled on a background thread while
                // open() proceeds at once.
                pendingDriveAccount?.let { a -> thread { AutoDriveBackup.enable(this, a.email) } }
                open()
            } else toast("Invalid password")
            return
        }
        val name = b.name.text.toString().trim()
        val security = b.security.text.toString().trim()
        // Name and security are trimmed first, so whitespace-only values fail. The password is not
        // trimmed: "  " is still rejected as blank, but " x " keeps its spaces.
        if (name.isBlank() || password.isBlank() || security.isBlank()) { toast("Complete all fields"); return }
        if (!accountExists) {
            db.register(name, password, security)
            AutoDriveBackup.request(this)
            accountExists = true
            open()
        } else {
            // Choosing Cancel changes nothing; only the positive button replaces the credentials
            // and signs in.
            AlertDialog.Builder(this)
                .setTitle("Create new account?")
                .setMessage("This replaces the sign-in credentials on this device. Existing ledger and company data will be preserved.")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Create account") { _, _ ->
                    db.replaceAccountCredentials(name, password, security)
                    AutoDriveBackup.request(this)
                    toast("New account created")
                    open()
                }.show()
        }
    }
    /**
     * The session is recorded before MainActivity starts, and finish() removes this screen from
     * the back stack.
     */
    private fun open() { SessionManager.signIn(this); startActivity(Intent(this, MainActivity::class.java)); finish() }
    private fun beginBiometricSignIn() {
        // The same strong-or-weak set is used for the availability check and for the prompt, so
        // the two agree.
        val authenticators = BiometricManager.Authenticators.BIOMETRIC_STRONG or
            BiometricManager.Authenticators.BIOMETRIC_WEAK
        // Any status other than success shows a message and returns before a prompt is built.
        when (BiometricManager.from(this).canAuthenticate(authenticators)) {
            BiometricManager.BIOMETRIC_SUCCESS -> {}
            BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> {
                toast("Add a fingerprint in your phone Settings first"); return
            }
            BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE -> {
                toast("This device does not support fingerprint login"); return
            }
            else -> { toast("Fingerprint login is currently unavailable"); return }
        }
        val prompt = BiometricPrompt(
            this,
            ContextCompat.getMainExecutor(this),
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(r: BiometricPrompt.AuthenticationResult) {
                    super.onAuthenticationSucceeded(r)
                    // Success signs in without touching the password.
                    open()
                }

                // This is called for a non-matching finger while the prompt stays open.
                override fun onAuthenticationFailed() {
                    super.onAuthenticationFailed()
                    toast("Fingerprint not recognized")
                }

                override fun onAuthenticationError(code: Int, error: CharSequence) {
                    super.onAuthenticationError(code, error)
                    // User cancel and the "Use password" button close silently; other errors are
                    // shown.
                    if (code != BiometricPrompt.ERROR_USER_CANCELED &&
                        code != BiometricPrompt.ERROR_NEGATIVE_BUTTON
                    ) toast(error.toString())
                }
            }
        )
        // The builder needs negative button text because the allowed authenticators do not include
        // device credentials.
        prompt.authenticate(
            BiometricPrompt.PromptInfo.Builder()
                .setTitle("Sign in to Mantra Finance")
                .setSubtitle("Use your fingerprint to continue")
                .setNegativeButtonText("Use password")
                .setAllowedAuthenticators(authenticators)
                .build()
        )
    }
    private fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_SHORT).show()
    private fun beginGoogleDriveSignIn() {
        // Requests email and the Drive scope; the result arrives in driveSignIn.
        val options = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .requestScopes(Scope(driveScope))
            .build()
        driveSignIn.launch(GoogleSignIn.getClient(this, options).signInIntent)
    }

    private fun restoreFromDrive(account: GoogleSignInAccount) {
        // The button stays disabled until a failure or the deferred-account branch re-enables it;
        // paths that call open() leave it disabled.
        b.google.isEnabled = false
        b.google.setText(R.string.restoring_your_data)
        thread {
            try {
                // getToken blocks on the network, which is why this runs inside thread.
                val token = GoogleAuthUtil.getToken(this, account.account!!, "oauth2:$driveScope")
                // Matches the backup by exact name and skips trashed files. Sorting by
                // modifiedTime descending with pageSize=1 returns only the newest match.
                val q = URLEncoder.encode(
                    "name = 'MantraFinance_backup.db' and trashed = false",
                    "UTF-8"
                )
                val listJson = JSONObject(String(
                    AutoDriveBackup.send(
                        "${AutoDriveBackup.driveUrl(this)}/drive/v3/files?q=$q&orderBy=modifiedTime%20desc&pageSize=1&fields=files(id,name,modifiedTime)",
                        token
                    ), Charsets.UTF_8
                ))
                val files = listJson.getJSONArray("files")
                if (files.length() == 0) {
                    // An existing account must first prove ownership with its password, so backup
                    // is not enabled yet.
                    if (accountExists) {
                        runOnUiThread {
                            pendingDriveAccount = account
                            b.google.isEnabled = true
                            b.google.setText(R.string.continue_with_google_drive)
                            toast("Google Drive connected. Sign in with your password to enable automatic backup.")
                        }
                        return@thread
                    }
                    // With no local account, backup is enabled and the user enters the app without
                    // registering.
                    AutoDriveBackup.enable(this, account.email)
                    runOnUiThread {
                        toast("Google Drive connected. Automatic backup is now enabled.")
                        open()
                    }
                    return@thread
                }
                val id = files.getJSONObject(0).getString("id")
                // alt=media downloads the file content, which is imported through a fresh
                // FinanceDb on this background thread.
                val backup = AutoDriveBackup.send("${AutoDriveBackup.driveUrl(this)}/drive/v3/files/$id?alt=media", token)
                backup.inputStream().use { FinanceDb(this).importDesktopBackup(it) }
                AutoDriveBackup.enable(this, account.email)
                runOnUiThread {
                    toast("Welcome back, ${account.displayName ?: account.email}. Restore completed and automatic backup is enabled.")
                    open()
                }
            } catch (e: Exception) {
                runOnUiThread {
                    b.google.isEnabled = true
                    b.google.setText(R.string.continue_with_google_drive)
                    toast("Drive restore failed: ${e.localizedMessage}")
                }
            }
        }
    }
}
