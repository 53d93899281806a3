/*
 * Checks which in and out animations SlideshowViewFlipper.createSlideshow picks from an asset's
 * slideshow effect and direction, with no viewer or publication. A bare activity hosts each
 * flipper, and every case builds a new asset with a 0.75 s transition. start() reads the
 * translation an animation gives a 100 x 100 slide at its first frame, so a direction can be
 * checked as a point.
 */
package com.example.breton.publicationxmlparser.viewer.markup

import android.app.Activity
import android.graphics.Matrix
import android.graphics.PointF
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.Transformation
import com.example.breton.publicationxmlparser.viewer.models.markup.OVAsset
import com.example.breton.publicationxmlparser.viewer.models.markup.OVMarkup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SlideshowEffectRulesTest {

    /**
     * One activity per test instance, created, started and resumed by setup().
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    private fun slideshow(effect: String, direction: String): SlideshowViewFlipper {
        val asset = OVAsset().apply {
            type = OVAsset.TYPE_SLIDESHOW
            slideShowEffect = effect
            slideShowDirection = direction
            slideShowTransitionDuration = 0.75f
            slideShowVisibleTime = 2.5f
        }
        // Each call makes a new asset and flipper, so no case sees another's animations.
        return SlideshowViewFlipper(activity).apply { createSlideshow(OVMarkup().apply { this.asset = asset }, "/pub") }
    }

    /** Where an animation puts a 100 x 100 slide when it starts. */
    private fun start(animation: Animation): PointF {
        // Slide and parent are both 100 px, so a translation of one full width or height comes out
        // as 100.
        animation.initialize(100, 100, 100, 100)
        val transformation = Transformation()
        // An animation that was never started has a start time of -1. Clamping it to 0 asks for
        // the transformation at the animation's start.
        animation.getTransformation(animation.startTime.coerceAtLeast(0), transformation)
        val values = FloatArray(9)
        transformation.matrix.getValues(values)
        // MTRANS_X and MTRANS_Y are the translation entries of the 3 x 3 matrix.
        return PointF(values[Matrix.MTRANS_X], values[Matrix.MTRANS_Y])
    }

    @Test
    fun effectAndDirectionPickTheAnimations() {
        // Both spellings must give the fade, so the effect is matched without regard to case.
        for (effect in listOf("fade", "FADE")) {
            val fade = slideshow(effect, "bottom")
            assertTrue(fade.inAnimation is AlphaAnimation && fade.outAnimation is AlphaAnimation)
            // The asset's 0.75 s transition becomes 750 ms for both animations.
            assertEquals(750L, fade.inAnimation.duration)
            assertEquals(750L, fade.outAnimation.duration)
        }

        // "move" slides the new image in from its direction (any other direction counts as left)
        // while the old one fades out and shrinks.
        val from = mapOf("bottom" to PointF(0f, 100f), "top" to PointF(0f, -100f), "right" to PointF(100f, 0f),
                "Right" to PointF(100f, 0f), "left" to PointF(-100f, 0f), "diagonal" to PointF(-100f, 0f))
        for ((direction, point) in from) {
            val move = slideshow("move", direction)
            // For example, "bottom" starts the new slide at (0, 100), one slide height below.
            // "Right" gives the same point as "right", and "diagonal" gives the left point (-100,
            // 0). The direction is the failure message, so a wrong case names itself.
            assertEquals(direction, point, start(move.inAnimation))
            // The out animation is a set because it combines the fade and the shrink.
            assertTrue(move.outAnimation is AnimationSet)
            assertEquals(750L, move.inAnimation.duration)
        }

        // Any other effect changes nothing.
        val none = slideshow("manual", "left")
        // With no animations set, the flipper swaps slides with no transition.
        assertNull(none.inAnimation)
        assertNull(none.outAnimation)
    }
}
