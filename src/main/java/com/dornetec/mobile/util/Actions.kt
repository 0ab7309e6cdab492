/*
 * Opens outside apps for a contact's phone number or address: the dialer, SMS, e-mail or maps.
 * Each public function first trims its input. If the input is null or blank, it shows a short
 * toast and stops. Otherwise it builds an intent and passes it to launch, which shows a toast
 * instead of crashing when no app can handle it. maps tries a geo: intent first and falls back to
 * a browser search URL.
 */
package com.dornetec.mobile.util

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast

/** Lance les applications externes (téléphone, SMS, e-mail, carte). */
object Actions {

    fun call(context: Context, phone: String?) {
        val p = phone?.trim().orEmpty()
        if (p.isBlank()) return toast(context, "Aucun numero.")
        launch(context, Intent(Intent.ACTION_DIAL, Uri.parse("tel:$p")))
    }

    fun sms(context: Context, phone: String?) {
        val p = phone?.trim().orEmpty()
        if (p.isBlank()) return toast(context, "Aucun numero.")
        launch(context, Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:$p")))
    }

    fun email(context: Context, address: String?) {
        val a = address?.trim().orEmpty()
        if (a.isBlank()) return toast(context, "Aucune adresse e-mail.")
        launch(context, Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$a")))
    }

    fun maps(context: Context, address: String?) {
        val q = address?.trim().orEmpty()
        if (q.isBlank()) return toast(context, "Aucune adresse.")
        // The query is URL-encoded so spaces and symbols survive. For example, "1 rue X" becomes
        // q=1%20rue%20X. With 0,0 coordinates, the query alone decides the place.
        val uri = Uri.parse("geo:0,0?q=${Uri.encode(q)}")
        val native = Intent(Intent.ACTION_VIEW, uri)
        try {
            context.startActivity(native)
        } catch (_: ActivityNotFoundException) {
            // Pas d'app de carte : repli sur le navigateur (google.com).
            launch(
                context,
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://www.google.com/maps/search/?api=1&query=${Uri.encode(q)}")
                )
            )
        }
    }

    private fun launch(context: Context, intent: Intent) {
        try {
            context.startActivity(intent)
        } catch (_: ActivityNotFoundException) {
            toast(context, "Aucune application pour cette action.")
        }
    }

    private fun toast(context: Context, msg: String) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
    }
}
