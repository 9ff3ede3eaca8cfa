/*
 * Robolectric test of the currency sheet opened from the first bottom tab, together with
 * ExChangeActivity. Typing in one slot converts the others, and picking a new currency for a slot
 * goes through the picker's result. The assertions imply rates of 7.1 CNY per USD, 7.8 per EUR and
 * 0.048 per JPY.
 */
package android.tangerine.link.tangerine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.tangerine.link.tangerine.service.CurrencyList;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ExchangeTest {

    @Test
    public void convertsBetweenTheSlotsAndSwitchesACurrency() throws Exception {
        WebViewActivity activity = Host.start(Host.intent("", "0", "0", "0"));
        BottomNavigationView navigation = activity.findViewById(R.id.navigation);
        navigation.setSelectedItemId(R.id.navigation1);
        // The test waits for the sheet rather than assuming it, because its data comes back from
        // the io thread.
        Host.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog sheet = ShadowDialog.getLatestDialog();

        assertEquals("CNY", text(sheet, R.id.name_1));
        assertEquals("人民币", text(sheet, R.id.subname1));
        assertEquals("USD", text(sheet, R.id.name_2));
        assertEquals("美元", text(sheet, R.id.subname2));
        assertEquals("EUR", text(sheet, R.id.name_3));
        assertEquals("欧元", text(sheet, R.id.subname3));
        ImageView logo = sheet.findViewById(R.id.icon_1);
        Host.idleUntil(() -> logo.getDrawable() != null);
        EditText cny = sheet.findViewById(R.id.editText1);
        EditText usd = sheet.findViewById(R.id.editText2);
        EditText eur = sheet.findViewById(R.id.editText3);
        // Slot one starts at 1 CNY, so slot two shows 1 / 7.1, formatted as 0.1408.
        assertEquals("1", cny.getText().toString());
        assertEquals(String.format("%.4f", 1 / 7.1), usd.getText().toString());

        // The field gets focus before its text changes, as when a user types into it.
        usd.requestFocus();
        usd.setText("10");
        // 10 USD times 7.1 gives 71.0000 CNY, and 71 / 7.8 gives 9.1026 EUR, each with four
        // decimals.
        assertEquals("71.0000", cny.getText().toString());
        assertEquals(String.format("%.4f", 71 / 7.8), eur.getText().toString());
        // An empty field and a lone "." both count as zero, so the other slots show 0.0000.
        usd.setText("");
        assertEquals("0.0000", cny.getText().toString());
        assertEquals("0.0000", eur.getText().toString());
        usd.setText(".");
        assertEquals("0.0000", cny.getText().toString());

        // Tapping slot three starts ExChangeActivity for a result, with index 3 and the current
        // EUR. The pick helper then runs that activity on the same intent.
        sheet.findViewById(R.id.view3).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ExChangeActivity.class.getName(), picker.intent.getComponent().getClassName());
        assertEquals(3, picker.intent.getIntExtra("index", 0));
        assertEquals("EUR", ((CurrencyList.Currency) picker.intent.getParcelableExtra("currency")).getName());
        Intent picked = pick(picker.intent, "JPY");
        assertEquals(3, picked.getIntExtra("index", 0));
        assertEquals("JPY", ((CurrencyList.Currency) picked.getParcelableExtra("currency")).getName());
        // Result code 2 is the one the picker sets. Passing it back replaces slot three with JPY.
        shadowOf(activity).receiveResult(picker.intent, 2, picked);

        assertEquals("JPY", text(sheet, R.id.name_3));
        assertEquals("日元", text(sheet, R.id.subname3));
        // After the switch, USD reads 1 again and JPY shows 7.1 / 0.048, which is 147.9167.
        assertEquals("1", usd.getText().toString());
        assertEquals(String.format("%.4f", 7.1 / 0.048), eur.getText().toString());
    }

    /** Picks the currency named name in ExChangeActivity started with intent, and gives its result. */
    private static Intent pick(Intent intent, String name) {
        // setup takes the activity through its creation, so the list is filled before the click.
        ActivityController<ExChangeActivity> controller = Robolectric.buildActivity(ExChangeActivity.class, intent).setup();
        ListView list = controller.get().findViewById(R.id.list);
        ArrayList<CurrencyList.Currency> currencies = intent.getParcelableArrayListExtra("LIST");
        for (int i = 0; i < currencies.size(); i++) {
            if (currencies.get(i).getName().equals(name)) {
                // The picker's listener reads only the position, so the row view passed here does
                // not affect the result.
                list.performItemClick(list.getChildAt(i), i, i);
            }
        }
        // A pick must finish the picker at once with result code 2.
        assertTrue(controller.get().isFinishing());
        assertEquals(2, shadowOf(controller.get()).getResultCode());
        return shadowOf(controller.get()).getResultIntent();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
