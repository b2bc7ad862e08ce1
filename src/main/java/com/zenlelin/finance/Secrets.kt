/*
 * Produces and checks salted PBKDF2-HMAC-SHA256 hashes kept as one string. hash joins the
 * algorithm tag, round count, Base64 salt and Base64 digest with $, and verify splits that string
 * to rederive the digest using the stored salt and rounds.
 */
package com.zenlelin.finance

import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/** PBKDF2 password hashing and verification. */
object Secrets {
    private const val rounds = 200_000
    fun hash(value: String): String { val salt=ByteArray(16).also{SecureRandom().nextBytes(it)}; val digest=derive(value,salt); return "pbkdf2_sha256$$rounds$"+Base64.encodeToString(salt,Base64.NO_WRAP)+"$"+Base64.encodeToString(digest,Base64.NO_WRAP) }
    /**
     * A malformed stored value makes the parsing throw, and verification then returns false.
     */
    fun verify(value:String,stored:String)=if(stored.startsWith("pbkdf2_sha256$")) try{val p=stored.split('$'); val salt=Base64.decode(p[2],Base64.NO_WRAP); MessageDigest.isEqual(derive(value,salt,Integer.parseInt(p[1])),Base64.decode(p[3],Base64.NO_WRAP))}catch(_:Exception){false} else MessageDigest.isEqual(value.toByteArray(Charsets.UTF_8),stored.toByteArray(Charsets.UTF_8))
    private fun derive(value:String,salt:ByteArray,iterations:Int=rounds)=SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(PBEKeySpec(value.toCharArray(),salt,iterations,256)).encoded
}
