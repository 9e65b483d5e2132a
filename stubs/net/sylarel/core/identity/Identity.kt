// Stand-in of the host's identities: a party is a public key, with a name when it is well known.
package net.sylarel.core.identity

import java.security.MessageDigest
import java.security.PublicKey

abstract class AbstractParty {
    abstract val owningKey: PublicKey
}

/** A node's well-known identity: its name and its legal key. */
data class Party(val name: String, override val owningKey: PublicKey) : AbstractParty() {
    override fun toString() = name
}

/** A party known by a key alone; it prints as a short form of that key. */
data class AnonymousParty(override val owningKey: PublicKey) : AbstractParty() {
    override fun toString() =
        "Anonymous(" + MessageDigest.getInstance("SHA-256").digest(owningKey.encoded).take(4).joinToString("") { "%02x".format(it) } + ")"
}
