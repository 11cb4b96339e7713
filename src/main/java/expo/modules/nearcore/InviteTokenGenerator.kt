/*
 * Makes a random URL-safe invite token and counts it in Metrics.
 */
package expo.modules.nearcore

import android.util.Base64
import java.security.SecureRandom
import app.near.Metrics

class InviteTokenGenerator : (Array<Any>) -> Any{
  fun generateInviteToken(args: Array<Any>): Any {
    // Eight random bytes give 64 bits of token entropy.
    val bytes = ByteArray(8)
    SecureRandom().nextBytes(bytes)
    // Counted once per call, before encoding.
    Metrics.increment("invite_tokens")
    // 8 bytes encode to 11 characters with no '='.
    return Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
  }

  override operator fun invoke(args: Array<Any>): Any {
    return generateInviteToken(args)
  }
}
