// Stand-in of the host's transactions; nothing is signed or verified.
package net.sylarel.core.transactions

import net.sylarel.core.contracts.ContractState
import net.sylarel.core.contracts.StateRef
import net.sylarel.core.contracts.TransactionState
import java.util.UUID

data class WireTransaction(
    val inputs: List<StateRef>,
    val outputs: List<TransactionState<ContractState>>,
    val id: String = UUID.randomUUID().toString()
)

data class SignedTransaction(val tx: WireTransaction)
