/*
 * Runs only the AgeDiaryBaseActivity setup and sets no layout of its own.
 */
package jp.co.velbemex.android.agediary;

import android.os.Bundle;

public class SettingCharacterActivity extends AgeDiaryBaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

}
