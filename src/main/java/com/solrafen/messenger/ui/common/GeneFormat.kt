package com.solrafen.messenger.ui.common

import java.text.DecimalFormat

/**
 * Gene/microGene formatting.
 */
object GeneFormat {
    /**
     * Keeps up to six decimals and drops trailing zeros, so 1234.5 gives "1,234.5". Separators
     * follow the default locale.
     */
    private val geneFormatter = DecimalFormat("#,##0.######")
    private val microGeneFormatter = DecimalFormat("#,##0")
    /**
     * Always prints eight decimals, so 0.5 gives "0.50000000".
     */
    private val btcFormatter = DecimalFormat("#,##0.00000000")

    /** Format gene as "1,234.56" */
    fun formatGene(gene: Double): String = geneFormatter.format(gene)

    /** Format microGene as "1,234,567" */
    fun formatMicroGene(micro: Long): String = microGeneFormatter.format(micro)

    /** Format a BTC amount with eight decimals */
    fun formatBtc(btc: Double): String = btcFormatter.format(btc)

    /** Format satoshis */
    fun formatSat(sat: Long): String = microGeneFormatter.format(sat)
}
