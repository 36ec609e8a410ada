package eu.ralsaren.integrationlibrary

import java.io.Serializable

/**
 * Object representing parsed response from Pantheon
 */

data class PantheonResponse(
        var status: String? = null,
        var errorCode: Int? = null,
        var errorMsg: String? = null,
        var invoiceText: String? = null
) : Serializable
