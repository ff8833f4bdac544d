/*
 * Answers a launcher's shortcut request without showing any screen. It builds an intent that
 * starts OneKeyActivity by class name and packs it into the result, with a name taken from
 * resources and the launcher icon. It then returns RESULT_OK and finishes.
 */
package com.ixsatro.lastest.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import com.ixsatro.lastest.R;

public class AddShortCutActivity extends Activity{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ComponentName comp = new ComponentName(getPackageName(),
                "com.ixsatro.lastest.ui.OneKeyActivity");
        // 快捷方式的启动对象
        Intent shortCutIntent = new Intent(Intent.ACTION_MAIN).setComponent(comp);
        shortCutIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // No history keeps the started activity out of the back stack once it is left, and no
        // animation skips the transition.
        shortCutIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        Intent resultIntent = new Intent();
        resultIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortCutIntent);
        resultIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getResources().getString(R.string.one_key_open));
        Parcelable iconResource = Intent.ShortcutIconResource.fromContext(
                getBaseContext(), R.drawable.ic_launcher);
        resultIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }
}
