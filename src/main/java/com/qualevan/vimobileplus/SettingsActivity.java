/*
 * Settings screen that puts SettingsFragment in as the whole content. The fragment loads the
 * preferences XML and shows the stored account name and a masked password as the titles of the two
 * account entries. The titles are set once in onCreate and again whenever either value changes
 * while the fragment is resumed. The change listener is registered in onResume and removed in
 * onPause, so edits made while the screen is hidden are picked up only by the next onCreate.
 */
package com.qualevan.vimobileplus;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;

public class SettingsActivity extends Activity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new SettingsFragment()).commit();
    }

    @Override
    protected void onResume(){
        super.onResume();
        // The action bar is styled again on each resume.
        Utils.initActionBar(this.getActionBar(), this.getResources().getDrawable(R.drawable.header_background), this.getResources().getString(R.string.oem_app_name) );
    }

    public static class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener{
        private String mOldName;
        private EditTextPreference mAccountName;
        private SharedPreferences.OnSharedPreferenceChangeListener listener;

        @Override
        public void onCreate(Bundle savedInstanceState){
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);

            applyUserNameTitle();
            applyPasswordTitle();
        }

        @Override
        public void onResume() {
            super.onResume();
            getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onPause() {
            getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
            super.onPause();
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Keys are compared without regard to case, and any other preference change is
            // ignored.
            if (key.equalsIgnoreCase("pref_key_master_account_name")) {
                applyUserNameTitle();
            }
            else  if (key.equalsIgnoreCase("pref_key_master_account_password")) {
                applyPasswordTitle();
            }
        }

        private void applyUserNameTitle(){
            // findPreference returns null if the preferences XML has no entry with this key, in
            // which case the next line throws.
            EditTextPreference uname = (EditTextPreference)findPreference("pref_key_master_account_name");
            // Before any name has been saved, the title shows "Account name".
            uname.setTitle(getPreferenceManager().getSharedPreferences().getString("pref_key_master_account_name","Account name"));
            uname.setSummary("Account Name");
        }
        private void applyPasswordTitle(){
            EditTextPreference password = (EditTextPreference)findPreference("pref_key_master_account_password");
            String pass = getPreferenceManager().getSharedPreferences().getString("pref_key_master_account_password","");
            String secret = "";
            // One bullet per character, so the title shows only the length. For example, a
            // three-letter password shows three bullets, and an unset one shows an empty title.
            for( int i =0; i < pass.length(); ++i){
                secret = secret.concat( "\u2022" );
            }

            password.setTitle(secret);
            password.setSummary("Account Password");
        }
    }

}
