package com.ellevo.russiantutor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    SharedPreferences prefs;
    JSONObject model = new JSONObject();
    JSONObject state = new JSONObject();
    LinearLayout content;
    Typeface fontRegular;
    int selectedGrade = 2;
    int selectedAvatar;
    int mapGrade = 2;
    String pinValue = "";
    String pinFirst = "";
    String pinError = "";
    String parentTarget = "report";

    void review() {
        header("Повторение"); hero(content, 165);
        JSONArray due = arr(state,"reviews");
        if(due.length()==0){
            centered(content,"Пока нечего повторять",28,Color.WHITE,true); sub(content,"Пройди контрольный урок темы. Здесь появится повторение через день, затем через 3 и 7 дней."); button(content,"Начать обычное занятие",()->openLesson(model.optString("next"),null),false);
        } else {
            centered(content,"Закрепим то,\nчто уже изучили",28,Color.WHITE,true);
            ArrayList<JSONObject> items=new ArrayList<>();
            for(int i=0;i<due.length();i++) items.add(due.optJSONObject(i));
            // Earliest due date first, so ready reviews come before locked ones.
            items.sort(Comparator.comparingLong(o->o.optLong("due")));
            for(JSONObject item:items){ LinearLayout card=card(); headingCard(card,skill(item.optString("skillID")).optString("title"));
                // Ready once the due time has passed. Otherwise it shows the opening date in
                // Russian.
                cardText(card,"Успешных повторений: "+item.optInt("count")+" из 3"); boolean ready=item.optLong("due")<=System.currentTimeMillis(); cardText(card,ready?"5 коротких заданий готовы":"Откроется "+new SimpleDateFormat("d MMMM",new Locale("ru","RU")).format(new Date(item.optLong("due"))));
                if(ready) button(card,"Пройти повторение",()->start("review",item.optString("skillID"),null),true);
            }
            button(content,"Обычные занятия",()->go("home"),false);
        }
    }

    /**
     * Russian plural forms. 1, 21 and 101 give one. 2–4 and 22–24 give few. 11–14 and 111–114 give
     * many, because the m100 check runs before m10.
     */
    String plural(int n,String one,String few,String many){
        int m100=n%100,m10=n%10;
        if(m100>=11&&m100<=14)return many;
        if(m10==1)return one;
        if(m10>=2&&m10<=4)return few;
        return many;
    }

    /* ── Rewards ───────────────────────────────────────────────────── */
    void rewards(){ header("Достижения"); image(content,"icon_trophy",175); centered(content,"Твой путь к знаниям",29,Color.WHITE,true);
        LinearLayout starsCard=card(); headingCard(starsCard,"Звёзды занятия"); centered(starsCard,"★ "+state.optInt("stars")+" / 10",36,-26585,true);
        // The mastery array is indexed by grade minus one. A missing entry reads as 0.
        LinearLayout mastery=card(); headingCard(mastery,"Освоение программы"); int g=profile().optInt("grade",2); cardText(mastery, arr(model,"mastery").optInt(g-1)+" из 1000 баллов"); progress(mastery, arr(model,"mastery").optInt(g-1),1000,-10147361);
        LinearLayout rewards=card(); headingCard(rewards,"Пройденные уроки"); cardText(rewards,arr(state,"completed").length()+" "+plural(arr(state,"completed").length(),"урок","урока","уроков")); cardText(rewards,"Точность: "+accuracy()+"% · "+state.optInt("attempts")+" заданий");
        button(content,"На главную",()->go("home"),false); }
    /**
     * Zero attempts returns 0 instead of dividing by zero. For example, 7 correct of 9 is 77.8,
     * which rounds to 78.
     */
    int accuracy(){ return state.optInt("attempts")==0?0:Math.round(state.optInt("correct")*100f/state.optInt("attempts")); }

    /* ── Profiles/Parent ───────────────────────────────────────────── */
    void profiles(){ header("Профили"); sub(content,"У каждого ребёнка свой учебный маршрут."); JSONArray arr=arr(model,"profiles");
        // Entries without profile data are skipped.
        for(int i=0;i<arr.length();i++){ JSONObject wrapper=arr.optJSONObject(i), profile=obj(wrapper,"profile"); if(profile.length()==0)continue; boolean current=wrapper.optString("id").equals(model.optString("active"));
            LinearLayout card=card(); LinearLayout row=row(); image(row,wrapper.optInt("avatar")==1?"icon_profile_girl":"icon_profile",62); LinearLayout text=vertical(); text.setPadding(dp(14),0,0,0); row.addView(text,new LayoutParams(0,-2,1f));
            label(text,profile.optString("name"),21,-15460524,true); gap(text,4); label(text,profile.optInt("grade")+" класс"+(current?" · текущий профиль":""),14,current?-10147361:-10918005,false); card.addView(row);
            // mapGrade is resynced after the switch, and schoolYear is shown first when the model
            // asks for it.
            orangeButton(card,current?"Продолжить занятия":"Выбрать профиль",()->send(command("switchProfile","id",wrapper.optString("id")),()->{ mapGrade=profile().optInt("grade",2); go(model.optBoolean("needsYear")?"schoolYear":"home");}));
            if(current){ TextView edit=label(card,"Изменить профиль  ›",15,-10147361,true); edit.setPadding(0,dp(14),0,dp(5)); edit.setGravity(Gravity.CENTER); edit.setMinHeight(dp(44)); edit.setOnClickListener(v->parent("profileEdit")); edit.setFocusable(true); }
        }
        gap(content,22); heading(content,"Для родителей"); menuRow(content,"icon_report","Отчёт о занятиях","Результаты и темы для повторения",0xFFFFFFFF,-591617,()->parent("report"));
        menuRow(content,"icon_settings","Настройки и сохранение","Цели, звук и резервная копия",0xFFFFFFFF,-591617,()->parent("settings")); gap(content,8); button(content,"＋ Добавить ребёнка",()->parent("addProfile"),false);
    }
    /**
     * Clears the PIN fields so every parent action asks for the PIN again from empty.
     */
    void parent(String target){parentTarget=target;pinValue="";pinFirst="";pinError="";go("pin");}
    /**
     * Create mode lasts until a hash is stored.
     */
    void pinPage(){ header("Для родителей"); boolean create=!prefs.contains("parentPinHash"); gap(content,10);
        // Header icon + title
        LinearLayout lockRow=vertical(); image(lockRow,"icon_lock",48); gap(lockRow,10); LinearLayout titleBox=vertical(); lockRow.addView(titleBox,new LayoutParams(-1,-2));
        centered(titleBox,create?(pinFirst.isEmpty()?"Создайте PIN":"Повторите PIN"):"Введите PIN",23,-15460524,true); gap(titleBox,5); centered(titleBox,create?(pinFirst.isEmpty()?"Придумайте от 4 до 8 цифр":"Введите тот же код ещё раз"):"Доступ к настройкам и профилям",14,-10918005,false); content.addView(lockRow);
        // Dots indicator
        gap(content,28); LinearLayout dotsRow=row(); dotsRow.setGravity(Gravity.CENTER); int maxDots=Math.max(4,pinValue.length());
        // At least 4 dots are shown, growing with the entry up to 8.
        for(int i=0;i<maxDots;i++){ View dot=new View(this); dot.setBackground(gradient(i<pinValue.length()?-10147361:-2104591,i<pinValue.length()?-10147361:-2104591,7)); LayoutParams dp=new LayoutParams(dp(13),dp(13)); dp.leftMargin=dp.rightMargin=dp(8); dotsRow.addView(dot,dp); }
        dotsRow.setContentDescription("Введено цифр: "+pinValue.length()); content.addView(dotsRow); gap(content,18); TextView message=label(content,pinError,14,-3851196,false); message.setGravity(Gravity.CENTER); message.setMinHeight(dp(24));
        // Numpad
        gap(content,10); String[] keys={"1","2","3","4","5","6","7","8","9","","0","⌫"};
        for(int r=0;r<4;r++){ LinearLayout line=row(); line.setGravity(Gravity.TOP);
            // Entry stops at 8 digits, and backspace on an empty entry does nothing. The blank key
            // gets no background or listener, so 0 stays under 8. Any key press clears the error.
            for(int c=0;c<3;c++){ String key=keys[r*3+c]; TextView b=new TextView(this); b.setText(key); b.setTextSize(key.equals("⌫")?23:27); b.setTypeface(fontRegular); b.setTextColor(-15460524); b.setGravity(Gravity.CENTER); b.setMinHeight(dp(60)); b.setPadding(dp(8),dp(10),dp(8),dp(10)); if(!key.isEmpty()){ GradientDrawable bg=gradient(-1,-460033,18); bg.setStroke(dp(1),-2038541); b.setBackground(bg); b.setElevation(dp(1)); b.setOnClickListener(v->{ if(key.equals("⌫")){ if(!pinValue.isEmpty())pinValue=pinValue.substring(0,pinValue.length()-1);} else if(pinValue.length()<8)pinValue+=key; pinError=""; rerender(); }); b.setFocusable(true); b.setContentDescription(key.equals("⌫")?"Удалить последнюю цифру":key);} LayoutParams lp=new LayoutParams(0,-2,1f); lp.leftMargin=c==0?0:dp(5); lp.rightMargin=c==2?0:dp(5); line.addView(b,lp);}
            LayoutParams lp=new LayoutParams(-1,-2); lp.bottomMargin=dp(10); content.addView(line,lp); }
        // Confirm button
        TextView ok=button(content,create?(pinFirst.isEmpty()?"Продолжить":"Сохранить PIN"):"Открыть",()->submitPin(!create),true); ok.setEnabled(pinValue.length()>=4); ok.setAlpha(pinValue.length()>=4?1f:0.45f); gap(content,14); centered(content,"PIN защищает родительские настройки от случайных изменений",13,-10918005,false); if(!create)button(content,"Забыли PIN?",this::resetPin,false); else if(!pinFirst.isEmpty())button(content,"Создать другой PIN",()->{pinFirst="";pinValue="";pinError="";rerender();},false); }
    /**
     * The same method serves both modes. In open mode it checks the salted hash. In create mode
     * the first call only stores pinFirst, and the second must match it before a fresh random salt
     * and hash are saved. The salt always goes before the digits, both here and on check.
     */
    void submitPin(boolean open){
        if(pinValue.length()<4)return;
        // A missing salt reads as "", and a missing hash reads as "". A 64-character hash never
        // equals "", so any entry fails until a PIN exists.
        if(open){ String expected=prefs.getString("parentPinHash",""); if(!hash(prefs.getString("parentPinSalt","")+pinValue).equals(expected)){pinValue="";pinError="Неверный PIN. Попробуйте ещё раз.";rerender();return;}
        } else if(pinFirst.isEmpty()){ pinFirst=pinValue; pinValue=""; rerender(); return; }
        else if(!pinValue.equals(pinFirst)){pinValue="";pinError="PIN не совпал. Введите его ещё раз.";rerender();return;}
        else { String salt=UUID.randomUUID().toString(); prefs.edit().putString("parentPinSalt",salt).putString("parentPinHash",hash(salt+pinValue)).apply(); }
        // PIN fields are cleared before leaving, so the next visit starts empty. addProfile must
        // wait for newProfile to finish before setup opens with grade 2 and the first avatar.
        // Other targets open straight away.
        pinValue="";pinFirst="";pinError=""; if(parentTarget.equals("addProfile"))send(command("newProfile"),()->{selectedGrade=2;selectedAvatar=0;go("setup");}); else go(parentTarget);
    }
    /**
     * a is 17–29 and b is 11–19, so the answer falls in 187–551. The typed text must match the
     * product exactly, so a leading zero fails. Removing both keys puts pinPage back into create
     * mode, and the stored progress is left as it is.
     */
    void resetPin(){ int a=17+new Random().nextInt(13),b=11+new Random().nextInt(9); EditText input=new EditText(this); input.setInputType(InputType.TYPE_CLASS_NUMBER); input.setTextSize(23); new AlertDialog.Builder(this).setTitle("Сброс родительского PIN").setMessage("Для сброса решите пример: "+a+" × "+b+" = ? Прогресс ребёнка сохранится.").setView(input).setPositiveButton("Сбросить",(d,w)->{ if(input.getText().toString().equals(String.valueOf(a*b))){prefs.edit().remove("parentPinHash").remove("parentPinSalt").apply();pinValue="";pinFirst="";pinError="";go("pin");} else toast("Ответ не совпал."); }).setNegativeButton("Отмена",null).show(); }
    /**
     * Returns 64 lowercase hex characters. %02x on a negative byte still prints two digits,
     * because Formatter treats the byte as unsigned. SHA-256 is always present on the platform, so
     * the checked exception is only rethrown unchecked.
     */
    String hash(String value){ try{ byte[] bytes=MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8)); StringBuilder b=new StringBuilder(); for(byte part:bytes)b.append(String.format("%02x",part)); return b.toString(); }catch(Exception error){ throw new IllegalStateException(error); } }
}
