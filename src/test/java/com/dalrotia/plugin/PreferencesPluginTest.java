/*
 * Drives PreferencesPlugin's set, get and reset through Cordova with JSON argument arrays, and
 * checks both the results and the raw default SharedPreferences behind them. Before each test the
 * DatabaseHandler singleton is cleared by reflection, so it is rebuilt for the new activity. get
 * answers with a JSON array holding one slot per named request, in request order.
 */
package com.dalrotia.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.dalrotia.app.AppRun;

import java.lang.reflect.Field;
import java.util.Map;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreferencesPluginTest {

    /**
     * Six requests: one per type, plus 's' with no type, which reads as a string, and 'never',
     * which no test sets.
     */
    private static final String ALL = "[{name:'b',type:'boolean'},{name:'f',type:'float'},{name:'i',type:'int'},"
            + "{name:'l',type:'long'},{name:'s'},{name:'never',type:'int'}]";

    private AppRun app;

    @Before
    public void start() throws Exception {
        // The handler keeps the first context it is given; each test starts on its own database.
        Field instance = DatabaseHandler.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        app = new AppRun();
    }

    private JSONArray get(String rawArgs) throws Exception {
        assertTrue(app.exec("PreferencesPlugin", "get", rawArgs));
        return new JSONArray(app.last().getMessage());
    }

    private void set(String rawArgs) throws Exception {
        assertTrue(app.exec("PreferencesPlugin", "set", rawArgs));
        assertEquals(PluginResult.Status.OK.ordinal(), app.last().getStatus());
    }

    @Test
    public void setThenGetReadsEachTypeBackInOrder() throws Exception {
        set("[{name:'b',type:'boolean',value:true},{name:'f',type:'float',value:1.5},{name:'i',type:'int',value:42},"
                + "{name:'l',type:'long',value:9000000000},{name:'s',value:'secret'}]");

        // 9000000000 exceeds the int range, so it exercises the long path. An int that was never
        // set reads as -1 once a value exists, while before any set every slot is an empty string.
        assertEquals("[true,1.5,42,9000000000,\"secret\",-1]", get(ALL).toString());
    }

    @Test
    public void getBeforeAnySetAnswersEmptyValues() throws Exception {
        assertEquals("[\"\",\"\",\"\",\"\",\"\",\"\"]", get(ALL).toString());
    }

    @Test
    public void resetForgetsTheKey() throws Exception {
        set("[{name:'s',value:'secret'}]");
        assertTrue(app.exec("PreferencesPlugin", "reset", "[]"));
        assertEquals("[\"\"]", get("[{name:'s'}]").toString());

        // A new salt makes a new key, which can't read what the old one wrote.
        set("[{name:'i',type:'int',value:1}]");
        // i reading back as 1 shows the new key works, while s, still stored, decrypts to nothing.
        assertEquals("[1,\"\"]", get("[{name:'i',type:'int'},{name:'s'}]").toString());
    }

    @Test
    public void storedValuesAreNotPlainText() throws Exception {
        set("[{name:'s',value:'secret'},{name:'i',type:'int',value:42}]");

        Map<String, ?> stored = PreferenceManager.getDefaultSharedPreferences(app.activity).getAll();
        // Both reads see Base64 ciphertext, so neither the text nor the number appears as it was
        // written.
        assertFalse(((String) stored.get("s")).contains("secret"));
        assertNotEquals("42", stored.get("i"));
    }

    @Test
    public void aValueUnreadableAsItsTypeIsAnError() throws Exception {
        set("[{name:'s',value:'abc'}]");
        // Reading 's' as an int fails to parse, and that one bad entry turns the whole get into
        // ERROR even though execute accepts the call.
        assertTrue(app.exec("PreferencesPlugin", "get", "[{name:'s'},{name:'s',type:'int'}]"));
        assertEquals(PluginResult.Status.ERROR.ordinal(), app.last().getStatus());
    }

    @Test
    public void entriesWithoutNameAddNothing() throws Exception {
        set("[{name:'',value:'x'},{name:'null',value:'y'},{name:'s',value:'z'}]");

        // The raw store holds only 's', so entries named '' or 'null' are skipped and also take no
        // slot in the answer.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app.activity).getAll().size());
        assertEquals("[\"z\"]", get("[{name:''},{name:'null'},{name:'s'}]").toString());
    }

    @Test
    public void unknownActionIsAnError() throws Exception {
        // Besides returning false, the plugin sends an ERROR result with the text Invalid action.
        assertFalse(app.exec("PreferencesPlugin", "remove", "[]"));
        assertEquals(PluginResult.Status.ERROR.ordinal(), app.last().getStatus());
        assertEquals("Invalid action", app.last().getStrMessage());
    }
}
