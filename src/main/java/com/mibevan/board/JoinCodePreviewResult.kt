/*
 * Fills the preview box from the invite-code lookup reply, showing either an error message or a
 * description followed by a join button.
 */
package com.mibevan.board

import android.widget.LinearLayout
import org.json.JSONObject

internal class JoinCodePreviewResult(
    private val previewBox: LinearLayout,
    private val ctx: MainActivity,
    private val code: String,
    private val activity: MainActivity,
) : (JSONObject?, ApiException?) -> Unit {
    override fun invoke(res: JSONObject?, err: ApiException?) {
        // Clearing first means a repeat lookup replaces the old preview instead of stacking under
        // it.
        previewBox.removeAllViews()
        // An error or a missing reply shows the failure text and returns before the join button is
        // added.
        if (err != null || res == null) {
            previewBox.addView(
                ctx.txt(
                    "That code does not work. It may be typed wrong, expired, or turned off.",
                    12.5f,
                    K.RED,
                    600,
                )
            ); return
        }
        // Invites marked global show generic text instead of board details.
        if (res.b("global")) previewBox.addView(
            ctx.txt(
                "A Mibevan invite. Joining makes your account a member. You pick a hub next.",
                12.5f,
                K.MUT,
                400,
            )
        )
        else {
            val bj = res.o("board")
            previewBox.addView(ctx.txt(bj.s("name"), 16f, K.INK, 700))
            // Joins the pluralised member count and the inviter's display name with a middle dot.
            previewBox.addView(
                ctx.txt(
                    "${plural(res.i("member_count"), "member")} \u00B7 run by ${res.o("inviter").s("display_name")}",
                    12.5f,
                    K.MUT,
                    400,
                )
            )
        }
        // The button runs JoinCodeRequest with the same code, so joining posts the code that was
        // previewed.
        previewBox.addView(
            ctx.ctaBtn(
                "Join this hub",
                "red",
                onClick = JoinCodeRequest(code, activity),
            ).apply {
                layoutParams = LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = dp(ctx, 12f) }
            }
        )
    }
}
