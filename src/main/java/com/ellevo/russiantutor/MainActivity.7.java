package com.ellevo.russiantutor;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    private static final int REQUEST_EXPORT=41;
    private static final int REQUEST_RESTORE=42;
    private static final int MAX_BACKUP_BYTES=4*1024*1024;
    private static final int COLOR_BACKGROUND_LIGHT=0xFFE9F7FF;
    private static final int COLOR_BACKGROUND_DARK=0xFF2220A8;
    private static final int COLOR_ACCENT_LIGHT=0xFFFFF9E8;
    private static final int COLOR_ACCENT_DARK=0xFF087FEF;
    SharedPreferences prefs;
    WebView runtime;
    volatile boolean serviceMode;
    SharedPreferences regularPrefs;
    TextView developerCorner;
    ToneGenerator tone;
    boolean ready;
    JSONObject model=new JSONObject();
    JSONObject state=new JSONObject();
    int selectedGrade=2;
    int selectedAvatar;
    String selectedSkill;
    String selectedLesson;
    String pinValue="";
    String pinFirst="";
    String pinError="";
    String parentTarget="report";
    int mapGrade=2;
    String pendingExport;
    final ArrayList<ObjectAnimator> animations=new ArrayList<>();
    void developerScreen(String fixture,String screen){
        if(!serviceMode){
            // Keep the regular preferences before switching to the developer store. The
            // !serviceMode guard stops a second entry from overwriting regularPrefs with the
            // developer store itself.
            regularPrefs=prefs;
            prefs=getSharedPreferences("RussianTutorDeveloper",MODE_PRIVATE);
            serviceMode=true;
            developerCorner.setText("⋮");
            developerCorner.setContentDescription("Открыть меню разработчика");
        }
        send(command("developerScreen","fixture",fixture),()->{
            // Grade defaults to 2 when the profile has none. The map starts on the same grade.
            mapGrade=selectedGrade=profile().optInt("grade",2);
            selectedAvatar=state.optInt("avatar");
            selectedSkill=hasSession()?session().optString("skillID",model.optString("next")):model.optString("next");
            selectedLesson=null;
            pinValue="";
            pinFirst="";
            pinError="";
            parentTarget="settings";
            go(screen);
        });
    }
    void exitDeveloper(){
        send(command("developerExit"),()->{
            serviceMode=false;
            // Restore only if a regular store was saved. Then null it, so a later entry saves
            // afresh.
            if(regularPrefs!=null){
                prefs=regularPrefs;
                regularPrefs=null;
            }
            developerCorner.setText("");
            developerCorner.setContentDescription("Режим разработчика: четыре нажатия");
            go(hasProfile()?"home":"title");
        });
    }
    void service(){
        // titles, fixtures and screens are parallel arrays indexed by the dialog position. All
        // three must keep the same length (37) and order, or an item opens the wrong fixture or
        // throws an index error.
        String[] titles={"Старт приложения","Создание профиля","Главная · 1 класс","Главная · 2 класс","Главная · 3 класс","Главная · 4 класс и длинное имя","Программа и темы","Редактирование профиля","Перед диагностикой","Диагностика · 1 класс","Диагностика · 2 класс","Диагностика · 3 класс","Диагностика · 4 класс","Результат диагностики","Объяснение урока","Подготовка занятия","Словесный детектив","Мастерская фраз","Лаборатория правил","Проверка доказательств","Ответ · словесный детектив","Ответ · мастерская фраз","Ответ · лаборатория правил","Ответ · проверка доказательств","Ответ с ошибкой","Результат занятия","Результат · нужна тренировка","Повторения по расписанию","Повторение · задание","Повторения · пустой экран","Достижения","Профили детей","Родительский PIN","Отчёт для родителей","Настройки и резервная копия","Новый учебный год","Работа без интернета"};
        String[] fixtures={"blank","blank","grade1","grade2","grade3","grade4","grade2","grade2","grade2","diagnostic1","diagnostic2","diagnostic3","diagnostic4","diagnosticResult","grade2","grade2","wordDetective","sentenceWorkshop","ruleLab","proofChallenge","wordDetectiveFeedback","sentenceWorkshopFeedback","ruleLabFeedback","proofChallengeFeedback","wrongFeedback","completion","failedCompletion","reviews","reviewTask","grade1","completion","grade2","grade2","completion","grade2","year","grade2"};
        String[] screens={"title","setup","home","home","home","home","map","profileEdit","diagnosticIntro","diagnostic","diagnostic","diagnostic","diagnostic","diagnosticResult","explanation","preparing","lesson","lesson","lesson","lesson","feedback","feedback","feedback","feedback","feedback","completion","completion","review","lesson","reviewEmpty","rewards","profiles","pin","report","settings","schoolYear","offline"};
        new AlertDialog.Builder(this).setTitle("Режим разработчика · все экраны").setItems(titles,(d,i)->developerScreen(fixtures[i],screens[i]))
                .setNegativeButton("Закрыть",null).setNeutralButton(serviceMode?"Выйти из режима":"Обычное приложение",(d,i)->{if(serviceMode)exitDeveloper();}).show();
    }
    void toast(String text){
        Toast.makeText(this,text,Toast.LENGTH_LONG).show();
    }
    boolean validJSON(String raw){
        try{
            // The cap counts UTF-8 bytes, not chars. 2,100,000 Cyrillic letters take 4,200,000
            // bytes, which is over 4,194,304, so they are rejected. Any parse error also yields
            // false.
            if(raw==null||raw.getBytes(StandardCharsets.UTF_8).length>MAX_BACKUP_BYTES)return false;
            return new JSONObject(raw).optInt("schemaVersion")==1;
        }catch(Exception e){
            return false;
        }
    }
    @Override protected void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        outState.putString("pendingExport",pendingExport);
    }
    @Override protected void onActivityResult(int request,int result,Intent data){
        super.onActivityResult(request,result,data);
        // A cancelled picker or a result without a URI is ignored silently.
        if(result!=RESULT_OK||data==null||data.getData()==null)return;
        try{
            if(request==REQUEST_EXPORT&&pendingExport!=null){
                // "wt" truncates the target, so a shorter backup leaves no tail of an older file.
                try(OutputStream output=getContentResolver().openOutputStream(data.getData(),"wt")){
                    // A null stream goes to the same catch and toast as a failed write.
                    if(output==null)throw new IOException();
                    output.write(pendingExport.getBytes(StandardCharsets.UTF_8));
                }
                // Cleared only after a successful write. On failure the text stays set and the
                // export can be retried.
                pendingExport=null;
                toast("Копия сохранена.");
            }else if(request==REQUEST_RESTORE){
                String raw;
                try(InputStream input=getContentResolver().openInputStream(data.getData())){
                    if(input==null)throw new IOException();
                    ByteArrayOutputStream out=new ByteArrayOutputStream();
                    byte[] buffer=new byte[8192];
                    for(int count=input.read(buffer);count!=-1;count=input.read(buffer)){
                        // Checked before each write, so the buffer never grows past
                        // MAX_BACKUP_BYTES. An oversized file ends in the error toast.
                        if(out.size()+count>MAX_BACKUP_BYTES)throw new IOException();
                        out.write(buffer,0,count);
                    }
                    raw=out.toString("UTF-8");
                }
                // Parsing here sends malformed JSON to the error toast before any dialog opens.
                String name=obj(new JSONObject(raw),"profile").optString("name","неизвестный профиль");
                new AlertDialog.Builder(this).setTitle("Восстановить прогресс?")
                        .setMessage("Профиль: "+name+". Данные текущего ребёнка будут заменены.")
                        .setPositiveButton("Восстановить",(d,w)->send(command("restore","json",raw),()->go("home")))
                        .setNegativeButton("Отмена",null).show();
            }
        }catch(Exception e){
            toast("Не удалось прочитать или записать файл.");
        }
    }
    @Override protected void onPause(){
        for(ObjectAnimator animation:animations)animation.pause();
        super.onPause();
    }
    @Override protected void onResume(){
        super.onResume();
        for(ObjectAnimator animation:animations)animation.resume();
        // No preview is requested until ready is set.
        if(ready)send(command("preview"),null);
    }
    @Override protected void onDestroy(){
        for(ObjectAnimator animation:animations)animation.cancel();
        if(tone!=null)tone.release();
        // Detach the JavaScript bridge before destroying the WebView.
        if(runtime!=null){runtime.removeJavascriptInterface("Android");runtime.destroy();}
        super.onDestroy();
    }
    final class Backdrop extends View{
        final Paint p=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
        Backdrop(){super(MainActivity.this);}
        @Override protected void onDraw(Canvas c){
            int width=getWidth(),height=getHeight(),night=blue()?1:0;
            // The night branch below sets a translucent colour on this shared Paint, so alpha is
            // reset before each frame's gradients.
            p.setAlpha(255);
            p.setShader(new LinearGradient(0,0,width,height,night==1?COLOR_BACKGROUND_DARK:COLOR_BACKGROUND_LIGHT,night==1?COLOR_ACCENT_DARK:COLOR_ACCENT_LIGHT,Shader.TileMode.CLAMP));
            c.drawRect(0,0,width,height,p);
            p.setShader(new RadialGradient(width*0.9f,height*0.16f,width*0.7f,night==1?0x702DE8FF:0x5539DBFF,0x0034E9FF,Shader.TileMode.CLAMP));
            c.drawCircle(width*0.9f,height*0.16f,width*0.7f,p);
            // Clear the shader so the letters below use the plain colour.
            p.setShader(null);
            if(night==1){
                p.setTypeface(Typeface.DEFAULT_BOLD);p.setTextSize(dp(48));p.setColor(0x33FFFFFF);
                c.drawText("Б",dp(25),height*0.22f,p);c.drawText("Я",width-dp(60),height*0.35f,p);c.drawText("Ё",dp(35),height*0.72f,p);
            }
        }
    }
}
