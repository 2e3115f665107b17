/*
 * A preference screen for callsign, phone, server channel, theme, password and city id. Each
 * change goes through onPreferenceChange, which calls validateChange; returning false there
 * rejects the value so it is not stored. For accepted values it updates the summary. Password and
 * city id are written straight into AppConfig and are listed in transientKeys, so onPause deletes
 * them from the shared preferences. Save and reset both end in reconnect, which reloads AppConfig,
 * derives the server index from the channel list, applies the theme and restarts the connection,
 * after which the main menu is shown.
 */
package android.taxi.activities;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.taxi.AppConfig;
import android.taxi.net.ConnectionManager;
import android.taxi.services.MainService;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.elite.client.R;

public class SettingsWin extends PreferenceActivity implements Preference.OnPreferenceChangeListener, View.OnClickListener {
    // Временные поля, удаляемые из настроек при уходе с экрана
    private static final HashSet<String> transientKeys = new HashSet<>(Arrays.asList(
            "passwd2",
            "cityId2"
    ));

    /**
     * List preferences whose summary shows the selected entry's label; onCreate skips any key the
     * layout lacks.
     */
    private final static List<String> summaryKeys = Arrays.asList(
            "theme",
            "free_sound",
            "city",
            "parkings_height");

    private String pendingValue = null;

    private void refreshSummary(final ListPreference lp) {
        // The summary is refreshed 100 ms later on the UI thread. While onPreferenceChange runs,
        // the new value is not yet stored, so getEntry would still return the old label.
        MainService.scheduleDelayed(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        lp.setSummary(lp.getEntry());
                    }
                });
            }
        }, 100L, TimeUnit.MILLISECONDS);
    }

    // Возврат false не позволяет сохранить новое значение.
    private boolean validateChange(Preference preference, Object newValue) {
        int val;

        String key = preference.getKey();

        // The callsign must parse as an int within 0..99999. "abc" fails the parse, and "-5"
        // parses but fails the range check.
        if (key.equals("callid"))
        {
            try{
                val = Integer.parseInt((String)newValue);
            } catch (NumberFormatException nfe) {
                String s = "В поле позывной можно вводить только 5 цифр (0-9)!";
                showError(s);
                return false;
            }
            if (val > 99999 || val < 0) {
                String s = "В поле позывной можно вводить только 5 цифр (0-9)!";
                showError(s);
                return false;
            }
        }
        else if(key.equals("ownPhone")){
            // The phone number is limited only by length, at most 11 characters.
            if(((String)newValue).length() > 11) {
                String s = "Поле Номер телефона не может содержать больше 11 символов.";
                showError(s);
                return false;
            }
        }
        else if(key.equals("passwd2")){
                String s = (String)newValue;
                // Values of 6 characters or fewer are copied into AppConfig.password and saved at
                // once, because the preference key itself is wiped in onPause.
                if(s.length() > 6){
                    s = "Пароль не может содержать больше 6 символов и должен состоять из цифр.";
                    showError(s);
                    return false;
                }
                AppConfig.password = s;
                AppConfig.savePassword();
        }
        else if(key.equals("cityId2")) {
            String s = (String)newValue;
            // The city id is handed to AppConfig as entered, and it is always accepted.
            AppConfig.setCityId(s);
        }

        return true;
    }

    /**
     * Переподключиться, учитывая новые настройки
     */
    private synchronized void reconnect() {
        Resources r = getResources();
        String chanel = ((ListPreference)findPreference("chanel")).getValue();
        // Maps the chosen channel value to its position in R.array.chanels; a value not in the
        // array falls back to index 0.
        int i = Arrays.asList(r.getStringArray(R.array.chanels)).indexOf(chanel);
        if (i == -1)
            i = 0;

        AppConfig.loadConfig(this);
        // Assigned after loadConfig, so the index derived here is the one in effect when connect
        // runs.
        AppConfig.serverIndex = i;

        // берём тему ещё раз
        ListPreference lp = (ListPreference) findPreference("theme");
        if(lp!=null)
        {
            String themeId = lp.getValue();
            // An empty or missing theme value falls back to "1".
            if(themeId == null || themeId.isEmpty())
                themeId = Integer.toString(1);
            AppConfig.setThemeId(themeId);
        }

        Toast.makeText(WinManager.getCurrentActivity(), "Подключение с новыми параметрами!", Toast.LENGTH_LONG).show();

        ConnectionManager.getInstance().disconnect();
        // Blocks the calling thread, which is the UI thread when reached from onClick, for 500 ms
        // between disconnect and connect.
        SystemClock.sleep(500);
        ConnectionManager.getInstance().connect();
    }

    public synchronized void resetSettings(){
        AppConfig.resetSettings(this);
        Toast.makeText(this, "Выполнен сброс настроек!", Toast.LENGTH_LONG).show();
        // Reconnecting after the reset makes the connection use the default settings.
        reconnect();
    }

    public void showError(String message)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .show();
    }

    public void onClick(final View v) {
        switch (v.getId()) {
            case (R.id.reset):
                resetSettings();
                break;
            case (R.id.save):
                reconnect();
                break;
            default:
                // Only reset and save lead on to the main menu; clicks on other views end here.
                return;
        }
        WinManager.showWindow(this, MainMenuWin.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Нужно применить тему ДО onCreate, иначе не получится.
        setTheme(AppConfig.getThemeResId());
        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Preferences are loaded from the resource before the findPreference calls below, which
        // expect these keys to exist.
        addPreferencesFromResource(R.layout.settings_sykt);

        setContentView(R.layout.settingswin);
        setTitle("Настройки такси");

        EditTextPreference etp = (EditTextPreference) findPreference("callid");
        etp.setSummary(etp.getText());
        etp.setOnPreferenceChangeListener(this);

        EditTextPreference telephone = (EditTextPreference) findPreference("ownPhone");
        telephone.setSummary(telephone.getText());
        telephone.setOnPreferenceChangeListener(this);

        ListPreference lp = (ListPreference) findPreference("chanel");
        lp.setOnPreferenceChangeListener(this);
        // The selection comes from the stored server index, and the summary shows the raw channel
        // value rather than its entry label.
        lp.setValueIndex(AppConfig.serverIndex);
        lp.setSummary(lp.getValue());

        for(String summaryKey : summaryKeys) {
            lp = (ListPreference)findPreference(summaryKey);
            if(lp==null)
                continue;
            lp.setOnPreferenceChangeListener(this);
            lp.setSummary(lp.getEntry());
        }

        EditTextPreference et = (EditTextPreference) findPreference("version");
        et.setSummary(et.getText());
        et.setEnabled(false);

        Bundle extras = getIntent().getExtras();
        // closeAfter is passed on to WinManager.pushActivity.
        boolean closeAfter = extras.getBoolean("closeAfter", false);

        WinManager.pushActivity(this, closeAfter);

        this.resetButton = (Button)findViewById(R.id.reset);
        this.saveButton = (Button)findViewById(R.id.save);
        this.saveButton.setText("Сохранить");
        this.resetButton.setOnClickListener(this);
        this.saveButton.setOnClickListener(this);

        EditTextPreference prefCity = (EditTextPreference) findPreference("cityId2");
        final String cityNum = AppConfig.getCityId();
        if(!cityNum.equals(""))prefCity.setEnabled(true);
        else prefCity.setEnabled(true);
        prefCity.setOnPreferenceChangeListener(this);
    }

    private Button resetButton, saveButton;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
            // Menu and Back both go to the main menu without calling reconnect.
            case KeyEvent.KEYCODE_BACK:
                WinManager.showWindow(this, MainMenuWin.class);
                return true;
        }
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor edit = pref.edit();
        for(String transientKey : SettingsWin.transientKeys)
            edit.remove(transientKey);
        // commit writes synchronously, so the transient keys are gone before the activity stops.
        edit.commit();
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Only validated, non-transient changes update the summary. List preferences get the
        // delayed refresh; others show the new text directly.
        boolean validated = validateChange(preference, newValue);

        String key = preference.getKey();
        // Временные поля не показываем в summary
        if(validated &&
          !SettingsWin.transientKeys.contains(key))
        {
            if(preference instanceof ListPreference)
                refreshSummary((ListPreference)preference);
            else
                preference.setSummary((CharSequence)newValue);
        }
        return validated;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The password field is refilled from AppConfig on every resume, because onPause removed
        // its stored value.
        EditTextPreference passwordEdit = (EditTextPreference)findPreference("passwd2");
        passwordEdit.setText(AppConfig.password);
        passwordEdit.setOnPreferenceChangeListener(this);
    }
}
