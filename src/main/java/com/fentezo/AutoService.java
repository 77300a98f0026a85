/*
 * Shows an Android Auto session, built with the car app library, whose root screen offers tabs of
 * tasks, fields, notes, clients and a visit starter. The data comes from JSON that AutoRepository
 * returns under keys such as "auto_widget", "auto_notes", "auto_clients", "auto_visit_init" and
 * "auto_field_info", plus field polygons from localFields(). Screens that read data extend
 * DataScreen, which holds the repository and supplies the last known location, distance text,
 * coordinate parsing and a geo: intent that hands a point to a navigation app. Each screen
 * rebuilds its template in onGetTemplate, and row clicks push detail screens on the screen
 * manager. Static helpers at the end parse polygon coordinates, filter JSON arrays, join detail
 * text, format dates and draw a small outline icon for a field.
 */
package com.fentezo;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.util.Log;

import androidx.car.app.CarAppService;
import androidx.car.app.CarContext;
import androidx.car.app.Screen;
import androidx.car.app.Session;
import androidx.car.app.model.Action;
import androidx.car.app.model.CarIcon;
import androidx.car.app.model.Item;
import androidx.car.app.model.ItemList;
import androidx.car.app.model.ListTemplate;
import androidx.car.app.model.Pane;
import androidx.car.app.model.PaneTemplate;
import androidx.car.app.model.Row;
import androidx.car.app.model.SectionedItemList;
import androidx.car.app.model.Tab;
import androidx.car.app.model.TabContents;
import androidx.car.app.model.TabTemplate;
import androidx.car.app.model.Template;
import androidx.car.app.validation.HostValidator;
import androidx.core.graphics.drawable.IconCompat;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Android Auto launcher. */
public final class AutoService extends CarAppService {
    @Override
    public HostValidator createHostValidator() {
        // A debuggable build accepts any car host. Other builds accept only the hosts listed in
        // the car app library's allowlist array resource.
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            return HostValidator.ALLOW_ALL_HOSTS_VALIDATOR;
        }
        return new HostValidator.Builder(getApplicationContext())
            .addAllowedHosts(androidx.car.app.R.array.hosts_allowlist_sample)
            .build();
    }

    @Override
    public Session onCreateSession() {
        Log.i("EpaAuto", "onCreateSession");
        // Every session starts at the root screen. The intent passed to onCreateScreen is not
        // read.
        return new AutoSession();
    }

    private static final class AutoSession extends Session {
        @Override
        public Screen onCreateScreen(Intent intent) {
            return new RootScreen(getCarContext());
        }
    }

    /**
     * Rebuilds its whole tab set on each onGetTemplate and builds content only for the selected
     * tab. The selected id survives invalidation because it is a field of this screen instance.
     */
    private static final class RootScreen extends DataScreen {
        /**
         * Makes sure repository.refresh is asked for only on the first build of this screen.
         * Without the flag, each invalidate passed as the refresh callback would start another
         * refresh, which would invalidate again.
         */
        private boolean refreshed;
        /**
         * An empty id is never one of the tab ids, so the first build falls back to the default
         * tab of the view mode.
         */
        private String selected = "";
        /** The ids of the tabs the last template shows. */
        private final List<String> tabs = new ArrayList<>();

        RootScreen(CarContext context) {
            super(context);
        }

        @Override
        public Template onGetTemplate() {
            // A "view" of 1 selects the worker layout with only tasks and fields. Any other value
            // gives the manager layout, where "company" chooses between a notes tab and a visit
            // tab.
            JSONObject data = repository.json("auto_widget");
            boolean worker = data.optInt("view", 0) == 1;
            if (!refreshed) {
                refreshed = true;
                repository.refresh(this::invalidate);
            }

            TabTemplate.Builder builder = new TabTemplate.Builder(new TabTemplate.TabCallback() {
                @Override
                public void onTabSelected(String tabId) {
                    RootScreen.this.selectTab(tabId);
                }
            })
                .setHeaderAction(Action.APP_ICON);
            // The list is cleared first so that it holds only this build's tab ids. The check on
            // selected below tests against it.
            tabs.clear();
            if (worker) {
                addTab(builder, "tasks", "Задачи");
                addTab(builder, "fields", "Поля");
            } else {
                addTab(builder, "clients", "Клиенты");
                addTab(builder, "tasks", "Задачи");
                addTab(builder, "fields", "Поля");
                // A tab template holds four tabs at most: with the visit tab, notes show under fields.
                if (!data.optBoolean("company", false)) addTab(builder, "notes", "Заметки");
                if (data.optBoolean("company", false)) {
                    addTab(builder, "visit", "Визит");
                }
            }
            // The selected tab is one of those shown: the view mode's default while nothing, or a
            // tab this view has not, is selected.
            if (!tabs.contains(selected)) {
                selected = worker ? "tasks" : "clients";
            }
            // Every template method reached through content() returns a ListTemplate, so the cast
            // holds. The active content id always matches a tab added above, because selected was
            // forced into the tabs list.
            return builder.setTabContents(new TabContents.Builder(withSearch((ListTemplate) content())).build())
                .setActiveTabContentId(selected)
                .build();
        }

        /**
         * Storing the id and invalidating makes the host call onGetTemplate again. That call then
         * builds the content of the newly selected tab.
         */
        private void selectTab(String tab) {
            selected = tab;
            invalidate();
        }

        private ListTemplate.Builder list(String title) {
            return new ListTemplate.Builder().setTitle(title);
        }

        /**
         * The car host shows no title, header action or action strip of a tab's template, and the
         * tab template's header takes only the app icon, so search is the first row of the tab's
         * list (of its first section, when the list has sections).
         */
        private ListTemplate withSearch(ListTemplate tab) {
            // The search row is added first and the tab's existing items are copied after it.
            // Every list template built in this screen has either a single list or at least one
            // section, so sections.get(0) is only read when a section exists.
            ItemList.Builder first = new ItemList.Builder().addItem(new Row.Builder()
                .setTitle("Поиск")
                .setOnClickListener(() -> getScreenManager().push(new SearchScreen(getCarContext())))
                .build());
            List<SectionedItemList> sections = tab.getSectionedLists();
            ItemList list = tab.getSingleList() != null ? tab.getSingleList() : sections.get(0).getItemList();
            for (Item item : list.getItems()) first.addItem(item);
            ListTemplate.Builder builder = list(tab.getTitle().toString());
            // A single list is replaced whole. With sections, only the first section is rebuilt,
            // under its own header, and the rest are appended unchanged. For example, tasks in
            // "Неделя" and "Неделя+" get the search row on top of "Неделя".
            if (tab.getSingleList() != null) return builder.setSingleList(first.build()).build();
            builder.addSectionedList(SectionedItemList.create(first.build(), sections.get(0).getHeader().toString()));
            for (SectionedItemList section : sections.subList(1, sections.size())) builder.addSectionedList(section);
            return builder.build();
        }

        private void addTab(TabTemplate.Builder builder, String id, String title) {
            // The id is recorded as well as added as a tab, so onGetTemplate can check that the
            // selected tab is still shown.
            tabs.add(id);
            // Each tab needs an icon: res/drawable/tab_<id>.png.
            int icon = getCarContext().getResources().getIdentifier("tab_" + id, "drawable", getCarContext().getPackageName());
            builder.addTab(new Tab.Builder()
                .setContentId(id)
                .setTitle(title)
                .setIcon(new CarIcon.Builder(IconCompat.createWithResource(getCarContext(), icon)).build())
                .build());
        }

        private Template content() {
            // The case labels match the ids given to addTab. Because selected was checked against
            // tabs, the default branch is reached only for "clients".
            switch (selected) {
                case "tasks":
                    return tasksTemplate();
                case "fields":
                    return fieldsTemplate();
                case "notes":
                    return notesTemplate();
                case "visit":
                    return visitTemplate();
                case "clients":
                default:
                    return clientsTemplate();
            }
        }

        /** Tasks grouped into the coming week and later. */
        private Template tasksTemplate() {
            // The limit is today plus six days in ISO form. Dates are compared as strings, which
            // orders correctly for "yyyy-MM-dd" prefixes. A task six days ahead goes to the week
            // list and one seven days ahead goes to later. Past tasks and tasks without a date (an
            // empty string sorts first) also land in the week list.
            JSONArray data = repository.array("auto_widget", "tasks");
            List<JSONObject> week = new ArrayList<>();
            List<JSONObject> later = new ArrayList<>();
            String limit = LocalDate.now().plusDays(6).toString();
            for (int i = 0; i < data.length(); i++) {
                JSONObject task = data.optJSONObject(i);
                if (task == null) continue;
                (task.optString("date", "").compareTo(limit) <= 0 ? week : later).add(task);
            }
            ListTemplate.Builder builder = list("Задачи");
            // When neither list has tasks, one placeholder row is shown as a single list instead
            // of sections.
            if (week.isEmpty() && later.isEmpty()) {
                builder.setSingleList(simpleList("Нет задач", "Здесь появятся задачи к полям, заметкам и точкам"));
                return builder.build();
            }
            if (!week.isEmpty()) builder.addSectionedList(SectionedItemList.create(taskList(week), "Неделя"));
            if (!later.isEmpty()) builder.addSectionedList(SectionedItemList.create(taskList(later), "Неделя+"));
            return builder.build();
        }

        private ItemList taskList(List<JSONObject> tasks) {
            ItemList.Builder builder = new ItemList.Builder();
            // Sorts the given list in place by its date string, so undated tasks come first. The
            // counter stops the loop at the 41st task, so at most 40 rows are added per section.
            tasks.sort(Comparator.comparing(t -> t.optString("date", "")));
            int count = 0;
            for (JSONObject task : tasks) {
                if (++count > 40) break;
                // Strips every "[report:N]" tag, together with the whitespace before it, from the
                // comment. For example, "Осмотр [report:12]" becomes "Осмотр". If nothing is left,
                // the field name is used, and "Задача" when that is empty too.
                String title = task.optString("comment", "").replaceAll("\\s*\\[report:\\d+]", "").trim();
                String field = task.optString("field", "");
                if (title.isEmpty()) title = field.isEmpty() ? "Задача" : field;
                String date = dayText(task.optString("date", ""));
                Point point = point(task);
                // Holds an effectively final copy for the click lambda, because title may be
                // reassigned above.
                String taskTitle = title;
                // The text is the date, then " · field" only when the field name is not already
                // the title, then " · distance". A point with no known location gives an empty
                // distance, and the trailing " · " it leaves is removed. For example, title
                // "Обработка", field "Поле 3" and 1.2 km give "<date> · Поле 3 · 1.2 км".
                builder.addItem(new Row.Builder()
                    .setTitle(title)
                    .addText((date + (!field.isEmpty() && !title.equals(field) ? " · " + field : "")
                        + (point == null ? "" : " · " + distanceText(point))).replaceAll(" · $", ""))
                    .setOnClickListener(() -> getScreenManager().push(
                        new TaskScreen(getCarContext(), task, taskTitle)))
                    .build());
            }
            return builder.build();
        }

        private Template fieldsTemplate() {
            List<Field> fields = fields();
            // Sorts by distance to each field's vertex mean. Fields without an outline, or any
            // field when the location is unknown, get Double.MAX_VALUE and sort last.
            fields.sort(Comparator.comparingDouble(a -> distance(a.center())));
            ItemList.Builder builder = new ItemList.Builder();
            for (Field field : fields) {
                // detail drops empty parts, so a field with no area and no group shows only the
                // distance part. Fields with fewer than three points show "контур не указан"
                // instead. With an outline but no location, the distance part is empty and is
                // dropped.
                String detail = detail(field.area.isEmpty() ? "" : field.area + " га", field.group,
                    field.points.size() >= 3 ? distanceText(field.center()) : "контур не указан");
                Row.Builder row = new Row.Builder()
                    .setTitle(field.name)
                    .addText(detail)
                    .setOnClickListener(() -> getScreenManager().push(new FieldScreen(getCarContext(), field)));
                // shape returns null for fewer than three points, so those rows carry no image.
                CarIcon icon = shape(field);
                if (icon != null) row.setImage(icon, Row.IMAGE_TYPE_SMALL);
                builder.addItem(row.build());
            }
            // Worker view, and a company manager's view, whose tabs have no room for notes, show
            // fields and notes as two sections of one list. Other views show fields alone.
            boolean withNotes = repository.json("auto_widget").optInt("view", 0) == 1
                || repository.json("auto_widget").optBoolean("company", false);
            ListTemplate.Builder template = list("Мои поля");
            if (withNotes) {
                // Both layouts show a placeholder row when there are no fields, but each uses its
                // own hint text.
                template.addSectionedList(SectionedItemList.create(fields.isEmpty()
                    ? simpleList("Нет синхронизированных полей", "Откройте приложение при сети")
                    : builder.build(), "Поля"));
                template.addSectionedList(SectionedItemList.create(noteList(), "Заметки"));
            } else {
                template.setSingleList(fields.isEmpty()
                    ? simpleList("Нет синхронизированных полей", "Откройте «Мои поля» в приложении и скачайте данные")
                    : builder.build());
            }
            return template.build();
        }

        private Template notesTemplate() {
            return list("Заметки").setSingleList(noteList()).build();
        }

        private ItemList noteList() {
            // An empty or missing notes array yields a single placeholder row instead of an empty
            // list.
            JSONArray data = repository.array("auto_notes", "notes");
            if (data.length() == 0) {
                return simpleList("Нет синхронизированных заметок",
                    "Откройте приложение при сети, чтобы обновить данные");
            }
            List<JSONObject> notes = objects(data);
            // Sorting uses this screen's point override, so a note with invalid coordinates is
            // placed by the centre of its linked field. Notes with no usable point go last. The
            // loop below stops after 40 rows.
            notes.sort(Comparator.comparingDouble(note -> distance(point(note))));
            ItemList.Builder notesBuilder = new ItemList.Builder();
            int count = 0;
            for (JSONObject note : notes) {
                if (++count > 40) break;
                Point point = point(note);
                notesBuilder.addItem(new Row.Builder()
                    .setTitle(note.optString("title", "Заметка"))
                    .addText(detail(dayText(note.optString("date", "")),
                        point == null ? "нет геопозиции" : distanceText(point)))
                    .setOnClickListener(() -> getScreenManager().push(
                        new NoteScreen(getCarContext(), note)))
                    .build());
            }
            return notesBuilder.build();
        }

        private Template clientsTemplate() {
            // Unlike tasks and notes, clients are not capped at a count. They are sorted nearest
            // first through the same field fallback in point.
            List<JSONObject> clients = objects(repository.array("auto_clients", "clients"));
            clients.sort(Comparator.comparingDouble(client -> distance(point(client))));
            ItemList.Builder builder = new ItemList.Builder();
            for (JSONObject client : clients) {
                Point point = point(client);
                builder.addItem(new Row.Builder()
                    .setTitle(client.optString("name", "Клиент"))
                    .addText(detail(client.optString("address", ""),
                        point == null ? "нет координат" : distanceText(point)))
                    .setOnClickListener(() -> getScreenManager().push(
                        new ClientScreen(getCarContext(), client)))
                    .build());
            }
            return list("Клиенты")
                .setSingleList(clients.isEmpty()
                    ? simpleList("Нет клиентов", "Здесь появятся клиенты из CRM")
                    : builder.build())
                .build();
        }

        /**
         * The first row starts a visit with client id 0 and the name "Новый клиент". Each later
         * row passes that client's "id", which also defaults to 0 when the key is absent.
         */
        private Template visitTemplate() {
            ItemList.Builder builder = new ItemList.Builder();
            builder.addItem(new Row.Builder()
                .setTitle("Новый клиент")
                .addText("Карточку заполните потом на телефоне или компьютере")
                .setOnClickListener(() -> getScreenManager().push(
                    new VisitGoalScreen(getCarContext(), 0, "Новый клиент")))
                .build());
            for (JSONObject client : objects(repository.array("auto_visit_init", "clients"))) {
                int id = client.optInt("id", 0);
                String name = client.optString("name", "Клиент");
                builder.addItem(new Row.Builder()
                    .setTitle(name)
                    .setOnClickListener(() -> getScreenManager().push(
                        new VisitGoalScreen(getCarContext(), id, name)))
                    .build());
            }
            return list("Визит").setSingleList(builder.build()).build();
        }

        /**
         * Builds new Field objects from the repository's polygons on every call. A missing name
         * becomes "Поле <id>", and a missing color keeps Field's default because it is passed as
         * the fallback.
         */
        private List<Field> fields() {
            List<Field> result = new ArrayList<>();
            for (JSONObject item : objects(repository.localFields().optJSONArray("polygons"))) {
                Field field = new Field();
                field.id = item.optInt("id", 0);
                field.name = item.optString("name", "Поле " + field.id);
                field.group = item.optString("name_tema", "");
                field.area = item.optString("squer", "");
                field.color = item.optString("color", field.color);
                readPoints(item.opt("coordinates"), field.points);
                result.add(field);
            }
            return result;
        }

        /**
         * Differs from DataScreen.point only for (0,0) or out-of-range values. Those fall back to
         * the vertex mean of the field whose id equals "id_field". For example, lat 0, lng 0 and
         * id_field 7 give field 7's centre, or null when field 7 has no points or is not found.
         * Missing or null lat/lng return null with no fallback.
         */
        @Override
        Point point(JSONObject object) {
            if (object == null || object.isNull("lat") || object.isNull("lng")) return null;
            double lat = object.optDouble("lat", 0);
            double lng = object.optDouble("lng", 0);
            // && binds tighter than ||, so this means both values are zero, or either value is out
            // of range.
            if (lat == 0 && lng == 0 || Math.abs(lat) > 90 || Math.abs(lng) > 180) {
                // Invalid coordinates: fall back to the centre of the linked field
                int fieldId = object.optInt("id_field", 0);
                if (fieldId > 0) {
                    for (Field field : fields()) {
                        if (field.id == fieldId) return field.center();
                    }
                }
                return null;
            }
            return new Point(lat, lng);
        }

    }

    /**
     * Lists the distinct first letters of field names and note titles. Each letter opens a
     * SearchLetterScreen. It is not a DataScreen, so it fetches the repository itself.
     */
    private static final class SearchScreen extends Screen {
        SearchScreen(CarContext context) {
            super(context);
        }

        @Override
        public Template onGetTemplate() {
            AutoRepository repository = AutoRepository.get(getCarContext());
            List<String> letters = new ArrayList<>();
            JSONArray fields = repository.localFields().optJSONArray("polygons");
            if (fields != null) addLetters(fields, letters, "name");
            JSONArray notes = repository.array("auto_notes", "notes");
            addLetters(notes, letters, "title");
            // Sorting ignores case, though addLetters has already upper-cased every letter.
            letters.sort((a, b) -> a.compareToIgnoreCase(b));
            ItemList.Builder builder = new ItemList.Builder();
            for (String letter : letters) {
                builder.addItem(new Row.Builder()
                    .setTitle(letter)
                    .setOnClickListener(() -> getScreenManager().push(
                        new SearchLetterScreen(getCarContext(), letter)))
                    .build());
            }
            // With no named fields or notes, a single placeholder row replaces the empty letter
            // list.
            return letters.isEmpty() ? new ListTemplate.Builder()
                .setTitle("Поиск по первой букве")
                .setSingleList(simpleList("Нет полей и заметок", "Скачайте данные в приложении"))
                .setHeaderAction(Action.BACK)
                .build() : new ListTemplate.Builder()
                .setTitle("Поиск по первой букве")
                .setSingleList(builder.build())
                .setHeaderAction(Action.BACK)
                .build();
        }

        /**
         * Skips blank names, upper-cases the first character in the default locale and adds it
         * only if not yet present. Fields and notes that share a letter therefore yield one entry.
         */
        private static void addLetters(JSONArray source, List<String> result, String key) {
            for (JSONObject item : objects(source)) {
                String text = item.optString(key, "").trim();
                if (text.isEmpty()) continue;
                String letter = text.substring(0, 1).toUpperCase(Locale.getDefault());
                if (!result.contains(letter)) result.add(letter);
            }
        }
    }

    /**
     * Lists the fields first and then the notes whose trimmed, upper-cased name starts with the
     * chosen letter. Each row opens the matching detail screen.
     */
    private static final class SearchLetterScreen extends DataScreen {
        private final String letter;

        SearchLetterScreen(CarContext context, String letter) {
            super(context);
            this.letter = letter;
        }

        @Override
        public Template onGetTemplate() {
            ItemList.Builder builder = new ItemList.Builder();
            for (JSONObject field : objects(repository.localFields().optJSONArray("polygons"))) {
                // Trims and upper-cases with the same default locale as the letter list, so letters
                // built there match here. An item without a name yields "" and never matches.
                if (field.optString("name").trim().toUpperCase(Locale.getDefault()).startsWith(letter)) {
                    builder.addItem(new Row.Builder()
                        .setTitle(field.optString("name", "Поле"))
                        .setOnClickListener(() -> getScreenManager().push(
                            new FieldScreen(getCarContext(), toField(field))))
                        .build());
                }
            }
            for (JSONObject note : objects(repository.array("auto_notes", "notes"))) {
                // Notes are matched the same way as fields. Their rows get a " · заметка" suffix
                // so they can be told apart from fields in the one list.
                if (note.optString("title").trim().toUpperCase(Locale.getDefault()).startsWith(letter)) {
                    builder.addItem(new Row.Builder()
                        .setTitle(note.optString("title", "Заметка") + " · заметка")
                        .setOnClickListener(() -> getScreenManager().push(
                            new NoteScreen(getCarContext(), note)))
                        .build());
                }
            }
            return new ListTemplate.Builder()
                .setTitle(letter)
                .setSingleList(builder.build())
                .setHeaderAction(Action.BACK)
                .build();
        }

        /**
         * Builds a Field from one polygon object like fields() does, but with "Поле" as the
         * default name and without reading "color". FieldScreen does not use the color.
         */
        private static Field toField(JSONObject item) {
            Field field = new Field();
            field.id = item.optInt("id");
            field.name = item.optString("name", "Поле");
            field.group = item.optString("name_tema", "");
            field.area = item.optString("squer", "");
            readPoints(item.opt("coordinates"), field.points);
            return field;
        }
    }

    /**
     * Plain holder filled by fields() or toField. Points keep the order in which readPoints found
     * them, and shape draws them in that order. color is a string passed to Color.parseColor.
     */
    private static final class Field {
        int id;
        String name = "Поле";
        String group = "";
        String area = "";
        String color = "#11770f";
        final List<Point> points = new ArrayList<>();

        /**
         * Returns the plain mean of the vertices, not the area centroid, and null when there are
         * no points. For example, (50,30), (52,30) and (51,33) give (51,31). A closed ring that
         * repeats its first vertex counts that vertex twice.
         */
        Point center() {
            if (points.isEmpty()) return null;
            double lat = 0;
            double lng = 0;
            for (Point point : points) {
                lat += point.lat;
                lng += point.lng;
            }
            return new Point(lat / points.size(), lng / points.size());
        }
    }

    /**
     * Holds latitude and longitude in degrees, as passed to Location.distanceBetween and written
     * into geo: URIs.
     */
    private static final class Point {
        double lat;
        double lng;
        Point(double lat, double lng) {
            this.lat = lat;
            this.lng = lng;
        }
    }

    /** Task details: destination, date, place, title and distance. */
    private static final class TaskScreen extends DataScreen {
        private final JSONObject task;
        private final String title;

        TaskScreen(CarContext context, JSONObject task, String title) {
            super(context);
            this.task = task;
            this.title = title;
        }

        /**
         * Adds a navigator action only when the task has a point. Rows go through addRow, so empty
         * dates, places or titles are left out. A "kind" of "visit" labels the place row as a
         * client.
         */
        @Override
        public Template onGetTemplate() {
            Pane.Builder pane = new Pane.Builder();
            Point point = point(task);
            if (point != null) {
                pane.addAction(new Action.Builder()
                    .setTitle("Навигатор")
                    .setOnClickListener(() -> navigate(point, title))
                    .build());
            }
            addRow(pane, "Дата", dayText(task.optString("date", "")));
            addRow(pane, task.optString("kind").equals("visit") ? "Клиент" : "Место",
                task.optString("field", ""));
            // Without a point, a row says that no place is set and no route is possible. With a
            // point but no known location, distanceText is empty and the distance row is skipped.
            if (point == null) {
                addRow(pane, "Место", "не указано — маршрут недоступен");
            } else if (!distanceText(point).isEmpty()) {
                addRow(pane, "Расстояние", distanceText(point));
            }
            addRow(pane, "Задача", title);
            return new PaneTemplate.Builder(pane.build())
                .setTitle(title)
                .setHeaderAction(Action.BACK)
                .build();
        }

        /**
         * Overrides the base version without the range check, so only null, missing or (0,0)
         * coordinates give null. The task is never null, because taskList only receives objects
         * from non-null array entries.
         */
        @Override
        Point point(JSONObject object) {
            if (object.isNull("lat") || object.isNull("lng")) return null;
            double lat = object.optDouble("lat", 0);
            double lng = object.optDouble("lng", 0);
            return lat == 0 && lng == 0 ? null : new Point(lat, lng);
        }
    }

    /** Individual note details. */
    private static final class NoteScreen extends DataScreen {
        private final JSONObject note;

        NoteScreen(CarContext context, JSONObject note) {
            super(context);
            this.note = note;
        }

        /**
         * Uses DataScreen's point, which has no field fallback. A note without its own usable
         * coordinates therefore shows the no-location row here, even when the notes list placed it
         * by its field.
         */
        @Override
        public Template onGetTemplate() {
            Pane.Builder pane = new Pane.Builder();
            Point point = point(note);
            String title = note.optString("title", "Заметка");
            if (point != null) {
                pane.addAction(new Action.Builder()
                    .setTitle("Навигатор")
                    .setOnClickListener(() -> navigate(point, title))
                    .build());
            } else {
                pane.addRow(new Row.Builder().setTitle("Нет геопозиции у заметки").build());
            }
            addRow(pane, "Дата", dayText(note.optString("date", "")));
            // distanceText returns "" for a null point or an unknown location, so the distance row
            // appears only when both are known.
            if (!distanceText(point).isEmpty()) addRow(pane, "Расстояние", distanceText(point));
            return new PaneTemplate.Builder(pane.build())
                .setTitle(title)
                .setHeaderAction(Action.BACK)
                .build();
        }
    }

    /** Client details with a navigator handoff. */
    private static final class ClientScreen extends DataScreen {
        private final JSONObject client;

        ClientScreen(CarContext context, JSONObject client) {
            super(context);
            this.client = client;
        }

        /**
         * Works like the note screen, but the address row comes first. When coordinates are
         * missing, an explicit "не указаны" row is shown instead of a headline row.
         */
        @Override
        public Template onGetTemplate() {
            Pane.Builder pane = new Pane.Builder();
            Point point = point(client);
            String name = client.optString("name", "Клиент");
            if (point != null) {
                pane.addAction(new Action.Builder()
                    .setTitle("Навигатор")
                    .setOnClickListener(() -> navigate(point, name))
                    .build());
            }
            addRow(pane, "Адрес", client.optString("address", ""));
            if (point == null) {
                addRow(pane, "Координаты", "не указаны");
            } else if (!distanceText(point).isEmpty()) {
                addRow(pane, "Расстояние", distanceText(point));
            }
            return new PaneTemplate.Builder(pane.build())
                .setTitle(name)
                .setHeaderAction(Action.BACK)
                .build();
        }
    }

    private static final class FieldScreen extends DataScreen {
        private final Field field;

        FieldScreen(CarContext context, Field field) {
            super(context);
            this.field = field;
        }

        /**
         * The route target is the vertex mean of the outline. Without points, a row says that no
         * route is available and there is no navigator action.
         */
        @Override
        public Template onGetTemplate() {
            Pane.Builder pane = new Pane.Builder();
            Point center = field.center();
            if (center != null) {
                pane.addAction(new Action.Builder()
                    .setTitle("Навигатор")
                    .setOnClickListener(() -> navigate(center, field.name))
                    .build());
            } else {
                pane.addRow(new Row.Builder().setTitle("Контур не указан — маршрут недоступен").build());
            }
            if (!field.area.isEmpty()) addRow(pane, "Площадь", field.area + " га");
            if (!field.group.isEmpty()) addRow(pane, "Массив", field.group);
            if (!distanceText(center).isEmpty()) addRow(pane, "Расстояние", distanceText(center));
            JSONObject info = null;
            // Picks the "auto_field_info" entry whose id matches this field. The loop does not
            // stop early, so with duplicate ids the last one wins.
            for (JSONObject item : objects(repository.array("auto_field_info", "fields"))) {
                if (item.optInt("id", 0) == field.id) info = item;
            }
            if (info != null) {
                if (!info.isNull("ndvi")) {
                    // Formats NDVI to two decimals using the default locale's separator. For
                    // example, 0.62 against a previous 0.55 gives a delta of 0.07 and "0.62 ↑
                    // +0.07". A change below 0.01 shows "→", and -0.05 shows " ↓ -0.05", since the
                    // format prints the sign.
                    String ndvi = String.format(Locale.getDefault(), "%.2f", info.optDouble("ndvi"));
                    if (!info.isNull("ndvi_prev")) {
                        double delta = info.optDouble("ndvi") - info.optDouble("ndvi_prev");
                        ndvi += Math.abs(delta) < 0.01 ? " →" : String.format(Locale.getDefault(),
                            delta > 0 ? " ↑ +%.2f" : " ↓ %.2f", delta);
                    }
                    if (!info.optString("date").isEmpty()) {
                        ndvi += " · снимок " + dayText(info.optString("date"));
                    }
                    addRow(pane, "NDVI", ndvi);
                }
                // addRow drops this row when "stress" is missing or empty.
                addRow(pane, "Стресс", info.optString("stress", ""));
                if (!info.isNull("moisture_mm")) {
                    addRow(pane, "Влага в почве 1 м",
                        Math.round(info.optDouble("moisture_mm")) + " мм");
                }
                if (!info.isNull("soil_temp")) {
                    addRow(pane, "Температура почвы 0–30 см",
                        info.optDouble("soil_temp") + " °C");
                }
                // Counts default to 0. The last date is appended as " · последний <date>" only
                // when its first ten characters parse as a date.
                addRow(pane, "Осмотры", info.optInt("inspections") + suffixDate(info.optString("inspection_last")));
                addRow(pane, "Операции", info.optInt("ops") + suffixDate(info.optString("ops_last")));
                JSONArray tasks = info.optJSONArray("reco");
                if (tasks != null && tasks.length() != 0) {
                    // Only index 0 carries the header title, with the count taken from
                    // "reco_total" or else the array length. For example, three items and a
                    // reco_total of 5 give "(5)". Later rows pass an empty title, so addRow shows
                    // the value as the row title. If the first entry is not an object, no header
                    // row appears.
                    for (int i = 0; i < tasks.length(); i++) {
                        JSONObject item = tasks.optJSONObject(i);
                        if (item == null) continue;
                        String due = dayText(item.optString("due", ""));
                        String value = item.optString("title") + (due.isEmpty() ? "" : " до " + due);
                        if (item.optBoolean("overdue")) value += " · просрочена";
                        addRow(pane, i == 0 ? "Рекомендации консультантов ("
                            + info.optInt("reco_total", tasks.length()) + ")" : "", value);
                    }
                } else {
                    addRow(pane, "Рекомендации консультантов", "нет невыполненных");
                }
            }
            return new PaneTemplate.Builder(pane.build())
                .setTitle(field.name)
                .setHeaderAction(Action.BACK)
                .build();
        }
    }

    /**
     * Lists the visit goals from "auto_visit_init", or five built-in goals when that array is
     * empty. Picking one starts the visit through the repository and then shows the result.
     */
    private static final class VisitGoalScreen extends DataScreen {
        private final int clientId;
        private final String clientName;

        VisitGoalScreen(CarContext context, int clientId, String clientName) {
            super(context);
            this.clientId = clientId;
            this.clientName = clientName;
        }

        @Override
        public Template onGetTemplate() {
            JSONArray data = repository.array("auto_visit_init", "goals");
            ItemList.Builder builder = new ItemList.Builder();
            if (data.length() == 0) {
                addGoal(builder, "talks", "Проведение переговоров");
                addGoal(builder, "fields", "Осмотр полей");
                addGoal(builder, "product", "Презентация препарата");
                addGoal(builder, "control", "Контроль эффективности");
                addGoal(builder, "order", "Заказ / подписание договора");
            } else for (JSONObject goal : objects(data)) {
                // The key falls back from "key" to "id", and the title from "name" to "title" to
                // "Визит".
                addGoal(builder, goal.optString("key", goal.optString("id")),
                    goal.optString("name", goal.optString("title", "Визит")));
            }
            return new ListTemplate.Builder()
                .setTitle("Цель визита · " + clientName)
                .setSingleList(builder.build())
                .setHeaderAction(Action.BACK)
                .build();
        }

        /**
         * The location is read when the row is built, not when it is clicked. The visit therefore
         * gets the last known fix at build time, or null coordinates when none is available.
         */
        private void addGoal(ItemList.Builder builder, String key, String title) {
            Location location = location();
            builder.addItem(new Row.Builder()
                .setTitle(title)
                .setOnClickListener(() -> repository.startVisit(clientId, key,
                    location == null ? null : location.getLatitude(),
                    location == null ? null : location.getLongitude(),
                    sent -> getScreenManager().push(new VisitResultScreen(
                        getCarContext(), clientName, title, sent))))
                .build());
        }
    }

    private static final class VisitResultScreen extends Screen {
        private final String client;
        private final String goal;
        private final boolean sent;

        VisitResultScreen(CarContext context, String client, String goal, boolean sent) {
            super(context);
            this.client = client;
            this.goal = goal;
            this.sent = sent;
        }

        @Override
        public Template onGetTemplate() {
            // Shows one row with the client and goal. Its text depends on whether startVisit
            // reported the visit as sent.
            return new PaneTemplate.Builder(new Pane.Builder()
                .addRow(new Row.Builder()
                    .setTitle(client + " · " + goal)
                    .addText(sent ? "Визит создан"
                        : "Сохранён, отправится при появлении сети")
                    .build())
                .build())
                .setTitle("Визит начат")
                .setHeaderAction(Action.BACK)
                .build();
        }
    }

    /**
     * Base for screens that read repository data. It fetches the repository once, in the
     * constructor, from the car context.
     */
    private abstract static class DataScreen extends Screen {
        final AutoRepository repository;

        DataScreen(CarContext context) {
            super(context);
            repository = AutoRepository.get(context);
        }

        /**
         * Needs the coarse location permission and returns null without it. It takes the newest
         * last known fix, by getTime, across all providers and requests no new fix. Any exception,
         * such as a missing service, also gives null.
         */
        Location location() {
            try {
                if (getCarContext().checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
                    return null;
                }
                LocationManager manager = (LocationManager) getCarContext()
                    .getSystemService(Context.LOCATION_SERVICE);
                Location best = null;
                for (String provider : manager.getAllProviders()) {
                    Location candidate = manager.getLastKnownLocation(provider);
                    if (candidate != null && (best == null || candidate.getTime() > best.getTime())) {
                        best = candidate;
                    }
                }
                return best;
            } catch (Exception e) {
                return null;
            }
        }

        /**
         * The result is in metres. Double.MAX_VALUE is the marker for an unknown point or
         * location, so such items sort last and distanceText turns them into "".
         */
        double distance(Point point) {
            Location current = location();
            if (current == null || point == null) return Double.MAX_VALUE;
            float[] result = new float[1];
            Location.distanceBetween(current.getLatitude(), current.getLongitude(),
                point.lat, point.lng, result);
            return result[0];
        }

        /**
         * Distances from 1000 m are shown in km with one decimal, shorter ones rounded to 10 m.
         * For example, 1534 gives "1.5 км" and 347 gives "350 м". 996 gives "1000 м", because the
         * km check uses the unrounded value.
         */
        String distanceText(Point point) {
            double meters = distance(point);
            if (meters == Double.MAX_VALUE) return "";
            return meters >= 1000
                ? String.format(Locale.getDefault(), "%.1f км", meters / 1000)
                : Math.round(meters / 10) * 10 + " м";
        }

        /**
         * Returns null for missing or null lat/lng, for (0,0) and for out-of-range values.
         * org.json's isNull is true for absent keys too.
         */
        Point point(JSONObject object) {
            if (object == null || object.isNull("lat") || object.isNull("lng")) return null;
            double lat = object.optDouble("lat", 0);
            double lng = object.optDouble("lng", 0);
            return lat == 0 && lng == 0 || Math.abs(lat) > 90 || Math.abs(lng) > 180
                ? null : new Point(lat, lng);
        }

        /**
         * Builds a geo: URI that queries the point and carries the percent-encoded label in
         * parentheses. The car context is not an Activity, so FLAG_ACTIVITY_NEW_TASK is required
         * to start the handler.
         */
        void navigate(Point point, String label) {
            if (point == null) return;
            Uri uri = Uri.parse("geo:0,0?q=" + point.lat + "," + point.lng
                + "(" + Uri.encode(label) + ")");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getCarContext().startActivity(intent);
        }
    }

    /**
     * Appends points to result from three shapes. One is a string of "lat,lng" pairs joined by
     * ";", where "50.1,30.2;50.3,30.4" gives two points and a pair without a comma is skipped. The
     * others are arrays of point objects and arrays of [lat,lng] pairs, read in that order. An
     * exception stops the parse silently and keeps the points already added.
     */
    private static void readPoints(Object value, List<Point> result) {
        try {
            if (value instanceof String) {
                String[] pairs = ((String) value).split(";");
                for (String pair : pairs) {
                    String[] part = pair.split(",");
                    if (part.length < 2) continue;
                    result.add(new Point(Double.parseDouble(part[0].trim()),
                        Double.parseDouble(part[1].trim())));
                }
            } else if (value instanceof JSONArray) {
                JSONArray data = (JSONArray) value;
                for (int i = 0; i < data.length(); i++) {
                    Object item = data.get(i);
                    if (item instanceof JSONObject) {
                        JSONObject point = (JSONObject) item;
                        // Accepts "lat" or "latitude", and "lng", "lon" or "longitude". Objects
                        // where either coordinate is 0 or missing are skipped.
                        double lat = point.optDouble("lat", point.optDouble("latitude", 0));
                        double lng = point.optDouble("lng", point.optDouble("lon",
                            point.optDouble("longitude", 0)));
                        if (lat != 0 && lng != 0) result.add(new Point(lat, lng));
                    } else if (item instanceof JSONArray && ((JSONArray) item).length() >= 2
                            && !(((JSONArray) item).opt(0) instanceof JSONArray)) {
                        JSONArray point = (JSONArray) item;
                        result.add(new Point(point.getDouble(0), point.getDouble(1)));
                    } else if (item instanceof JSONArray) {
                        readPoints(item, result);
                        // A ring, such as one wrapped as [[[lat,lng],...]], is descended into here.
                        // The loop stops after that, so later elements of the wrapper are never
                        // read. An element with two or more numbers is taken by the branch above
                        // as a point.
                        break;
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * A null array gives an empty list. Entries that are not JSON objects are dropped, so callers
     * can loop without checks.
     */
    private static List<JSONObject> objects(JSONArray source) {
        List<JSONObject> result = new ArrayList<>();
        if (source == null) return result;
        for (int i = 0; i < source.length(); i++) {
            JSONObject item = source.optJSONObject(i);
            if (item != null) result.add(item);
        }
        return result;
    }

    /**
     * Builds the one-row lists used for empty-data placeholders.
     */
    private static ItemList simpleList(String title, String text) {
        return new ItemList.Builder().addItem(simpleRow(title, text)).build();
    }

    private static Row simpleRow(String title, String text) {
        return new Row.Builder().setTitle(title).addText(text).build();
    }

    /**
     * Joins the non-null, non-empty values with " · ". For example, detail("", "Север", "1.2 км")
     * gives "Север · 1.2 км", and all-empty input gives "".
     */
    private static String detail(String... values) {
        StringBuilder builder = new StringBuilder();
        for (String value : values) {
            if (value == null || value.isEmpty()) continue;
            if (builder.length() > 0) builder.append(" · ");
            builder.append(value);
        }
        return builder.toString();
    }

    /**
     * Parses the first ten characters as an ISO date and prints them as dd.MM.yyyy. Null, short or
     * invalid input throws inside the try and gives "", which callers treat as no date.
     */
    private static String dayText(String iso) {
        try {
            return LocalDate.parse(iso.substring(0, 10)).format(
                DateTimeFormatter.ofPattern("dd.MM.yyyy"));
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Returns "" when the date does not parse, so the count is shown alone.
     */
    private static String suffixDate(String iso) {
        String date = dayText(iso);
        return date.isEmpty() ? "" : " · последний " + date;
    }

    /**
     * Skips the row entirely when the value is null or empty. Without a title, the value itself
     * becomes the row title.
     */
    private static void addRow(Pane.Builder builder, String title, String value) {
        if (value == null || value.isEmpty()) return;
        Row.Builder row = new Row.Builder();
        if (title != null && !title.isEmpty()) row.setTitle(title).addText(value);
        else row.setTitle(value);
        builder.addRow(row.build());
    }

    /**
     * Draws the outline into a 96×96 bitmap. Longitudes are scaled by cos(minLat) so that east and
     * west distances match north and south. The larger span is fitted to 78 px with a 9 px margin,
     * and y is flipped so north is up.
     */
    private static CarIcon shape(Field field) {
        if (field.points.size() < 3) return null;
        Bitmap bitmap = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        double minLat = 90;
        double maxLat = -90;
        double minLng = 180;
        double maxLng = -180;
        for (Point point : field.points) {
            minLat = Math.min(minLat, point.lat);
            maxLat = Math.max(maxLat, point.lat);
            minLng = Math.min(minLng, point.lng);
            maxLng = Math.max(maxLng, point.lng);
        }
        // For example, a 0.01° by 0.02° box at latitude 60 (cosine 0.5) has both spans at 0.01, so
        // the scale is 7800 and each span fills 78 px. The 0.000001 floor avoids dividing by zero
        // when every point is the same.
        double scale = 78 / Math.max(maxLat - minLat,
            Math.max((maxLng - minLng)
                * Math.cos(minLat * Math.PI / 180), 0.000001));
        Path path = new Path();
        for (int i = 0; i < field.points.size(); i++) {
            Point point = field.points.get(i);
            float x = (float) (9 + (point.lng - minLng)
                * Math.cos(minLat * Math.PI / 180) * scale);
            float y = (float) (87 - (point.lat - minLat) * scale);
            if (i == 0) path.moveTo(x, y);
            else path.lineTo(x, y);
        }
        path.close();
        int color;
        try {
            color = Color.parseColor(field.color);
        } catch (Exception ignored) {
            // This fallback is the same colour as Field's default hex value, used when the stored
            // color does not parse.
            color = Color.rgb(17, 119, 15);
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        // The path is drawn twice: first filled at alpha 90, then outlined at full opacity with a
        // 4 px stroke, in the same colour.
        paint.setAlpha(90);
        canvas.drawPath(path, paint);
        paint.setAlpha(255);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
        canvas.drawPath(path, paint);
        return new CarIcon.Builder(IconCompat.createWithBitmap(bitmap)).build();
    }

}
