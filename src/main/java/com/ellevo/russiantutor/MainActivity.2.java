package com.ellevo.russiantutor;
import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import java.util.Arrays;
import java.util.List;
import java.util.function.IntConsumer;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    JSONObject model = new JSONObject();
    JSONObject state = new JSONObject();
    Typeface fontRegular;
    int mapGrade = 2;
    int selectedAvatar;
    int selectedGrade = 2;
    LinearLayout content;


    void progress(final LinearLayout parent, final int value, final int total, final int color) {
        final ProgressBar progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setProgressTintList(ColorStateList.valueOf(color));
        progress.setProgressBackgroundTintList(ColorStateList.valueOf(0xFFDAE1F1));
        // Max is kept at least 1 so the bar has a positive range even when total is 0; value 0 of
        // total 0 then shows an empty bar. The description still reads the raw numbers.
        progress.setMax(Math.max(1, total));
        progress.setProgress(value);
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, dp(12));
        params.topMargin = dp(12);
        params.bottomMargin = dp(8);
        parent.addView(progress, params);
        progress.setContentDescription(value + " из " + total);
    }

    void tile(
            final String icon,
            final String title,
            final String meta,
            final int background,
            final int border,
            final Runnable action) {
        final LinearLayout card = panel(content, background, border);
        final LinearLayout body = row();
        final ImageView iconView = new ImageView(this);
        iconView.setImageBitmap(bitmap(icon));
        body.addView(iconView, new LinearLayout.LayoutParams(dp(72), dp(72)));
        // The icon is skipped by accessibility because the card's description already carries
        // title and meta.
        iconView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        final LinearLayout text = vertical();
        text.setPadding(dp(13), 0, 0, 0);
        label(text, title, 23, 0xFFFFFFFF, true);
        gap(text, 6);
        label(text, meta, 15, 0xFFEAF6FF, false);
        body.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
        card.addView(body);
        card.setOnClickListener(view -> action.run());
        card.setFocusable(true);
        card.setContentDescription(title + ". " + meta);
    }

    void title() {
        // Hero width is 67% of the screen width in dp, capped at 270. A 360dp screen gives 241,
        // and a 480dp screen would give 322, so it is capped at 270.
        hero(content, Math.min(270, Math.round(getResources().getDisplayMetrics().widthPixels / getResources().getDisplayMetrics().density * 0.67f)));
        gap(content, 14);
        centered(content, "РУССКИЙ — ЭТО", 23, 0xFFFFFFFF, true);
        gap(content, 8);
        centered(content, "ПРИКЛЮЧЕНИЕ!", 32, 0xFFFFFFFF, true);
        gap(content, 15);
        centered(content, "Играй со словами, собирай фразы\nи открывай новые знания", 20, 0xFFFFFFFF, false);
        final View spacer = new View(this);
        // A zero-height view with weight 1 takes the leftover height, which pushes the button and
        // footer to the bottom.
        content.addView(spacer, new LinearLayout.LayoutParams(1, 0, 1));
        gap(content, 24);
        button(content, "Начать приключение  →", () -> {
            // An existing profile goes to the school-year screen when the model flags needsYear,
            // otherwise home. Without a profile it goes to setup.
            if (hasProfile()) go(model.optBoolean("needsYear") ? "schoolYear" : "home");
            else go("setup");
        }, false);
        gap(content, 18);
        centered(content, "Полная программа 1–4 классов", 15, 0xFFFFFFFF, false);
    }

    EditText input(final LinearLayout parent, final String labelText, final String value, final int type) {
        gap(parent, 14);
        label(parent, labelText, 17, 0xFF141754, true);
        final EditText field = new EditText(this);
        field.setSingleLine(true);
        field.setText(value);
        field.setTextSize(21);
        field.setTextColor(0xFF141754);
        field.setInputType(type);
        field.setTypeface(fontRegular);
        field.setPadding(dp(15), dp(14), dp(15), dp(14));
        field.setBackground(gradient(0xFFF1F0FF, 0xFFF3F7FF, 15));
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(9);
        parent.addView(field, params);
        return field;
    }

    void grades(final LinearLayout parent, final int selected, final IntConsumer select) {
        final LinearLayout line = row();
        for (int grade = 1; grade <= 4; grade++) {
            final TextView option = new TextView(this);
            option.setText(grade + "\nкласс");
            option.setTextSize(19);
            option.setGravity(Gravity.CENTER);
            option.setTypeface(fontRegular);
            option.setTextColor(grade == selected ? 0xFFFFFFFF : 0xFF141754);
            option.setBackground(gradient(grade == selected ? 0xFFFFAB29 : 0xFFF0EEFF, grade == selected ? 0xFFFF7818 : 0xFFE7F4FF, 17));
            option.setPadding(dp(2), dp(14), dp(2), dp(14));
            final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
            if (grade > 1) params.leftMargin = dp(8);
            line.addView(option, params);
            // The selected state is spoken as well as coloured, since the colour alone is not
            // announced.
            option.setContentDescription(grade + " класс" + (grade == selected ? ", выбран" : ""));
            final int value = grade;
            option.setOnClickListener(view -> select.accept(value));
        }
        gap(parent, 13);
        parent.addView(line);
    }

    void avatars(final LinearLayout parent) {
        final LinearLayout line = row();
        for (int gender = 0; gender < 2; gender++) {
            final LinearLayout option = vertical();
            option.setPadding(dp(8), dp(8), dp(8), dp(8));
            option.setBackground(gradient(selectedAvatar == gender ? 0xFFDCD0FF : 0xFFF4F5FF, 0xFFE3F8FF, 18));
            image(option, gender == 0 ? "icon_profile" : "icon_profile_girl", 64);
            centered(option, gender == 0 ? "Мальчик" : "Девочка", 15, 0xFF141754, true);
            final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
            if (gender > 0) params.leftMargin = dp(10);
            line.addView(option, params);
            final int value = gender;
            option.setOnClickListener(view -> {
                selectedAvatar = value;
                // The avatar row is not rebuilt, so every option is repainted. The child index
                // equals the gender value because options are added in gender order.
                for (int index = 0; index < line.getChildCount(); index++) {
                    line.getChildAt(index).setBackground(gradient(index == value ? 0xFFDCD0FF : 0xFFF4F5FF, 0xFFE3F8FF, 18));
                }
            });
        }
        gap(parent, 13);
        parent.addView(line);
    }

    void setup(final boolean editing) {
        header(editing ? "Профиль ребёнка" : "Давай знакомиться");
        if (!editing) hero(content, 155);
        final JSONObject profile = profile();
        // When editing, grade and avatar are reloaded from stored data. For a new profile the
        // current fields are kept (grade 2 and avatar 0 by default, or earlier picks).
        if (editing) {
            selectedGrade = profile.optInt("grade", 2);
            selectedAvatar = state.optInt("avatar");
        }

        final LinearLayout card = card();
        headingCard(card, "Расскажи о себе");
        final EditText name = input(card, "Как тебя зовут?", profile.optString("name", ""), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        // Names are capped at 60 characters as they are typed.
        name.setFilters(new InputFilter[]{new InputFilter.LengthFilter(60)});
        final EditText age = input(card, "Сколько тебе лет?", String.valueOf(profile.optInt("age", 8)), InputType.TYPE_CLASS_NUMBER);
        gap(card, 16);
        label(card, "Твой персонаж", 19, 0xFF141754, true);
        avatars(card);
        gap(card, 19);
        label(card, "В каком ты классе?", 21, 0xFF141754, true);
        // Held in an array so the grade listener can update it. It starts from selectedGrade, and
        // the save action reads it.
        final int[] currentGrade = {selectedGrade};
        final LinearLayout gradeBox = vertical();
        card.addView(gradeBox);
        // Held in an array so the listener can re-render the grade row with itself
        final IntConsumer[] select = new IntConsumer[1];
        // Each click rebuilds the whole grade row, passing this same listener so the new options
        // stay clickable.
        select[0] = value -> {
            currentGrade[0] = value;
            selectedGrade = value;
            gradeBox.removeAllViews();
            grades(gradeBox, value, select[0]);
        };
        // select[0] is assigned above, so the first rendered row already has a working listener.
        grades(gradeBox, currentGrade[0], select[0]);

        final Spinner[] paceRef = new Spinner[1];
        final List<String> paces = Arrays.asList("withSchool", "ahead", "free");
        if (editing) {
            gap(card, 18);
            label(card, "Учебный темп", 19, 0xFF141754, true);
            // The label order must match paces, because the selected position is used as an index
            // into paces on save. An unknown or missing pace gives indexOf -1, which spinner()
            // turns into the first entry.
            paceRef[0] = spinner(card, new String[]{"Вместе со школой", "На 4 недели вперёд", "Вся программа"}, paces.indexOf(state.optString("pace")));
        }

        button(content, editing ? "Сохранить профиль" : "Продолжить  →", () -> {
            final int value;
            try {
                // Empty or non-numeric age text ends here with a toast, and no profile command is
                // sent.
                value = Integer.parseInt(age.getText().toString());
            } catch (final Exception exception) {
                toast("Укажи возраст от 5 до 18 лет.");
                return;
            }
            // paceRef[0] is null outside editing mode because no spinner was created, so new
            // profiles get "withSchool".
            send(command("profile", "name", name.getText().toString(), "age", value, "grade", currentGrade[0], "avatar", selectedAvatar,
                            "pace", paceRef[0] != null ? paces.get(paceRef[0].getSelectedItemPosition()) : "withSchool"),
                    () -> {
                        // mapGrade and navigation change only in the callback handed to send, not
                        // right after the click.
                        mapGrade = currentGrade[0];
                        go(editing ? "profiles" : "diagnosticIntro");
                    });
        }, true);
    }


    void headingCard(final LinearLayout parent, final String value) {
        centered(parent, value, 22, 0xFF141754, true);
    }

    Spinner spinner(final LinearLayout parent, final String[] items, final int selected) {
        final Spinner spinner = new Spinner(this);
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, items) {
            @Override
            public View getDropDownView(final int position, final View convertView, final ViewGroup parent) {
                final TextView textView = (TextView) super.getDropDownView(position, convertView, parent);
                textView.setTypeface(fontRegular);
                textView.setTextSize(18);
                return textView;
            }

            @Override
            public View getView(final int position, final View convertView, final ViewGroup parent) {
                final TextView textView = (TextView) super.getView(position, convertView, parent);
                textView.setTypeface(fontRegular);
                textView.setTextSize(18);
                return textView;
            }
        };
        spinner.setAdapter(adapter);
        // Negative positions such as -1 from indexOf fall back to the first item.
        spinner.setSelection(Math.max(0, selected));
        parent.addView(spinner, new LinearLayout.LayoutParams(-1, dp(56)));
        return spinner;
    }

    void diagnosticIntro() {
        header("Проверим знания");
        hero(content, 185);
        centered(content, "Давай узнаем,\nчто ты уже умеешь", 29, 0xFFFFFFFF, true);
        final LinearLayout card = panel(content, 0xFFE5D9FF, 0xFFDCEFFF);
        // Only grade 1 shows 10 tasks. A missing grade reads as 0 and shows 20.
        headingCard(card, profile().optInt("grade") == 1 ? "10 коротких заданий" : "20 коротких заданий");
        cardText(card, "По твоей программе и темам предыдущих классов. Можно спокойно подумать.");
        final LinearLayout notice = panel(content, 0xFFFFE8AF, 0xFFFFD6A8);
        headingCard(notice, "Оценок не будет");
        cardText(notice, "Ошибки помогут выбрать полезные занятия. При необходимости добавим несколько уточняющих вопросов.");
        button(content, "Начать диагностику", () -> start("diagnostic", null, null), false);
        button(content, "Пройти позже", () -> go("home"), false);
    }

}
