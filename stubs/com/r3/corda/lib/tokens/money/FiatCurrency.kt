// Replacement of the tokens library's currencies, written from this project's calls.
package com.r3.corda.lib.tokens.money

import com.r3.corda.lib.tokens.contracts.types.TokenType
import java.util.Currency

object FiatCurrency {
    /** The token type of the ISO 4217 currency [currencyCode]; an unknown code throws. */
    fun getInstance(currencyCode: String): TokenType {
        val currency = try {
            Currency.getInstance(currencyCode)
        } catch (e: IllegalArgumentException) {
            throw IllegalArgumentException("$currencyCode is not a currency code", e)
        }
        return TokenType(currency.currencyCode, currency.defaultFractionDigits)
    }
}
