package guide.puff.mobile.androidapp

import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.espresso.IdlingPolicies
import androidx.compose.ui.layout.layout
import androidx.compose.foundation.layout.width
import androidx.compose.ui.unit.dp
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.onNodeWithTag
import java.util.concurrent.TimeUnit
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class J7DebugTest : AppJobTest() {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun show(name: String, content: @Composable () -> Unit) {
        IdlingPolicies.setMasterPolicyTimeout(5, TimeUnit.SECONDS)
        rule.runOnUiThread { rule.activity.setContent { PuffTheme { PuffAlertDialog({}, "T", { PuffButton("OK", {}) }, text = content) } } }
        val r = runCatching { rule.waitForIdle() }
        println("DBG $name -> ${r.exceptionOrNull()?.javaClass?.simpleName ?: "idle"}")
    }

    @Composable private fun Check(i: Int) = Row(Modifier.toggleable(value = false, role = Role.Checkbox, onValueChange = {})) {
        Checkbox(checked = false, onCheckedChange = null, colors = puffCheckboxColors()); Text("row $i")
    }

    private fun dlg(name: String, content: @Composable () -> Unit) {
        IdlingPolicies.setMasterPolicyTimeout(5, TimeUnit.SECONDS)
        rule.runOnUiThread { rule.activity.setContent { PuffTheme { androidx.compose.ui.window.Dialog({}) { content() } } } }
        println("DBG $name -> " + (runCatching { rule.waitForIdle() }.exceptionOrNull()?.javaClass?.simpleName ?: "idle"))
    }
    private var logged = 0
    private fun Modifier.logMeasure(tag: String) = this.then(androidx.compose.ui.Modifier.layout { m, c ->
        if (logged++ < 30) println("DBG measure $tag $c")
        val p = m.measure(c); layout(p.width, p.height) { p.place(0, 0) }
    })
    @Test fun n_log() = dlg("log") { androidx.compose.foundation.text.BasicTextField("", {}, Modifier.logMeasure("field")) }
    @Test fun o_w200() = dlg("w200") { androidx.compose.foundation.text.BasicTextField("", {}, Modifier.width(200.dp)) }
    @Test fun p_w600() = dlg("w600") { androidx.compose.foundation.text.BasicTextField("", {}, Modifier.width(600.dp)) }
    @Test fun q_multi() = dlg("multi") { androidx.compose.foundation.text.BasicTextField("", {}, singleLine = false) }
    @Test fun a_scrollChecks() = show("scrollChecks") { Column(Modifier.verticalScroll(rememberScrollState())) { repeat(10) { Check(it) } } }
    @Test fun b_scrollFields() = show("scrollFields") { Column(Modifier.verticalScroll(rememberScrollState())) { PuffTextField("", {}, label = "L", placeholder = "P"); PuffTextField("", {}) } }
    @Test fun c_checks() = show("checks") { Column { repeat(3) { Check(it) } } }
    @Test fun d_fields() = show("fields") { Column { PuffTextField("", {}, label = "L", placeholder = "P") } }
    @Test fun e_text() = show("text") { Text("hello") }
}
