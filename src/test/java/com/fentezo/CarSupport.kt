package com.fentezo

import android.content.Intent
import androidx.car.app.OnDoneCallback
import androidx.car.app.Screen
import androidx.car.app.model.Action
import androidx.car.app.model.OnClickDelegate
import androidx.car.app.model.ItemList
import androidx.car.app.model.ListTemplate
import androidx.car.app.model.PaneTemplate
import androidx.car.app.model.Row
import androidx.car.app.model.TabTemplate
import androidx.car.app.model.Template
import androidx.car.app.testing.SessionController
import androidx.car.app.testing.TestCarContext
import androidx.car.app.testing.TestScreenManager
import androidx.lifecycle.Lifecycle
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

/** The car host's part, played by the car app library's test host: binds AutoService and opens its session. */
class Car {
    val context: TestCarContext = TestCarContext.createCarContext(RuntimeEnvironment.getApplication())
    val service: AutoService = Robolectric.setupService(AutoService::class.java)
    val screens: TestScreenManager = context.getCarService(TestScreenManager::class.java)

    init {
        SessionController(service.onCreateSession(), context, Intent()).moveToState(Lifecycle.State.RESUMED)
    }

    val top: Screen get() = screens.top
    fun template(): Template = top.onGetTemplate()

    /** Rows of the shown template: a list's sections or single list, or a pane's rows. */
    fun rows(template: Template = template()): List<Row> = when (template) {
        is TabTemplate -> rows(template.tabContents.template)
        is ListTemplate -> (listOfNotNull(template.singleList) + template.sectionedLists.map { it.itemList }).flatMap { list -> list.items.map { it as Row } }
        is PaneTemplate -> template.pane.rows
        else -> emptyList()
    }

    fun titles(template: Template = template()): List<String> = rows(template).map { it.title.toString() }

    /** The click of the shown row or pane action with that title, or null. */
    fun click(title: String): OnClickDelegate? = rows().firstOrNull { it.title.toString() == title }?.onClickDelegate
        ?: (template() as? PaneTemplate)?.pane?.actions?.firstOrNull { it.title.toString() == title }?.onClickDelegate

    fun tap(title: String) {
        (click(title) ?: error("no $title in ${titles()}")).sendClick(done)
        waitFor { true }
    }

    fun selectTab(id: String) = (template() as TabTemplate).tabCallbackDelegate.sendTabSelected(id, done)

    private val done = object : OnDoneCallback {}
}

fun tabs(template: Template) = (template as TabTemplate).tabs.map { it.contentId }
