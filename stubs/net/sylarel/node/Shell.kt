// Stand-in of the host's shell: nodes PartyA, PartyB and PartyC, and lines that start flows or show vaults.
package net.sylarel.node

import net.sylarel.core.contracts.ContractState
import net.sylarel.core.flows.FlowLogic
import net.sylarel.core.identity.AnonymousParty
import net.sylarel.core.identity.Party
import net.sylarel.core.node.ServiceHub
import net.sylarel.core.node.services.vault.QueryCriteria

class Shell(val network: Network = Network("PartyA", "PartyB", "PartyC")) {

    /** Runs `NODE FLOW ARG...` or `NODE vault`, and returns what to print. */
    fun execute(line: String): String {
        val words = line.trim().split(Regex("\\s+"))
        val name = words.getOrElse(1) { "" }
        return try {
            val node = network.node(words[0])
            if (name == "vault") return vault(node)
            network.start(node, flow(name, words.drop(2)))
            "Flow $name completed"
        } catch (e: Exception) {
            "Flow $name failed: $e"
        }
    }

    /** The flow [name] of this project, built through its constructor that takes as many parameters as [args]. */
    private fun flow(name: String, args: List<String>): FlowLogic<*> {
        val constructor = Class.forName("net.sylarel.test.midstack.flows.$name").constructors
            .singleOrNull { !it.isSynthetic && it.parameterCount == args.size }
            ?: throw IllegalArgumentException("$name takes no ${args.size} parameters")
        val values = constructor.parameterTypes.zip(args) { type, word ->
            when (type) {
                Party::class.java -> network.node(word).legalIdentity
                java.lang.Long.TYPE -> word.toLong()
                else -> word
            }
        }
        return constructor.newInstance(*values.toTypedArray()) as FlowLogic<*>
    }

    /** [node]'s unconsumed states, each anonymous participant with what the node knows of it. */
    private fun vault(node: ServiceHub): String =
        node.vaultService.queryBy(ContractState::class.java, QueryCriteria.VaultQueryCriteria()).states.joinToString("\n") {
            val state = it.state.data
            state.toString() + state.participants.filterIsInstance<AnonymousParty>().joinToString("") { party ->
                val account = node.externalIdForKey(party.owningKey)?.let { id -> ", account $id" } ?: ""
                " [$party: ${node.wellKnownPartyFromAnonymous(party) ?: "unknown"}$account]"
            }
        }.ifEmpty { "(no states)" }
}

fun main() {
    val shell = Shell()
    println("Nodes: PartyA, PartyB, PartyC. Lines: NODE FLOW ARG... or NODE vault")
    generateSequence(::readLine).filter { it.isNotBlank() }.forEach { println(shell.execute(it)) }
}
