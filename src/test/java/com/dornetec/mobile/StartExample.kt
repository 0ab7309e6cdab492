package com.dornetec.mobile

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

/**
 * The start of the program (README): the stub server plays the business's server and Robolectric
 * the phone. MainActivity opens, the user passes the biometric gate and signs in on the login
 * screen; screenshots of the login screen and the dashboard go to target/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartExample : AppTest() {
    @Test
    fun start() {
        launch(signedIn = false)
        fillLogin()
        screenshot("start-login.png")
        click("Se connecter")
        waitFor("Connecte : ", substring = true)
        screenshot("start-dashboard.png")
    }

    private fun screenshot(name: String) {
        compose.waitForIdle()
        scenario!!.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File("target", name).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("Screenshot: target/$name")
    }
}
