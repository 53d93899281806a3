package com.example.breton.publicationxmlparser.printvalidation

import android.view.View
import android.widget.Toast
import android.widget.ToastPresenter
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast

/**
 * The device's part: Android gives an app that targets API 29 or lower (the manifest targets 28)
 * a text toast with its own view, which Toast.getView() returns. Robolectric's toasts have none.
 */
@Implements(Toast::class)
class TextToastView : ShadowToast() {
    private var legacyView: View? = null

    @Implementation
    override fun getView(): View? = super.getView() ?: legacyView
            ?: ToastPresenter.getTextToastView(RuntimeEnvironment.getApplication(), "").also { legacyView = it }
}
