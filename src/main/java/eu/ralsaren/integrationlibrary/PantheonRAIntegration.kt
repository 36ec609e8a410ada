/*
 * Launches another app's HomeActivity with a serialized payment request and reads the serialized
 * reply from the intent it returns. requestPayment builds an explicit intent, attaches the request
 * under one extra key and starts it for a result. getResponse reads a different key from the
 * intent passed back.
 */
package eu.ralsaren.integrationlibrary

import android.app.Activity
import android.content.ComponentName
import android.content.Intent

class PantheonRAIntegration {

    companion object {
        const val PANTHEON_URI = "eu.ralsaren.pantheonra"
        const val PANTHEON_REQUEST_CODE = "PantheonRequest"
        const val PANTHEON_RESPONSE_CODE = "PantheonResponse"

        fun requestPayment(
            activity: Activity,
            request: PantheonRequests,
            requestCode: Int = 1
        ) {
            val intent = Intent(Intent.ACTION_MAIN).apply {
                // The component expands to
                // eu.ralsaren.pantheonra/eu.ralsaren.pantheonra.view.startup.HomeActivity, which
                // is package name, slash, full class name.
                component = ComponentName.unflattenFromString(
                        "${getCorrectAppPackageName()}/$PANTHEON_URI.view.startup.HomeActivity") }
                    .apply {
                        putExtra(PANTHEON_REQUEST_CODE, request)
                    }

            activity.startActivityForResult(
                    intent,
                    requestCode
            )
        }

        fun getResponse(data: Intent): PantheonResponse? {
            try {
                // A missing extra or one of another type makes this cast throw, so the result is
                // null.
                return data.getSerializableExtra(PANTHEON_RESPONSE_CODE) as PantheonResponse
            } catch (e: Exception) {
                // Intent not ours
            }
            return null
        }

        private fun getCorrectAppPackageName(): String {
            return PANTHEON_URI
        }
    }

}
