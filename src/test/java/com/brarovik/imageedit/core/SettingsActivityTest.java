package com.brarovik.imageedit.core;

import android.app.Activity;
import android.content.Context;
import android.widget.RadioButton;
import android.widget.Switch;

import com.brarovik.flo.R;
import com.brarovik.flo.util.AppHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.ObjectStreamClass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /** Job 17: both settings go to Settings.txt and come back as the editor reads them. */
    @Test
    public void storesAndReloadsAutoSaveAndAlignment() {
        Context context = RuntimeEnvironment.getApplication();
        AppHelper helper = new AppHelper();
        // The editor's start: the settings folder, and the defaults auto-save on, right side.
        helper.createAppDataDirectory(context);
        ClsFloProcessingActivity.sToolbox = new LayerFlags();
        ClsFloProcessingActivity.sToolbox.setLocked(true);
        ClsFloProcessingActivity.sToolbox.setVisible(false);

        Activity settings = Robolectric.buildActivity(ClsSettingsActivity.class).setup().get();
        Switch autoSave = settings.findViewById(R.id.autoSaveSwitch);
        assertTrue(autoSave.isChecked());
        autoSave.performClick();
        ((RadioButton) settings.findViewById(R.id.leftRadioButton)).performClick();

        File file = helper.findDocumentFile(context, AppHelper.settingsFolder, AppHelper.settingsFileName);
        assertTrue(file.getPath().endsWith("Settings.txt"));
        LayerFlags stored = helper.readSerializedObject(file);
        assertFalse(stored.isLocked());
        assertTrue(stored.isVisible());

        // Next start: the editor loads the file, and the screen shows what was stored.
        ClsFloProcessingActivity.sToolbox = stored;
        settings = Robolectric.buildActivity(ClsSettingsActivity.class).setup().get();
        assertFalse(((Switch) settings.findViewById(R.id.autoSaveSwitch)).isChecked());
        assertTrue(((RadioButton) settings.findViewById(R.id.leftRadioButton)).isChecked());
    }

    /** The stored settings keep their class's declared id, so a later build still reads them. */
    @Test
    public void storedSettingsKeepTheirClassId() {
        assertEquals(6529685286267757563L, ObjectStreamClass.lookup(LayerFlags.class).getSerialVersionUID());
    }

    /** The back key returns 201 as the Back button does: the result is set before the screen finishes. */
    @Test
    public void backKeyReturnsTheResult() {
        ClsFloProcessingActivity.sToolbox = new LayerFlags();
        ResultAtFinish settings = Robolectric.buildActivity(ResultAtFinish.class).setup().get();
        settings.onBackPressed();
        assertEquals(201, settings.resultAtFinish);
    }

    /** Android hands back the result that is set when finish() is first called. */
    public static class ResultAtFinish extends ClsSettingsActivity {
        int resultAtFinish = Activity.RESULT_CANCELED;

        @Override
        public void finish() {
            if (!isFinishing())
                resultAtFinish = shadowOf(this).getResultCode();
            super.finish();
        }
    }
}
