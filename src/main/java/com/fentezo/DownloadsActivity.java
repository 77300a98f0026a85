/*
 * Builds a screen entirely in code that shows two kinds of offline content: the user's own data,
 * whose download runs inside the main web page, and directory packages managed by
 * DirectoryRepository. onCreate builds the views, registers as the repository listener and asks
 * for the manifest. Each onChanged then redraws the subscription card, the directory rows and the
 * own-data cards. Own-data status comes from a repeating poll, live between onResume and onPause,
 * that runs a script in MainActivity's page. Status strings are handed to the live instance on the
 * main thread through the static acceptMineStatus and the shared static current.
 */
package com.fentezo;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public final class DownloadsActivity extends Activity
        implements DirectoryRepository.Listener {
    /**
     * The one instance that acceptMineStatus delivers to; set in onCreate and cleared in onDestroy
     * only while it still points at this object.
     */
    private static DownloadsActivity current;
    private DirectoryRepository repository;
    private LinearLayout root;
    private LinearLayout list;
    /**
     * Holders for the directory rows, keyed by item key and kept in step with the children of list
     * by rebuildRows.
     */
    private final Map<String, ViewHolder> rows = new HashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Last parsed own-data status, with one nested object per entry of mineKinds; null until a
     * status is parsed, and reset to null when parsing fails.
     */
    private JSONObject mine;
    /**
     * mineText, mineButtons, mineKinds and mineTitles are parallel arrays: index i in each belongs
     * to the same card, so all four must keep three entries.
     */
    private final TextView[] mineText = new TextView[3];
    private final Button[] mineButtons = new Button[3];
    private final String[] mineKinds = {"notes", "fields", "company"};
    private final String[] mineTitles = {
            "Заметки", "Мои поля", "Клиенты, аргументы, сотрудники"};
    private TextView subscriptionTitle;
    private TextView subscriptionText;
    private Button subscriptionButton;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        current = this;
        repository = DirectoryRepository.get(this);
        buildUi();
        // The listener is registered only after buildUi, so an onChanged caused by loadManifest
        // always finds the subscription and list views already created.
        repository.setListener(this);
        repository.loadManifest();
    }

    private void buildUi() {
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.rgb(242, 242, 247));

        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(8), dp(8), dp(8), dp(8));

        TextView close = text("✕", 24, Color.DKGRAY);
        close.setGravity(Gravity.CENTER);
        close.setOnClickListener(view -> finish());
        header.addView(close, new LinearLayout.LayoutParams(dp(56), dp(56)));

        TextView title = text("Загрузки", 20, Color.BLACK);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        title.setGravity(Gravity.CENTER);
        header.addView(title, new LinearLayout.LayoutParams(
                0, dp(56), 1));
        // The empty spacer has the same 56dp width as the close button, so the weighted title
        // stays centred across the header.
        View spacer = new View(this);
        header.addView(spacer, new LinearLayout.LayoutParams(dp(56), dp(56)));
        root.addView(header);

        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(16), dp(4), dp(16), dp(32));
        scroll.addView(content);
        // Height 0 with weight 1 makes the scroll area take all the height left under the header.
        root.addView(scroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        content.addView(caption("МОИ ДАННЫЕ"));
        for (int i = 0; i < mineKinds.length; i++) {
            // Copied into an effectively final local so each click lambda captures its own card
            // position.
            int index = i;
            LinearLayout card = card(content);
            card.addView(text(mineTitles[i], 17, Color.BLACK));
            mineText[i] = text("Проверяю…", 14, Color.GRAY);
            mineText[i].setPadding(0, dp(6), 0, dp(8));
            card.addView(mineText[i]);
            mineButtons[i] = button("Скачать", true);
            mineButtons[i].setOnClickListener(view -> startMine(mineKinds[index]));
            card.addView(mineButtons[i], new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        content.addView(caption("СПРАВОЧНИКИ"));
        LinearLayout subscription = card(content);
        subscriptionTitle = text("Проверяю подписку…", 17, Color.BLACK);
        subscription.addView(subscriptionTitle);
        subscriptionText = text("", 14, Color.GRAY);
        subscriptionText.setPadding(0, dp(6), 0, dp(8));
        subscription.addView(subscriptionText);
        subscriptionButton = button("Оформить подписку", true);
        // Leads to the payment page through openSite, which also closes this screen.
        subscriptionButton.setOnClickListener(view -> openSite(repository.payUrl()));
        subscription.addView(subscriptionButton);

        // Holds the directory cards below the subscription card; it is emptied and refilled only
        // by rebuildRows.
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        content.addView(list);
        setContentView(root);
    }

    /**
     * Redraws everything from repository state: the subscription card, then the directory rows,
     * then the own-data cards from the last stored status.
     */
    @Override
    public void onChanged() {
        renderSubscription();
        List<DirectoryRepository.Item> items = repository.items();
        // Rows are rebuilt only when the items' keys change; otherwise existing holders are reused
        // by key.
        boolean stale = rows.size() != items.size();
        // A replaced key also forces a rebuild even when the counts match, e.g. old keys {a,b}
        // against new items {a,c}.
        for (DirectoryRepository.Item item : items) stale |= !rows.containsKey(item.key);
        if (stale) rebuildRows(items);
        for (DirectoryRepository.Item item : items) {
            updateRow(item, rows.get(item.key));
        }
        renderMine();
    }

    private void renderSubscription() {
        // Checked first, so an offline manifest hides the subscription button whatever
        // subscribed() reports.
        if (repository.manifestOffline()) {
            subscriptionTitle.setText("Загрузка справочников доступна только онлайн");
            subscriptionText.setText("Подключитесь к интернету и откройте экран ещё раз. " +
                    repository.manifestError());
            subscriptionButton.setVisibility(View.GONE);
        } else if (repository.subscribed()) {
            subscriptionTitle.setText("Подписка активна");
            subscriptionText.setText("Скачайте справочники, чтобы смотреть препараты, " +
                    "вещества и культуры без интернета.");
            subscriptionButton.setVisibility(View.GONE);
        } else {
            subscriptionTitle.setText("Доступно при подписке");
            subscriptionText.setText("Скачивание справочников для работы без интернета " +
                    "входит в подписку.");
            subscriptionButton.setVisibility(View.VISIBLE);
        }
    }

    private void rebuildRows(List<DirectoryRepository.Item> items) {
        list.removeAllViews();
        rows.clear();
        for (DirectoryRepository.Item item : items) {
            ViewHolder holder = new ViewHolder();
            LinearLayout card = card(list);
            holder.title = text(item.title, 17, Color.BLACK);
            card.addView(holder.title);
            holder.subtitle = text("", 14, Color.GRAY);
            holder.subtitle.setPadding(0, dp(6), 0, dp(8));
            card.addView(holder.subtitle);
            holder.progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
            // With a max of 1000 the bar moves in tenths of a percent; updateRow scales the 0..1
            // progress fraction by 1000.
            holder.progress.setMax(1000);
            card.addView(holder.progress, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(8)));

            LinearLayout buttons = new LinearLayout(this);
            buttons.setPadding(0, dp(12), 0, 0);
            holder.main = button("Скачать", true);
            holder.second = button("Удалить", false);
            buttons.addView(holder.main);
            buttons.addView(holder.second);
            card.addView(buttons);
            rows.put(item.key, holder);
        }
    }

    /**
     * Every control is first reset (bar and second button hidden, main button visible, enabled and
     * without listener), so a reused holder keeps nothing from the stage it showed before.
     */
    private void updateRow(DirectoryRepository.Item item, ViewHolder holder) {
        if (holder == null) return;
        DirectoryRepository.State state = repository.state(item.key);
        String version = repository.installedVersion(item.key);
        StringBuilder text = new StringBuilder();
        // For example 2,621,440 bytes and 1200 records give "2.5 МБ · 1200 записей", with the
        // decimal separator taken from the default locale.
        text.append(size(item.size)).append(" · ").append(item.count).append(" записей");
        if (version != null) text.append("\nНа устройстве: ").append(version);
        if (repository.hasUpdate(item)) text.append("\nДоступно обновление: ").append(item.version);
        holder.subtitle.setText(text.toString());
        holder.progress.setVisibility(View.GONE);
        holder.second.setVisibility(View.GONE);
        holder.main.setVisibility(View.VISIBLE);
        holder.main.setEnabled(true);
        holder.main.setOnClickListener(null);

        switch (state.stage) {
            case DOWNLOADING:
                holder.progress.setVisibility(View.VISIBLE);
                // A progress of 0.4237 sets the bar to 423 of 1000 and the text to 42%, since both
                // casts truncate.
                holder.progress.setProgress((int) (state.progress * 1000));
                holder.subtitle.setText(String.format(Locale.getDefault(),
                        "Скачивается · %d%%", (int) (state.progress * 100)));
                holder.main.setText("Пауза");
                holder.main.setOnClickListener(view -> repository.pause(item.key));
                holder.second.setText("Отмена");
                holder.second.setVisibility(View.VISIBLE);
                holder.second.setOnClickListener(view -> repository.cancel(item.key));
                break;
            case INSTALLING:
                holder.progress.setVisibility(View.VISIBLE);
                holder.progress.setProgress((int) (state.progress * 1000));
                holder.subtitle.setText("Устанавливается…");
                // No action is offered while installing: the main button is hidden here and the
                // second one stays hidden from the reset.
                holder.main.setVisibility(View.GONE);
                break;
            case PAUSED:
                holder.progress.setVisibility(View.VISIBLE);
                holder.progress.setProgress((int) (state.progress * 1000));
                holder.subtitle.setText(String.format(Locale.getDefault(),
                        "Пауза · %d%%", (int) (state.progress * 100)));
                holder.main.setText("Продолжить");
                // Resuming calls repository.download directly, whereas the retry and default
                // buttons go through startDownload and its subscription check.
                holder.main.setOnClickListener(view -> repository.download(item));
                holder.second.setText("Отмена");
                holder.second.setVisibility(View.VISIBLE);
                holder.second.setOnClickListener(view -> repository.cancel(item.key));
                break;
            case FAILED:
                // A failure replaces the size line with the error text; the bar stays hidden and
                // no delete button is shown.
                holder.subtitle.setText(state.error);
                holder.main.setText("Повторить");
                holder.main.setOnClickListener(view -> startDownload(item));
                break;
            // Every other stage lands here. Installed and current gives "Скачать заново",
            // installed with an update gives "Обновить", not installed gives "Скачать"; deletion
            // is offered only for an installed item the repository allows to delete.
            default:
                if (version != null && !repository.hasUpdate(item)) {
                    holder.main.setText("Скачать заново");
                } else {
                    holder.main.setText(version == null ? "Скачать" : "Обновить");
                }
                holder.main.setOnClickListener(view -> startDownload(item));
                if (version != null && repository.canDelete(item.key)) {
                    holder.second.setText("Удалить");
                    holder.second.setVisibility(View.VISIBLE);
                    holder.second.setOnClickListener(view -> confirmDelete(item));
                }
        }
    }

    /**
     * Without a subscription a tap opens the payment page and closes this screen instead of
     * downloading.
     */
    private void startDownload(DirectoryRepository.Item item) {
        if (!repository.subscribed()) {
            openSite(repository.payUrl());
            return;
        }
        repository.download(item);
    }

    private void confirmDelete(DirectoryRepository.Item item) {
        new AlertDialog.Builder(this)
                .setTitle("Удалить «" + item.title + "»?")
                .setMessage("Без интернета эти страницы не откроются, пока не скачаете снова.")
                .setNegativeButton("Отмена", null)
                .setPositiveButton("Удалить", (dialog, which) -> repository.delete(item.key))
                .show();
    }

    /**
     * The kind string is placed between single quotes in the script; it comes from mineKinds. With
     * no MainActivity the tap does nothing, and the page only acts if it defines
     * window.epaDownloads.
     */
    private void startMine(String kind) {
        MainActivity activity = MainActivity.current();
        if (activity == null) return;
        String script = "(async()=>{if(window.epaDownloads){await window.epaDownloads.start('" +
                kind + "');} })()";
        activity.evaluateFromAny(script);
    }

    /**
     * The page posts 'downloadsStatus' with the JSON text of its status, or "null" when
     * epaDownloads is missing; acceptMineStatus is the entry that parses such a string.
     */
    private void requestMineStatus() {
        MainActivity activity = MainActivity.current();
        if (activity == null) return;
        activity.evaluateFromAny("(async()=>{let s=window.epaDownloads?await window.epaDownloads.status():null;EpaNative.postMessage('downloadsStatus',JSON.stringify(s));})()");
    }

    /**
     * Static so it can be reached without a screen reference. A "null" or malformed message makes
     * JSONObject throw, which clears mine but leaves the cards showing their last text until the
     * next render.
     */
    public static void acceptMineStatus(String message) {
        DownloadsActivity activity = current;
        if (activity == null) return;
        // Posted to the main-looper handler because parsing feeds straight into view updates.
        activity.handler.post(() -> {
            try {
                activity.mine = new JSONObject(message);
                activity.renderMine();
            } catch (Exception ignored) {
                activity.mine = null;
            }
        });
    }

    private void renderMine() {
        for (int i = 0; i < mineKinds.length; i++) {
            // A missing entry, either before any status arrived or when a kind is absent from it,
            // shows the hint to visit the main page and keeps the button visible.
            JSONObject state = mine == null ? null : mine.optJSONObject(mineKinds[i]);
            if (state == null) {
                mineText[i].setText("Откройте главную страницу приложения и вернитесь в «Загрузки».");
                mineButtons[i].setVisibility(View.VISIBLE);
                continue;
            }
            // A status without an "online" key counts as online.
            boolean online = mine == null || mine.optBoolean("online", true);
            int count = state.optInt("count", 0);
            boolean running = state.optBoolean("running", false);
            String error = state.optString("error", "");
            String lastSync = state.optString("lastSync", "");
            if (running) {
                mineText[i].setText("Скачивается · " + state.optInt("done", 0) +
                        " из " + state.optInt("total", 0));
            } else {
                // Data counts as saved when count is above zero or lastSync is set, e.g. count 0
                // with a lastSync still shows saved and labels the button "Обновить".
                StringBuilder value = new StringBuilder(count > 0 || !lastSync.isEmpty()
                        ? "Данные сохранены на устройстве" : "Ещё не скачаны");
                if (!lastSync.isEmpty()) value.append("\nОбновлено: ").append(lastSync);
                if (!error.isEmpty()) value.append("\nОшибка: ").append(error);
                if (!online) value.append("\nСкачать можно только при интернете");
                mineText[i].setText(value.toString());
            }
            // The button is shown only while online and with no download running for that kind.
            mineButtons[i].setVisibility(online && !running ? View.VISIBLE : View.GONE);
            mineButtons[i].setText(count > 0 || !lastSync.isEmpty() ? "Обновить" : "Скачать");
        }
    }

    /**
     * The screen always finishes here, even when no MainActivity exists to open the path.
     */
    private void openSite(String path) {
        MainActivity activity = MainActivity.current();
        if (activity != null) activity.openInternal(path);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Removing first means a repeated onResume cannot start a second polling chain; the post
        // runs the first poll at once.
        handler.removeCallbacks(poll);
        handler.post(poll);
    }

    @Override
    protected void onPause() {
        // Stops polling while the screen is not in the foreground.
        handler.removeCallbacks(poll);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Detached so the repository stops calling into a destroyed screen; the
        // installed-directories script is then pushed to the main page. Both are cleared only
        // when they still point at this instance, so a newer screen that registered itself first
        // is not cut off when an older one is destroyed.
        if (current == this) {
            repository.setListener(null);
            current = null;
        }
        MainActivity activity = MainActivity.current();
        if (activity != null) activity.evaluateFromAny(repository.installedJs());
        super.onDestroy();
    }

    // Asks the web page for the status of the user's own data while the screen is visible.
    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            requestMineStatus();
            handler.postDelayed(this, 1500);
        }
    };

    /**
     * Creates a white rounded card, appends it to parent with a 10dp bottom margin and returns it
     * for filling.
     */
    private LinearLayout card(LinearLayout parent) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(16), dp(14), dp(16), dp(14));
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(Color.WHITE);
        drawable.setCornerRadius(dp(20));
        card.setBackground(drawable);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, dp(10));
        parent.addView(card, params);
        return card;
    }

    private TextView caption(String value) {
        TextView view = text(value, 13, Color.GRAY);
        view.setPadding(dp(8), dp(14), dp(8), dp(10));
        return view;
    }

    private TextView text(String value, int size, int color) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setLineSpacing(0, 1.15f);
        return view;
    }

    private Button button(String value, boolean primary) {
        Button button = new Button(this);
        button.setText(value);
        button.setTextSize(14);
        button.setAllCaps(false);
        // Both TextView.setMinWidth and View.setMinimumWidth are set to the same 150dp floor.
        button.setMinWidth(dp(150));
        button.setMinimumWidth(dp(150));
        button.setMinHeight(dp(44));
        button.setTextColor(primary ? Color.WHITE : Color.rgb(74, 175, 78));
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(dp(24));
        drawable.setColor(primary ? Color.rgb(74, 175, 78) : Color.TRANSPARENT);
        if (!primary) drawable.setStroke(dp(1), Color.rgb(74, 175, 78));
        button.setBackground(drawable);
        return button;
    }

    private int dp(int value) {
        // Converts density-independent units to pixels with rounding, e.g. 16 at density 2.75
        // gives 44.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Uses binary steps of 1024: 512 stays "512 Б", 1536 becomes "1.5 КБ", and three gibibytes
     * become "3.00 ГБ" with two decimals.
     */
    private static String size(long bytes) {
        if (bytes < 1024) return bytes + " Б";
        if (bytes < 1024 * 1024) return String.format(Locale.getDefault(), "%.1f КБ", bytes / 1024.0);
        if (bytes < 1024L * 1024 * 1024) return String.format(Locale.getDefault(), "%.1f МБ", bytes / (1024.0 * 1024));
        return String.format(Locale.getDefault(), "%.2f ГБ", bytes / (1024.0 * 1024 * 1024));
    }

    /**
     * Views of one directory row, stored in rows under the item key and refreshed in place by
     * updateRow.
     */
    private static final class ViewHolder {
        TextView title;
        TextView subtitle;
        Button main;
        Button second;
        ProgressBar progress;
    }
}
