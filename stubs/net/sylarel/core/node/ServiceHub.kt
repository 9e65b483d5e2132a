// Stand-in of the host's services of one node: its identity, its keys, whose each key it knows is, and its vault.
package net.sylarel.core.node

import net.sylarel.core.identity.AbstractParty
import net.sylarel.core.identity.Party
import net.sylarel.core.node.services.VaultService
import net.sylarel.core.transactions.SignedTransaction
import net.sylarel.node.Network
import java.security.KeyPairGenerator
import java.security.PublicKey
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class ServiceHub internal constructor(name: String, internal val network: Network) {
    private val ownKeys = ConcurrentHashMap.newKeySet<PublicKey>()
    private val owners = ConcurrentHashMap<PublicKey, Party>()
    private val externalIds = ConcurrentHashMap<PublicKey, UUID>()
    val legalIdentity = Party(name, freshKey())
    val vaultService = VaultService(this)

    /** A new key of this node's; an account's key carries the account's id as [externalId]. */
    fun freshKey(externalId: UUID? = null): PublicKey {
        val key = KeyPairGenerator.getInstance("EC").genKeyPair().public
        ownKeys += key
        externalId?.let { externalIds[key] = it }
        return key
    }

    fun owns(key: PublicKey) = key in ownKeys

    /** Learns that [key] belongs to [party]. */
    fun registerKey(key: PublicKey, party: Party) {
        owners.putIfAbsent(key, party)
    }

    fun wellKnownPartyFromAnonymous(party: AbstractParty): Party? =
        party as? Party ?: if (owns(party.owningKey)) legalIdentity else owners[party.owningKey]

    fun externalIdForKey(key: PublicKey): UUID? = externalIds[key]

    /** Records [stx]: an observer keeps all of its outputs, others those with a participant key of this node. */
    fun recordTransaction(stx: SignedTransaction, asObserver: Boolean = false) = vaultService.record(stx.tx, asObserver)
}
