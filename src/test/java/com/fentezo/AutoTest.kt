package com.fentezo

import android.content.Intent
import android.content.pm.ApplicationInfo
import androidx.car.app.model.TabTemplate
import androidx.car.app.validation.HostValidator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class AutoTest : AppTest() {

    private fun refreshed(): Car {
        val car = Car()
        car.template()
        waitFor { AutoRepository.get(car.context).json("auto_field_info").optJSONArray("fields") }
        return car
    }

    @Test
    fun rootShowsManagerTabsFromServerDataAndEachTabItsList() {
        val car = refreshed()
        assertEquals(listOf("clients", "tasks", "fields", "visit"), tabs(car.template()))
        assertEquals(listOf("Поиск", "Агрохолдинг Заря", "КФХ Колос"), car.titles())
        car.selectTab("tasks")
        assertEquals(listOf("Поиск", "Осмотр посевов", "Визит к клиенту"), car.titles())
        car.selectTab("fields")
        assertEquals(listOf("Поиск", "Северное", "Южное", "Сорняки у лесополосы", "Лужа на въезде"), car.titles())
    }

    @Test
    fun aFirstStartShowsManagerTabsThenTheWorkerViewSelectsOneOfItsOwnAndEmptyListsSaySo() {
        StubServer.reject = true
        val car = Car()
        assertEquals(listOf("clients", "tasks", "fields", "notes"), tabs(car.template()))
        assertEquals(listOf("Поиск", "Нет клиентов"), car.titles())

        AppDatabase.get(RuntimeEnvironment.getApplication()).saveJson("auto_widget", "{\"view\":1}")
        val worker = car.template() as TabTemplate
        assertEquals(listOf("tasks", "fields"), tabs(worker))
        assertEquals("tasks", worker.activeTabContentId)
        assertEquals(listOf("Поиск", "Нет задач"), car.titles(worker))

        // Without car data, the fields the page saved show.
        // Its contour is a ring wrapped in an outer array.
        bridge(startMain(), "saveJSONToCoreData", "{\"type\":\"loadPolygonsFromServer\",\"json\":{\"polygons\":[{\"id\":3,\"name\":\"Дальнее\",\"squer\":\"12\",\"name_tema\":\"Овёс\",\"coordinates\":[[[55.7,37.6],[55.71,37.6],[55.71,37.61]]]}]}}")
        waitFor { AutoRepository.get(car.context).localFields().optJSONArray("polygons") }
        car.selectTab("fields")
        assertTrue(car.rows().any { it.title.toString() == "Дальнее" && it.texts.single().toString().startsWith("12 га · Овёс") })
        car.tap("Дальнее")
        assertTrue(car.click("Навигатор") != null)
    }

    @Test
    fun searchByFirstLetterOpensTheItems() {
        val car = refreshed()
        car.tap("Поиск")
        assertEquals(listOf("Л", "С", "Ю"), car.titles())
        car.tap("С")
        assertEquals(listOf("Северное", "Сорняки у лесополосы · заметка"), car.titles())
        car.tap("Сорняки у лесополосы · заметка")
        assertTrue(car.titles().contains("Дата"))
    }

    @Test
    fun detailScreensNavigateToTheirPointOrSayThereIsNone() {
        val car = refreshed()
        car.selectTab("fields")
        car.tap("Северное")
        assertTrue(car.titles().containsAll(listOf("Площадь", "NDVI", "Рекомендации консультантов (1)")))
        car.tap("Навигатор")
        val route = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, route.action)
        assertTrue(route.dataString, route.dataString!!.matches(Regex("geo:0,0\\?q=55\\.75\\d*,37\\.6\\d*\\(%D0.+\\)")))
        car.screens.pop()
        car.tap("Южное")
        assertTrue(car.titles().contains("Контур не указан — маршрут недоступен"))
        car.screens.pop()
        car.tap("Лужа на въезде")
        assertTrue(car.titles().contains("Нет геопозиции у заметки"))
    }

    @Test
    fun aVisitIsSentOrQueuedAndSentOnTheNextRefresh() {
        val main = startMain()
        bridge(main, "saveJSONToCoreData", "{\"type\":\"getUserNameCOOKIE\",\"json\":{\"id_user\":\"7\",\"cookie\":\"c7\"}}")
        waitFor { AppDatabase.get(main).userId().takeIf { it == "7" } }
        val car = refreshed()
        car.selectTab("visit")
        assertEquals(listOf("Поиск", "Новый клиент", "Агрохолдинг Заря", "КФХ Колос"), car.titles())
        car.tap("Агрохолдинг Заря")
        car.tap("Продажа")
        waitFor { car.top.javaClass.simpleName.takeIf { it == "VisitResultScreen" } }
        assertEquals(listOf("Агрохолдинг Заря · Продажа"), car.titles())
        assertTrue(car.rows().single().texts.single().toString() == "Визит создан")
        assertTrue(StubServer.received.single().startsWith("/api/visit/create {\"clientId\":7,\"goal\":\"sale\""))
        assertTrue(StubServer.received.single().contains("\"userId\":\"7\""))

        StubServer.received.clear()
        StubServer.reject = true
        car.screens.popToRoot()
        car.tap("Новый клиент")
        car.tap("Консультация")
        waitFor { car.rows().singleOrNull()?.texts?.single()?.toString()?.takeIf { it.startsWith("Сохранён") } }
        StubServer.reject = false
        Car().template()
        val sent = waitFor { StubServer.received.firstOrNull { it.startsWith("/api/visit/create") } }
        assertTrue(StubServer.received.first().startsWith("/api/visit/new-client"))
        assertTrue(sent.contains("\"goal\":\"consult\""))
    }

    @Test
    fun onlyDebuggableBuildsAcceptAnyHost() {
        val service = Car().service
        service.applicationInfo.flags = service.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        assertTrue(service.createHostValidator() === HostValidator.ALLOW_ALL_HOSTS_VALIDATOR)
        service.applicationInfo.flags = service.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE.inv()
        val validator = service.createHostValidator()
        assertTrue(validator !== HostValidator.ALLOW_ALL_HOSTS_VALIDATOR)
        assertTrue(validator.allowedHosts.containsKey("com.google.android.projection.gearhead"))
    }
}
