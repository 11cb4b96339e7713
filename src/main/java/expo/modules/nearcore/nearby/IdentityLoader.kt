/*
 * Returns the same identity on every launch. The first call generates one and stores its encoded
 * private key as hex under KEY, and later calls rebuild the identity from that stored hex.
 */
package expo.modules.nearcore.nearby

import android.content.Context
import app.near.SecureStore
import app.nearby.Hex
import app.nearby.Identity

/**
 * The device's long-term identity: made on first use and kept, as its private key, in [SecureStore].
 */
object IdentityLoader {
    private const val KEY = "near.identity.v1"

    fun loadOrCreate(context: Context): Identity {
        SecureStore.INSTANCE.get(context, KEY)?.let { return Identity.fromSeed(Hex.fromHex(it)) }
        val identity = Identity.generate()
        SecureStore.INSTANCE.put(context, KEY, Hex.toHex(identity.privateKey.encoded))
        return identity
    }
}
