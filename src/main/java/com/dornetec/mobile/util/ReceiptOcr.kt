package com.dornetec.mobile.util

/**
 * Extrait les informations utiles d'un ticket à partir du texte OCR :
 * fournisseur (1re ligne significative), montant (plus grand prix des lignes « total »),
 * date (jj/mm/aaaa, jj.mm.aaaa ou jj-mm-aaaa). Heuristique simple.
 */
object ReceiptOcr {

    /**
     * A field is null when nothing matched. The amount keeps the raw text, e.g. "12,50".
     */
    data class Result(val supplier: String?, val amount: String?, val date: String?)

    // Montant : un prix avec décimales (séparateur , ou .). On évite les milliers purs (ex. « 50000 »)
    // en exigeant des décimales.
    private val AMOUNT = Regex("""(\d{1,4})[.,](\d{2})(?!\d)""")
    /**
     * Day and month take one or two digits and the year two to four. Ranges are checked in parse.
     */
    private val DATE = Regex("""\b(\d{1,2})[/.\-](\d{1,2})[/.\-](\d{2,4})\b""")
    private val TOTAL_HINT = Regex("(?i)\\b(total|ttc|montant|net a payer|a payer)\\b")
    // Lignes « administratives » à ignorer comme nom de fournisseur.
    private val NOISE =
        Regex("(?i)(ticket|facture|recu|reçu|siret|tva|merci|caisse|carte|especes|esp[eè]ces|monnaie|vendeur|client)")

    fun parse(text: String): Result {
        val lines = text.lines().map { it.trim() }.filter { it.isNotBlank() }

        /**
         * The supplier is searched only in the first six non-blank lines and cut to 60 characters.
         */
        val supplier = lines.take(6).firstOrNull { line ->
            val letters = line.count { it.isLetter() }
            letters >= 3 && !AMOUNT.containsMatchIn(line) && !DATE.containsMatchIn(line) && !NOISE.containsMatchIn(line)
        }?.take(60)

        // Montant : le prix le plus haut parmi les lignes « total », sinon le plus haut de tout le ticket.
        fun amountsIn(s: String) = AMOUNT.findAll(s).map { it.value }.toList()
        val totalLines = lines.filter { TOTAL_HINT.containsMatchIn(it) }
        /**
         * If no total line holds a price, every line of the ticket is used.
         */
        val candidates = totalLines.flatMap { amountsIn(it) }
            .ifEmpty { lines.flatMap { amountsIn(it) } }
        val amount = candidates
            .maxByOrNull { it.replace(',', '.').toDoubleOrNull() ?: 0.0 }

        /**
         * Only the first date match is used. If it is out of range, the date is null and no later
         * match is tried.
         */
        val date = DATE.find(text)?.let { m ->
            val (d, mo, yRaw) = m.destructured
            // Two-digit years become 20xx: "05/03/24" gives "2024-03-05".
            val y = if (yRaw.length == 2) "20$yRaw" else yRaw
            val dd = d.padStart(2, '0')
            val mm = mo.padStart(2, '0')
            val month = mm.toIntOrNull() ?: return@let null
            val day = dd.toIntOrNull() ?: return@let null
            if (month !in 1..12 || day !in 1..31) null else "$y-$mm-$dd"
        }

        return Result(supplier, amount, date)
    }
}
