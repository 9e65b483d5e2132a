// Replacement of the tokens library's selection failure, written from this project's calls.
package com.r3.corda.lib.tokens.selection

class InsufficientBalanceException(message: String) : RuntimeException(message)
