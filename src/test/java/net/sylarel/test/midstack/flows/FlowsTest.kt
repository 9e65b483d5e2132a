/*
 * Tests the project's token and account flows end to end by giving a Shell command lines and
 * checking three things: the Shell's reply, what the run writes to stderr, and the FungibleToken
 * states in each node's vault. In each line the first word is the node that runs the flow, the
 * second is the flow name and the rest are its arguments. Quantities are in smallest units, so
 * "5000 GBP" shows as 50.00 GBP. JobsTest checks one flow per test. RulesTest checks coin
 * selection, change, issuers and failing input.
 */
package net.sylarel.test.midstack.flows

import com.r3.corda.lib.accounts.workflows.internal.getAccountService
import com.r3.corda.lib.tokens.contracts.states.FungibleToken
import net.sylarel.core.identity.AnonymousParty
import net.sylarel.core.node.services.Vault
import net.sylarel.core.node.services.vault.QueryCriteria.VaultQueryCriteria
import net.sylarel.node.Shell
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.util.UUID

/** Runs shell lines on a network of PartyA, PartyB and PartyC, as the shell does, and reads the nodes' vaults. */
abstract class ShellTest {
    /**
     * JUnit 5 makes a new instance per test method by default, so each test method gets its own
     * Shell.
     */
    private val shell = Shell()
    fun node(name: String) = shell.network.node(name)
    /**
     * Takes the second space-separated word, so "PartyA CreateAccountWrapped alice" gives
     * "CreateAccountWrapped". A line of one word throws IndexOutOfBoundsException.
     */
    fun flowName(line: String) = line.split(" ")[1]

    /**
     * Lines run in order, and the first reply that is not exactly "Flow <name> completed" throws,
     * so later lines never run.
     */
    fun run(vararg lines: String) = lines.forEach { assertEquals("Flow ${flowName(it)} completed", shell.execute(it)) }

    fun fails(line: String, because: String) {
        val result = shell.execute(line)
        // The reply must start with the failure prefix and also contain the reason. The whole
        // reply is the assertion message, so a mismatch shows what came back.
        assertTrue(result.startsWith("Flow ${flowName(line)} failed") && because in result, result)
    }

    /** What [line] logs. */
    fun logOf(line: String): String {
        val err = System.err
        val log = ByteArrayOutputStream()
        // Autoflush sends each write straight to the buffer, so nothing is left unflushed when the
        // stream is swapped back.
        System.setErr(PrintStream(log, true))
        try {
            run(line)
        } finally {
            System.setErr(err)
        }
        // Reached only if the flow completed, since run throws on any other reply.
        return log.toString()
    }

    /**
     * Holders are not filtered, so this also returns states the node only records as an observer
     * or counterparty. Passing CONSUMED shows spent inputs instead.
     */
    fun tokens(name: String, status: Vault.StateStatus = Vault.StateStatus.UNCONSUMED) =
        node(name).vaultService.queryBy(FungibleToken::class.java, VaultQueryCriteria(status)).states.map { it.state.data }

    /** The total of [name]'s unconsumed tokens held by its own keys that pass [filter]. */
    fun held(name: String, filter: (FungibleToken) -> Boolean = { true }) =
        tokens(name).filter { node(name).owns(it.holder.owningKey) && filter(it) }.sumOf { it.amount.quantity }

    /**
     * Always reads PartyA's accounts. single throws if no account has the name or if two accounts
     * share it.
     */
    fun accountId(name: String): UUID =
        getAccountService(node("PartyA")).ourAccounts().single { it.state.data.name == name }.state.data.identifier.id

    /** The total held on PartyA by keys carrying account [name]'s id. */
    fun heldByAccount(name: String): Long {
        val id = accountId(name)
        // Tokens on PartyA's legal key have no external id, so they are left out; only keys
        // carrying this account's id count.
        return held("PartyA") { node("PartyA").externalIdForKey(it.holder.owningKey) == id }
    }
}

/**
 * Each test issues from scratch and checks the effect of one wrapped flow.
 */
class JobsTest : ShellTest() {
    @Test
    fun `1 CreateAccountWrapped logs the id of an account that the vault lists`() {
        val log = logOf("PartyA CreateAccountWrapped alice")
        // Ties the id printed by the flow to the account the vault actually holds.
        assertTrue("Created account has id ${accountId("alice")}" in log, log)
    }

    @Test
    fun `2 IssueTokensWrapped issues to the party's well-known identity`() {
        run("PartyA IssueTokensWrapped PartyB 5000 GBP")
        // 5000 pence prints as 50.00 GBP. The holder is named PartyB, so no anonymous key was
        // used.
        assertEquals(listOf("50.00 GBP issued by PartyA held by PartyB"), tokens("PartyB").map { it.toString() })
    }

    @Test
    fun `3 ConfidentialIssueTokensWrapped issues to a fresh key of the holder's node`() {
        run("PartyA ConfidentialIssueTokensWrapped PartyC 2000 GBP")
        val token = tokens("PartyC").single()
        // The holder is anonymous, yet its key belongs to PartyC's node.
        assertTrue(token.holder is AnonymousParty && node("PartyC").owns(token.holder.owningKey))
        assertEquals(2000, token.amount.quantity)
        // PartyA can map the fresh key back to PartyC, so the mapping reached the issuer.
        assertEquals(node("PartyC").legalIdentity, node("PartyA").wellKnownPartyFromAnonymous(token.holder))
    }

    @Test
    fun `4 IssueTokensWrappedToAccount issues to a key carrying the account's id`() {
        run("PartyA CreateAccountWrapped alice", "PartyA IssueTokensWrappedToAccount PartyA 4000 GBP alice")
        assertEquals(4000, heldByAccount("alice"))
    }

    @Test
    fun `5 MoveFungibleTokensWrapped pays the recipient and keeps the change`() {
        // Pays 1000 out of one 5000 token.
        run("PartyA IssueTokensWrapped PartyB 5000 GBP", "PartyB MoveFungibleTokensWrapped PartyC 1000 GBP")
        assertEquals(1000, held("PartyC"))
        // 5000 minus 1000 leaves 4000 in change for PartyB.
        assertEquals(4000, held("PartyB"))
        // The spent 5000 input stays in PartyB's vault as CONSUMED.
        assertEquals(5000, tokens("PartyB", Vault.StateStatus.CONSUMED).single().amount.quantity)
    }

    @Test
    fun `6 MoveFungibleTokensFlowWrapped is recorded by this project's responder`() {
        run("PartyA IssueTokensWrapped PartyB 5000 GBP")
        val log = logOf("PartyB MoveFungibleTokensFlowWrapped PartyC 500 GBP")
        assertEquals(500, held("PartyC"))
        // The responder's completion is read from stderr, which shows this project's handler ran
        // and not the library's.
        assertTrue("Completed: MoveFungibleTokensFlowWrappedResponder" in log, log)
    }

    @Test
    fun `7 ConfidentialMoveFungibleTokensWrapped pays a fresh key of the recipient`() {
        run("PartyA IssueTokensWrapped PartyB 5000 GBP", "PartyB ConfidentialMoveFungibleTokensWrapped PartyC 500 GBP")
        // Counts only anonymous holders, so a payment to PartyC's legal key would give 0 here.
        assertEquals(500, held("PartyC") { it.holder is AnonymousParty })
    }

    @Test
    fun `8 ConfidentialMoveFungibleTokensFlowWrapped is recorded by this project's responder`() {
        run("PartyA IssueTokensWrapped PartyB 5000 GBP")
        val log = logOf("PartyB ConfidentialMoveFungibleTokensFlowWrapped PartyC 500 GBP")
        assertEquals(500, held("PartyC") { it.holder is AnonymousParty })
        assertTrue("Completed: ConfidentialMoveFungibleTokensFlowWrappedResponder" in log, log)
    }

    @Test
    fun `9 MoveFungibleTokensWrappedWithCI pays a fresh key and shares the key mapping`() {
        // PartyA issues to itself and then pays 1000 of its 5000.
        run("PartyA IssueTokensWrapped PartyA 5000 GBP", "PartyA MoveFungibleTokensWrappedWithCI PartyB 1000 GBP")
        assertEquals(1000, held("PartyB") { it.holder is AnonymousParty })
        val change = tokens("PartyA").single()
        assertEquals(4000, change.amount.quantity)
        // The 4000 change stays on PartyA's legal key, not on a fresh key.
        assertEquals(node("PartyA").legalIdentity.owningKey, change.holder.owningKey)
        // PartyB can name the change holder as PartyA.
        assertEquals(node("PartyA").legalIdentity, node("PartyB").wellKnownPartyFromAnonymous(change.holder))
    }

    @Test
    fun `10 MoveFungibleTokensWrappedToAccount pays a key carrying the account's id`() {
        run("PartyA CreateAccountWrapped bob", "PartyA IssueTokensWrapped PartyA 5000 GBP",
            "PartyA MoveFungibleTokensWrappedToAccount bob PartyA 1000 GBP")
        assertEquals(1000, heldByAccount("bob"))
    }

    @Test
    fun `11 MoveFungibleTokensWrappedFromAccount spends only the account's tokens`() {
        // PartyA then holds 5000 on its legal key plus 4000 on alice's key, 9000 in all.
        run("PartyA CreateAccountWrapped alice", "PartyA IssueTokensWrapped PartyA 5000 GBP",
            "PartyA IssueTokensWrappedToAccount PartyA 4000 GBP alice", "PartyA MoveFungibleTokensWrappedFromAccount alice PartyB 1000 GBP")
        assertEquals(1000, held("PartyB"))
        assertEquals(3000, heldByAccount("alice"))
        // Only alice's tokens were spent: 5000 + (4000 − 1000) = 8000.
        assertEquals(8000, held("PartyA"))
    }

    @Test
    fun `12 MoveFungibleTokensWrappedFromAccountWithObserver lets the observer record the states`() {
        run("PartyA CreateAccountWrapped alice", "PartyA IssueTokensWrappedToAccount PartyA 4000 GBP alice",
            "PartyA MoveFungibleTokensWrappedFromAccountWithObserver alice PartyB PartyC 500 GBP")
        assertEquals(500, held("PartyB"))
        assertEquals(3500, heldByAccount("alice"))
        // PartyC, the observer, records both outputs: 500 paid and 3500 alice's change.
        assertEquals(listOf(500L, 3500L), tokens("PartyC").map { it.amount.quantity })
    }

    @Test
    fun `13 MoveFungibleTokensWrappedFromAccountToAccount pays the other account`() {
        run("PartyA CreateAccountWrapped alice", "PartyA CreateAccountWrapped bob",
            "PartyA IssueTokensWrappedToAccount PartyA 4000 GBP alice",
            "PartyA MoveFungibleTokensWrappedFromAccountToAccount alice bob PartyA 500 GBP")
        assertEquals(500, heldByAccount("bob"))
        // 4000 − 500 leaves alice 3500 on an account key of the same node.
        assertEquals(3500, heldByAccount("alice"))
    }

    @Test
    fun `14 MoveFungibleTokensWrappedFromAccountToAccountWithObserver lets the observer record the states`() {
        run("PartyA CreateAccountWrapped alice", "PartyA CreateAccountWrapped bob",
            "PartyA IssueTokensWrappedToAccount PartyA 4000 GBP alice",
            "PartyA MoveFungibleTokensWrappedFromAccountToAccountWithObserver alice bob PartyA PartyC 500 GBP")
        assertEquals(500, heldByAccount("bob"))
        assertEquals(3500, heldByAccount("alice"))
        // As in test 12, the observer keeps both the payment and the change.
        assertEquals(listOf(500L, 3500L), tokens("PartyC").map { it.amount.quantity })
    }

    @Test
    fun `15 LocalTokenSelector logs the selected tokens as unconsumed and releases them`() {
        run("PartyA IssueTokensWrapped PartyA 5000 GBP")
        // Only one 50.00 GBP token exists, so the second selection of 150 succeeds only if the
        // first released its reservation.
        repeat(2) {
            val log = logOf("PartyA LocalTokenSelector 150 GBP")
            assertTrue("Token: 50.00 GBP issued by PartyA held by PartyA" in log && " is UNCONSUMED" in log, log)
        }
    }
}

/**
 * Checks which tokens a move may spend, where change goes, and how bad input fails.
 */
class RulesTest : ShellTest() {
    @Test
    fun `a move spends neither another currency nor another account's tokens`() {
        // Alice holds 9000 USD and 1000 GBP; bob holds 4000 GBP.
        run("PartyA CreateAccountWrapped alice", "PartyA CreateAccountWrapped bob",
            "PartyA IssueTokensWrappedToAccount PartyA 9000 USD alice", "PartyA IssueTokensWrappedToAccount PartyA 4000 GBP bob",
            "PartyA IssueTokensWrappedToAccount PartyA 1000 GBP alice", "PartyA MoveFungibleTokensWrappedFromAccount alice PartyB 1000 GBP")
        assertEquals(4000, heldByAccount("bob"))
        // heldByAccount sums every currency, so alice's 9000 is the untouched USD after her 1000
        // GBP is spent.
        assertEquals(9000, heldByAccount("alice"))
        assertEquals(listOf("10.00 GBP issued by PartyA held by PartyB"), tokens("PartyB").map { it.toString() })
        // Alice has no GBP left and bob's GBP may not be used, so even 1 GBP fails.
        fails("PartyA MoveFungibleTokensWrappedFromAccount alice PartyB 1 GBP", "InsufficientBalanceException")
    }

    @Test
    fun `change goes to the change holder and every output keeps its inputs' issuer`() {
        // PartyB holds 3000 issued by PartyA and 3000 issued by PartyC. Paying 4000 takes all 3000
        // of the first and 1000 of the second.
        run("PartyA IssueTokensWrapped PartyB 3000 GBP", "PartyC IssueTokensWrapped PartyB 3000 GBP",
            "PartyB MoveFungibleTokensWrapped PartyC 4000 GBP")
        assertEquals(
            listOf("30.00 GBP issued by PartyA held by PartyC", "10.00 GBP issued by PartyC held by PartyC"),
            tokens("PartyC").map { it.toString() })
        // The 2000 change keeps PartyC as its issuer and goes back to PartyB.
        assertEquals(listOf("20.00 GBP issued by PartyC held by PartyB"), tokens("PartyB").map { it.toString() })
    }

    @Test
    fun `asking for more than the node holds fails, and leaves its tokens free`() {
        run("PartyA IssueTokensWrapped PartyB 5000 GBP")
        // 5001 exceeds the single 5000 token by one unit.
        fails("PartyB MoveFungibleTokensWrapped PartyC 5001 GBP", "InsufficientBalanceException")
        fails("PartyB ConfidentialMoveFungibleTokensFlowWrapped PartyC 5001 GBP", "InsufficientBalanceException")
        // logOf requires the flow to complete, so the selector flow reports the shortfall in its
        // log rather than failing.
        assertTrue("There are insufficient funds to perform requested selection" in logOf("PartyB LocalTokenSelector 5001 GBP"))
        // The three failed attempts above left the 5000 token unreserved, so all of it can still
        // be moved.
        run("PartyB MoveFungibleTokensWrapped PartyC 5000 GBP")
        assertEquals(5000, held("PartyC"))
    }

    @Test
    fun `an unknown currency code fails before anything is issued`() {
        fails("PartyA IssueTokensWrapped PartyB 100 XYZ", "XYZ is not a currency code")
        // The unknown code failed before any issuance, so PartyB's vault stays empty.
        assertEquals(emptyList<FungibleToken>(), tokens("PartyB"))
    }

    @Test
    fun `an account name that no account has, or that two share, fails`() {
        run("PartyA CreateAccountWrapped alice", "PartyA IssueTokensWrappedToAccount PartyA 4000 GBP alice")
        // No account is named carol, so the lookup finds none; both directions of the move fail.
        fails("PartyA MoveFungibleTokensWrappedFromAccount carol PartyB 1000 GBP", "NoSuchElementException")
        fails("PartyA MoveFungibleTokensWrappedToAccount carol PartyA 1000 GBP", "NoSuchElementException")
        // Creating a second account with the same name succeeds, which makes later lookups of
        // alice ambiguous.
        run("PartyA CreateAccountWrapped alice")
        fails("PartyA MoveFungibleTokensWrappedFromAccountToAccount alice alice PartyA 500 GBP", "more than one")
        // None of the failed moves paid PartyB anything.
        assertEquals(emptyList<FungibleToken>(), tokens("PartyB"))
    }
}
